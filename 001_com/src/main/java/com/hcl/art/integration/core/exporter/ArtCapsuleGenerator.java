/*
 * Turns one UML-RT capsule class into an Art Capsule holding its name, documentation,
 * source-generation properties, base capsule, C++ code snippets, ports, parts, connectors and
 * state machine. The ArtGenerator passed in is shared state. Its element cache maps each UML
 * element to the Art element built for it, and later steps read that cache to resolve base
 * elements, connector ends, transition endpoints and trigger ports. For that reason ports and
 * parts are converted before connectors, and every state of a region and of its nested regions is
 * converted before that region's transitions. Code snippets merge the model element's preface and
 * ending text with the bodies of generated .h and .cpp files found under the destination folder,
 * and those files are deleted after reading unless a system property keeps them.
 */
package com.hcl.art.integration.core.exporter;

import com.hcl.art.integration.core.util.ARTModelUtil;
import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.rtistic.art.AllRTModelUtils;
import com.hcl.rtistic.art.artlang.ArtlangFactory;
import com.hcl.rtistic.art.artlang.ArtlangPackage;
import com.hcl.rtistic.art.artlang.Capsule;
import com.hcl.rtistic.art.artlang.Choice;
import com.hcl.rtistic.art.artlang.CodeSnippet;
import com.hcl.rtistic.art.artlang.Effect;
import com.hcl.rtistic.art.artlang.EntryAction;
import com.hcl.rtistic.art.artlang.EntryPoint;
import com.hcl.rtistic.art.artlang.ExcludedPart;
import com.hcl.rtistic.art.artlang.ExcludedState;
import com.hcl.rtistic.art.artlang.ExitAction;
import com.hcl.rtistic.art.artlang.ExitPoint;
import com.hcl.rtistic.art.artlang.Guard;
import com.hcl.rtistic.art.artlang.InitialTransition;
import com.hcl.rtistic.art.artlang.Junction;
import com.hcl.rtistic.art.artlang.NamedElement;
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
import com.hcl.rtistic.art.artlang.TriggerOperation;
import com.hcl.rtistic.art.artlang.TriggeredTransition;
import com.hcl.rtistic.art.artlang.Vertex;
import com.hcl.uml.rt.common.utils.UMLRTProfileCommon;
import com.hcl.xtools.modelcompiler.common.messages.EObjectContext;
import com.ibm.xtools.modelcompiler.common.profiles.UMLRTProfile;
import com.ibm.xtools.modelcompiler.common.utils.CPPGenCommonUtils;
import com.ibm.xtools.modelcompiler.common.utils.RTRedefUtil;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.common.utils.redef.ExclusionUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefPropertyUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefStateUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefTransitionUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefUtil;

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
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.AnyReceiveEvent;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ConnectableElement;
import org.eclipse.uml2.uml.Connector;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Event;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.PseudostateKind;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.TransitionKind;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * Several steps are protected and typed on NamedElement or EObject: createCodeSnippets,
 * configureBaseClass, addSourceGenerationProperties and the state machine builders branch on
 * whether the target is a Capsule or an Art Class, so a subclass can reuse them for non-capsule
 * classes.
 */
public class ArtCapsuleGenerator {

    /**
     * Shared export context. It supplies the UML-to-Art element cache, the message list that
     * collects warnings, the known capsule names used when rewriting code bodies, and conversion
     * of referenced types through getConvertedArtElement.
     */
    protected ArtGenerator generator;

    public ArtCapsuleGenerator(ArtGenerator artGenerator) {
        this.generator = artGenerator;
    }

    /**
     * Builds the Art capsule step by step and returns it. The capsule is placed in a fresh Art
     * package, so the returned element has a container but the package itself is not returned.
     * Each step either reads or fills the generator's cache, which is why the order of calls below
     * must be kept.
     */
    public Capsule convertToArtCapsule(org.eclipse.uml2.uml.Class umlCapsule, String destinationPath, IElementCPPPropertyModel modelElement) {
        // A throwaway package that only gives the new capsule a container. It is not registered
        // anywhere else in this class.
        com.hcl.rtistic.art.artlang.Package artPackage = ArtlangFactory.eINSTANCE.createPackage();

        Capsule artCapsule = ArtlangFactory.eINSTANCE.createCapsule();
        // The fallback name "capsule_0" and a null sibling list are passed; name validation and
        // any renaming messages are handled by ArtExportUtil.
        artCapsule.setName(ArtExportUtil.getValidName(umlCapsule, artCapsule, "capsule_0", null, generator.getMessageList()));
        addSourceGenerationProperties(modelElement, artCapsule);
        ArtExportUtil.updateDocumentation(umlCapsule, artCapsule);

        // The capsule is cached before its ports, parts and states are built, so a lookup of this
        // UML class during those steps already finds the Art capsule.
        generator.updateArtElementsCache(umlCapsule, artCapsule);

        artCapsule.setAbstract(umlCapsule.isAbstract());
        // Base resolution may convert the superclass through the generator, so that base is
        // available before this capsule's own ports or parts refer to it.
        configureBaseClass(umlCapsule, artCapsule, destinationPath);
        createCodeSnippets(modelElement, artCapsule, destinationPath);
        // Ports must be in the cache before parts and connectors are built, because connector ends
        // and transition triggers find their Art ports there.
        createPorts(umlCapsule, artCapsule, destinationPath);
        // Parts are added before connectors inside this call, because each connector end looks up
        // its part in the cache.
        createPartsAndConnectors(modelElement, artCapsule, destinationPath);
        // Only the first owned behavior that is a StateMachine is converted; any further state
        // machines are ignored. A capsule without one gets no state machine.
        Optional<Behavior> umlStatemachine = umlCapsule.getOwnedBehaviors().stream().filter(b -> b instanceof StateMachine).findFirst();
        if (umlStatemachine.isPresent()) {
            // The state machine comes last, so trigger ports and redefined base states are already
            // cached when transitions are resolved.
            createStateMachine(artCapsule, umlStatemachine);
        }

        artPackage.getPackagedElement().add(artCapsule);

        return artCapsule;
    }

    /**
     * Collects every C++ text fragment for the element into six buckets keyed by snippet name,
     * joins each bucket into one snippet and adds the non-empty ones to the element. The sources,
     * in order, are converted dependencies, the model element's preface and ending texts, the
     * class body of the generated header, and the generated implementation file.
     */
    protected void createCodeSnippets(IElementCPPPropertyModel modelElement, NamedElement artELement, String destinationPath) {
        StringBuilder headerPreface = new StringBuilder();
        StringBuilder headerEnding = new StringBuilder();
        StringBuilder implPreface = new StringBuilder();
        StringBuilder implEnding = new StringBuilder();
        StringBuilder rtDecl = new StringBuilder();
        StringBuilder rtImpl = new StringBuilder();

        // Later snippets are appended to this list, so the list returned by convertDependencies
        // must allow additions.
        List<CodeSnippet> dependenciesSnippets = generator.convertDependencies(modelElement);
        List<CodeSnippet> codeSnippets = getCodeSnippets(modelElement, artELement);
        if (!codeSnippets.isEmpty()) {
            dependenciesSnippets.addAll(codeSnippets);
        }

        // The true flag selects the .h file; its text between the outermost braces becomes the
        // rt::decl fragment.
        dependenciesSnippets.add(getRtDeclStatements(modelElement.getElement(), artELement, destinationPath,true));
        // The false flag selects the .cpp file; its whole text except the first line becomes the
        // rt::impl fragment.
        dependenciesSnippets.add(getRtImplStatements(modelElement.getElement(), artELement, destinationPath,false));
        // Null snippets come from the file readers when no matching file exists or it is empty,
        // and they are skipped here rather than earlier.
        for (CodeSnippet codeSnippet : dependenciesSnippets) {
            if (codeSnippet == null) {
                continue;
            }
            String code = codeSnippet.getCode();
            if (code == null || code.isBlank()) {
                continue;
            }
            // Fragments sharing a name are concatenated in arrival order, each followed by a
            // newline. For example a dependency rt::header_preface "#include <a>" and a model
            // preface "#include <b>" become "#include <a>\n#include <b>\n". Snippets with any
            // other name are dropped.
            switch (codeSnippet.getName()) {
            case "rt::header_preface":
                headerPreface.append(code).append("\n");
                break;
            case "rt::header_ending":
                headerEnding.append(code).append("\n");
                break;
            case "rt::impl_preface":
                implPreface.append(code).append("\n");
                break;
            case "rt::impl_ending":
                implEnding.append(code).append("\n");
                break;
            case "rt::decl":
                rtDecl.append(code).append("\n");
                break;
            case "rt::impl":
                rtImpl.append(code).append("\n");
                break;
            }
        }

        EList<CodeSnippet> codesnippets = null;

        // Only Capsule and Art Class elements own a snippet list; for any other element all
        // collected text is discarded, although the header and implementation files have already
        // been read and deleted by then.
        if (artELement instanceof Capsule) {
            codesnippets = ((Capsule) artELement).getCodeSnippet();
        } else if (artELement instanceof com.hcl.rtistic.art.artlang.Class) {
            codesnippets = ((com.hcl.rtistic.art.artlang.Class) artELement).getCodeSnippet();
        }

        if (codesnippets == null) {
            return;
        }

        // Snippets are emitted in a fixed order (header preface, header ending, decl, impl
        // preface, impl ending, impl), regardless of the order in which the fragments arrived.
        if (!headerPreface.isEmpty()) {
            codesnippets.add(getCodeSnippet(modelElement.getElement(), "rt::header_preface", headerPreface.toString()));
        }

        if (!headerEnding.isEmpty()) {
            codesnippets.add(getCodeSnippet(modelElement.getElement(), "rt::header_ending", headerEnding.toString()));
        }

        if (!rtDecl.isEmpty()) {
            codesnippets.add(getCodeSnippet(modelElement.getElement(), "rt::decl", rtDecl.toString()));
        }

        if (!implPreface.isEmpty()) {
            codesnippets.add(getCodeSnippet(modelElement.getElement(), "rt::impl_preface", implPreface.toString()));
        }

        if (!implEnding.isEmpty()) {
            codesnippets.add(getCodeSnippet(modelElement.getElement(), "rt::impl_ending", implEnding.toString()));
        }

        if (!rtImpl.isEmpty()) {
            codesnippets.add(getCodeSnippet(modelElement.getElement(), "rt::impl", rtImpl.toString()));
        }

    }

    /**
     * Creates a snippet attached to the given UML element, passing the generator's capsule names
     * and message list so ArtExportUtil can process capsule names in the code and report problems.
     */
    private CodeSnippet getCodeSnippet(EObject element, String name, String code) {
        return ArtExportUtil.createCodeSnippet(element, name, generator.getCapsuleNames(), code, generator.getMessageList());
    }

    /**
     * Finds the generated header named after the Art element and returns the text between its
     * first "{" and last "}" as an rt::decl snippet. It returns null when no file is found, the
     * file is blank, either brace is missing, or reading fails. The file is read through
     * readFileContent, so it is deleted as a side effect.
     */
    private CodeSnippet getRtDeclStatements(EObject element, NamedElement artELement, String destinationPath, boolean isHeader) {
        File headerFile = getFile(artELement, destinationPath, isHeader);
        if (headerFile == null) {
            return null;
        }

        try {
            String headerfileContent = readFileContent(headerFile.getPath(), isHeader);
            if (headerfileContent == null || headerfileContent.isBlank()) {
                return null;
            }

            // For a header "class Pinger {\n int count;\n};" the first brace is at index 13 and
            // the last one just before ";", so the snippet is "\n int count;\n", the class body
            // without its braces.
            int firstIndex = headerfileContent.indexOf("{");
            int lastIndexOf = headerfileContent.lastIndexOf("}");
            if (firstIndex == -1 || lastIndexOf == -1 || headerfileContent.length() <= lastIndexOf) {
                return null;
            }

            String rtDeclValue = headerfileContent.substring(firstIndex + 1, lastIndexOf);
            return ArtExportUtil.createCodeSnippet(element, "rt::decl", generator.getCapsuleNames(), rtDeclValue, generator.getMessageList());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns the generated .cpp file named after the Art element, minus its first line, as an
     * rt::impl snippet. Like the header reader it returns null on a missing or blank file or on an
     * IOException, and deletes the file through readFileContent.
     */
    private CodeSnippet getRtImplStatements(EObject element, NamedElement artELement, String destinationPath, boolean isHeader) {
        File cppfile = getFile(artELement, destinationPath, isHeader);
        if (cppfile == null) {
            return null;
        }

        try {
            String cppfileContent = readFileContent(cppfile.getPath(), isHeader);
            if (cppfileContent == null || cppfileContent.isBlank()) {
                return null;
            }
            return ArtExportUtil.createCodeSnippet(element, "rt::impl", generator.getCapsuleNames(), cppfileContent, generator.getMessageList());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads a file line by line and rejoins the lines with the platform line separator, so every
     * line, including the last, ends with a separator. After reading, in the finally block, the
     * file is deleted unless the system property RETAIN_TEMP_FILE is exactly "true"; each
     * generated file can therefore be read only once per export.
     */
    private String readFileContent(String filePath, boolean isHeader) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");
        // For implementation files the first line is discarded before the loop; header files are
        // read whole because their braces are cut out afterwards.
        if (!isHeader) {
            reader.readLine();
        }
        try {
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }
        } finally {
            reader.close();
            // The delete is in the finally block, so it also runs when a read fails, and
            // Files.delete throws an IOException if the file is already gone.
            if (!"true".equals(System.getProperty("RETAIN_TEMP_FILE"))) {
                Files.delete(Paths.get(filePath));
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Scans the whole destination tree and returns the first file whose name without its last
     * extension equals the Art element's name and whose extension is h (header) or cpp
     * (implementation). Which file wins among duplicates in different subfolders depends on
     * File.listFiles order, which Java does not specify. Null is returned when nothing matches.
     */
    private File getFile(NamedElement artELement, String destinationPath, boolean isHeader) {
        String capsuleName = artELement.getName();
        final File destinationFolder = new File(destinationPath);
        List<File> listFiles = getAllFiles(destinationFolder);

        for (File file : listFiles) {
            String fileName = file.getName();
            String extension = "";
            // The regex strips only the last extension: "Pinger.h" gives "Pinger" and
            // "Pinger.gen.h" gives "Pinger.gen". A name with no dot is left unchanged and gets an
            // empty extension, so it never matches below.
            if (fileName.replaceFirst("[.][^.]+$", "").equals(capsuleName)) {
                int i = fileName.lastIndexOf('.');
                if (i > 0) {
                    extension = fileName.substring(i + 1);
                }
                // Matching is case-sensitive, so a "Pinger.H" or "Pinger.hpp" file is not picked
                // up.
                if ((isHeader && extension.equals("h")) || ((!isHeader && extension.equals("cpp")))) {
                    return file;
                }
            }
        }

        return null;
    }

    /**
     * Recursively flattens a folder tree into a list of regular files, depth first.
     */
    private List<File> getAllFiles(File destinationFolder) {
        List<File> filesList = new ArrayList<File>();
        File[] listFiles = destinationFolder.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read; that case
        // yields an empty list instead of an exception.
        if (listFiles == null) {
            return filesList;
        }
        for (File file : listFiles) {
            if (file.isDirectory()) {
                filesList.addAll(getAllFiles(file));
            } else {
                filesList.add(file);
            }
        }
        return filesList;
    }

    /**
     * Links the Art element to the converted form of its UML superclass. Only the first general is
     * used, even when several exist. A capsule gets a single base, while an Art Class gets the
     * base appended to its base list.
     */
    protected void configureBaseClass(org.eclipse.uml2.uml.Class umlClass, EObject artObject, String destinationPath) {
        EList<org.eclipse.uml2.uml.Class> superClasses = umlClass.getSuperClasses();
        if (!superClasses.isEmpty()) {
            EList<Classifier> generals = umlClass.getGenerals();
            // getSuperClasses is only checked for emptiness; the element taken is the first of
            // getGenerals, which is assumed to be non-empty whenever there is a superclass.
            Classifier element = generals.get(0);
            EClass eclass = ArtlangPackage.Literals.CLASS;
            // The expected Art kind follows the subclass: a capsule's superclass is requested as
            // an Art Capsule, anything else as an Art Class.
            if (RTUtils.isCapsule(umlClass)) {
                eclass = ArtlangPackage.Literals.CAPSULE;
            }
            EObject artElement = generator.getConvertedArtElement(destinationPath, element, eclass);
            // artObject is cast according to the kind returned for the base, so the caller must
            // pass a Capsule when the UML class is a capsule and an Art Class otherwise.
            if (artElement instanceof Capsule) {
                ((Capsule) artObject).setBase((Capsule) artElement);
            } else if (artElement instanceof com.hcl.rtistic.art.artlang.Class) {
                ((com.hcl.rtistic.art.artlang.Class) artObject).getBase().add((com.hcl.rtistic.art.artlang.Class) artElement);
            }
        }
    }

    /**
     * Wraps each non-null preface and ending text of the model element in a snippet with its rt::
     * name. Blank texts still produce snippets here; createCodeSnippets drops them when merging.
     */
    private List<CodeSnippet> getCodeSnippets(IElementCPPPropertyModel modelElement, NamedElement artELement) {
        List<CodeSnippet> codeSnippets = new ArrayList<>();
        if (modelElement.getHeaderPreface() != null) {
            codeSnippets
                    .add(ArtExportUtil.createCodeSnippet(modelElement.getElement(), "rt::header_preface", generator.getCapsuleNames(), modelElement.getHeaderPreface(), generator.getMessageList()));
        }
        if (modelElement.getHeaderEnding() != null) {
            codeSnippets
                    .add(ArtExportUtil.createCodeSnippet(modelElement.getElement(), "rt::header_ending", generator.getCapsuleNames(), modelElement.getHeaderEnding(), generator.getMessageList()));
        }
        if (modelElement.getImplementationPreface() != null) {
            codeSnippets
                    .add(ArtExportUtil.createCodeSnippet(modelElement.getElement(), "rt::impl_preface", generator.getCapsuleNames(), modelElement.getImplementationPreface(), generator.getMessageList()));
        }
        if (modelElement.getImplementationEnding() != null) {
            codeSnippets
                    .add(ArtExportUtil.createCodeSnippet(modelElement.getElement(), "rt::impl_ending", generator.getCapsuleNames(), modelElement.getImplementationEnding(), generator.getMessageList()));
        }
        return codeSnippets;
    }

    /**
     * Converts each owned port into its own Ports group with a private PortModifier, so flags set
     * for one port never affect another. Each port gets a name, documentation, an optional base
     * port, a protocol type, wiring and registration properties and a multiplicity, is cached, and
     * produces a warning if it redefines another port.
     */
    private void createPorts(org.eclipse.uml2.uml.Class umlCapsule, Capsule artCapsule, String destinationPath) {
        EList<Port> umlOwnedPorts = umlCapsule.getOwnedPorts();
        if (umlOwnedPorts.isEmpty()) {
            return;
        }

        for (Port umlPort : umlOwnedPorts) {
            if (umlPort == null) {
                continue;
            }

            // One Ports wrapper per port: the modifier flags (service, behavior, notify, unwired,
            // publish, subscribe) live on the wrapper, not on the port.
            Ports ports = ArtlangFactory.eINSTANCE.createPorts();
            PortModifier portModifier = ArtlangFactory.eINSTANCE.createPortModifier();
            ports.setModifier(portModifier);

            // Excluded ports become ExcludedPort instances but still go through the same naming,
            // typing and caching below.
            com.hcl.rtistic.art.artlang.Port artPort = createPort(umlPort);

            artPort.setName(ArtExportUtil.getValidName(umlPort, artPort, "port_0", null, generator.getMessageList()));
            ArtExportUtil.updateDocumentation(umlPort, artPort);

            // The base port is found only if the redefined UML port was converted earlier and is
            // in the cache; otherwise no base is set.
            Port redefinedElement = RedefUtil.getRedefinedElement(umlPort);
            if (redefinedElement != null) {
                EObject artRedefinedElement = generator.getArtElementsCache().getArtElement(redefinedElement, ArtlangPackage.Literals.PORT);
                if (artRedefinedElement instanceof com.hcl.rtistic.art.artlang.Port) {
                    artPort.setBasePort((com.hcl.rtistic.art.artlang.Port) artRedefinedElement);
                }
            }

            portModifier.setService(umlPort.isService());
            portModifier.setBehavior(umlPort.isBehavior());

            Type type = umlPort.getType();
            if (type != null) {
                // Predefined protocols are not converted; a placeholder Protocol element is
                // created from the type name instead, so the port still refers to a protocol by
                // that name.
                if (ArtExportUtil.isPredefinedProto(type.getName())) {
                    EObject predefinedElement = ArtExportUtil.createDummyElement(ArtlangPackage.Literals.PROTOCOL, type.getName());
                    if (predefinedElement instanceof Protocol) {
                        artPort.setType((Protocol) predefinedElement);
                    }
                } else {
                    EObject artElement = generator.getConvertedArtElement(destinationPath, type, ArtlangPackage.Literals.PROTOCOL);
                    if (artElement instanceof Protocol) {
                        artPort.setType((Protocol) artElement);
                    }
                }
            }

            // Called after the type is set, because registration and notification handling is
            // skipped for predefined protocols.
            updatePortProperties(destinationPath, umlPort, portModifier, artPort);
            // An opaque expression multiplicity is copied as code text enclosed in backticks. A
            // numeric upper bound is set only when it exceeds 1: an upper of 1 keeps the default,
            // and an unlimited upper, which UML2 reports as -1, sets nothing either.
            ValueSpecification upperValueSpec = RedefPropertyUtil.getUpperValue(umlPort, umlPort);
            if (OpaqueExpression.class.isInstance(upperValueSpec)) {
                String upperValueString = upperValueSpec.stringValue();
                artPort.setCodeMultiplicity(ArtExportUtil.encloseWithinBackticks(upperValueString));
            } else {
                if (umlPort.getUpper() > 1) {
                    artPort.setUpper(umlPort.getUpper());
                }
            }

            // The port is cached before its wrapper joins the capsule, so trigger and connector
            // end lookups made later find it.
            ports.getPort().add(artPort);
            generator.updateArtElementsCache(umlPort, artPort);
            artCapsule.getPorts().add(ports);

            // a redefined port is reported: ignored if it changes nothing, otherwise unsupported
            if (artPort.getBasePort() != null) {
                if (ArtExportUtil.isRedefinedPortSameAsOriginal(artPort)) {
                    generator.getMessageList().formatWarning(new EObjectContext(umlPort),
                            "Redefinition of the port has not changed its protocol, multiplicity or notification property. This redefined port will be ignored during export.");
                } else {
                    generator.getMessageList().formatWarning(new EObjectContext(umlPort), "Redefinition of the port is not supported by the Art compiler.");
                }
            }
        }
    }

    /**
     * Chooses between a plain Art port and an ExcludedPort according to whether the UML port is
     * excluded by redefinition.
     */
    private com.hcl.rtistic.art.artlang.Port createPort(Port umlPort) {
        if (RedefUtil.isExcluded(umlPort)) {
            return ArtlangFactory.eINSTANCE.createExcludedPort();
        }
        return ArtlangFactory.eINSTANCE.createPort();
    }

    /**
     * Copies UML-RT stereotype settings onto the port and its modifier. Conjugation is always
     * copied. For a predefined protocol nothing else is copied. Notify and unwired are copied for
     * the rest, and only an unwired port also gets publish or subscribe and registration
     * properties.
     */
    private void updatePortProperties(String destinationPath, Port umlPort, PortModifier portModifier, com.hcl.rtistic.art.artlang.Port artPort) {
        artPort.setConjugated(UMLRTProfile.isConjugated(umlPort));
        Type type = umlPort.getType();
        // A port with no type passes this check and is treated like a user-defined protocol.
        if (type != null && ArtExportUtil.isPredefinedProto(type.getName())) {
            return;
        }

        portModifier.setNotify(UMLRTProfile.isNotification(umlPort, umlPort));

        // A wired port stops here, so publish, subscribe and registration stay unset for it.
        boolean unwired = !UMLRTProfile.isWired(umlPort);
        portModifier.setUnwired(unwired);
        if (!unwired) {
            return;
        }
        // Publish and subscribe are set as opposites; an unwired port is always exactly one of
        // them.
        boolean publish = UMLRTProfile.isPublish(umlPort);
        portModifier.setPublish(publish);
        portModifier.setSubscribe(!publish);

        String registrationKind = UMLRTProfile.getRegistration(umlPort, umlPort);
        String registrationOverride = UMLRTProfile.getRegistrationOverride(umlPort, umlPort);
        // The registration properties block is only created when at least one of the two values is
        // non-blank.
        if ((registrationKind == null || registrationKind.isBlank()) && (registrationOverride == null || registrationOverride.isBlank())) {
            return;
        }
        updateRegistrationAndRegistrionName(artPort, registrationKind, registrationOverride);
    }

    /**
     * Builds a new rt::properties block holding the registration kind and registration name and
     * sets it on the port.
     */
    private void updateRegistrationAndRegistrionName(com.hcl.rtistic.art.artlang.Port artPort, String registrationKind, String registrationOverride) {
        Properties properties = ArtlangFactory.eINSTANCE.createProperties();
        properties.setName("rt::properties");
        if (registrationKind != null && !registrationKind.isBlank()) {
            // The kind is lowercased and the one value with a space becomes an identifier:
            // "Automatic (Locked)" becomes "automatic (locked)" and then "automatic_locked", while
            // "Application" becomes "application".
            registrationKind = registrationKind.toLowerCase();
            if (("automatic (locked)").equals(registrationKind)) {
                registrationKind = "automatic_locked";
            }
            addProperty("registration", registrationKind, properties);
        }
        if (registrationOverride != null && !registrationOverride.isBlank()) {
            // The name is wrapped in double quotes so it is written as a string literal: MyService
            // becomes "MyService" with its quotes.
            addProperty("registration_name", "\"" + registrationOverride + "\"", properties);
        }
        artPort.setProperties(properties);
    }

    /**
     * Appends one name and value pair to a properties block; values are stored as given, with no
     * quoting or validation.
     */
    protected void addProperty(String name, String value, Properties properties) {
        Property property = ArtlangFactory.eINSTANCE.createProperty();
        property.setName(name);
        property.setValue(value);
        properties.getProperty().add(property);
    }

    /**
     * Converts capsule-typed attributes into Art parts, then owned connectors into Art connectors.
     * Parts come first because each connector end looks its part up in the cache. Create and
     * destroy function bodies are taken from the model element's maps, keyed by the UML part.
     */
    private void createPartsAndConnectors(IElementCPPPropertyModel modelElement, Capsule artCapsule, String destinationPath) {

        org.eclipse.uml2.uml.Class umlCapsule = (org.eclipse.uml2.uml.Class) modelElement.getElement();
        List<org.eclipse.uml2.uml.Property> parts = umlCapsule.getOwnedAttributes();

        Map<EObject, String> createFunctionBodies = modelElement.getCreateFunctionBodies();
        Map<EObject, String> destroyFunctionBodies = modelElement.getDestroyFunctionBodies();
        Map<EObject, String> otherBodies = new HashMap<EObject, String>();
        for (org.eclipse.uml2.uml.Property part : parts) {
            // Only attributes recognised as capsule parts become parts; plain attributes are
            // skipped here.
            if (part == null || !UMLRTProfileCommon.isCapsulePart(part)) {
                continue;
            }
            Type type = part.getType();
            // The part's type is converted or fetched as a capsule even for excluded parts,
            // although excluded parts never use it.
            EObject artElement = generator.getConvertedArtElement(destinationPath, type, ArtlangPackage.Literals.CAPSULE);
            Parts artParts = ArtlangFactory.eINSTANCE.createParts();
            Part artPart = createPart(part);
            if (artPart instanceof ExcludedPart) {
                // add empty part, as almost all the details are
                // already exported when exporting the base part
                // (excluded part is always redefine some part)
                updatePartNameAndAddPart(artCapsule, part, artParts, artPart);
                continue;
            }
            if (artElement instanceof Capsule) {
                artPart.setType((Capsule) artElement);
            }

            // As with ports, the base part is found only if the redefined part was converted
            // earlier and is in the cache.
            org.eclipse.uml2.uml.Property redefinedElement = RedefUtil.getRedefinedElement(part);
            if (redefinedElement != null) {
                EObject artRedefinedElement = generator.getArtElementsCache().getArtElement(redefinedElement, ArtlangPackage.Literals.PART);
                if (artRedefinedElement instanceof Part) {
                    artPart.setBasePart((Part) artRedefinedElement);
                }
            }
            // A non-substitutable part is still exported, with a warning.
            boolean substitutable = UMLRTProfileCommon.isSubstitutable(part);
            if (!substitutable) {
                generator.getMessageList()
                        .formatWarning(new EObjectContext(part), "The substitutable type property of the part is set to 'False'. " + "This is not supported in Art.");
            }
            // Plugin and optional part types map to their Art kinds; any other type is exported as
            // FIXED.
            PartKind kind = PartKind.FIXED;
            RTUtils.CapsulePartType capsulePartType = RTUtils.getCapsulePartType(part);
            switch (capsulePartType) {
            case OPTIONAL:
                kind = PartKind.OPTIONAL;
                break;
            case PLUGIN:
                kind = PartKind.PLUGIN;
                break;
            default:
                break;
            }
            // An opaque expression is copied as backtick-enclosed code; otherwise numeric bounds
            // are copied by the rules below.
            ValueSpecification upperValueSpec = RedefPropertyUtil.getUpperValue(part, part);
            if (OpaqueExpression.class.isInstance(upperValueSpec)) {
                String upperValueString = upperValueSpec.stringValue();
                artPart.setCodeMultiplicity(ArtExportUtil.encloseWithinBackticks(upperValueString));
            } else {
                // Worked cases: lower 0 and upper 5 set lower 0 and upper 5; lower 0 and unlimited
                // upper (-1) set lower 0 only; lower 3 and upper 3 fail both limit checks and
                // reach the equality rule, which sets upper 3; lower 1 and upper 1 set nothing,
                // leaving a single fixed instance.
                int lower = part.getLower();
                int upper = part.getUpper();
                if (isValidLimit(lower, upper)) {
                    if (lower >= 0) {
                        artPart.setLower(lower);
                    }
                }
                if (isValidLimit(upper, lower)) {
                    if (upper >= 1) {
                        artPart.setUpper(upper);
                    }
                }
                // Equal bounds other than 1 are expressed by the upper value alone, because
                // isValidLimit rejects equal limits above.
                if ((upper == lower) && (lower != 1)) {
                    artPart.setUpper(upper);
                }
            }
            // The maps are keyed by the UML part; a part with no entry gets no create or destroy
            // snippet.
            String createFunctionBody = createFunctionBodies.get(part);
            String destroyFunctionBody = destroyFunctionBodies.get(part);
            if (createFunctionBody != null && !createFunctionBody.isBlank()) {
                // Capsule names in the body are processed by ArtExportUtil, which receives a label
                // used in its messages.
                createFunctionBody = ArtExportUtil.replaceCapsuleNameActorWithCapsuleName(part, createFunctionBody, generator.getCapsuleNames(), "Create function body",
                        generator.getMessageList());
                artPart.getCodeSnippet().add(getCodeSnippet(part, "rt::create", createFunctionBody));
            }
            if (destroyFunctionBody != null && !destroyFunctionBody.isBlank()) {
                destroyFunctionBody = ArtExportUtil.replaceCapsuleNameActorWithCapsuleName(part, destroyFunctionBody, generator.getCapsuleNames(), "Destroy function body",
                        generator.getMessageList());
                artPart.getCodeSnippet().add(getCodeSnippet(part, "rt::destroy", destroyFunctionBody));
            }
            // The kind is set on the Parts wrapper, not on the part, so each part again gets its
            // own wrapper.
            artParts.setKind(kind);

            updatePartNameAndAddPart(artCapsule, part, artParts, artPart);
        }

        // Connectors are converted after every part, since their ends look parts and ports up in
        // the cache.
        EList<Connector> ownedConnectors = umlCapsule.getOwnedConnectors();
        for (Connector connector : ownedConnectors) {
            if (connector == null) {
                continue;
            }
            // RTConnector multiplicity is only checked for a non-blank value; the connector is
            // still exported and the value is dropped with a warning.
            Object property = UMLRTProfile.getProperty(connector, "UMLRealTime::RTConnector", "multiplicity");
            if (property != null && property instanceof String) {
                String multiplicity = ((String) property).trim();
                if (multiplicity != null && !multiplicity.isBlank()) {
                    generator.getMessageList().formatWarning(new EObjectContext(connector), "Connector multiplicity is not supported in Art.");
                }
            }
            EList<ConnectorEnd> ends = connector.getEnds();
            com.hcl.rtistic.art.artlang.Connector artConnector = ArtlangFactory.eINSTANCE.createConnector();
            // Only connectors with exactly two ends get ends set; any other connector is still
            // added and cached, without ends.
            if (ends.size() == 2) {
                ConnectorEnd umlConnectorEnd1 = ends.get(0);
                com.hcl.rtistic.art.artlang.ConnectorEnd artEnd1 = createConnectorEnd(umlConnectorEnd1);

                ConnectorEnd umlConnectorEnd2 = ends.get(1);
                com.hcl.rtistic.art.artlang.ConnectorEnd artEnd2 = createConnectorEnd(umlConnectorEnd2);

                artConnector.setEnd1(artEnd1);
                artConnector.setEnd2(artEnd2);
            }
            artCapsule.getConnectors().add(artConnector);
            generator.updateArtElementsCache(connector, artConnector);
        }

    }

    /**
     * Shared by normal and excluded parts: names the part (fallback "part_0"), copies
     * documentation, wraps it, adds it to the capsule and caches it.
     */
    private void updatePartNameAndAddPart(Capsule artCapsule, org.eclipse.uml2.uml.Property part, Parts artParts, Part artPart) {
        artPart.setName(ArtExportUtil.getValidName(part, artPart, "part_0", null, generator.getMessageList()));
        ArtExportUtil.updateDocumentation(part, artPart);
        artParts.getPart().add(artPart);
        artCapsule.getParts().add(artParts);
        generator.updateArtElementsCache(part, artPart);
    }

    /**
     * Chooses between a plain Art part and an ExcludedPart according to whether the UML part is
     * excluded by redefinition.
     */
    private Part createPart(org.eclipse.uml2.uml.Property part) {
        if (RedefUtil.isExcluded(part)) {
            return ArtlangFactory.eINSTANCE.createExcludedPart();
        }
        return ArtlangFactory.eINSTANCE.createPart();
    }

    /**
     * A bound is usable when it is not -1 (UML2's unlimited) and differs from the other bound;
     * equal bounds are handled separately by the caller.
     */
    private boolean isValidLimit(int limit1, int limit2) {
        if (limit1 != -1 && limit1 != limit2) {
            return true;
        }
        return false;
    }

    /**
     * Creates the capsule's top state machine and fills it from the UML state machine's regions.
     * The caller guarantees the Optional is present.
     */
    private void createStateMachine(Capsule artCapsule, Optional<Behavior> umlStatemachine) {
        StateMachine umlMachine = (StateMachine) umlStatemachine.get();
        TopStateMachine topStateMachine = ArtlangFactory.eINSTANCE.createTopStateMachine();
        artCapsule.setStateMachine(topStateMachine);

        EList<Region> umlRegions = umlMachine.getRegions();

        // Maps each converted UML vertex, by element URI, to its Art vertex. One map is shared by
        // the top level and every nested level, so nested conversion can find the Art state
        // created for a composite UML state.
        Map<String, Vertex> artVerticesMap = new HashMap<>();
        addStatesAndTransitions(topStateMachine, umlRegions, artVerticesMap);
    }

    /**
     * Converts a region list into states and transitions of the given Art state machine. Only the
     * first region is used; further regions of the same machine or state are ignored, and an empty
     * list leaves the machine empty.
     */
    protected void addStatesAndTransitions(com.hcl.rtistic.art.artlang.StateMachine stateMachine, List<Region> umlRegions, Map<String, Vertex> artVerticesMap) {
        if (umlRegions.isEmpty()) {
            return;
        }
        // States are added before transitions, and addStates recurses into composite states before
        // returning, so every vertex in this region and below exists before this region's
        // transitions resolve their source and target.
        Region umlRegion = umlRegions.get(0);
        addStates(stateMachine, artVerticesMap, umlRegion);
        addTransitions(stateMachine, artVerticesMap, umlRegion);

    }

    /**
     * Works in two passes over the region's local vertices. The first creates an Art state or
     * pseudostate for each vertex, with its connection points and entry and exit actions. The
     * second builds nested state machines for composite states, after every state of this region
     * is in the vertex map.
     */
    protected void addStates(com.hcl.rtistic.art.artlang.StateMachine stateMachine, Map<String, Vertex> artVerticesMap, Region umlRegion) {
        List<org.eclipse.uml2.uml.Vertex> subvertices = umlRegion.getSubvertices();
        EList<Vertex> artSubvertices = stateMachine.getSubvertex();
        for (org.eclipse.uml2.uml.Vertex umlVertex : subvertices) {
            // Vertices inherited from a redefined region are skipped; only vertices local to this
            // region are converted here.
            if (!RTRedefUtil.isLocal(umlVertex, umlRegion)) {
                continue;
            }
            if (umlVertex instanceof State) {
                State vertex = (State) umlVertex;
                boolean isRedefined = false;
                // For a redefining state, the redefined state is looked up in the cache and
                // becomes the base; its Art name is reused, so the redefinition keeps the
                // inherited state's name.
                State redefinedState = ((State) umlVertex).getRedefinedState();
                if (redefinedState != null) {
                    isRedefined = true;
                    vertex = redefinedState;
                }
                // Excluded states become ExcludedState instances; the vertex map and the region's
                // subvertex list get the state before its name is set.
                com.hcl.rtistic.art.artlang.State artState = createState(umlVertex);
                addArtSubVertices(umlVertex, artState, artVerticesMap, artSubvertices);

                if (isRedefined) {
                    // The cast assumes the cached element is an Art State; the base can end up
                    // null if the redefined state was not converted earlier.
                    com.hcl.rtistic.art.artlang.State artElement = (com.hcl.rtistic.art.artlang.State) generator.getArtElementsCache().getArtElement(vertex,
                            ArtlangPackage.Literals.STATE);
                    artState.setBaseState(artElement);
                    if (artElement != null) {
                        artState.setName(artElement.getName());
                    }
                    // if state is redefined and excluded, we update base state and exit from this iteration
                    // (it is not necessary to keep internal points in excluded state)
                    if (artState instanceof ExcludedState) {
                        updateCacheAndDocumentation(umlVertex, artState);
                        continue;
                    }
                }
                // New states get a name that is unique among all states already in this state
                // machine, with "state_0" as fallback.
                if (!isRedefined) {
                    artState.setName(
                            ArtExportUtil.getValidName(umlVertex, artState, "state_0", AllRTModelUtils._StateMachine.getAllStates(stateMachine), generator.getMessageList()));
                }

                updateCacheAndDocumentation(umlVertex, artState);

                // though connection points are not owned by the state, we will take
                // it as local attribute
                List<Pseudostate> connectionPoints = RedefStateUtil.getLocalConnectionPoints((State) umlVertex);
                // Connection points, entry and exit actions all live in one nested state machine,
                // which is attached to the state only if at least one of them produces content.
                Behavior entry = ((State) umlVertex).getEntry();
                Behavior exit = ((State) umlVertex).getExit();
                // A simple state with nothing to nest needs no nested machine; composite content
                // is handled in the second pass.
                if (connectionPoints.isEmpty() && entry == null && exit == null) {
                    continue;
                }
                NestedStateMachine nestedStateMachine = ArtlangFactory.eINSTANCE.createNestedStateMachine();
                for (Pseudostate pseudoState : connectionPoints) {
                    if (!RTRedefUtil.isLocal(pseudoState, umlRegion)) {
                        continue;
                    }
                    // Unnecessary entry or exit points produce no Art vertex; the point is mapped
                    // to its state through the generator instead.
                    if (isUnnecessary(pseudoState, umlVertex)) {
                        generator.updatePseudoStateToStateMap(pseudoState, umlVertex);
                    } else {
                        artState.setStateMachine(nestedStateMachine);
                        addPseudoStates(nestedStateMachine, artVerticesMap, pseudoState);
                    }
                }
                // The UML behavior body is copied as entry code after capsule names in it are
                // processed; exit actions below follow the same pattern.
                if (entry != null) {
                    artState.setStateMachine(nestedStateMachine);
                    String body = CPPGenCommonUtils.getBody(entry, null);
                    EntryAction entryAction = ArtlangFactory.eINSTANCE.createEntryAction();
                    entryAction.setCode(ArtExportUtil.replaceCapsuleNameActorWithCapsuleName(entry, body, generator.getCapsuleNames(), "Entry", generator.getMessageList()));
                    nestedStateMachine.getEntry().add(entryAction);
                }
                if (exit != null) {
                    artState.setStateMachine(nestedStateMachine);
                    String body = CPPGenCommonUtils.getBody(exit, null);
                    ExitAction exitAction = ArtlangFactory.eINSTANCE.createExitAction();
                    exitAction.setCode(ArtExportUtil.replaceCapsuleNameActorWithCapsuleName(exit, body, generator.getCapsuleNames(), "Exit", generator.getMessageList()));
                    nestedStateMachine.getExit().add(exitAction);
                }

            } else if (umlVertex instanceof Pseudostate) {
                // Top-level pseudostates use the same unnecessary-point rule, with the vertex's
                // container as the state it maps to.
                if (isUnnecessary((Pseudostate) umlVertex, umlVertex.eContainer())) {
                    generator.updatePseudoStateToStateMap(umlVertex, umlVertex.eContainer());
                } else {
                    addPseudoStates(stateMachine, artVerticesMap, umlVertex);
                }
            }
        }
        // Second pass: composite states are expanded only after the first pass has registered
        // every vertex of this region.
        for (org.eclipse.uml2.uml.Vertex umlVertex : subvertices) {
            if (!RTRedefUtil.isLocal(umlVertex, umlRegion)) {
                continue;
            }
            if (!(umlVertex instanceof State)) {
                continue;
            }
            List<Region> regions = ((State) umlVertex).getRegions();
            if (regions.isEmpty()) {
                continue;
            }
            // The Art state is looked up by the UML vertex's URI; if it is missing or not a State,
            // the composite's content is not converted.
            Vertex vertex = artVerticesMap.get(ARTModelUtil.getElementURI(umlVertex));
            if (vertex instanceof com.hcl.rtistic.art.artlang.State) {
                createNestedStateMachine((com.hcl.rtistic.art.artlang.State) vertex, artVerticesMap, umlVertex, regions);
            }

        }
    }

    /**
     * Copies documentation and caches the Art state for later base-state and transition lookups.
     */
    private void updateCacheAndDocumentation(org.eclipse.uml2.uml.Vertex umlVertex, com.hcl.rtistic.art.artlang.State artState) {
        ArtExportUtil.updateDocumentation(umlVertex, artState);
        generator.updateArtElementsCache(umlVertex, artState);
    }

    /**
     * Decides whether an entry or exit point can be dropped. It returns true, with a warning, only
     * when every region of the owning state, across its whole redefinition tree, has no
     * subvertices and only internal transitions. Any other pseudostate kind returns false at once,
     * with no message.
     */
    boolean isUnnecessary(Pseudostate pseudoState, EObject umlVertex) {
        PseudostateKind kind = pseudoState.getKind();
        if (!isEntryExitPoint(kind)) {
            return false;
        }
        // Example: a state whose only region holds an internal transition and no subvertices makes
        // its entry point unnecessary, whereas one region containing any vertex or any external or
        // local transition keeps it.
        for (State state : RedefUtil.getRedefinitionTree(pseudoState.getState())) {
            regions: for (Region region : state.getRegions()) {
                for (Transition v : region.getTransitions()) {
                    if (v.getKind() != TransitionKind.INTERNAL_LITERAL) {
                        return false;
                    }
                }
                // The regions label is only a continue target; a region with content returns false
                // right away.
                if (region.getSubvertices().isEmpty()) {
                    continue regions;
                }
                return false;
            }
        }

        // The warning names the point kind, entry or exit, and is attached to the given vertex
        // rather than the pseudostate.
        String kindValue = pseudoState.getKind() == PseudostateKind.ENTRY_POINT_LITERAL ? "entry" : "exit";
        generator.getMessageList().formatWarning(new EObjectContext(umlVertex), "Detected unnecessary %s point in this state. This will be ignored during export.", kindValue);
        return true;

    }

    /**
     * Chooses between a plain Art State and an ExcludedState according to whether the UML vertex
     * is excluded by redefinition.
     */
    private com.hcl.rtistic.art.artlang.State createState(org.eclipse.uml2.uml.Vertex umlVertex) {
        if (RedefUtil.isExcluded(umlVertex)) {
            return ArtlangFactory.eINSTANCE.createExcludedState();

        }
        return ArtlangFactory.eINSTANCE.createState();
    }

    /**
     * Converts one pseudostate into the matching Art vertex and registers it. The existing
     * choices, junctions, entry and exit points of the target state machine are collected first so
     * new names stay unique. Initial pseudostates create no vertex; they only serve as transition
     * sources.
     */
    private void addPseudoStates(com.hcl.rtistic.art.artlang.StateMachine stateMachine, Map<String, Vertex> artVerticesMap, org.eclipse.uml2.uml.Vertex umlVertex) {
        PseudostateKind kind = ((Pseudostate) umlVertex).getKind();

        List<com.hcl.rtistic.art.artlang.State> states = new ArrayList<com.hcl.rtistic.art.artlang.State>();
        EList<Vertex> artSubvertices = stateMachine.getSubvertex();
        List<Choice> choices = new ArrayList<>();
        List<Junction> junctions = new ArrayList<>();
        List<EntryPoint> entryPoints = new ArrayList<>();
        List<ExitPoint> exitPoints = new ArrayList<>();

        // The null argument skips one category of elements in the collection; only the lists used
        // for naming are needed here.
        AllRTModelUtils._StateMachine.getAllStateMachineElements(stateMachine, states, null, choices, junctions, entryPoints, exitPoints);

        if (PseudostateKind.CHOICE_LITERAL.equals(kind)) {
            Choice choice = ArtlangFactory.eINSTANCE.createChoice();
            choice.setName(ArtExportUtil.getValidName(umlVertex, choice, "choice_0", choices, generator.getMessageList()));
            ArtExportUtil.updateDocumentation(umlVertex, choice);
            addArtSubVertices(umlVertex, choice, artVerticesMap, artSubvertices);
        } else if (PseudostateKind.JUNCTION_LITERAL.equals(kind)) {
            Junction junction = ArtlangFactory.eINSTANCE.createJunction();
            junction.setName(ArtExportUtil.getValidName(umlVertex, junction, "junction_0", junctions, generator.getMessageList()));
            ArtExportUtil.updateDocumentation(umlVertex, junction);
            addArtSubVertices(umlVertex, junction, artVerticesMap, artSubvertices);
        } else if (PseudostateKind.ENTRY_POINT_LITERAL.equals(kind)) {
            EntryPoint entryPoint = ArtlangFactory.eINSTANCE.createEntryPoint();
            // A connection point marked as deep history is exported under the fixed name
            // "history*" instead of a generated unique name.
            if (RTUtils.isConnectionPointDeepHistory((Pseudostate) umlVertex)) {
                entryPoint.setName("history*");
            } else {
                entryPoint.setName(ArtExportUtil.getValidName(umlVertex, entryPoint, "entryPoint_0", entryPoints, generator.getMessageList()));
            }
            ArtExportUtil.updateDocumentation(umlVertex, entryPoint);
            addArtSubVertices(umlVertex, entryPoint, artVerticesMap, artSubvertices);
        } else if (PseudostateKind.EXIT_POINT_LITERAL.equals(kind)) {
            ExitPoint exitPoint = ArtlangFactory.eINSTANCE.createExitPoint();
            // Exit points marked as deep history use the name "history", without the star used for
            // entry points.
            if (RTUtils.isConnectionPointDeepHistory((Pseudostate) umlVertex)) {
                exitPoint.setName("history");
            } else {
                exitPoint.setName(ArtExportUtil.getValidName(umlVertex, exitPoint, "exitPoint_0", exitPoints, generator.getMessageList()));
            }
            ArtExportUtil.updateDocumentation(umlVertex, exitPoint);
            addArtSubVertices(umlVertex, exitPoint, artVerticesMap, artSubvertices);
        } else if (PseudostateKind.DEEP_HISTORY_LITERAL.equals(kind) || PseudostateKind.SHALLOW_HISTORY_LITERAL.equals(kind)) {
            // History pseudostates become entry points named "history*" (deep) or "history"
            // (shallow). They are put in the vertex map and cache so transitions can target them,
            // but are not added to the state machine's subvertex list.
            EntryPoint entryPoint = ArtlangFactory.eINSTANCE.createEntryPoint();
            if (PseudostateKind.DEEP_HISTORY_LITERAL.equals(kind)) {
                entryPoint.setName("history*");
            } else {
                entryPoint.setName("history");
            }

            ArtExportUtil.updateDocumentation(umlVertex, entryPoint);
            artVerticesMap.put(ARTModelUtil.getElementURI(umlVertex), entryPoint);
            generator.updateArtElementsCache(umlVertex, entryPoint);
        }
    }

    /**
     * Registers an Art vertex three ways: by URI in the local vertex map, in the state machine's
     * subvertex list, and in the generator's cache.
     */
    private void addArtSubVertices(org.eclipse.uml2.uml.Vertex umlVertex, Vertex vertex, Map<String, Vertex> artVerticesMap, EList<Vertex> artSubvertices) {
        artVerticesMap.put(ARTModelUtil.getElementURI(umlVertex), vertex);
        artSubvertices.add(vertex);
        generator.updateArtElementsCache(umlVertex, vertex);
    }

    /**
     * Builds an Art connector end from cached elements; a null UML end or unresolved part or port
     * leaves the corresponding reference unset.
     */
    private com.hcl.rtistic.art.artlang.ConnectorEnd createConnectorEnd(ConnectorEnd umlConnectorEnd) {
        com.hcl.rtistic.art.artlang.ConnectorEnd artEnd = ArtlangFactory.eINSTANCE.createConnectorEnd();
        if (umlConnectorEnd != null) {
            org.eclipse.uml2.uml.Property umlPartWithPort = umlConnectorEnd.getPartWithPort();
            if (umlPartWithPort != null) {
                EObject artPart = generator.getArtElementsCache().getArtElement(umlPartWithPort, ArtlangPackage.Literals.PART);
                // The part is set only when the UML partWithPort is a capsule part and its Art
                // part is cached; otherwise the end refers to the port alone.
                if (RTUtils.isCapsulePart(umlPartWithPort) && artPart instanceof Part) {
                    artEnd.setPart((Part) artPart);
                }
            }
            ConnectableElement role = umlConnectorEnd.getRole();
            if (role instanceof org.eclipse.uml2.uml.Port) {
                EObject artPort = generator.getArtElementsCache().getArtElement(role, ArtlangPackage.Literals.PORT);
                if (artPort instanceof com.hcl.rtistic.art.artlang.Port) {
                    artEnd.setPort((com.hcl.rtistic.art.artlang.Port) artPort);
                }
            }
        }
        return artEnd;
    }

    /**
     * Reuses a nested state machine already created for entry and exit actions or connection
     * points, so composite content joins those elements rather than replacing them.
     */
    private void createNestedStateMachine(com.hcl.rtistic.art.artlang.State artState, Map<String, Vertex> artVerticesMap, org.eclipse.uml2.uml.Vertex umlVertex, List<Region> umlRegions) {
        NestedStateMachine nestedStateMachine = artState.getStateMachine();
        if (nestedStateMachine == null) {
            nestedStateMachine = ArtlangFactory.eINSTANCE.createNestedStateMachine();
            artState.setStateMachine(nestedStateMachine);
        }
        addStatesAndTransitions(nestedStateMachine, umlRegions, artVerticesMap);
    }

    /**
     * Converts the region's local transitions. For each one it chooses the Art transition kind,
     * links redefinitions to their cached base, names it, sets source and target according to the
     * transition kind, and attaches effect, guard and triggers. Source and target come from the
     * generator's cache, which must already hold every vertex.
     */
    protected void addTransitions(com.hcl.rtistic.art.artlang.StateMachine stateMachine, Map<String, Vertex> artVerticesMap, Region umlRegion) {
        EList<Transition> umlTransitions = umlRegion.getTransitions();
        EList<com.hcl.rtistic.art.artlang.Transition> artTransitions = stateMachine.getTransition();

        for (Transition umlTransition : umlTransitions) {
            if (umlTransition == null || !RTRedefUtil.isLocal(umlTransition, umlRegion)) {
                continue;
            }
            boolean isRedefined = false;

            // A transition counts as redefined whenever it has a redefined element, even if that
            // element has no Art form in the cache.
            Transition redefinedTransition = RedefTransitionUtil.getRedefinedElement(umlTransition);
            if (redefinedTransition != null) {
                isRedefined = true;
            }
            // The full trigger list includes inherited triggers; a redefining transition with its
            // own triggers uses only those, replacing the inherited ones.
            List<Trigger> umlTriggers = RedefTransitionUtil.getAllTriggers(umlTransition, umlTransition);
            if (redefinedTransition != null && !umlTransition.getTriggers().isEmpty()) {
                umlTriggers = umlTransition.getTriggers();
            }
            // Source and target are read through the redefinition utilities, so a redefining
            // transition can take them from the transition it redefines.
            org.eclipse.uml2.uml.Vertex umlSource = RedefTransitionUtil.getSource(umlTransition, umlTransition);
            Vertex source = getArtVertex(umlSource);
            org.eclipse.uml2.uml.Vertex umlTarget = RedefTransitionUtil.getTarget(umlTransition, umlTransition);
            Vertex target = getArtVertex(umlTarget);
            // The Art kind is chosen from the source and trigger list: initial, triggered,
            // non-triggered, or excluded.
            com.hcl.rtistic.art.artlang.Transition artTransition = createTransition(umlTransition, umlTriggers, umlSource);

            // The ExclusionUtil check also turns the transition into an ExcludedTransition,
            // replacing whatever kind createTransition chose.
            boolean excluded = ExclusionUtil.isExcluded(umlTransition);
            if (excluded) {
                artTransition = ArtlangFactory.eINSTANCE.createExcludedTransition();
            }
            addTransitionAndUpdateDocumentation(artTransitions, umlTransition, artTransition);

            // A redefinition copies the base transition and its name; an excluded redefinition
            // keeps only that and skips endpoints, effect, guard and triggers.
            if (isRedefined) {
                EObject artElement = generator.getArtElementsCache().getArtElement(redefinedTransition, ArtlangPackage.Literals.TRANSITION);
                if (artElement != null) {
                    artTransition.setBaseTransition((com.hcl.rtistic.art.artlang.Transition) artElement);
                    artTransition.setName(((NamedElement) artElement).getName());
                }
                if (excluded) {
                    continue;
                }
            }
            // New transitions get a name unique among all transitions already in this state
            // machine, with "transition_0" as fallback.
            if (!isRedefined) {
                artTransition.setName(ArtExportUtil.getValidName(umlTransition, artTransition, "transition_0",
                        AllRTModelUtils._StateMachine.getAllTransitions(stateMachine), generator.getMessageList()));
            }
            // Kind selection: an initial transition gets only a target; an internal transition
            // gets no endpoints; any other transition with both ends resolved gets both, where a
            // local transition leaving a state starts from a generated entry point.
            TransitionKind transitionKind = RedefTransitionUtil.getKind(umlTransition);
            if (artTransition instanceof InitialTransition) {
                artTransition.setTarget(target);
            } else if (target != null && source != null && !TransitionKind.INTERNAL_LITERAL.equals(transitionKind)) {
                // Example: a local transition named t1 leaving an Art state gets its source
                // replaced by an entry point named "eplt_t1", reused if an entry point of that
                // name already exists.
                if (TransitionKind.LOCAL_LITERAL.equals(transitionKind) && source instanceof com.hcl.rtistic.art.artlang.State) {
                    EntryPoint eplt = addEntryPointForLocalTransition((com.hcl.rtistic.art.artlang.State) source, artTransition);
                    artTransition.setSource(eplt);
                } else if (!(artTransition instanceof InitialTransition)) {
                    artTransition.setSource(source);
                }
                artTransition.setTarget(target);
            }
            // Effect and guard are built for every transition, but each Art kind keeps only what
            // it supports: initial transitions keep just the effect.
            Effect effect = createEffect(RedefTransitionUtil.getEffect(umlTransition, umlTransition));
            Guard guard = createGuard(RedefTransitionUtil.getGuard(umlTransition, umlTransition));
            if (artTransition instanceof TriggeredTransition) {
                updateTriggerTransition(umlTriggers, artTransition, effect, guard);
            } else if (artTransition instanceof InitialTransition) {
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
        }
    }

    /**
     * Copies documentation, appends the transition to the Art state machine and caches it; the
     * append must come first because addEntryPointForLocalTransition reads the transition's
     * container.
     */
    private void addTransitionAndUpdateDocumentation(EList<com.hcl.rtistic.art.artlang.Transition> artTransitions, Transition umlTransition, com.hcl.rtistic.art.artlang.Transition artTransition) {
        ArtExportUtil.updateDocumentation(umlTransition, artTransition);
        artTransitions.add(artTransition);
        generator.updateArtElementsCache(umlTransition, artTransition);
    }

    /**
     * Finds or creates the entry point that stands in for a local transition's source. It searches
     * the nested state machine that contains the transition; when the transition is not inside a
     * nested state machine, a new one is created and set on the source state, replacing any
     * machine that state already had.
     */
    private EntryPoint addEntryPointForLocalTransition(com.hcl.rtistic.art.artlang.State source, com.hcl.rtistic.art.artlang.Transition artTransition) {
        NestedStateMachine nestedStateMachine = artTransition.eContainer() instanceof NestedStateMachine ? (NestedStateMachine) artTransition.eContainer() : null;
        if (nestedStateMachine == null) {
            nestedStateMachine = ArtlangFactory.eINSTANCE.createNestedStateMachine();
            source.setStateMachine(nestedStateMachine);
        }

        EList<Vertex> subvertices = nestedStateMachine.getSubvertex();
        // An existing entry point named "eplt_" plus the transition name is reused, so repeated
        // lookups for the same transition return one point.
        for (Vertex vertex : subvertices) {
            if (vertex instanceof EntryPoint) {
                EntryPoint entryPoint = (EntryPoint) vertex;
                String expectedName = "eplt_" + artTransition.getName();
                if (expectedName.equals(entryPoint.getName())) {
                    return entryPoint;
                }
            }
        }
        EntryPoint entryPoint = ArtlangFactory.eINSTANCE.createEntryPoint();
        // No UML element backs this point, so null is passed and the name is made unique against
        // the nested machine's current subvertices.
        entryPoint.setName(ArtExportUtil.getValidName(null, entryPoint, "eplt_" + artTransition.getName(), subvertices, generator.getMessageList()));
        subvertices.add(entryPoint);
        return entryPoint;
    }

    /**
     * Resolves a UML vertex to its cached Art vertex. For an entry or exit point with no Art
     * vertex of its own, it returns the Art element of the state given by the cache's
     * getStateForPseudoState, so the transition attaches to that state; the result can still be
     * null.
     */
    private Vertex getArtVertex(org.eclipse.uml2.uml.Vertex umlElement) {
        Vertex artElement = (Vertex) generator.getArtElementsCache().getArtElement(umlElement);

        if (umlElement instanceof Pseudostate) {
            PseudostateKind kind = ((Pseudostate) umlElement).getKind();
            if ((artElement == null) && isEntryExitPoint(kind)) {
                artElement = (Vertex) generator.getArtElementsCache().getArtElement(generator.getArtElementsCache().getStateForPseudoState(umlElement));
            }
        }
        return artElement;
    }

    /**
     * True only for entry point and exit point pseudostate kinds.
     */
    private boolean isEntryExitPoint(PseudostateKind kind) {
        if (!(PseudostateKind.ENTRY_POINT_LITERAL.equals(kind) || PseudostateKind.EXIT_POINT_LITERAL.equals(kind))) {
            return false;
        }
        return true;
    }

    /**
     * Adds Art triggers to a triggered transition. For each UML trigger it creates one Art trigger
     * per port, with the cached Art port, the event and a trigger guard. When no port resolved to
     * an Art port, a call event's operation is used as a trigger operation instead. The
     * transition's effect and guard are set last.
     */
    private void updateTriggerTransition(List<Trigger> umlTriggers, com.hcl.rtistic.art.artlang.Transition artTransition, Effect effect, Guard guard) {
        for (Trigger umlTrigger : umlTriggers) {
            if (umlTrigger == null) {
                continue;
            }
            List<Port> umlPorts = umlTrigger.getPorts();
            Event event = umlTrigger.getEvent();
            boolean isPortTriggerdEvent = false;

            // A trigger is added for every non-null port, even when the Art port is not cached, in
            // which case it has no port.
            for (Port umlPort : umlPorts) {
                if (umlPort == null) {
                    continue;
                }
                com.hcl.rtistic.art.artlang.Trigger trigger = ArtlangFactory.eINSTANCE.createTrigger();
                EObject artPort = generator.getArtElementsCache().getArtElement(umlPort, ArtlangPackage.Literals.PORT);

                if (artPort instanceof com.hcl.rtistic.art.artlang.Port) {
                    trigger.setPort((com.hcl.rtistic.art.artlang.Port) artPort);
                    isPortTriggerdEvent = true;
                }

                // The event is looked up by the call event's operation, and only when the port is
                // typed.
                if (event instanceof CallEvent) {
                    EObject artElement = null;
                    if (umlPort.getType() != null) {
                        artElement = generator.getArtElementsCache().getArtElement(((CallEvent) event).getOperation(), ArtlangPackage.Literals.EVENT);
                    }
                    if (artElement instanceof com.hcl.rtistic.art.artlang.Event) {
                        trigger.setEvent((com.hcl.rtistic.art.artlang.Event) artElement);
                    }
                } else if (event instanceof AnyReceiveEvent) {
                    // A receive-any event becomes an any-event trigger with no specific event.
                    trigger.setAnyEvent(true);
                }
                setTriggerGuard(artTransition, umlTrigger, trigger);
                ((TriggeredTransition) artTransition).getTrigger().add(trigger);
            }
            // This fallback runs only when none of the ports resolved and the event is a call
            // event with an operation; the trigger is added only if the operation is cached as a
            // TriggerOperation.
            if (!isPortTriggerdEvent && event instanceof CallEvent && ((CallEvent) event).getOperation() != null) {
                com.hcl.rtistic.art.artlang.Trigger trigger = ArtlangFactory.eINSTANCE.createTrigger();

                Operation operation = ((CallEvent) event).getOperation();
                EObject artTriggerOperation = generator.getArtElementsCache().getArtElement(operation, ArtlangPackage.Literals.TRIGGER_OPERATION);
                if (artTriggerOperation instanceof TriggerOperation) {
                    trigger.setTriggerOperation((TriggerOperation) artTriggerOperation);
                    setTriggerGuard(artTransition, umlTrigger, trigger);
                    ((TriggeredTransition) artTransition).getTrigger().add(trigger);
                }
            }
        }
        // Effect and guard are set once per transition after all triggers, independent of how many
        // triggers were created.
        if (effect != null) {
            ((TriggeredTransition) artTransition).setEffect(effect);
        }

        if (guard != null) {
            ((TriggeredTransition) artTransition).setGuard(guard);
        }
    }

    /**
     * Copies a trigger-level guard, read through the redefinition utilities, onto one Art trigger;
     * a guard with no usable code is left unset.
     */
    private void setTriggerGuard(com.hcl.rtistic.art.artlang.Transition artTransition, Trigger umlTrigger, com.hcl.rtistic.art.artlang.Trigger trigger) {
        Constraint triggerGuard = RedefTransitionUtil.getTriggerGuard(umlTrigger, umlTrigger);
        if (triggerGuard != null) {
            Guard guardObj = createGuard(triggerGuard);
            if (guardObj != null) {
                trigger.setGuard(guardObj);
            }
        }
    }

    /**
     * Returns an Art Guard with processed code, or null when the constraint has no body, a blank
     * body, or the body "else".
     */
    private Guard createGuard(Constraint guard) {
        String guardCode = CPPGenCommonUtils.getBody(guard, null);
        // An "else" guard is treated as no guard, so "  else  " (trimmed to "else") yields null
        // rather than code.
        if (guardCode != null && "else".equals(guardCode.trim())) {
            guardCode = null;
        }

        if (guardCode == null || guardCode.isBlank()) {
            return null;
        }
        Guard transitionGuard = ArtlangFactory.eINSTANCE.createGuard();
        transitionGuard.setCode(ArtExportUtil.replaceCapsuleNameActorWithCapsuleName(guard, guardCode, generator.getCapsuleNames(), "Guard", generator.getMessageList()));
        return transitionGuard;
    }

    /**
     * Picks the Art transition subclass: excluded if the UML transition is excluded, otherwise
     * initial when the source is an initial pseudostate, triggered when there is at least one
     * trigger, else non-triggered. Initial wins over triggered when both apply.
     */
    private com.hcl.rtistic.art.artlang.Transition createTransition(Transition umlTransition, List<Trigger> umlTriggers, org.eclipse.uml2.uml.Vertex source) {

        if (RedefUtil.isExcluded(umlTransition)) {
            return ArtlangFactory.eINSTANCE.createExcludedTransition();

        }
        com.hcl.rtistic.art.artlang.Transition artTransition = ArtlangFactory.eINSTANCE.createNonTriggeredTransition();

        if (isInitialTransition(source)) {
            artTransition = ArtlangFactory.eINSTANCE.createInitialTransition();
        } else if (isTriggeredTransition(umlTriggers)) {
            artTransition = ArtlangFactory.eINSTANCE.createTriggeredTransition();
        }
        return artTransition;
    }

    /**
     * A trigger list containing only null entries still counts as triggered.
     */
    private boolean isTriggeredTransition(List<Trigger> umlTriggers) {
        return !umlTriggers.isEmpty();
    }

    /**
     * True only when the source is a Pseudostate of kind INITIAL.
     */
    private boolean isInitialTransition(org.eclipse.uml2.uml.Vertex source) {
        if (source instanceof Pseudostate) {
            if (PseudostateKind.INITIAL_LITERAL.equals(((Pseudostate) source).getKind())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns an Effect whose code is the behavior body with capsule names processed, or null when
     * the body is null; an empty body still yields an Effect with empty code.
     */
    private Effect createEffect(Behavior behavior) {
        String body = CPPGenCommonUtils.getBody(behavior, null);
        if (body != null) {
            Effect effect = ArtlangFactory.eINSTANCE.createEffect();
            effect.setCode(ArtExportUtil.replaceCapsuleNameActorWithCapsuleName(behavior, body, generator.getCapsuleNames(), "Effect", generator.getMessageList()));
            return effect;
        }
        return null;
    }

    /**
     * Elements marked as external nodes get properties that turn off generation of both their
     * header and implementation files.
     */
    protected void addSourceGenerationProperties(IElementCPPPropertyModel modelElement, NamedElement artElement) {

        if (modelElement.isExternalNodeElement()) {
            Properties properties = getArtProperties(artElement);
            addProperty("generate_file_header", "false", properties);
            addProperty("generate_file_impl", "false", properties);
        }
    }

    /**
     * Returns the element's rt::properties block, creating and attaching an empty one the first
     * time, so later properties are added to the same block.
     */
    protected Properties getArtProperties(NamedElement artElement) {
        Properties properties = artElement.getProperties();
        if (properties == null) {
            properties = ArtlangFactory.eINSTANCE.createProperties();
            properties.setName("rt::properties");
            artElement.setProperties(properties);
        }
        return properties;
    }

}
