/*
 * Converts one UML-RT capsule class into an ART language Capsule model object by filling in its
 * name, base capsule, merged C++ code snippets, ports, capsule parts with connectors, and a top
 * state machine. convertToArtCapsule drives the steps in a fixed order, and every step reads from
 * or writes to the shared ArtGenerator: converted elements are registered in its cache, names go
 * through its message list, and referenced types are resolved through getConvertedArtElement. Code
 * snippets come from the element's dependencies and preface/ending properties and from a .h and a
 * .cpp file named after the capsule in the destination folder; those files are read once and then
 * deleted. The state machine is built in two passes per region: vertices are created and indexed
 * by element URI in a map shared across all nesting levels, and transitions then resolve their
 * source and target through that map.
 */
package com.hcl.art.integration.core.exporter;

import com.hcl.art.integration.core.util.ARTModelUtil;
import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.rtistic.art.artlang.ArtlangFactory;
import com.hcl.rtistic.art.artlang.ArtlangPackage;
import com.hcl.rtistic.art.artlang.Capsule;
import com.hcl.rtistic.art.artlang.Choice;
import com.hcl.rtistic.art.artlang.CodeSnippet;
import com.hcl.rtistic.art.artlang.Effect;
import com.hcl.rtistic.art.artlang.EntryAction;
import com.hcl.rtistic.art.artlang.EntryPoint;
import com.hcl.rtistic.art.artlang.ExitAction;
import com.hcl.rtistic.art.artlang.ExitPoint;
import com.hcl.rtistic.art.artlang.Guard;
import com.hcl.rtistic.art.artlang.InitialTransition;
import com.hcl.rtistic.art.artlang.Junction;
import com.hcl.rtistic.art.artlang.NestedStateMachine;
import com.hcl.rtistic.art.artlang.NonTriggeredTransition;
import com.hcl.rtistic.art.artlang.Part;
import com.hcl.rtistic.art.artlang.PartKind;
import com.hcl.rtistic.art.artlang.Parts;
import com.hcl.rtistic.art.artlang.PortModifier;
import com.hcl.rtistic.art.artlang.Ports;
import com.hcl.rtistic.art.artlang.Properties;
import com.hcl.rtistic.art.artlang.Property;
import com.hcl.rtistic.art.artlang.Protocol;
import com.hcl.rtistic.art.artlang.TopStateMachine;
import com.hcl.rtistic.art.artlang.Transition;
import com.hcl.rtistic.art.artlang.TriggeredTransition;
import com.hcl.rtistic.art.artlang.Vertex;
import com.ibm.xtools.modelcompiler.common.profiles.UMLRTProfile;
import com.ibm.xtools.modelcompiler.common.utils.CPPGenCommonUtils;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ConnectableElement;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Event;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.PseudostateKind;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.TransitionKind;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.Type;

public class ArtCapsuleGenerator {
    
    /**
     * The owning generator, used for name validation messages, the UML-to-ART element cache and
     * on-demand conversion of referenced types; all converters of one export share it through this
     * reference.
     */
    private ArtGenerator generator;
    
    public ArtCapsuleGenerator(ArtGenerator artGenerator) {
        this.generator = artGenerator;
    }

    /**
     * @param umlCapsule
     * @param destinationPath
     * @param modelElement
     * @return capsule
     */
    public Capsule convertToArtCapsule(org.eclipse.uml2.uml.Class umlCapsule, String destinationPath, IElementCPPPropertyModel modelElement) {

        // The capsule is registered in the generator's cache right after it is named, before base,
        // ports and parts are converted through generator calls.
        Capsule artCapsule = ArtlangFactory.eINSTANCE.createCapsule();
        artCapsule.setName(ArtExportUtil.getValidName(umlCapsule, "capsule_0", null, generator.getMessageList()));
        generator.updateArtElementsCache(umlCapsule, artCapsule);
        
        /* Set base, dependencies for capsule if it has any */
        configureBaseCapsule(umlCapsule, artCapsule, destinationPath);
        // Snippets are built right after the base is set and before ports, so the capsule's code
        // snippet list is complete before any structural members are added.
        createCodeSnippets(modelElement, artCapsule, destinationPath);

        /* Ports are created */
        createPorts(umlCapsule, artCapsule, destinationPath);

        /* Capsule parts and connectors are created */
        createPartsAndConnectors(umlCapsule, artCapsule, destinationPath);
     
        // Only the first owned behavior that is a StateMachine is exported; any further state
        // machines owned by the capsule are ignored, and a capsule without one gets no state
        // machine at all.
        Optional<Behavior> umlStatemachine = umlCapsule.getOwnedBehaviors().stream().filter(b -> b instanceof StateMachine).findFirst();
        if (umlStatemachine.isPresent()) {
            createStateMachine(artCapsule, umlStatemachine);
        }

        return artCapsule;
    }
    
    /**
     * Collects every code snippet for the capsule, groups them by their rt:: name and appends at
     * most one merged snippet per name to the capsule. Each non-blank code piece is added to its
     * group followed by "\n", so two header_preface snippets "A" and "B" become one snippet with
     * "A\nB\n".
     */
    private void createCodeSnippets(IElementCPPPropertyModel modelElement, Capsule artCapsule, String destinationPath) {
        StringBuilder headerPreface = new StringBuilder();
        StringBuilder headerEnding = new StringBuilder();
        StringBuilder implPreface = new StringBuilder();
        StringBuilder implEnding = new StringBuilder();
        StringBuilder rtDecl = new StringBuilder();
        StringBuilder rtImpl = new StringBuilder();
        // Dependency snippets come first, then the model element's preface/ending properties, then
        // the declaration and implementation text read from the temporary files. This order
        // decides the order of the lines inside each merged snippet.
        List<CodeSnippet> dependenciesSnippets = generator.convertDependencies(modelElement);
        List<CodeSnippet> codeSnippets = getCodeSnippets(modelElement, artCapsule);
        if (!codeSnippets.isEmpty()) {
        	dependenciesSnippets.addAll(codeSnippets);
        }
        // The header file feeds rt::decl and the .cpp file feeds rt::impl; either call returns
        // null when its file is missing, empty or unreadable, and the loop below skips those
        // nulls.
        dependenciesSnippets.add(getRtDeclStatements(artCapsule, destinationPath, true));
        dependenciesSnippets.add(getRtImplStatements(artCapsule, destinationPath, false));
        for (CodeSnippet codeSnippet : dependenciesSnippets) {
            if (codeSnippet == null) {
				continue;
			}
            String code = codeSnippet.getCode();
            if (code == null || code.isBlank()) {
				continue;
			}
            
            // Names outside the six rt:: keys match no case and are silently dropped from the
            // output.
            switch (codeSnippet.getName()) {
                case "rt::header_ending":
                    headerEnding.append(code).append("\n");
                    break;
                case "rt::header_preface":
                    headerPreface.append(code).append("\n");
                    break;
                case "rt::decl":
                    rtDecl.append(code).append("\n");
                    break;
                case "rt::impl_preface":
                    implPreface.append(code).append("\n");
                    break;
                case "rt::impl_ending":
                    implEnding.append(code).append("\n");
                    break;
                case "rt::impl":
                    rtImpl.append(code).append("\n");
                    break;
            }
        }
        // Merged snippets are emitted in a fixed order (header preface, header ending, decl, impl
        // preface, impl ending, impl) regardless of input order, and an empty group produces no
        // snippet.
        if (!headerPreface.isEmpty()) {
            artCapsule.getCodeSnippet().add(getCodeSnippet("rt::header_preface", headerPreface.toString()));
        }
        if (!headerEnding.isEmpty()) {
            artCapsule.getCodeSnippet().add(getCodeSnippet("rt::header_ending", headerEnding.toString()));
        }
        if (!rtDecl.isEmpty()) {
            artCapsule.getCodeSnippet().add(getCodeSnippet("rt::decl", rtDecl.toString()));
        }
        if (!implPreface.isEmpty()) {
            artCapsule.getCodeSnippet().add(getCodeSnippet("rt::impl_preface", implPreface.toString()));
        }
        if (!implEnding.isEmpty()) {
            artCapsule.getCodeSnippet().add(getCodeSnippet("rt::impl_ending", implEnding.toString()));
        }
        if (!rtImpl.isEmpty()) {
            artCapsule.getCodeSnippet().add(getCodeSnippet("rt::impl", rtImpl.toString()));
        }
    }
    
    /**
     * Wraps the merged raw text with constructCodeBody before creating the snippet, so the grouped
     * text is converted to a code body only once, here.
     */
    private com.hcl.rtistic.art.artlang.CodeSnippet getCodeSnippet(String name, String code) {
        return ArtExportUtil.createCodeSnippet(name, ArtExportUtil.constructCodeBody(code));
    }
    
    /**
     * Extracts the class body from the capsule's header file: everything strictly between the
     * first '{' and the last '}'. For "class Foo { int x; };" the result is " int x; ". Returns
     * null when there is no file, when it is blank or unreadable, or when either brace is missing.
     * The raw text is stored without constructCodeBody; the merge in createCodeSnippets applies it
     * later.
     */
    private CodeSnippet getRtDeclStatements(Capsule artCapsule, String destinationPath, boolean isHeader) {
        File headerFile = getFile(artCapsule, destinationPath, isHeader);
        if (headerFile == null) {
        	return null;        	
        }
        
        try {
            // Reading also deletes the file unless RETAIN_TEMP_FILE is set, so a second call for
            // the same capsule finds no file and returns null.
            String headerfileContent = readFileContent(headerFile.getPath(), isHeader);	
            if(headerfileContent == null || headerfileContent.isBlank()) {
            	return null;
            }
            int firstIndex = headerfileContent.indexOf("{");
			int lastIndexOf = headerfileContent.lastIndexOf("}");
			if (firstIndex == -1 || lastIndexOf == -1 || headerfileContent.length() <= lastIndexOf) {
				return null;
			}
			String rtDeclValue = headerfileContent.substring(firstIndex + 1, lastIndexOf);
			CodeSnippet rtDecl = ArtExportUtil.createCodeSnippet("rt::decl", rtDeclValue);
			return rtDecl;
        } catch (IOException e) {
        	return null;
		}
    }
    
    /**
     * Returns the whole .cpp file except its first line as an rt::impl snippet, or null when the
     * file is absent, blank or cannot be read.
     */
    private CodeSnippet getRtImplStatements(Capsule artCapsule, String destinationPath, boolean isHeader) {
        File cppfile = getFile(artCapsule, destinationPath, isHeader);
        if (cppfile == null) {
        	return null;        	
        }
        
        try {
            String cppfileContent = readFileContent(cppfile.getPath(), isHeader);	
            if(cppfileContent == null || cppfileContent.isBlank()) {
            	return null;
            }
			CodeSnippet rtImpl = ArtExportUtil.createCodeSnippet("rt::impl", cppfileContent);
			return rtImpl;
        } catch (IOException e) {
        	return null;
		}
    }
    
    /**
     * Reads the file line by line, joining lines with the platform line separator, so the text
     * always ends with a separator when at least one line is read. When isHeader is false, the
     * first line is read and discarded before the loop.
     */
    private String readFileContent(String filePath, boolean isHeader) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");	
        if (!isHeader) {
            reader.readLine();// skip first line in cpp file
        }
	    try {
		    while ((line = reader.readLine()) != null) {
		        stringBuilder.append(line);
		        stringBuilder.append(ls);
		    }
	    }
	    finally {
		    reader.close();
		    // The file is deleted in the finally block even when reading fails, unless the system
		    // property RETAIN_TEMP_FILE is exactly "true"; any other value, or no value, deletes
		    // it.
		    boolean toRetain = "true".equals(System.getProperty("RETAIN_TEMP_FILE"));
			if (!toRetain) {
				Files.delete(Paths.get(filePath));
			}
        }
        return stringBuilder.toString();
    }
    
    /**
     * Scans the destination folder directly, not its subfolders, for a file whose name minus its
     * last extension equals the capsule name. The first file found whose extension is "h" (header)
     * or "cpp" (implementation) is returned. For capsule "Foo", "Foo.h" and "Foo.cpp" match, while
     * "Foo.tar.h" reduces to "Foo.tar" and is skipped. A missing or unlistable folder gives null.
     */
    private File getFile(Capsule artCapsule, String destinationPath, boolean isHeader) {
        String capsuleName = artCapsule.getName();
        Paths.get(destinationPath);
        File destinationFolder = new File(destinationPath);
        File[] listFiles = destinationFolder.listFiles();
        if (listFiles != null) {
        	for (File file : listFiles) {
        		String fileName = file.getName();
                String extension = "";
        		// The regex strips only the final ".ext" segment; a name without a dot stays
        		// unchanged, so a file named exactly "Foo" passes this check but then has an empty
        		// extension and is not returned.
        		if (!fileName.replaceFirst("[.][^.]+$", "").equals(capsuleName)) {
        			continue;
        		}
        		
	            int i = fileName.lastIndexOf('.');
	            // Requiring i > 0 means a leading dot, as in ".h", is not treated as an extension
	            // separator.
	            if (i > 0) {
	                extension = fileName.substring(i+1);
	            }
	            
	            if ((isHeader && extension.equals("h")) || (!isHeader && extension.equals("cpp"))) {
	            	return file;
	            }
		    }
        }
        return null;
    }
    
    /**
     * @param umlCapsule
     * @param artCapsule
     * @param destinationPath
     */
    private void configureBaseCapsule(org.eclipse.uml2.uml.Class umlCapsule, Capsule artCapsule, String destinationPath) {
        // The superclass list only acts as a guard; the base is taken from the first entry of
        // getGenerals(), and it is set only when that classifier converts to an ART Capsule. Any
        // further generalizations are ignored.
        EList<org.eclipse.uml2.uml.Class> superClasses = umlCapsule.getSuperClasses();
        // Super class is present
        if (!superClasses.isEmpty()) {
            EList<Classifier> generals = umlCapsule.getGenerals();
            Classifier element = generals.get(0);
            EObject artElement = generator.getConvertedArtElement(destinationPath, element);
            if (artElement instanceof Capsule) {
                artCapsule.setBase((Capsule) artElement);
            }
        }
    }
    
    /**
     * @param modelElement
     * @param artCapsule
     * @return codesnippets
     */
    private List<CodeSnippet> getCodeSnippets(IElementCPPPropertyModel modelElement, Capsule artCapsule) {
        // Adds a snippet for each of the four preface/ending properties that is non-null; an empty
        // or blank string still produces a snippet here, and createCodeSnippets later discards it
        // because it is blank.
        List<com.hcl.rtistic.art.artlang.CodeSnippet> codeSnippets = new ArrayList<>();
    	if (modelElement.getHeaderPreface() != null) {
            codeSnippets.add(ArtExportUtil.createCodeSnippet("rt::header_preface", modelElement.getHeaderPreface()));
        }
    	if (modelElement.getHeaderEnding() != null) {
            codeSnippets.add(ArtExportUtil.createCodeSnippet("rt::header_ending", modelElement.getHeaderEnding()));
        }
    	if (modelElement.getImplementationPreface() != null) {
            codeSnippets.add(ArtExportUtil.createCodeSnippet("rt::impl_preface", modelElement.getImplementationPreface()));
        }
    	if (modelElement.getImplementationEnding() != null) {
            codeSnippets.add(ArtExportUtil.createCodeSnippet("rt::impl_ending", modelElement.getImplementationEnding()));
        }
        
        return codeSnippets;
    }

    /**
     * @param umlCapsule
     * @param artCapsule
     * @param destinationPath
     */
    private void createPorts(org.eclipse.uml2.uml.Class umlCapsule, Capsule artCapsule, String destinationPath) {
        // Each UML port becomes its own Ports group holding one Port and its own PortModifier.
        // Ports are registered in the generator's cache, and connector ends and state machine
        // triggers later look them up there, so this step has to run before those.
        EList<Port> umlOwnedPorts = umlCapsule.getOwnedPorts();
        if (umlOwnedPorts.isEmpty()) {
            return;
        }
        
        Type type;
        for (Port umlPort : umlOwnedPorts) {
            if (umlPort == null) {
				continue;
			}
            
            Ports ports = ArtlangFactory.eINSTANCE.createPorts();
            PortModifier portModifier = ArtlangFactory.eINSTANCE.createPortModifier();
            ports.setModifier(portModifier);
            com.hcl.rtistic.art.artlang.Port artPort = ArtlangFactory.eINSTANCE.createPort();
            artPort.setName(ArtExportUtil.getValidName(umlPort, "port_0", null, generator.getMessageList()));
            
            portModifier.setService(umlPort.isService());
            portModifier.setBehavior(umlPort.isBehavior());
            
            type = umlPort.getType();
            if (type != null) {
        	    // Predefined protocols are not converted from the model; a placeholder Protocol
        	    // with the same name is created instead. Other types are resolved through the
        	    // generator, and a type that does not convert to a Protocol leaves the port
        	    // untyped.
        	    if(ArtExportUtil.isPredefinedProto(type.getName())) {
        		    EObject predefinedElement = ArtExportUtil.createDummyElement(ArtlangPackage.Literals.PROTOCOL, type.getName());
        		    if (predefinedElement instanceof Protocol) {
        			    artPort.setType((Protocol) predefinedElement);
        		    }
        	    }
        	    else {	
                    EObject artElement = generator.getConvertedArtElement(destinationPath, type);
                    if (artElement instanceof Protocol) {
                        artPort.setType((Protocol) artElement);
                    }
        	    }
            }
            updatePortProperties(destinationPath, umlPort, portModifier, artPort);
            // A multiplicity is written only when greater than 1. A single port keeps the default,
            // and an unbounded upper bound, which UML2 reports as -1, also writes nothing.
            if (umlPort.getUpper() > 1) {
                artPort.setUpper(umlPort.getUpper());
            }
            
            ports.getPort().add(artPort);
            generator.updateArtElementsCache(umlPort, artPort);
            artCapsule.getPorts().add(ports);
        }
    }

    /**
     * Conjugation and notification apply to every port. Publish/subscribe and registration apply
     * only to unwired ports: an unwired port is a publisher when isPublish is true and a
     * subscriber otherwise, never both.
     */
    private void updatePortProperties(String destinationPath, Port umlPort, PortModifier portModifier, com.hcl.rtistic.art.artlang.Port artPort) {
        artPort.setConjugated(UMLRTProfile.isConjugated(umlPort));
        portModifier.setNotify(UMLRTProfile.isNotification(umlPort, umlPort));
        boolean unwired = !UMLRTProfile.isWired(umlPort);
        portModifier.setUnwired(unwired);
        if (unwired) {
            boolean publish = UMLRTProfile.isPublish(umlPort);
            portModifier.setPublish(publish);
            portModifier.setSubscribe(!publish);
            
            String registrationKind = UMLRTProfile.getRegistration(umlPort, umlPort);
            String registrationOverride = UMLRTProfile.getRegistrationOverride(umlPort, umlPort);
            // Registration properties are created only when the registration kind or the override
            // name is non-blank, so a port with neither gets no properties block.
            if ((registrationKind != null && !registrationKind.isBlank())|| (registrationOverride != null && !registrationOverride.isBlank())) {
            	updateRegistrationAndRegistrionName(artPort, registrationKind, registrationOverride);
            }
        }
    }

    /**
     * Builds the rt::properties block with up to two entries. The kind is lower-cased, and
     * "Automatic (Locked)" becomes "automatic_locked"; other kinds such as "Application" become
     * "application". The override name is wrapped in double quotes, so MyService is stored as
     * "MyService".
     */
    private void updateRegistrationAndRegistrionName(com.hcl.rtistic.art.artlang.Port artPort, String registrationKind, String registrationOverride) {
        Properties properties = ArtlangFactory.eINSTANCE.createProperties();
        properties.setName("rt::properties");
        if (registrationKind != null && !registrationKind.isBlank()) {
            registrationKind = registrationKind.toLowerCase();
            if("automatic (locked)".equals(registrationKind)) {
            	registrationKind = "automatic_locked";
            }
            Property registration = ArtlangFactory.eINSTANCE.createProperty();
            registration.setName("registration");
            registration.setValue(registrationKind);
            properties.getProperty().add(registration);
        }
        if (registrationOverride != null && !registrationOverride.isBlank()) {
            Property registrationName = ArtlangFactory.eINSTANCE.createProperty();
            registrationName.setName("registration_name");
            registrationName.setValue("\"" + registrationOverride + "\"");
            properties.getProperty().add(registrationName);
        }
        artPort.setProperties(properties);
    }

    /**
     * @param umlCapsule
     * @param artCapsule
     * @param destinationPath
     */
    private void createPartsAndConnectors(org.eclipse.uml2.uml.Class umlCapsule, Capsule artCapsule, String destinationPath) {
        // Only parts typed by a capsule become ART parts, each in its own Parts group. The map
        // from UML part to ART part is filled here so the connector loop below can point connector
        // ends at the new parts.
        List<org.eclipse.uml2.uml.Property> parts = umlCapsule.getParts();
        Map<EObject, EObject> umlCapsuleToArtPartMap = new HashMap<>();
        for (org.eclipse.uml2.uml.Property part : parts) {
            if (part == null) {
				continue;
			}
            Type type = part.getType();
            
            if (RTUtils.isCapsule(type)) {
                EObject artElement = generator.getConvertedArtElement(destinationPath, type);
                Parts artParts = ArtlangFactory.eINSTANCE.createParts();
                Part artPart = ArtlangFactory.eINSTANCE.createPart();
                if (artElement instanceof Capsule) {
                    artPart.setType((Capsule) artElement);
                }
                
                // FIXED is the starting value and any unmatched part type also falls back to it.
                PartKind kind = PartKind.FIXED;
                RTUtils.CapsulePartType capsulePartType = RTUtils.getCapsulePartType(part);
                switch (capsulePartType) {
                case FIXED:
                    // kind=Fixed is default kind
                    break;
                case OPTIONAL:
                    kind = PartKind.OPTIONAL;
                    break;
                case PLUGIN:
                    kind = PartKind.PLUGIN;
                    break;
                default:
                    break;
                }
                
                // Bounds are written only when they carry information. For 0..* (upper -1) only
                // lower 0 is set. For 0..3 both are set. For 1..1 nothing is set. For 2..2 neither
                // guarded call fires because the bounds are equal, and the fixed-cardinality check
                // below writes upper 2.
                int upper = part.getUpper();
                int lower = part.getLower();
                if (isValidLimit(lower, upper) && lower >= 0) {
                	artPart.setLower(lower);
                }
                if (isValidLimit(upper, lower) && upper >= 1) {
                    artPart.setUpper(upper);
                }
                // fixed cardinality
                if (upper == lower && lower != 1) {
                    // An equal lower and upper other than 1 is exported as an upper bound only,
                    // which expresses a fixed count of that many instances.
                    artPart.setUpper(upper);
                }
                
                artParts.setKind(kind);
                artPart.setName(ArtExportUtil.getValidName(part, "part_0", null, generator.getMessageList()));
                artParts.getPart().add(artPart);
                artCapsule.getParts().add(artParts);
                umlCapsuleToArtPartMap.put(part, artPart);
            }
        }
        
        EList<Connector> ownedConnectors = umlCapsule.getOwnedConnectors();
        // Every owned connector produces an ART connector, but only one with exactly two ends gets
        // its ends filled in; any other end count adds a connector with no ends.
        for (Connector connector : ownedConnectors) {
            if (connector == null) {
				continue;
			}
            
            EList<ConnectorEnd> ends = connector.getEnds();
            com.hcl.rtistic.art.artlang.Connector artConnector = ArtlangFactory.eINSTANCE.createConnector();
            
            if (ends.size() == 2) {
                ConnectorEnd umlConnectorEnd1 = ends.get(0);
                com.hcl.rtistic.art.artlang.ConnectorEnd artEnd1 = createConnectorEnd(umlCapsuleToArtPartMap, umlConnectorEnd1);
                
                ConnectorEnd umlConnectorEnd2 = ends.get(1);
                com.hcl.rtistic.art.artlang.ConnectorEnd artEnd2 = createConnectorEnd(umlCapsuleToArtPartMap, umlConnectorEnd2);
                
                artConnector.setEnd1(artEnd1);
                artConnector.setEnd2(artEnd2);
            }
            
            artCapsule.getConnectors().add(artConnector);
        }
    }
    
    /**
     * Returns false when the first limit is -1 (unbounded) or equal to the other limit. For
     * example, (0, -1) gives true, (-1, 0) gives false and (2, 2) gives false.
     */
    private boolean isValidLimit(int limit1, int limit2) {
    	if (limit1 == -1 || limit1 == limit2) {
			return false;
		}
    	return true;
	}

    /**
     * @param artCapsule
     * @param umlStatemachine
     */
    private void createStateMachine(Capsule artCapsule, Optional<Behavior> umlStatemachine) {
        // The Optional is known to hold a value here because convertToArtCapsule checks isPresent
        // before calling.
        StateMachine umlMachine = (StateMachine) umlStatemachine.get();
        TopStateMachine topStateMachine = ArtlangFactory.eINSTANCE.createTopStateMachine();
        artCapsule.setStateMachine(topStateMachine);
        
        EList<Transition> artTransitions = topStateMachine.getTransition();
        EList<Vertex> artSubvertices = topStateMachine.getSubvertex();
        EList<Region> umlRegions = umlMachine.getRegions();
        // Keyed by element URI and shared by every nesting level, so a transition in any region
        // can reach vertices created in an enclosing or nested region.
        Map<String, Vertex> artVerticesMap = new HashMap<>();
        
        addStatesAndTransitions(artTransitions, artSubvertices, umlRegions, artVerticesMap);   
    }

    /**
     * @param artTransitions
     * @param artSubvertices
     * @param umlRegions
     * @param artVerticesMap
     */
    private void addStatesAndTransitions(EList<Transition> artTransitions, EList<Vertex> artSubvertices, List<Region> umlRegions,
            Map<String, Vertex> artVerticesMap) {
        if (umlRegions.isEmpty()) {
            return;
        }
        // pick first region
        Region umlRegion = umlRegions.get(0);
        
        // States must be added before transitions, because addTransitions finds each source and
        // target in artVerticesMap and leaves endpoints unset when they are not there yet.
        addStates(artSubvertices, artVerticesMap, umlRegion);
        addTransitions(artTransitions, artVerticesMap, umlRegion);
    }

    /**
     * @param artSubvertices
     * @param artVerticesMap
     * @param umlRegion
     */
    private void addStates(EList<Vertex> artSubvertices, Map<String, Vertex> artVerticesMap, Region umlRegion) {
        // First pass: create an ART vertex for every state and supported pseudostate in the region
        // and index it by URI. Composite states are expanded only in the second pass, after all
        // siblings exist.
        List<org.eclipse.uml2.uml.Vertex> subvertices = umlRegion.getSubvertices();
        for (org.eclipse.uml2.uml.Vertex umlVertex : subvertices) {
            if (umlVertex instanceof State) {
                com.hcl.rtistic.art.artlang.State artState = ArtlangFactory.eINSTANCE.createState();
                artState.setName(ArtExportUtil.getValidName(umlVertex, "state_0", artSubvertices, generator.getMessageList()));
                addArtSubVertices(umlVertex, artState, artVerticesMap, artSubvertices);
                
                List<Pseudostate> connectionPoints = ((State) umlVertex).getConnectionPoints();
                Behavior entry = ((State) umlVertex).getEntry();
                Behavior exit = ((State) umlVertex).getExit();
                
                // A nested state machine is created here only when the state has connection
                // points, an entry action or an exit action; a composite state without any of
                // these gets its nested machine in the second pass.
                if (!(connectionPoints.isEmpty() && entry == null && exit == null)) {                    
                    NestedStateMachine nestedStateMachine = ArtlangFactory.eINSTANCE.createNestedStateMachine();
                    for (Pseudostate pseudoState : connectionPoints) {
                        // Entry and exit points of the state are placed inside the nested
                        // machine's subvertices but registered in the shared map, so transitions
                        // in the outer region can still target them.
                        addPseudoStates(nestedStateMachine.getSubvertex(), artVerticesMap, pseudoState);
                    }
                    
                    if (entry != null) {
                        String body = CPPGenCommonUtils.getBody(entry, null);
                        EntryAction entryAction = ArtlangFactory.eINSTANCE.createEntryAction();
                        entryAction.setCode(ArtExportUtil.constructCodeBody(body));
                        nestedStateMachine.getEntry().add(entryAction);
                    }
                    
                    if (exit != null) {
                        String body = CPPGenCommonUtils.getBody(exit, null);
                        ExitAction exitAction = ArtlangFactory.eINSTANCE.createExitAction();
                        exitAction.setCode(ArtExportUtil.constructCodeBody(body));
                        nestedStateMachine.getExit().add(exitAction);
                    }
                    
                    artState.setStateMachine(nestedStateMachine);
                }
            } else if (umlVertex instanceof Pseudostate) {
                addPseudoStates(artSubvertices, artVerticesMap, umlVertex);
            }
        }
        
        // Second pass: for each composite state, recurse into its regions using the ART state
        // found by URI. Nested states and transitions are therefore all created before the outer
        // region's transitions are added.
        for (org.eclipse.uml2.uml.Vertex umlVertex : subvertices) {
            if (umlVertex instanceof State) {
                List<Region> regions = ((State) umlVertex).getRegions();
                if(!regions.isEmpty()) {
                    Vertex vertex = artVerticesMap.get(ARTModelUtil.getElementURI(umlVertex));
                    if (vertex instanceof com.hcl.rtistic.art.artlang.State) {
                        createNestedStateMachine((com.hcl.rtistic.art.artlang.State) vertex, artVerticesMap, umlVertex, regions);
                    }
                }
            }
        }
    }

    /**
     * @param artSubvertices
     * @param artVerticesMap
     * @param umlVertex
     */
    private void addPseudoStates(EList<Vertex> artSubvertices, Map<String, Vertex> artVerticesMap, org.eclipse.uml2.uml.Vertex umlVertex) {
        // Maps choice, junction, entry point and exit point pseudostates. Every other kind,
        // including initial, creates no vertex and is not put in the map, so transitions from an
        // initial pseudostate get only a target.
        PseudostateKind kind = ((Pseudostate) umlVertex).getKind();
        
        if (PseudostateKind.CHOICE_LITERAL.equals(kind)) {
            Choice choice = ArtlangFactory.eINSTANCE.createChoice();
            choice.setName(ArtExportUtil.getValidName(umlVertex, "choice_0", artSubvertices, generator.getMessageList()));
            addArtSubVertices(umlVertex, choice, artVerticesMap, artSubvertices);
        }
        
        else if (PseudostateKind.JUNCTION_LITERAL.equals(kind)) {
            Junction junction = ArtlangFactory.eINSTANCE.createJunction();
            junction.setName(ArtExportUtil.getValidName(umlVertex, "junction_0", artSubvertices, generator.getMessageList()));
            addArtSubVertices(umlVertex, junction, artVerticesMap, artSubvertices);
        }
        
        else if (PseudostateKind.ENTRY_POINT_LITERAL.equals(kind)) {
            EntryPoint entryPoint = ArtlangFactory.eINSTANCE.createEntryPoint();
            entryPoint.setName(ArtExportUtil.getValidName(umlVertex, "entryPoint_0", artSubvertices, generator.getMessageList()));
            addArtSubVertices(umlVertex, entryPoint, artVerticesMap, artSubvertices);
        }
        
        else if (PseudostateKind.EXIT_POINT_LITERAL.equals(kind)) {
            ExitPoint exitPoint = ArtlangFactory.eINSTANCE.createExitPoint();
            exitPoint.setName(ArtExportUtil.getValidName(umlVertex, "exitPoint_0", artSubvertices, generator.getMessageList()));
            addArtSubVertices(umlVertex, exitPoint, artVerticesMap, artSubvertices);
        }
    }
    
    /**
     * @param umlVertex
     * @param vertex
     * @param artVerticesMap
     * @param artSubvertices
     */
    private void addArtSubVertices(org.eclipse.uml2.uml.Vertex umlVertex, Vertex vertex, Map<String, Vertex> artVerticesMap, EList<Vertex> artSubvertices) {
        // Indexing by URI is what lets addTransitions and the second pass of addStates find this
        // vertex again; the URI is computed from the UML vertex, so each UML vertex maps to one
        // ART vertex.
        artVerticesMap.put(ARTModelUtil.getElementURI(umlVertex), vertex);
        artSubvertices.add(vertex);
    }

    /**
     * @param umlCapsuleToArtPartMap
     * @param umlConnectorEnd
     * @return connectorEnd
     */
    private com.hcl.rtistic.art.artlang.ConnectorEnd createConnectorEnd(Map<EObject, EObject> umlCapsuleToArtPartMap, ConnectorEnd umlConnectorEnd) {
        // Always returns an end object, which is left empty when the UML end is null.
        com.hcl.rtistic.art.artlang.ConnectorEnd artEnd = ArtlangFactory.eINSTANCE.createConnectorEnd();
        if (umlConnectorEnd != null) {
        	org.eclipse.uml2.uml.Property umlPartWithPort = umlConnectorEnd.getPartWithPort();
        	if (umlPartWithPort != null) {
                Type partType = umlPartWithPort.getType();
                // The part is set only when it was converted in createPartsAndConnectors of this
                // capsule and is capsule-typed; an end on a port of the capsule itself has no
                // partWithPort and gets only a port.
                EObject artPart = umlCapsuleToArtPartMap.get(umlPartWithPort);
                if (RTUtils.isCapsule(partType) && artPart instanceof Part) {
                    artEnd.setPart((Part) artPart);
                }
        	}
            ConnectableElement role = umlConnectorEnd.getRole();
            if (role instanceof Port) {
                // The port is looked up in the generator's cache by URI, so it resolves only for
                // ports already converted, either this capsule's own from createPorts or those of
                // a part's capsule type converted earlier.
                EObject artPort = generator.getArtElementsCache().getArtElement(ARTModelUtil.getElementURI(role));
                if (artPort instanceof com.hcl.rtistic.art.artlang.Port) {
                    artEnd.setPort((com.hcl.rtistic.art.artlang.Port) artPort);
                }
            }
        }
        return artEnd;
    }

    /**
     * @param artState
     * @param artVerticesMap
     * @param umlVertex 
     * @param umlRegions
     */
    private void createNestedStateMachine(com.hcl.rtistic.art.artlang.State artState, Map<String, Vertex> artVerticesMap, org.eclipse.uml2.uml.Vertex umlVertex, List<Region> umlRegions) {
        // Reuses the nested machine already created for connection points or entry/exit actions,
        // so those vertices and actions are kept alongside the region's contents.
        NestedStateMachine nestedStateMachine = artState.getStateMachine();
        if (nestedStateMachine == null) {
            nestedStateMachine = ArtlangFactory.eINSTANCE.createNestedStateMachine();
            artState.setStateMachine(nestedStateMachine);
        }
        addStatesAndTransitions(nestedStateMachine.getTransition(), nestedStateMachine.getSubvertex(), umlRegions, artVerticesMap);
    }

    /**
     * @param artTransitions
     * @param artVerticesMap
     * @param umlRegion
     */
    private void addTransitions(EList<Transition> artTransitions, Map<String, Vertex> artVerticesMap, Region umlRegion) {
        // Transitions are classified by createTransition, named, wired to their endpoints from the
        // vertex map, and then given triggers, guard and effect according to their kind.
        EList<org.eclipse.uml2.uml.Transition> umlTransitions = umlRegion.getTransitions();
        Vertex source;
        Vertex target;
        for (org.eclipse.uml2.uml.Transition umlTransition : umlTransitions) {
            if (umlTransition == null) {
				continue;
			}
            EList<Trigger> umlTriggers = umlTransition.getTriggers();
            
            source = artVerticesMap.get(ARTModelUtil.getElementURI(umlTransition.getSource()));
            target = artVerticesMap.get(ARTModelUtil.getElementURI(umlTransition.getTarget()));
            
            Transition artTransition = createTransition(umlTriggers, umlTransition.getSource());
            artTransition.setName(ArtExportUtil.getValidName(umlTransition, "transition_0", artTransitions, generator.getMessageList()));
            
            // An initial transition only gets a target. Other transitions get both endpoints only
            // when both were found in the map and the transition is not internal; an internal
            // transition keeps no source or target.
            if (artTransition instanceof InitialTransition) {
                artTransition.setTarget(target);
            } else if (target != null && source != null && !TransitionKind.INTERNAL_LITERAL.equals(umlTransition.getKind())) {
                if (!(artTransition instanceof InitialTransition)) {
                    artTransition.setSource(source);
                }
                artTransition.setTarget(target);
            }
            
            // Effect and guard are computed once per UML transition and then attached only where
            // the ART transition kind accepts them; an initial transition never receives a guard.
            Effect effect = createEffect(umlTransition.getEffect());
            Guard guard = createGuard(umlTransition.getGuard());
            
            if (artTransition instanceof TriggeredTransition) {
                for (Trigger umlTrigger : umlTriggers) {
                    if (umlTrigger == null) {
						continue;
					}
                    
                    List<Port> umlPorts = umlTrigger.getPorts();
                    com.hcl.rtistic.art.artlang.Trigger trigger = ArtlangFactory.eINSTANCE.createTrigger();
                    
                    // Only the first port of a trigger is used; any additional ports on the same
                    // trigger are ignored.
                    if (!umlPorts.isEmpty()) {
                        EObject artElement = generator.getArtElementsCache().getArtElement(ARTModelUtil.getElementURI(umlPorts.get(0)));
                        if (artElement instanceof com.hcl.rtistic.art.artlang.Port) {
                            trigger.setPort((com.hcl.rtistic.art.artlang.Port) artElement);
                        }
                    }
                    
                    Event event = umlTrigger.getEvent();
                    if (event instanceof CallEvent) {
                        EObject artElement = null;
                        // An event is resolved only when the trigger names a typed port. The
                        // operation is looked up in the cache, and when it is not found a
                        // placeholder event with the operation's name is used. Non-call events
                        // leave the trigger without an event.
                        if(!umlPorts.isEmpty() && umlPorts.get(0) != null && umlPorts.get(0).getType() != null) {
                            artElement = generator.getArtElementsCache().getArtElement(ARTModelUtil.getElementURI(((CallEvent) event).getOperation()));
                            
                            if(artElement == null) {
                            	artElement = ArtExportUtil.createDummyElement(ArtlangPackage.Literals.EVENT, ((CallEvent) event).getOperation().getName());
                            }
                        }
                        if (artElement instanceof com.hcl.rtistic.art.artlang.Event) {
                            trigger.setEvent((com.hcl.rtistic.art.artlang.Event) artElement);
                        }
                    }
                    
                    ((TriggeredTransition) artTransition).getTrigger().add(trigger);
                    // Effect and guard are set inside the trigger loop, so they are assigned once
                    // per trigger, with the same objects each time.
                    if (effect != null) {
                        ((TriggeredTransition) artTransition).setEffect(effect);
                    }
                    if (guard != null) {
                        ((TriggeredTransition) artTransition).setGuard(guard);
                    }
                }
            } else if (artTransition instanceof InitialTransition) {
                // An initial transition carries only an effect; a guard computed from its UML
                // transition is not exported.
                if (effect != null) {
                    ((InitialTransition) artTransition).setEffect(effect);
                }
            } else if (artTransition instanceof NonTriggeredTransition) {
                if (effect != null) {
                    ((NonTriggeredTransition) artTransition).setEffect(effect);
                }
                if (guard != null) {
                    ((NonTriggeredTransition) artTransition).setGuard(guard);
                }
            }
            
            // Every non-null UML transition is added, including those whose endpoints could not be
            // resolved.
            artTransitions.add(artTransition);
        }
    }

    /**
     * @param guard
     * @return guard
     */
    private Guard createGuard(Constraint guard) {
        // Returns null for a missing body, a blank body, or a body that is just "else" after
        // trimming; an "else" guard therefore leaves the transition unguarded in the export.
        String guardCode = CPPGenCommonUtils.getBody(guard, null);
        // an "else" guard is not exported
        if (guardCode != null && "else".equals(guardCode.trim())) {
			guardCode = null;
		}
        
        if (guardCode != null && !guardCode.isBlank()) {
            Guard transitionGuard = ArtlangFactory.eINSTANCE.createGuard();
            transitionGuard.setCode(ArtExportUtil.constructCodeBody(guardCode));
            return transitionGuard;
        }
    
        return null;
    }

    /**
     * @param umlTriggers
     * @param source
     * @return Non Triggered/Triggered/Initial Transition
     */
    private Transition createTransition(EList<Trigger> umlTriggers, org.eclipse.uml2.uml.Vertex source) {
        // Classification starts from non-triggered. A transition leaving an initial pseudostate is
        // always initial, even if it has triggers, and otherwise any trigger makes it triggered.
        Transition transition = ArtlangFactory.eINSTANCE.createNonTriggeredTransition();
        if (isInitialTransition(source)) {
            transition = ArtlangFactory.eINSTANCE.createInitialTransition();
        } else if (isTriggeredTransition(umlTriggers)) {
            transition = ArtlangFactory.eINSTANCE.createTriggeredTransition();
        }
        return transition;
    }

    /**
     * @param umlTriggers
     * @return true if Triggered Transition
     */
    private boolean isTriggeredTransition(EList<Trigger> umlTriggers) {
        // A trigger list that is not empty counts as triggered even when its entries are null,
        // which the trigger loop in addTransitions skips.
        return !umlTriggers.isEmpty();
    }

    /**
     * @param source
     * @return true if Initial Transition
     */
    private boolean isInitialTransition(org.eclipse.uml2.uml.Vertex source) {
        // Only a Pseudostate of kind INITIAL qualifies; states and every other pseudostate kind
        // return false.
        if ((source instanceof Pseudostate) && PseudostateKind.INITIAL_LITERAL.equals(((Pseudostate) source).getKind())) {
            return true;
        }
        return false;
    }

    /**
     * @param behavior
     * @return Effect
     */
    private Effect createEffect(Behavior behavior) {
        // An effect is created whenever getBody returns a non-null body, even a blank one, unlike
        // createGuard, which also drops blank bodies.
        String body = CPPGenCommonUtils.getBody(behavior, null);
        if (body != null) {
            Effect effect = ArtlangFactory.eINSTANCE.createEffect();
            effect.setCode(ArtExportUtil.constructCodeBody(body));
            return effect;
        }
        return null;
    }

}
