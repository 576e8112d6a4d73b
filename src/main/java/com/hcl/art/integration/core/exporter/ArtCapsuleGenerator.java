/*
 * Converts one UML capsule class into an artlang Capsule placed in a new package of the
 * generator's resource. The capsule carries over the name, documentation, base classes, C++ code
 * snippets, ports, parts, connectors and state machine. convertToArtCapsule runs these steps in a
 * fixed order. Later steps find the results of earlier ones through the generator's element cache,
 * which maps each UML element to the art element made for it; connector ends, trigger ports, base
 * states and base transitions are all resolved this way. Code snippets are also rebuilt from
 * previously generated .h and .cpp files listed in the generator's file map, and every file read
 * is handed back to the generator for deletion. The umlCapsule field holds the capsule being
 * converted and is read later by port checks, so one instance converts one capsule at a time.
 */
package com.hcl.art.integration.core.exporter;

import com.hcl.art.integration.core.util.ARTModelUtil;
import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.art.integration.core.util.ArtExporterMessagesNLS;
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
import com.hcl.rtistic.art.artlang.RedefinableElement;
import com.hcl.rtistic.art.artlang.State;
import com.hcl.rtistic.art.artlang.TopStateMachine;
import com.hcl.rtistic.art.artlang.Transition;
import com.hcl.rtistic.art.artlang.TriggerOperation;
import com.hcl.rtistic.art.artlang.TriggeredTransition;
import com.hcl.rtistic.art.artlang.Vertex;
import com.hcl.uml.rt.common.utils.UMLRTProfileCommon;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.profiles.UMLRTProfile;
import com.ibm.xtools.modelcompiler.common.utils.CPPGenCommonUtils;
import com.ibm.xtools.modelcompiler.common.utils.RTRedefUtil;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.modelcompiler.common.utils.redef.ExclusionUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefClassifierUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefPropertyUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefStateUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefTransitionUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.AnyReceiveEvent;
import org.eclipse.uml2.uml.Behavior;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.ConnectableElement;
import org.eclipse.uml2.uml.ConnectorEnd;
import org.eclipse.uml2.uml.Constraint;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Event;
import org.eclipse.uml2.uml.Generalization;
import org.eclipse.uml2.uml.InterfaceRealization;
import org.eclipse.uml2.uml.LiteralBoolean;
import org.eclipse.uml2.uml.OpaqueExpression;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.PseudostateKind;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.TransitionKind;
import org.eclipse.uml2.uml.Trigger;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.ValueSpecification;

public class ArtCapsuleGenerator {
	/**
	 * A guard whose trimmed body is exactly this word is treated as having no guard code at all;
	 * see checkElseBlock and getCodeBodyFromRedefinedTransition.
	 */
	private static final String ELSE = "else";
	/**
	 * Guard code written for a redefining transition that has no guard of its own while an
	 * ancestor has one, and for a trigger guard whose constraint is owned by another transition.
	 */
	private static final String RETURN_CALLSUPER = "return CALLSUPER;";
	/**
	 * Matches a whole line that is a #define directive, allowing leading whitespace and whitespace
	 * after the hash: '  #  define MAX 10' matches, while '//#define X' and '#defineX' do not.
	 */
	private static final String DEFINE_PATTERN = "^\\s*#\\s*define\\s+.*";
	/**
	 * Shared conversion context: target resource, element cache, message list, capsule names,
	 * custom property models and the map of previously generated files.
	 */
	protected ArtGenerator generator;
	/**
	 * Capsule currently being converted; it is set at the start of convertToArtCapsule and read by
	 * isInvalidPort, so it only describes the capsule whose conversion began most recently.
	 */
	private org.eclipse.uml2.uml.Class umlCapsule;

	public ArtCapsuleGenerator(ArtGenerator artGenerator) {
		this.generator = artGenerator;
	}

	/**
	 * Each capsule gets its own new package, attached to the generator's resource first; the
	 * capsule is added to that package only at the very end. configureBaseClass must run before
	 * createCodeSnippets, because it puts #include header_preface snippets on the capsule that
	 * createCodeSnippets then merges with all other header preface text.
	 */
	public Capsule convertToArtCapsule(org.eclipse.uml2.uml.Class umlCapsule, String destinationPath, IElementCPPPropertyModel modelElement) {
		this.umlCapsule = umlCapsule;
		com.hcl.rtistic.art.artlang.Package artPackage = ArtlangFactory.eINSTANCE.createPackage();
		generator.getResource().getContents().add(artPackage);

		Capsule artCapsule = ArtlangFactory.eINSTANCE.createCapsule();
		// 'capsule_0' is passed to ArtExportUtil.getValidName as the default name, and problems
		// with the name go to the generator's message list.
		artCapsule.setName(ArtExportUtil.getValidName(umlCapsule, artCapsule, "capsule_0", null, generator.getMessageList()));
		// For elements of an external node this adds properties that switch off header and
		// implementation generation.
		addSourceGenerationProperties(modelElement, artCapsule);
		
		ArtExportUtil.updateDocumentation(umlCapsule, artCapsule);
		// The capsule is cached right after naming, before its contents are built.
		generator.updateArtElementsCache(umlCapsule, artCapsule);
		artCapsule.setAbstract(umlCapsule.isAbstract());
		configureBaseClass(modelElement, artCapsule, destinationPath);  
		createCodeSnippets(modelElement, artCapsule,destinationPath);
		// Ports, then parts, must be cached before connectors are built inside
		// createPartsAndConnectors, since connector ends look up their part and port in the
		// element cache.
		createPorts(modelElement, artCapsule,destinationPath);
		createPartsAndConnectors(modelElement, artCapsule,destinationPath);

		// Only the first owned behavior that is a StateMachine is exported; a capsule without one
		// gets no state machine and skips the trigger check.
		Optional<Behavior> umlStatemachine = umlCapsule.getOwnedBehaviors().stream()
				.filter(b -> b instanceof StateMachine).findFirst();
		if (umlStatemachine.isPresent()) {
			createStateMachine(artCapsule, umlStatemachine);
			checkForInvalidTriggers(artCapsule.getStateMachine());
		}

		artPackage.getPackagedElement().add(artCapsule);

		return artCapsule;
	}

	/**
	 * Asks AllRTModelUtils for information about the exported top state machine, including a flat
	 * version of it, and validates that flat machine's transitions level by level.
	 */
	private void checkForInvalidTriggers(TopStateMachine topStateMachine) {
		AllRTModelUtils._StateMachine.CapsuleSMInfo capsuleInfo = AllRTModelUtils._StateMachine.computeInformation(topStateMachine);
		TopStateMachine smFlat = capsuleInfo.getSMFlat();
		checkFlatStateMachine(capsuleInfo, smFlat);
	}

	private void checkFlatStateMachine(AllRTModelUtils._StateMachine.CapsuleSMInfo capsuleInfo,
			com.hcl.rtistic.art.artlang.StateMachine smFlat) {
		// Each flat transition is mapped back to the transition actually stored in the model. When
		// that transition has triggers it should not have, its triggers are cleared on the stored
		// transition, not on the flat copy, and code 1000 is reported against the UML element
		// cached for it.
		for (Transition transition : smFlat.getTransition()) {
			Transition originalTransition = (Transition) capsuleInfo.getOriginalElement(transition);
			if (AllRTModelUtils._Transition.hasUnexpectedTriggers(originalTransition, capsuleInfo)) {
				((TriggeredTransition) originalTransition).getTrigger().clear();
				generator.getMessageList()
						.report(1000, generator.getArtElementsCache().getUmlElement(originalTransition),
						ArtExporterMessagesNLS.BadTriggeredTransitionLeavingPseudoState);
			}
		}
		// Composite states hold their own state machine, which is checked with the same
		// information object, so the whole nesting is visited.
		for (Vertex v : smFlat.getSubvertex())
			if (v instanceof State && ((State) v).isComposite())
				checkFlatStateMachine(capsuleInfo, ((State) v).getStateMachine());
	}

	/**
	 * Collects every C++ snippet for the element from four sources: generator.convertDependencies,
	 * the preface and ending properties of the model element, snippets already on the capsule or
	 * class (such as includes added by configureBaseClass), and text read from previously
	 * generated files. All of them are then regrouped by name, so the element ends up with at most
	 * one snippet per kind. Diagram export skips all of this and leaves existing snippets
	 * untouched.
	 */
	protected void createCodeSnippets(IElementCPPPropertyModel modelElement, NamedElement artELement,String destinationPath) {
		
		if(generator.isForDiagramExport())
		return;
		StringBuilder headerPreface = new StringBuilder();
		StringBuilder headerEnding = new StringBuilder();
		StringBuilder implPreface = new StringBuilder();
		StringBuilder implEnding = new StringBuilder();
		StringBuilder rtDecl = new StringBuilder();
		StringBuilder rtImpl = new StringBuilder();
		List<CodeSnippet> dependenciesSnippets = generator.convertDependencies(modelElement);
		List<CodeSnippet> codeSnippets = getCodeSnippets(modelElement, artELement);
		// Existing snippets are appended to the working list and then the element's own list is
		// removed from itself, which empties it; they return only inside the merged snippets built
		// below, so nothing is duplicated.
		if (artELement instanceof Capsule) {
			Capsule capsule = (Capsule) artELement;
			List<CodeSnippet> capsuleCodeSnippet = capsule.getCodeSnippet();
			checkIfNotEmptyAndAdd(codeSnippets, capsuleCodeSnippet);
			((Capsule) artELement).getCodeSnippet().removeAll(capsuleCodeSnippet);
		} else if (artELement instanceof com.hcl.rtistic.art.artlang.Class) {
			com.hcl.rtistic.art.artlang.Class classElement = (com.hcl.rtistic.art.artlang.Class) artELement;
			List<CodeSnippet> classCodeSnippet = classElement.getCodeSnippet();
			checkIfNotEmptyAndAdd(codeSnippets, classCodeSnippet);
			((com.hcl.rtistic.art.artlang.Class) artELement).getCodeSnippet().removeAll(classCodeSnippet);
		}
		if (!codeSnippets.isEmpty()) {
			dependenciesSnippets.addAll(codeSnippets);
		}
		// The three file-derived snippets are the #define lines of the header, the class body of
		// the header and the implementation file after its first line. Each builder returns null
		// when the file is missing, unreadable or empty, and those nulls are skipped in the loop
		// below.
		if(isFileGenerationEnabled(modelElement,true))
			dependenciesSnippets.add(getHeaderPrefaceStatements(modelElement.getElement(), artELement,destinationPath,true));
		if(isFileGenerationEnabled(modelElement,true))
			dependenciesSnippets.add(getRtDeclStatements(modelElement.getElement(), artELement,destinationPath,true));
		if(isFileGenerationEnabled(modelElement, false))
			dependenciesSnippets.add(getRtImplStatements(modelElement.getElement(), artELement,destinationPath,false));
			
		// Snippets are concatenated per name in list order, each followed by a newline; blank
		// snippets and names outside these six kinds are dropped. For example, header preface
		// snippets '#include <A.h>' and '#define N 3' become one header preface of two lines.
		for (CodeSnippet codeSnippet : dependenciesSnippets) {
			if (codeSnippet == null) {
				continue;
			}
			
			String code = codeSnippet.getCode();
			if (code != null && !code.isBlank()) {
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
		}
		// Only capsules and classes own snippet lists; for any other element kind the collected
		// text is discarded here.
		EList<CodeSnippet> codesnippets = null;
				if(artELement instanceof Capsule) {
					codesnippets = ((Capsule)artELement).getCodeSnippet();

				}else if(artELement instanceof com.hcl.rtistic.art.artlang.Class) {
					codesnippets = ((com.hcl.rtistic.art.artlang.Class)artELement).getCodeSnippet();
				}
		if(codesnippets == null) return;

		// Merged snippets are added back in a fixed order: header preface, header ending, decl,
		// impl preface, impl ending, impl, each built by ArtExportUtil with the generator's
		// capsule names.
		if (!headerPreface.isEmpty()) {
			generator.addCodeSnippets(codesnippets,
					getCodeSnippet(modelElement.getElement(), "rt::header_preface", headerPreface.toString()));
		}
		if (!headerEnding.isEmpty()) {
			generator.addCodeSnippets(codesnippets,
					getCodeSnippet(modelElement.getElement(), "rt::header_ending", headerEnding.toString()));
		}
		if (!rtDecl.isEmpty()) {
			generator.addCodeSnippets(codesnippets,
					getCodeSnippet(modelElement.getElement(), "rt::decl", rtDecl.toString()));
		}
		if (!implPreface.isEmpty()) {
			generator.addCodeSnippets(codesnippets,
					getCodeSnippet(modelElement.getElement(), "rt::impl_preface", implPreface.toString()));
		}
		if (!implEnding.isEmpty()) {
			generator.addCodeSnippets(codesnippets,
					getCodeSnippet(modelElement.getElement(), "rt::impl_ending", implEnding.toString()));
		}
		if (!rtImpl.isEmpty()) {
			generator.addCodeSnippets(codesnippets,
					getCodeSnippet(modelElement.getElement(), "rt::impl", rtImpl.toString()));
		}
	}
	
	/**
	 * Appends the second list to the first when it has entries; a null or empty second list leaves
	 * the first unchanged.
	 */
	private void checkIfNotEmptyAndAdd(List<CodeSnippet> codeSnippets, List<CodeSnippet> codeSnippet) {
		if (codeSnippet != null && !codeSnippet.isEmpty()) {
			codeSnippets.addAll(codeSnippet);			
		}
		
	}

	/**
	 * Wraps code in a named snippet through ArtExportUtil with the generator's capsule names and
	 * message list, so name handling and reporting match the other snippets.
	 */
	private CodeSnippet getCodeSnippet(EObject element, String name, String code) {
		return ArtExportUtil.createCodeSnippet(element, name, generator.getCapsuleNames(), code, generator.getMessageList());
	}
	/**
	 * Builds the rt::header_preface snippet from the #define lines of the generated header. A
	 * missing header is reported as MissingFile and a read failure as ErrorReadingFile; both
	 * return null.
	 */
	private CodeSnippet getHeaderPrefaceStatements(EObject element, NamedElement artELement,String destinationPath,boolean isHeader) {
		
		File headerFile = getFile(artELement, destinationPath,isHeader);
		
		if (headerFile == null) {
			generator.getMessageList().formatError(
					NLS.bind(ArtExporterMessagesNLS.MissingFile, artELement.getName() + ".h"));

			return null;
		}
		try {
			String headerfileContent = readFileContent(headerFile.getPath(), isHeader);
			String headerPrefaceValue = extractDefineStatements(element, headerfileContent);
			return ArtExportUtil.createCodeSnippet(element, "rt::header_preface", generator.getCapsuleNames(), headerPrefaceValue,
					generator.getMessageList());
		} catch (IOException e) {
			generator.getMessageList().formatError(
					NLS.bind(ArtExporterMessagesNLS.ErrorReadingFile, artELement.getName() + ".h"));
		}
		return null;
	}

	

	/**
	 * Builds the rt::decl snippet from the class body of the generated header, taken as the text
	 * strictly between the first opening brace and the last closing brace. For 'class Foo { int x;
	 * };' the snippet code is ' int x; '. A blank file, or one lacking either brace, yields null
	 * without a message.
	 */
	private CodeSnippet getRtDeclStatements(EObject element, NamedElement artELement,String destinationPath,boolean isHeader) {
		File headerFile = getFile(artELement, destinationPath,isHeader);
		
		if (headerFile == null) {
			generator.getMessageList().formatError(
					NLS.bind(ArtExporterMessagesNLS.MissingFile, artELement.getName() + ".h"));
			return null;
		}
		
		try {
			String headerfileContent = readFileContent(headerFile.getPath(), isHeader);
			if (headerfileContent == null || headerfileContent.isBlank()) {
				return null;
			}
			int firstIndex = headerfileContent.indexOf("{");
			int lastIndexOf = headerfileContent.lastIndexOf("}");
			if (firstIndex == -1 || lastIndexOf == -1) {
				return null;
			}
			if (headerfileContent.length() > lastIndexOf) {
				String rtDeclValue = headerfileContent.substring(firstIndex + 1, lastIndexOf);
				return ArtExportUtil.createCodeSnippet(element, "rt::decl", generator.getCapsuleNames(), rtDeclValue,
						generator.getMessageList());

			}
		} catch (IOException e) {
			generator.getMessageList().formatError(
					NLS.bind(ArtExporterMessagesNLS.ErrorReadingFile, artELement.getName() + ".h"));
		}
		return null;
	}

	/**
	 * Builds the rt::impl snippet from the whole generated .cpp file except its first line,
	 * returning null for a missing, unreadable or blank file.
	 */
	private CodeSnippet getRtImplStatements(EObject element, NamedElement artELement,String destinationPath,boolean isHeader) {
		File cppfile = getFile(artELement, destinationPath,isHeader);
		if (cppfile == null) {
			generator.getMessageList().formatError(
					NLS.bind(ArtExporterMessagesNLS.MissingFile, artELement.getName() + ".cpp"));
			return null;
		}
		try {
			String cppfileContent = readFileContent(cppfile.getPath(), isHeader);
			if (cppfileContent == null || cppfileContent.isBlank()) {
				return null;
			}
			return ArtExportUtil.createCodeSnippet(element, "rt::impl", generator.getCapsuleNames(), cppfileContent,
					generator.getMessageList());
		} catch (IOException e) {
			generator.getMessageList().formatError(
					NLS.bind(ArtExporterMessagesNLS.ErrorReadingFile, artELement.getName() + ".cpp"));
		}
		return null;
	}

	/**
	 * Decides from the element's generate-file kind whether a header (isHeader true) or an
	 * implementation file was generated. External node elements never have one; a null kind or
	 * 'ImplementationAndHeader' means both, and 'None' means neither. 'Header' and
	 * 'Implementation' each enable only the matching side, and any other string enables neither.
	 */
	private boolean isFileGenerationEnabled(IElementCPPPropertyModel modelElement,boolean isHeader) {
		String generateFileKind = modelElement.getGenerateFileKind();
		if (modelElement.isExternalNodeElement()) {
			return false;
		}
		if (generateFileKind == null || "ImplementationAndHeader".equals(generateFileKind))
			return true;
		if ("None".equals(generateFileKind))
			return false;
		if(isHeader) {
			return "Header".equals(generateFileKind);
		}else return "Implementation".equals(generateFileKind);
	
	}

	/**
	 * Reads the file into one string, ending each line with the platform line separator. When the
	 * read loop ends or fails, the reader is closed and the path is passed to
	 * generator.updateFilesToBeDeleted, so every file read here is marked for removal.
	 */
	private String readFileContent(String filePath,boolean isHeader) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");
        // implementation files: the first line is skipped
        if(!isHeader) reader.readLine();
        try {
            while ((line = reader.readLine()) != null) {
            stringBuilder.append(line);
            stringBuilder.append(ls);
            }  
        }finally {
            reader.close();
            generator.updateFilesToBeDeleted(filePath);
        }
		return stringBuilder.toString();
	}

	/**
	 * Finds the previously generated file for the element among the files the generator recorded
	 * under destinationPath. A file matches when its name without the last extension equals the
	 * element name and that extension is 'h' for headers or 'cpp' otherwise. For element Foo,
	 * 'Foo.h' and 'Foo.cpp' match, while 'Foo.inl' and 'Foo.gen.h' do not. A null path, null name,
	 * unknown path or no match gives null.
	 */
	private File getFile(NamedElement artELement, String destinationPath,boolean isHeader) {
		String capsuleName = artELement.getName();
		if(destinationPath != null && capsuleName != null) {
		List<File> generatedFiles = generator.getGeneratedFilesMap().get(destinationPath);
       if(generatedFiles == null) return null;
			for (File file : generatedFiles) {
					String fileName = file.getName();
					String extension = "";
					if (fileName.replaceFirst("[.][^.]+$", "").equals(capsuleName)) {
						int dotIndex = fileName.lastIndexOf('.');
					    if (dotIndex > 0) {
					        extension = fileName.substring(dotIndex + 1);
					    }
					    if (isHeader && extension.equals("h") || !isHeader && extension.equals("cpp")) {
					    	return file;
					    }
					}
				}
			}
			return null;
		}

	/**
	 * Only UML classes carry generalizations and interface realizations; other model elements
	 * leave the art element without bases.
	 */
	protected void configureBaseClass(IElementCPPPropertyModel cppModelElement, EObject artObject,
			String destinationPath) {
		EObject modelElement = cppModelElement.getElement();
		if (!(modelElement instanceof org.eclipse.uml2.uml.Class)) {
			return;
		}
		configureGeneralizations(cppModelElement, destinationPath, artObject);

		configureInterfaceRealizations(artObject, modelElement);
	
	}

	/**
	 * Turns each generalization into either a real base link or a textual base-code entry plus an
	 * #include snippet. The text form is used when the element returned by getConvertedArtElement
	 * has no container. For capsules only the first generalization with a general is used, because
	 * both capsule branches return; classes collect all of them.
	 */
	private void configureGeneralizations(IElementCPPPropertyModel cppModelElement, String destinationPath,
			EObject artObject) {
		EObject modelElement = cppModelElement.getElement();
		EList<Generalization> generalizations = ((org.eclipse.uml2.uml.Class) modelElement).getGeneralizations();
		Map<EObject, IGeneralizationElement> customGeneralizationMap = new HashMap<>();
		if (!generalizations.isEmpty()) {
			// Custom generalization settings from the property model are indexed by their element,
			// so getBaseCode can find visibility, the virtual flag and template arguments.
			List<IGeneralizationElement> customGeneralizations = cppModelElement.getGeneralizations();
			if(customGeneralizations != null) {
			customGeneralizations
					.forEach(generalizationElement -> customGeneralizationMap
							.put(generalizationElement.getElement(), generalizationElement));
			}
			// The art type expected for the base follows the element itself: capsules look for
			// capsule bases and everything else for class bases.
			EClass eclass = ArtlangPackage.Literals.CLASS;
			if (RTUtils.isCapsule(modelElement)) {
				eclass = ArtlangPackage.Literals.CAPSULE;
			}
			for (Generalization generalization : generalizations) {
				Classifier generalElement = generalization.getGeneral();
				EObject artElement = generator.getConvertedArtElement(destinationPath, generalElement, eclass);
				if (artObject instanceof Capsule) {
					if (generalElement != null) {
						Capsule capsule = (Capsule) artObject;
						if (artElement.eContainer() == null) {
							capsule.getBaseCode().add(getBaseCode(customGeneralizationMap, generalization));
							CodeSnippet includesCodeSnippet = createIncludesCodeSnippet(generalElement.getName());
							if (includesCodeSnippet != null) {
								capsule.getCodeSnippet().add(includesCodeSnippet);
							}
							return;
						}
						capsule.setBase((Capsule) artElement);
						return;
					}
				} else if (artObject instanceof com.hcl.rtistic.art.artlang.Class) {
					com.hcl.rtistic.art.artlang.Class classElement = (com.hcl.rtistic.art.artlang.Class) artObject;
					if (artElement.eContainer() == null) {
						classElement.getBaseCode().add(getBaseCode(customGeneralizationMap, generalization));
						CodeSnippet includesCodeSnippet = createIncludesCodeSnippet(generalElement.getName());
						if (includesCodeSnippet != null) {
							classElement.getCodeSnippet().add(includesCodeSnippet);
						}
					} else {
						classElement.getBase().add((com.hcl.rtistic.art.artlang.Class) artElement);
					}
				}
			}
		}
	}

	/**
	 * Renders the C++ base specifier text. Without custom settings it is just the general's name.
	 * With them, visibility, 'virtual' and template arguments are placed around the name:
	 * visibility 'protected', virtual and arguments 'int, 4' on Base give 'protected virtual
	 * Base<int, 4>'. Visibility 'unspecified' becomes a blank and is omitted, giving for example
	 * 'virtual Base<T>'.
	 */
	private String getBaseCode(Map<EObject, IGeneralizationElement> generalizationMap, Generalization element) {
		Classifier generalElement = element.getGeneral();
		if (generalElement == null) {
			return "";
		}

		StringBuilder baseCode = new StringBuilder();
		IGeneralizationElement customGeneralElement = generalizationMap.get(element);
		if (customGeneralElement == null)
			return generalElement.getName();
		boolean virtual = customGeneralElement.isVirtual();
		String visibility = customGeneralElement.getVisibility();
		if ("unspecified".equals(visibility))
			visibility = " ";
		String instanceArguments = customGeneralElement.getInstanceArguments();
		if (!visibility.isBlank()) {
			baseCode.append(visibility).append(" ");
		}
		if (virtual) {
			baseCode.append("virtual ");
		}
		baseCode.append(generalElement.getName());
		if (instanceArguments != null && !instanceArguments.isBlank()) {
			baseCode.append("<").append(instanceArguments).append(">");
		}
		return baseCode.toString();
	}

	/**
	 * Creates a header preface snippet that includes the named type's header; for 'Timer' the code
	 * is '#include <Timer.h>'. A null or blank name gives null.
	 */
	private CodeSnippet createIncludesCodeSnippet(String elementName) {
		if (elementName == null || elementName.isBlank())
			return null;
		CodeSnippet codeSnippet = ArtlangFactory.eINSTANCE.createCodeSnippet();
		codeSnippet.setName("rt::header_preface");
		StringBuilder codeString = new StringBuilder();
		codeString.append("#include ").append("<").append(elementName).append(".h>");
		codeSnippet.setCode(codeString.toString());
		return codeSnippet;
	}

	/**
	 * Each realized interface with a contract becomes a public base-code entry plus an #include of
	 * its header; interface Listener gives 'public Listener' and '#include <Listener.h>'.
	 */
	private void configureInterfaceRealizations(EObject artObject, EObject modelElement) {
		EList<InterfaceRealization> interfaceRealizations = ((org.eclipse.uml2.uml.Class) modelElement)
				.getInterfaceRealizations();
		for (InterfaceRealization interfaceRealization : interfaceRealizations) {
			if (interfaceRealization == null)
				continue;
			Type contract = interfaceRealization.getContract();
			if (contract == null)
				continue;
			String interfaceName = contract.getName();
			String interfaceNameWithVisibility = "public " + interfaceName;
			if (artObject instanceof Capsule) {
				Capsule capsule = (Capsule) artObject;
				capsule.getBaseCode().add(interfaceNameWithVisibility);
				capsule.getCodeSnippet().add(createIncludesCodeSnippet(interfaceName));
			} else if (artObject instanceof com.hcl.rtistic.art.artlang.Class) {
				com.hcl.rtistic.art.artlang.Class classElement = (com.hcl.rtistic.art.artlang.Class) artObject;
				classElement.getBaseCode().add(interfaceNameWithVisibility);
				classElement.getCodeSnippet().add(createIncludesCodeSnippet(interfaceName));

			}

		}
	}

	/**
	 * Turns the four preface and ending properties of the model element into named snippets. Null
	 * properties produce nothing, while non-null blank ones are dropped later by
	 * createCodeSnippets.
	 */
	private List<CodeSnippet> getCodeSnippets(IElementCPPPropertyModel modelElement, NamedElement artELement) {
		List<CodeSnippet> codeSnippets = new ArrayList<>();
		if (modelElement.getHeaderPreface() != null) {
			generator.addCodeSnippets(codeSnippets, ArtExportUtil.createCodeSnippet(modelElement.getElement(),
					"rt::header_preface",
					generator.getCapsuleNames(),
					modelElement.getHeaderPreface(),
					generator.getMessageList()));
		}
		if (modelElement.getHeaderEnding() != null) {
			generator.addCodeSnippets(codeSnippets, ArtExportUtil.createCodeSnippet(modelElement.getElement(),
					"rt::header_ending",
					generator.getCapsuleNames(),
					modelElement.getHeaderEnding(),
					generator.getMessageList()));
		}

		if (modelElement.getImplementationPreface() != null) {
			generator.addCodeSnippets(codeSnippets, ArtExportUtil.createCodeSnippet(modelElement.getElement(),
					"rt::impl_preface",
					generator.getCapsuleNames(),
					modelElement.getImplementationPreface(),
					generator.getMessageList()));
		}
		if (modelElement.getImplementationEnding() != null) {
			generator.addCodeSnippets(codeSnippets, ArtExportUtil.createCodeSnippet(modelElement.getElement(),
					"rt::impl_ending",
					generator.getCapsuleNames(),
					modelElement.getImplementationEnding(),
					generator.getMessageList()));
		}

		return codeSnippets;
	}

	/**
	 * Exports each owned port into its own Ports group with a new PortModifier. Excluded ports
	 * stop after naming and documentation, so they get no base port, type, flags or multiplicity.
	 * Other ports get their base port, service and behavior flags, protocol, notification and
	 * registration settings and multiplicity. Code 1011 is reported when a redefining port ends up
	 * the same as the port it redefines.
	 */
	private void createPorts(IElementCPPPropertyModel modelElement, Capsule artCapsule, String destinationPath) {
		EObject element = modelElement.getElement();
		EList<org.eclipse.uml2.uml.Port> umlOwnedPorts = ((org.eclipse.uml2.uml.Class) element).getOwnedPorts();
		if (!umlOwnedPorts.isEmpty()) {
			for (org.eclipse.uml2.uml.Port umlPort : umlOwnedPorts) {
				if (umlPort != null) {
					Ports ports = ArtlangFactory.eINSTANCE.createPorts();
					PortModifier portModifier = ArtlangFactory.eINSTANCE.createPortModifier();
					ports.setModifier(portModifier);
					com.hcl.rtistic.art.artlang.Port artPort = createPort(umlPort);
					artPort.setName(ArtExportUtil.getValidName(umlPort, artPort, "port_0", null, generator.getMessageList()));
					ArtExportUtil.updateDocumentation(umlPort, artPort);
					if(RedefUtil.isExcluded(umlPort)) {
						addPort(artCapsule, umlPort, ports, artPort);
						continue;
					}
					// The base port comes from the element cache, so it is set only if the port
					// being redefined was converted and cached earlier; otherwise basePort stays
					// unset.
					org.eclipse.uml2.uml.Port redefinedElement = (org.eclipse.uml2.uml.Port) RedefUtil
							.getRedefinedElement(umlPort);
					if(redefinedElement != null) {
						EObject artRedefinedElement = generator.getArtElementsCache().getArtElement(redefinedElement,
								ArtlangPackage.Literals.PORT);
						if(artRedefinedElement instanceof com.hcl.rtistic.art.artlang.Port) {
							artPort.setBasePort((com.hcl.rtistic.art.artlang.Port)artRedefinedElement);
						}
					}
					portModifier.setService(umlPort.isService());
					portModifier.setBehavior(umlPort.isBehavior());
					Type type = umlPort.getType();
					if(type != null) {
						// Predefined protocols get an element made by
						// ArtExportUtil.createDummyElement rather than one converted from the
						// model; other types are converted or fetched through the generator.
						if (ArtExportUtil.isPredefinedProto(type.getName())) {
						EObject predefinedElement = ArtExportUtil.createDummyElement(ArtlangPackage.Literals.PROTOCOL,
								type.getName());
						if(predefinedElement instanceof Protocol) {
							artPort.setType((Protocol)predefinedElement);
						}
		             } else {
			           EObject artElement = generator.getConvertedArtElement(destinationPath, type, ArtlangPackage.Literals.PROTOCOL);
					  if(artElement instanceof Protocol) {
						artPort.setType((Protocol)artElement);
					    }
					  }
					}
					updatePortProperties(destinationPath, umlPort, portModifier, artPort);
					
					// Multiplicity comes either from an opaque expression or from a numeric upper
					// limit. An expression is kept as code in backticks, with a known constant's
					// name substituted. A number is set only when isInteger accepts it and it is
					// above 1: '4' sets 4, while '1', '0', '*' and non-numbers leave the upper
					// bound unset.
					ValueSpecification upperValueSpec = RedefPropertyUtil.getUpperValue(umlPort, umlPort);
					if (OpaqueExpression.class.isInstance(upperValueSpec)) {
						String upperLimit = getUpperLimt(modelElement, upperValueSpec);
						artPort.setCodeMultiplicity(ArtExportUtil.encloseWithinBackticks(upperLimit));
					} else {
						String upperLimit = RTUtils.getUpperLimit(umlPort);
						if(isInteger(upperLimit)) {
							int upper = Integer.parseInt(upperLimit);
							if( upper > 1) {
								artPort.setUpper(upper);
							}
						}
					}
					addPort(artCapsule, umlPort, ports, artPort);
					if (artPort.getBasePort() != null && ArtExportUtil.isRedefinedPortSameAsOriginal(artPort)) {
						generator.getMessageList().report(1011, umlPort,	ArtExporterMessagesNLS.PortBadRedefine);
					}
				}
			}
		}
	}
	
	/**
	 * True only for a positive decimal integer after trimming: ' 12 ' passes, while '0', '-1',
	 * '007' and '*' fail.
	 */
	private boolean isInteger(String str) {
		if (str == null || str.isBlank()) return false;
		  return Pattern.matches("[1-9]\\d*", str.trim());
	}

	/**
	 * Puts the port in its group, records it in the element cache for later lookups by connector
	 * ends and triggers, and attaches the group to the capsule.
	 */
	private void addPort(Capsule artCapsule, org.eclipse.uml2.uml.Port umlPort, Ports ports, com.hcl.rtistic.art.artlang.Port artPort) {
		ports.getPort().add(artPort);
		generator.updateArtElementsCache(umlPort, artPort);
		artCapsule.getPorts().add(ports);
	}

	/**
	 * Takes the expression's string value and, if that text is a key of the model element's
	 * constants map, replaces it with the name RTUtils.getName gives for that constant; otherwise
	 * the text is returned unchanged.
	 */
	private String getUpperLimt(IElementCPPPropertyModel modelElement, ValueSpecification upperValueSpec) {
		String upperLimit = upperValueSpec.stringValue();
		EObject constantAttrib = modelElement.getConstantsMap().get(upperLimit);
		if (constantAttrib != null) {
			upperLimit = RTUtils.getName(constantAttrib);
		}
		return upperLimit;
	}

	private com.hcl.rtistic.art.artlang.Port createPort(org.eclipse.uml2.uml.Port umlPort) {
		if(RedefUtil.isExcluded(umlPort)) {
			return ArtlangFactory.eINSTANCE.createExcludedPort();
		}
		return ArtlangFactory.eINSTANCE.createPort();
	}

	/**
	 * Conjugation is always copied. For predefined protocols the method stops there, so
	 * notification, wiring and registration are never set. An unwired port is marked either
	 * publish or subscribe, never both. Registration properties are written only when a
	 * registration kind or an override name is present.
	 */
	private void updatePortProperties(String destinationPath, org.eclipse.uml2.uml.Port umlPort, PortModifier portModifier,
			com.hcl.rtistic.art.artlang.Port artPort) {

		artPort.setConjugated(UMLRTProfile.isConjugated(umlPort));
		Type type = umlPort.getType();
		if (type != null && ArtExportUtil.isPredefinedProto(type.getName())) {
			return;
		}
		portModifier.setNotify(UMLRTProfile.isNotification(umlPort, umlPort));
		boolean unwired = !UMLRTProfile.isWired(umlPort);
		portModifier.setUnwired(unwired);
		if (unwired) {
			boolean publish = UMLRTProfile.isPublish(umlPort);
			portModifier.setPublish(publish);
			portModifier.setSubscribe(!publish);
			String registrationKind = UMLRTProfile.getRegistration(umlPort, umlPort);
			String registrationOverride = UMLRTProfile.getRegistrationOverride(umlPort, umlPort);
			if ((registrationKind != null && !registrationKind.isBlank())
					|| (registrationOverride != null && !registrationOverride.isBlank()))
				updateRegistrationAndRegistrionName(artPort, registrationKind, registrationOverride);

		}
	}

	/**
	 * Writes registration settings into a new rt::properties set that replaces any the port had.
	 * The kind is lowercased, 'automatic (locked)' becomes 'automatic_locked', and 'automatic' is
	 * left out. An override is written quoted unless it equals the port name. Kind 'Application'
	 * with override 'srv' on port p gives registration=application and registration_name="srv".
	 * The set is attached even if both entries were left out.
	 */
	private void updateRegistrationAndRegistrionName(com.hcl.rtistic.art.artlang.Port artPort,
			String registrationKind, String registrationOverride) {
		Properties properties = ArtlangFactory.eINSTANCE.createProperties();
		properties.setName("rt::properties");
		if (registrationKind != null && !registrationKind.isBlank()) {
			registrationKind = registrationKind.toLowerCase();
			if ("automatic (locked)".equals(registrationKind))
				registrationKind = "automatic_locked";
			if (!"automatic".equals(registrationKind))
				addProperty("registration", registrationKind, properties);
		}
		if (registrationOverride != null && !registrationOverride.isBlank()
				&& !artPort.getName().equals(registrationOverride)) {
			addProperty("registration_name", "\"" + registrationOverride + "\"", properties);
		}
		artPort.setProperties(properties);
	}

	/**
	 * Appends one name/value property to the given set; an existing property with the same name is
	 * not checked for or replaced.
	 */
	protected void addProperty(String name, String value, Properties properties) {
		Property property = ArtlangFactory.eINSTANCE.createProperty();
		property.setName(name);
		property.setValue(value);
		properties.getProperty().add(property);

	}

	/**
	 * First exports each owned attribute that is a capsule part, then each owned connector. Parts
	 * whose type has no custom property model are skipped entirely, so they are never cached, and
	 * connector ends that refer to them get no part.
	 */
	private void createPartsAndConnectors(IElementCPPPropertyModel modelElement, Capsule artCapsule,String destinationPath) {
		org.eclipse.uml2.uml.Class umlCapsule = (org.eclipse.uml2.uml.Class) modelElement.getElement();
		List<org.eclipse.uml2.uml.Property> parts = umlCapsule.getOwnedAttributes();
		Map<EObject, String> createFunctionBodies = modelElement.getCreateFunctionBodies();
		Map<EObject, String> destroyFunctionBodies = modelElement.getDestroyFunctionBodies();
		for (org.eclipse.uml2.uml.Property part : parts) {
			if (part != null && UMLRTProfileCommon.isCapsulePart(part)) {
				Type type = part.getType();
				IElementCPPPropertyModel customPropertyModel = generator.getCustomPropertyModel(type);
				if(customPropertyModel == null) continue;
				EObject artElement = generator.getConvertedArtElement(customPropertyModel.getDestinationPath(),type,
						ArtlangPackage.Literals.CAPSULE);
				Parts artParts = ArtlangFactory.eINSTANCE.createParts();
				// Excluded parts are only named, documented, grouped and cached; type, base part,
				// kind, multiplicity and code snippets are not set for them.
				Part artPart = createPart(part);
				if (artPart instanceof ExcludedPart) {
					updatePartNameAndAddPart(artCapsule, part, artParts, artPart);
					continue;
				}
				if (artElement instanceof Capsule) {
					artPart.setType((Capsule) artElement);
				}
				org.eclipse.uml2.uml.Property redefinedElement = (org.eclipse.uml2.uml.Property) RedefUtil
						.getRedefinedElement(part);
				if (redefinedElement != null) {
					EObject artRedefinedElement = generator.getArtElementsCache().getArtElement(redefinedElement,
							ArtlangPackage.Literals.PART);
					if (artRedefinedElement instanceof Part) {
						artPart.setBasePart((Part) artRedefinedElement);
					}

				}
				// A part that is not substitutable is reported with code 1009 but is still
				// exported.
				boolean substitutable = UMLRTProfileCommon.isSubstitutable(part);
				if (!substitutable) {
					generator.getMessageList().report(1009, part, ArtExporterMessagesNLS.PartNotSubstitutable);
				}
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
				// Without an opaque expression the UML bounds are mapped as follows, and an
				// unbounded upper value of -1 is never written. [0..1] sets lower 0 and upper 1;
				// [0..*] sets only lower 0; [2..5] sets lower 2 and upper 5; [1..1] sets nothing.
				// For [3..3] neither isValidLimit check passes, but the equality check then sets
				// both bounds to 3.
				ValueSpecification upperValueSpec = RedefPropertyUtil.getUpperValue(part, part);
				if (OpaqueExpression.class.isInstance(upperValueSpec)) {
					String upperValueString = getUpperLimt(modelElement, upperValueSpec);
					artPart.setCodeMultiplicity(ArtExportUtil.encloseWithinBackticks(upperValueString));
				} else {
					int lower = part.getLower();
					int upper = part.getUpper();
					if (isValidLimit(lower, upper) && lower >= 0) {
						artPart.setLower(lower);
					}
					if (isValidLimit(upper, lower) && upper >= 1) {
						artPart.setUpper(upper);
					}

					if (upper == lower && lower != 1) {
						artPart.setLower(upper);
						artPart.setUpper(upper);
					}
				}
				// Create and destroy function bodies are keyed by the UML part. Outside diagram
				// export they become rt::create and rt::destroy snippets after capsule-name
				// replacement; in diagram export they are left out.
				String createFunctionBody = createFunctionBodies.get(part);
				String destroyFunctionBody = destroyFunctionBodies.get(part);
				if (createFunctionBody != null && !createFunctionBody.isBlank()) {
					if(! generator.isForDiagramExport()) {
					createFunctionBody = ArtExportUtil.replaceCapsuleNameActorWithCapsuleName(part, createFunctionBody,
							generator.getCapsuleNames(), "Create function body",generator.getMessageList());
					artPart.getCodeSnippet().add(getCodeSnippet(part, "rt::create", createFunctionBody));
					}
				}
				if (destroyFunctionBody != null && !destroyFunctionBody.isBlank()) {
					if(! generator.isForDiagramExport()) {
					destroyFunctionBody = ArtExportUtil.replaceCapsuleNameActorWithCapsuleName(part, destroyFunctionBody,
							generator.getCapsuleNames(), "Destroy function body",generator.getMessageList());
					artPart.getCodeSnippet().add(getCodeSnippet(part, "rt::destroy", destroyFunctionBody));				
					}
				}
				artParts.setKind(kind);

				updatePartNameAndAddPart(artCapsule, part, artParts, artPart);
			}

		}
		// A multiplicity on the RTConnector stereotype other than empty or '*' is reported with
		// code 1008, yet the connector is still exported.
		EList<org.eclipse.uml2.uml.Connector> ownedConnectors = umlCapsule.getOwnedConnectors();
		for (org.eclipse.uml2.uml.Connector connector : ownedConnectors) {
			if (connector != null) {
				Object property = UMLRTProfile.getProperty(connector, "UMLRealTime::RTConnector", "multiplicity");
				if (property instanceof String) {
					String multiplicity = ((String) property).trim();
					if (multiplicity != null && !multiplicity.isBlank() && !multiplicity.equals("*")) {
						generator.getMessageList().report(1008, connector,
								ArtExporterMessagesNLS.ConnectorMultiplicityNotSupported);

					}
				}
				EList<ConnectorEnd> ends = connector.getEnds();
				com.hcl.rtistic.art.artlang.Connector artConnector = ArtlangFactory.eINSTANCE.createConnector();
				// Ends are filled only for connectors with exactly two ends; with any other count
				// the connector is exported and cached without ends.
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

	}
	/**
	 * Shared final step for excluded and regular parts. It assigns a valid name with default
	 * 'part_0', copies documentation, adds a one-part group to the capsule and records a cache
	 * entry. That entry is what connector ends and redefining parts in other capsules look up.
	 */
	private void updatePartNameAndAddPart(Capsule artCapsule, org.eclipse.uml2.uml.Property part,
			Parts artParts, Part artPart) {
		artPart.setName(ArtExportUtil.getValidName(part, artPart, "part_0", null, generator.getMessageList()));
		ArtExportUtil.updateDocumentation(part, artPart);
		artParts.getPart().add(artPart);
		artCapsule.getParts().add(artParts);
		generator.updateArtElementsCache(part, artPart);
	}

	private Part createPart(org.eclipse.uml2.uml.Property part) {
		if(RedefUtil.isExcluded(part)) {
			return ArtlangFactory.eINSTANCE.createExcludedPart();
		}
		return ArtlangFactory.eINSTANCE.createPart();
	}

	/**
	 * True when limit1 is bounded (not -1) and differs from limit2; the multiplicity code calls it
	 * so that unbounded values and equal bounds are not written by those two checks.
	 */
	private boolean isValidLimit(int limit1, int limit2) {
		if (limit1 != -1 && limit1 != limit2) {
			return true;
		}
		return false;
	}

	/**
	 * The top state machine is attached to the capsule before its contents are built. One vertex
	 * map, keyed by UML element URI, is shared by the whole nesting.
	 */
	private void createStateMachine(Capsule artCapsule, Optional<Behavior> umlStatemachine) {
		StateMachine umlMachine = (StateMachine) umlStatemachine.get();

		TopStateMachine topStateMachine = ArtlangFactory.eINSTANCE.createTopStateMachine();
		artCapsule.setStateMachine(topStateMachine);
		EList<org.eclipse.uml2.uml.Region> umlRegions = umlMachine.getRegions();
		Map<String, Vertex> artVerticesMap = new HashMap<>();
		addStatesAndTransitions(topStateMachine, umlRegions, artVerticesMap);
	}

	/**
	 * Only the first region is exported. States and pseudostates are created before transitions,
	 * because transitions resolve their source and target through the element cache. Names are
	 * made valid only after both exist.
	 */
	protected void addStatesAndTransitions(com.hcl.rtistic.art.artlang.StateMachine stateMachine,
			List<org.eclipse.uml2.uml.Region> umlRegions, Map<String, Vertex> artVerticesMap) {
		if (!umlRegions.isEmpty()) {
			org.eclipse.uml2.uml.Region umlRegion = umlRegions.get(0);
			addStates(stateMachine, artVerticesMap, umlRegion);
			addTransitions(stateMachine, artVerticesMap, umlRegion);
			updateStateMachineElementNames(stateMachine);
		}
	}

	/**
	 * Gathers the states, transitions and pseudostates of this machine through AllRTModelUtils and
	 * renames them kind by kind. Each call is passed the list of its own kind and the elements of
	 * the kinds already handled. The order is states, transitions, entry points, exit points,
	 * choices, junctions, with default prefixes '', 'trans', 'entry', 'exit', 'c' and 'j'. States
	 * and transitions that redefine a base simply take the base's name.
	 */
	private void updateStateMachineElementNames(com.hcl.rtistic.art.artlang.StateMachine stateMachine) {
		List<com.hcl.rtistic.art.artlang.State> states = new ArrayList<>();
		List<Choice> choices = new ArrayList<>();
		List<Junction> junctions = new ArrayList<>();
		List<EntryPoint> entryPoints = new ArrayList<>();
		List<ExitPoint> exitPoints = new ArrayList<>();
		List<com.hcl.rtistic.art.artlang.Transition> transitions = new ArrayList<>();
		AllRTModelUtils._StateMachine.getAllStateMachineElements(stateMachine, states, transitions, choices, junctions,
				entryPoints, exitPoints);
		List<EObject> allElements = new ArrayList<>();
		ArtElementsCache artElementsCache = generator.getArtElementsCache();
		for (State artState : states) {
			State baseState = artState.getBaseState();
			if (baseState != null) {
				artState.setName(baseState.getName());
				continue;
			}
			artState.setName(ArtExportUtil.getValidNameInStateMachine("", getUMLElement(artElementsCache, artState), artState,
					artState.getName(), states, allElements, generator.getMessageList()));
		}
		allElements.addAll(states);
		for (Transition artTransition : transitions) {
			Transition baseTransition = artTransition.getBaseTransition();
			if (baseTransition != null) {
				artTransition.setName(baseTransition.getName());
				continue;
			}
			artTransition.setName(ArtExportUtil.getValidNameInStateMachine("trans",
					getUMLElement(artElementsCache, artTransition),
					artTransition, artTransition.getName(), transitions, allElements, generator.getMessageList()));
		}
		allElements.addAll(transitions);
		for (EntryPoint artEntryPoint : entryPoints) {
			artEntryPoint.setName(ArtExportUtil.getValidNameInStateMachine("entry", getUMLElement(artElementsCache, artEntryPoint),
					artEntryPoint, artEntryPoint.getName(), entryPoints, allElements, generator.getMessageList()));
		}
		allElements.addAll(entryPoints);
		for (ExitPoint artExitPoint : exitPoints) {
			artExitPoint.setName(ArtExportUtil.getValidNameInStateMachine("exit", getUMLElement(artElementsCache, artExitPoint),
					artExitPoint, artExitPoint.getName(), exitPoints, allElements, generator.getMessageList()));
		}
		allElements.addAll(exitPoints);
		for (Choice artChoice : choices) {
			artChoice.setName(ArtExportUtil.getValidNameInStateMachine("c", getUMLElement(artElementsCache, artChoice), artChoice,
					artChoice.getName(), choices, allElements, generator.getMessageList()));
		}
		allElements.addAll(choices);
		for (Junction artJunction : junctions) {
			artJunction.setName(ArtExportUtil.getValidNameInStateMachine("j", getUMLElement(artElementsCache, artJunction),
					artJunction, artJunction.getName(), junctions, allElements, generator.getMessageList()));
		}

	}

	private org.eclipse.uml2.uml.NamedElement getUMLElement(ArtElementsCache artElementsCache, EObject artElement) {
		return (org.eclipse.uml2.uml.NamedElement) artElementsCache.getUmlElement(artElement);
	}

	/**
	 * Works in two passes over the region's local vertices. The first pass creates an art vertex
	 * for each state and pseudostate and registers it in the vertex map and cache. States also get
	 * names, documentation and, when needed, a nested machine holding connection points and entry
	 * or exit actions. The second pass descends into states that own regions, finding each art
	 * state again through the vertex map, so all sibling vertices exist before any nested content
	 * is built.
	 */
	protected void addStates(com.hcl.rtistic.art.artlang.StateMachine stateMachine,
			Map<String, Vertex> artVerticesMap, org.eclipse.uml2.uml.Region umlRegion) {
		EList<org.eclipse.uml2.uml.Vertex> subvertices = umlRegion.getSubvertices();
		EList<Vertex> artSubvertices = stateMachine.getSubvertex();
		for (org.eclipse.uml2.uml.Vertex umlVertex : subvertices) {
			// Only vertices that RTRedefUtil counts as local to this region are exported here.
			if (!RTRedefUtil.isLocal(umlVertex, umlRegion))continue;
			if (umlVertex instanceof org.eclipse.uml2.uml.State) {
				org.eclipse.uml2.uml.State umlState = (org.eclipse.uml2.uml.State) umlVertex;
				boolean isRedefined = false;
				org.eclipse.uml2.uml.State redefinedState = ((org.eclipse.uml2.uml.State) umlVertex).getRedefinedState();
				// A redefining state takes the base state's cached art element as its baseState
				// and copies its name. An excluded redefining state stops after being cached and
				// documented.
				if (redefinedState != null) {
					isRedefined = true;
					umlState = redefinedState;
				}
				State artState = createState(umlVertex);
				addArtSubVertices(umlVertex, artState, artVerticesMap, artSubvertices);
				if (isRedefined) {
					State artElement = (State) generator.getArtElementsCache().getArtElement(umlState,
							ArtlangPackage.Literals.STATE);
					artState.setBaseState(artElement);
					if (artElement != null) {
						artState.setName(artElement.getName());
					}
					if (artState instanceof ExcludedState) {
						updateCacheAndDocumentation(umlVertex, artState);
						continue;
					}
				}
				if (!isRedefined) {
					artState.setName(ArtExportUtil.getValidName(umlVertex, artState, "state_0", generator.getMessageList()));
				}

				updateCacheAndDocumentation(umlVertex, artState);
				// A nested machine is needed when any state in the redefinition chain owns
				// regions, or when the state has local connection points, entry behavior or exit
				// behavior. It is attached to the state only under one of these conditions, so a
				// state with none of them stays simple.
				List<Pseudostate> connectionPoints = RedefStateUtil
						.getLocalConnectionPoints((org.eclipse.uml2.uml.State) umlVertex);
				Behavior entry = ((org.eclipse.uml2.uml.State) umlVertex).getEntry();
				Behavior exit = ((org.eclipse.uml2.uml.State) umlVertex).getExit();
				boolean baseStateMachineExists = baseStateMachineExists(umlVertex);
				if (baseStateMachineExists || !connectionPoints.isEmpty() || entry != null || exit != null) {
					NestedStateMachine nestedStateMachine = ArtlangFactory.eINSTANCE.createNestedStateMachine();
					if (baseStateMachineExists) {
						artState.setStateMachine(nestedStateMachine);
					}
					for (Pseudostate pseudoState : connectionPoints) {
						if(! RTRedefUtil.isLocal(pseudoState, umlRegion)) continue;
						artState.setStateMachine(nestedStateMachine);
						addPseudoStates(nestedStateMachine, artVerticesMap, pseudoState);
					}
					// Entry and exit actions are always added when the behavior exists, but their
					// code is filled in only outside diagram export, after capsule-name
					// replacement by ArtExportUtil.
					if (entry != null) {
						artState.setStateMachine(nestedStateMachine);
						String body = CPPGenCommonUtils.getBody(entry, null);
						EntryAction entryAction = ArtlangFactory.eINSTANCE.createEntryAction();
						if(!generator.isForDiagramExport()) {
						entryAction.setCode(ArtExportUtil.replaceCapsuleNameActorWithCapsuleName(entry, body, generator.getCapsuleNames(),"Entry",generator.getMessageList()));
						}
						nestedStateMachine.getEntry().add(entryAction);
					}
					if (exit != null) {
						artState.setStateMachine(nestedStateMachine);
						String body = CPPGenCommonUtils.getBody(exit, null);
						ExitAction exitAction = ArtlangFactory.eINSTANCE.createExitAction();
						if(!generator.isForDiagramExport()) {
						exitAction.setCode(ArtExportUtil.replaceCapsuleNameActorWithCapsuleName(exit, body, generator.getCapsuleNames(),"Exit",generator.getMessageList()));
						}
						nestedStateMachine.getExit().add(exitAction);
					}
					// Connection points added above are named right away; nested states and
					// transitions are named later, when createNestedStateMachine recurses into the
					// state's regions.
					if(artState.getStateMachine()!= null)
					updateStateMachineElementNames(artState.getStateMachine());
					
				}

				
			}else if(umlVertex instanceof Pseudostate) {
				addPseudoStates(stateMachine, artVerticesMap, umlVertex);
			}
		}
		// Second pass: each art state is found again by its UML vertex's URI, and its regions are
		// exported into its nested machine.
		for(org.eclipse.uml2.uml.Vertex umlVertex : subvertices) {
			if(! RTRedefUtil.isLocal(umlVertex, umlRegion)) continue;
			if (umlVertex instanceof org.eclipse.uml2.uml.State) {
				List<Region> regions = ((org.eclipse.uml2.uml.State) umlVertex).getRegions();
				if (!regions.isEmpty()) {
					Vertex vertex = artVerticesMap.get(ARTModelUtil.getElementURI(umlVertex));
					if(vertex instanceof State) {
						createNestedStateMachine((State) vertex, artVerticesMap, umlVertex, regions);
					}
		   
				}
			}
		}
		
	}
	/**
	 * True if some vertex in the redefinition chain or redefinition tree of umlVertex is a state
	 * with at least one region. The return inside the lambda only ends the check of that one
	 * element; the flag keeps the result.
	 */
	private boolean baseStateMachineExists(org.eclipse.uml2.uml.Vertex umlVertex) {
		AtomicBoolean stateMachineExists = new AtomicBoolean(false);
		getRedefinitionChain(umlVertex).forEach(vertex -> {
			if(vertex instanceof org.eclipse.uml2.uml.State) {
				org.eclipse.uml2.uml.State state = (org.eclipse.uml2.uml.State) vertex;
				if(!state.getRegions().isEmpty()) {
				  stateMachineExists.set(true);
				  return;
				}
			}
		});
		return stateMachineExists.get();
	}
	/**
	 * Collects the vertex, every vertex it redefines going upward one step at a time, and the
	 * result of RedefUtil.getRedefinitionTree; the set drops repeats.
	 */
	private static Collection<? extends EObject> getRedefinitionChain(org.eclipse.uml2.uml.Vertex vertex) {
	   Set<org.eclipse.uml2.uml.Vertex> elements = new HashSet<>();
	   org.eclipse.uml2.uml.Vertex elem = vertex;
	   elements.add(vertex);

	   while (elem != null) {
		  elem = (org.eclipse.uml2.uml.Vertex)RedefUtil.getRedefinedElement(elem);
	      if (elem != null)
	         elements.add(elem);
	   }
	   elements.addAll(RedefUtil.getRedefinitionTree(vertex));
	   return elements;
	}

	private void updateCacheAndDocumentation(org.eclipse.uml2.uml.Vertex umlVertex, State artState) {
		ArtExportUtil.updateDocumentation(umlVertex, artState);
		generator.updateArtElementsCache(umlVertex, artState);
	}

	private State createState(org.eclipse.uml2.uml.Vertex umlVertex) {
		if(RedefUtil.isExcluded(umlVertex)) {
			return ArtlangFactory.eINSTANCE.createExcludedState();
		}
		return ArtlangFactory.eINSTANCE.createState();
	}

	/**
	 * Maps a UML pseudostate to an art vertex according to its kind. Choices, junctions and entry
	 * and exit points are added to the machine. A connection point marked as deep history is named
	 * 'history*' when it is an entry point and 'history' when it is an exit point. Deep and
	 * shallow history pseudostates become entry points named 'history*' and 'history' that are put
	 * only in the vertex map and cache, not in the machine's subvertices. Initial pseudostates and
	 * all other kinds produce no art vertex.
	 */
	private void addPseudoStates(com.hcl.rtistic.art.artlang.StateMachine stateMachine,
			Map<String, Vertex> artVerticesMap, org.eclipse.uml2.uml.Vertex umlVertex) {
		PseudostateKind kind = ((Pseudostate) umlVertex).getKind();
		List<Pseudostate> conPoint = new ArrayList<>();
		EList<Vertex> artSubvertices = stateMachine.getSubvertex();
		if (PseudostateKind.CHOICE_LITERAL.equals(kind)) {
			Choice choice = ArtlangFactory.eINSTANCE.createChoice();
			choice.setName(ArtExportUtil.getValidName(umlVertex, choice, "choice_0", generator.getMessageList()));
			ArtExportUtil.updateDocumentation(umlVertex, choice);
			addArtSubVertices(umlVertex, choice, artVerticesMap, artSubvertices);

		} else if (PseudostateKind.JUNCTION_LITERAL.equals(kind)) {
			Junction junction = ArtlangFactory.eINSTANCE.createJunction();
			junction.setName(ArtExportUtil.getValidName(umlVertex, junction, "junction_0", generator.getMessageList()));
			ArtExportUtil.updateDocumentation(umlVertex, junction);
			addArtSubVertices(umlVertex, junction, artVerticesMap, artSubvertices);

		} else if (PseudostateKind.ENTRY_POINT_LITERAL.equals(kind)) {
			EntryPoint entryPoint = ArtlangFactory.eINSTANCE.createEntryPoint();
			if (RTUtils.isConnectionPointDeepHistory((Pseudostate) umlVertex)) {
				entryPoint.setName("history*");
			} else {
				entryPoint.setName(ArtExportUtil.getValidName(umlVertex, entryPoint, "entryPoint_0", generator.getMessageList()));
			}
			ArtExportUtil.updateDocumentation(umlVertex, entryPoint);
			addArtSubVertices(umlVertex, entryPoint, artVerticesMap, artSubvertices);
		} else if (PseudostateKind.EXIT_POINT_LITERAL.equals(kind)) {
			ExitPoint exitPoint = ArtlangFactory.eINSTANCE.createExitPoint();
			if (RTUtils.isConnectionPointDeepHistory((Pseudostate) umlVertex)) {
				exitPoint.setName("history");
			} else {
				exitPoint.setName((ArtExportUtil.getValidName(umlVertex, exitPoint, "exitPoint_0", generator.getMessageList())));
			}
			ArtExportUtil.updateDocumentation(umlVertex, exitPoint);
			addArtSubVertices(umlVertex, exitPoint, artVerticesMap, artSubvertices);
		} else if (PseudostateKind.DEEP_HISTORY_LITERAL.equals(kind)
				|| PseudostateKind.SHALLOW_HISTORY_LITERAL.equals(kind)) {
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
	 * Each exported vertex is registered three times: by UML element URI in the vertex map used by
	 * the second pass of addStates, in the owning machine's subvertex list, and in the generator
	 * cache used to resolve transition ends.
	 */
	private void addArtSubVertices(org.eclipse.uml2.uml.Vertex umlVertex, Vertex vertex, Map<String, Vertex> artVerticesMap,
			EList<Vertex> artSubvertices) {
		artVerticesMap.put(ARTModelUtil.getElementURI(umlVertex), vertex);
		artSubvertices.add(vertex);
		generator.updateArtElementsCache(umlVertex, vertex);
	}

	/**
	 * Builds a connector end from the cached art part, set only for a capsule part, and the cached
	 * art port of the role. Anything not found in the cache, or a null UML end, leaves that side
	 * unset.
	 */
	private com.hcl.rtistic.art.artlang.ConnectorEnd createConnectorEnd(ConnectorEnd umlConnectorEnd) {
		com.hcl.rtistic.art.artlang.ConnectorEnd artEnd = ArtlangFactory.eINSTANCE.createConnectorEnd();
		if(umlConnectorEnd != null) {
		org.eclipse.uml2.uml.Property umlPartWithPort = umlConnectorEnd.getPartWithPort();
		if (umlPartWithPort != null) {
			EObject artPart = generator.getArtElementsCache().getArtElement(umlPartWithPort, ArtlangPackage.Literals.PART);
			if (RTUtils.isCapsulePart(umlPartWithPort) && artPart instanceof Part)
				artEnd.setPart((Part)artPart);
		}
		ConnectableElement role = umlConnectorEnd.getRole();
		if (role instanceof org.eclipse.uml2.uml.Port) {
			EObject artPort = generator.getArtElementsCache().getArtElement(role, ArtlangPackage.Literals.PORT);
			if(artPort instanceof com.hcl.rtistic.art.artlang.Port)
			artEnd.setPort((com.hcl.rtistic.art.artlang.Port)artPort);
		}
		}
		return artEnd;
	}

	/**
	 * Reuses a nested machine that the first pass of addStates may already have created for
	 * connection points or actions, so they share one machine with the region's contents, then
	 * recurses with the same vertex map.
	 */
	private void createNestedStateMachine(State artState, Map<String, Vertex> artVerticesMap,
			org.eclipse.uml2.uml.Vertex umlVertex, List<org.eclipse.uml2.uml.Region> umlRegions) {
		NestedStateMachine nestedStateMachine = artState.getStateMachine();
		if (nestedStateMachine == null) {
			nestedStateMachine = ArtlangFactory.eINSTANCE.createNestedStateMachine();
			artState.setStateMachine(nestedStateMachine);
		}
		addStatesAndTransitions(nestedStateMachine, umlRegions, artVerticesMap);
	}

	/**
	 * Exports each local transition of the region. The art transition is added to the machine and
	 * cache before validation; when a check fails it is removed from the machine again, but the
	 * cache entry stays. Codes reported here: 1006 for a target that is an initial pseudostate,
	 * 1005 for a bad redefinition of a triggered base, 1004 for an exclusion without a base, 1003
	 * for missing triggers and 1001 for triggers on a choice or junction source.
	 */
	protected void addTransitions(com.hcl.rtistic.art.artlang.StateMachine stateMachine,
			Map<String, Vertex> artVerticesMap, org.eclipse.uml2.uml.Region umlRegion) {
		EList<org.eclipse.uml2.uml.Transition> umlTransitions = umlRegion.getTransitions();
		EList<Transition> artTransitions = stateMachine.getTransition();
		for (org.eclipse.uml2.uml.Transition umlTransition : umlTransitions) {
			if(umlTransition == null || !RTRedefUtil.isLocal(umlTransition, umlRegion)) continue;
             boolean hasBaseTransition = false;			
	         org.eclipse.uml2.uml.Transition redefinedTransition = (org.eclipse.uml2.uml.Transition)RedefTransitionUtil.getRedefinedElement(umlTransition);
             if(redefinedTransition != null) {
            	 hasBaseTransition = true;
             }
             // For a redefining transition, an owned constraint whose specification is the boolean
             // literal false removes the triggers it constrains from the inherited trigger list. A
             // base with triggers t1 and t2 plus a false constraint on t2 leaves only t1.
             List<Trigger> umlTriggers = RedefTransitionUtil.getAllTriggers(umlTransition,umlTransition);   
					if(redefinedTransition != null) {
						List<Constraint> ownedRules = umlTransition.getOwnedRules();
						for(Constraint constraint: ownedRules) {
							List<Element> constrainedElements = constraint.getConstrainedElements();
							ValueSpecification specification = constraint.getSpecification();
							if(specification instanceof LiteralBoolean) {
								boolean booleanValue = specification.booleanValue();
								if(!booleanValue) {
									for(Element trigger: constrainedElements) {
										umlTriggers.remove(trigger);
									}
								}	
							}
						}
					}
					org.eclipse.uml2.uml.Vertex umlSource = RedefTransitionUtil.getSource(umlTransition,umlTransition);
					Vertex source = getArtVertex(umlSource);
					org.eclipse.uml2.uml.Vertex umlTarget = RedefTransitionUtil.getTarget(umlTransition,umlTransition);
					Vertex target = getArtVertex(umlTarget);
					// A transition whose target is an initial pseudostate is redirected to a new
					// plain state named '_Initial_PseudoState' added to this machine. The report
					// text, in changed tense, is also written into the transition's documentation.
					if(isInitialTransition(umlTarget)) {
						String message = NLS.bind(ArtExporterMessagesNLS.InitialTransitionTargetRedirected, umlTransition.getName());
						generator.getMessageList().report(1006, umlTransition, message);
						State initPseduoState = ArtlangFactory.eINSTANCE.createState();
						initPseduoState.setName("_Initial_PseudoState");
						stateMachine.getSubvertex().add(initPseduoState);
						target = initPseduoState;
						ArtExportUtil.updateDocumentation(umlTransition, ArtExportUtil.updateMessageTense(message), true);
					}
					TransitionKind transitionKind = RedefTransitionUtil.getKind(umlTransition);
					// ExclusionUtil is checked in addition to the RedefUtil test inside
					// createTransition; either one turns the result into an ExcludedTransition.
					Transition artTransition = createTransition(umlTransition,transitionKind,umlTriggers, umlSource);
					boolean isExcluded = ExclusionUtil.isExcluded(umlTransition); 
					if(isExcluded) {
						artTransition = ArtlangFactory.eINSTANCE.createExcludedTransition();
					}
					
					addTransitionAndUpdateDocumentation(artTransitions, umlTransition, artTransition);
					// A redefining transition takes its cached base and copies the base's name. If
					// this transition is triggered or excluded, and the base is a
					// TriggeredTransition for which AllRTModelUtils returns no triggers, code 1005
					// is reported and the base link is dropped again. Excluded redefinitions end
					// here, keeping only their name and any base link.
					if(hasBaseTransition) {
						EObject baseTransition = generator.getArtElementsCache().getArtElement(redefinedTransition, ArtlangPackage.Literals.TRANSITION);
						if(baseTransition != null) {
						artTransition.setBaseTransition((Transition)baseTransition);
						artTransition.setName(((NamedElement)baseTransition).getName());
						}
						if ((artTransition instanceof TriggeredTransition || isExcluded) 
								&& baseTransition instanceof TriggeredTransition) {
							String redefinitionType = "redefined";
							if(isExcluded) {
								redefinitionType = "excluded";
							}
							List<com.hcl.rtistic.art.artlang.Trigger> triggers = AllRTModelUtils._Transition.getTriggers((Transition)baseTransition);
							if (triggers.isEmpty()) {
								generator.getMessageList().report(1005, umlTransition, 
										NLS.bind(ArtExporterMessagesNLS.BadTransitionRedefinition,umlTransition.getName(),redefinitionType));
								artTransition.setBaseTransition(null);
							}
						}
						if(isExcluded)
							continue;
					}
					// An exclusion that redefines nothing is reported with code 1004 and removed
					// from the machine.
					if (isExcluded && !hasBaseTransition) {
						generator.getMessageList().report(1004, umlTransition, 
								NLS.bind(ArtExporterMessagesNLS.BadTransitionExclusion,umlTransition.getName()));						
						artTransitions.remove(artTransition);
						continue;
					}
					
					if(!hasBaseTransition)
					artTransition.setName(ArtExportUtil.getValidName(umlTransition, artTransition, "transition_0", generator.getMessageList()));
					// Ends are wired by kind. Initial transitions get only a target, internal
					// transitions get neither, and other transitions get both when both ends
					// resolved. A local transition leaving a state starts at an entry point
					// 'eplt_<name>' instead of the state itself. A transition whose target is the
					// state owning this machine, or any state in that state's redefinition chain,
					// ends at an exit point 'explt_<name>'. For local transition t1 from state S
					// inside S's nested machine, the source becomes S's entry point eplt_t1.
					if(artTransition instanceof InitialTransition) {
						artTransition.setTarget(target);
					} else if(target != null && source != null && !TransitionKind.INTERNAL_LITERAL.equals(transitionKind)){
						if (TransitionKind.LOCAL_LITERAL.equals(transitionKind) && source instanceof State) {
							EntryPoint eplt = addEntryPointForLocalTransition((State) source, artTransition);
							artTransition.setSource(eplt);
							} 
							else if (!(artTransition instanceof InitialTransition)) {
								artTransition.setSource(source);
							} 
							if (target instanceof State && umlTransition.eContainer() != null &&
									isContainerState(target, artTransition.eContainer().eContainer())) {
								ExitPoint explt = addExitPointForLocalTransition((State) target, artTransition);
								artTransition.setTarget(explt);
								} 
								else {
									artTransition.setTarget(target);
								}
							}				
								
						// Effect and guard are built before the kind check, so each kind receives
						// what applies to it: triggered transitions get both through
						// updateTriggerTransition, initial transitions only the effect, and
						// non-triggered transitions both.
						Effect effect = createEffect(umlTransition, hasBaseTransition);
						Guard guard = createTransitionGuard(umlTransition, hasBaseTransition);
						// A transition leaving a state, or created as triggered, needs triggers;
						// without them it is reported with 1003 and removed. With triggers but a
						// choice or junction source, it is reported with 1001 and kept without
						// triggers, effect or guard.
						if (source instanceof State || artTransition instanceof TriggeredTransition) {
							if (umlTriggers.isEmpty()) {								
								generator.getMessageList().report(1003, umlTransition, 
										NLS.bind(ArtExporterMessagesNLS.TransitionWithoutTrigger,umlTransition.getName()));						
								artTransitions.remove(artTransition);
								continue;
							} else {
								if (!umlTriggers.isEmpty() && (source instanceof Choice || source instanceof Junction)) {						
									generator.getMessageList().report(1001, umlTransition, ArtExporterMessagesNLS.UnexpectedTriggers);							
									continue;
								}
								updateTriggerTransition(umlTransition, umlTriggers, artTransition, effect, guard);
							}
						} else if (artTransition instanceof InitialTransition) {
							if(effect != null)
							((InitialTransition)artTransition).setEffect(effect);
						} else if (artTransition instanceof NonTriggeredTransition) {
							if(effect != null)
							((NonTriggeredTransition)artTransition).setEffect(effect);
							if(guard != null)
							((NonTriggeredTransition)artTransition).setGuard(guard);
						}							

		}				
	}

	/**
	 * True when eContainer is a state and target is either that state or appears in the
	 * redefinition chain AllRTModelUtils gives for it. The caller uses this to tell whether a
	 * transition targets the state that owns the transition's own machine.
	 */
	private boolean isContainerState(Vertex target, EObject eContainer) {
		if (eContainer instanceof State) {
			if (target == eContainer)
				return true;
			else  {
				List<RedefinableElement> redefinitionChain = AllRTModelUtils._RedefinableElement.getRedefinitionChain((RedefinableElement) eContainer);
				for(RedefinableElement redefinableElement: redefinitionChain) {
					if(target == redefinableElement) return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies documentation, adds the transition to the machine and records it in the cache;
	 * addTransitions calls this before its checks and may remove the transition from the machine
	 * afterwards.
	 */
	private void addTransitionAndUpdateDocumentation(EList<Transition> artTransitions,
			org.eclipse.uml2.uml.Transition umlTransition, Transition artTransition) {
		ArtExportUtil.updateDocumentation(umlTransition, artTransition);
		artTransitions.add(artTransition);		
		generator.updateArtElementsCache(umlTransition, artTransition);
	}

	/**
	 * Finds or creates the entry point 'eplt_<transition name>' in the machine that holds the
	 * transition; an existing entry point whose name equals that text is reused. When the holder
	 * is not a nested machine, a new nested machine is created and set on the source state,
	 * replacing any machine it had, and the point is added there.
	 */
	private EntryPoint addEntryPointForLocalTransition(State source, Transition artTransition) {
		NestedStateMachine nestedStateMachine = 
                (artTransition.eContainer() instanceof NestedStateMachine )?
				(NestedStateMachine)artTransition.eContainer():null;
			if(nestedStateMachine == null) {
				nestedStateMachine = ArtlangFactory.eINSTANCE.createNestedStateMachine();
				source.setStateMachine(nestedStateMachine);
			}
		EList<Vertex> subvertices = nestedStateMachine.getSubvertex();
		for(Vertex vertex: subvertices) {
			if(vertex instanceof EntryPoint) {
				EntryPoint entryPoint = (EntryPoint)vertex;
				String expectedName = "eplt_"+artTransition.getName();
				if(expectedName.equals(entryPoint.getName()))
				return entryPoint;
			}
		}
		EntryPoint entryPoint = ArtlangFactory.eINSTANCE.createEntryPoint();
		entryPoint.setName(ArtExportUtil.getValidName(null, entryPoint, "eplt_" + artTransition.getName(), generator.getMessageList()));
		subvertices.add(entryPoint);
		return entryPoint;
	}
	/**
	 * Same as addEntryPointForLocalTransition, but for exit points named 'explt_<transition
	 * name>'; a new nested machine, when needed, goes to the target state.
	 */
	private ExitPoint addExitPointForLocalTransition(State target, Transition artTransition) {
		NestedStateMachine nestedStateMachine = 
        (artTransition.eContainer() instanceof NestedStateMachine )?
		(NestedStateMachine)artTransition.eContainer():null;
	if(nestedStateMachine == null) {
		nestedStateMachine = ArtlangFactory.eINSTANCE.createNestedStateMachine();
		target.setStateMachine(nestedStateMachine);
	}
		EList<Vertex> subvertices = nestedStateMachine.getSubvertex();
		for(Vertex vertex: subvertices) {
			if(vertex instanceof ExitPoint) {
				ExitPoint exitPoint = (ExitPoint)vertex;
				String expectedName = "explt_"+artTransition.getName();
				if(expectedName.equals(exitPoint.getName()))
				return exitPoint;
			}
		}
		 ExitPoint exitPoint = ArtlangFactory.eINSTANCE.createExitPoint();
		 exitPoint.setName(ArtExportUtil.getValidName(null, exitPoint, "explt_" + artTransition.getName(), generator.getMessageList()));
		subvertices.add(exitPoint);
		return exitPoint;
	}

	/**
	 * Looks up the art vertex for a UML vertex in the generator cache, so only vertices already
	 * cached by addStates or addPseudoStates are found.
	 */
	private Vertex getArtVertex(org.eclipse.uml2.uml.Vertex umlElement) {
		return (Vertex) generator.getArtElementsCache().getArtElement(umlElement);
	}

	private boolean isEntryExitPoint(PseudostateKind kind) {
		if (PseudostateKind.ENTRY_POINT_LITERAL.equals(kind) || PseudostateKind.EXIT_POINT_LITERAL.equals(kind)) {
			return true;
		}
		return false;
	}

	/**
	 * Creates one art trigger for each port of each UML trigger that isInvalidPort accepts, so a
	 * trigger on ports p1 and p2 yields two art triggers with the same event and guard. A call
	 * event resolves its operation to a cached art Event, but only when the port is typed; an
	 * AnyReceiveEvent sets the any-event flag. When no port of a trigger resolved to an art port,
	 * a call event whose operation maps to a cached TriggerOperation is exported as a trigger
	 * operation instead. Effect and guard are set on the transition at the end.
	 */
	private void updateTriggerTransition(org.eclipse.uml2.uml.Transition umlTransition,
			List<Trigger> umlTriggers, Transition artTransition, Effect effect, Guard guard) {
		for (Trigger umlTrigger : umlTriggers) {
			if (umlTrigger == null)
				continue;
			List<org.eclipse.uml2.uml.Port> umlPorts = umlTrigger.getPorts();
			Event event = umlTrigger.getEvent();
			boolean isPortTriggerdEvent = false;
			for (org.eclipse.uml2.uml.Port umlPort : umlPorts) {
				if(isInvalidPort(umlPort)) continue;
				com.hcl.rtistic.art.artlang.Trigger trigger = ArtlangFactory.eINSTANCE.createTrigger();			
				EObject artPort = generator.getArtElementsCache().getArtElement(umlPort,ArtlangPackage.Literals.PORT);
				if(artPort instanceof com.hcl.rtistic.art.artlang.Port) {
					trigger.setPort((com.hcl.rtistic.art.artlang.Port)artPort);
					isPortTriggerdEvent = true;
				}
				if (event instanceof CallEvent) {
					EObject artElement = null;
					if(umlPort.getType()!= null) {
						artElement = generator.getArtElementsCache().getArtElement(((CallEvent) event).getOperation(), ArtlangPackage.Literals.EVENT);
					}
					if(artElement instanceof com.hcl.rtistic.art.artlang.Event) {
						trigger.setEvent((com.hcl.rtistic.art.artlang.Event)artElement);
					}
				} else if(event instanceof AnyReceiveEvent) {
					trigger.setAnyEvent(true);
				}
				setTriggerGuard(umlTransition, artTransition, umlTrigger, trigger);
				((TriggeredTransition) artTransition).getTrigger().add(trigger);
			}
			
			if (!isPortTriggerdEvent) {
				if (event instanceof CallEvent && ((CallEvent) event).getOperation() != null) {
					com.hcl.rtistic.art.artlang.Trigger trigger = ArtlangFactory.eINSTANCE.createTrigger();
					Operation operation = ((CallEvent) event).getOperation();
					EObject artTriggerOperation = generator.getArtElementsCache().getArtElement(operation, ArtlangPackage.Literals.TRIGGER_OPERATION);
					if (artTriggerOperation instanceof TriggerOperation) {
						trigger.setTriggerOperation((TriggerOperation) artTriggerOperation);
						setTriggerGuard(umlTransition, artTransition, umlTrigger, trigger);
						((TriggeredTransition) artTransition).getTrigger().add(trigger);
					}
				}
			}
		}
		if(effect != null)
		((TriggeredTransition) artTransition).setEffect(effect);
		if(guard != null)
		((TriggeredTransition) artTransition).setGuard(guard);
	}

	/**
	 * A null port is invalid. Otherwise a port is valid when it is among the capsule's visible
	 * ports, meaning every port from RedefClassifierUtil.getAllPorts minus the excluded ones, or
	 * when it shares a root fragment with one of them. The visible set is rebuilt on every call
	 * from the umlCapsule field.
	 */
	private boolean isInvalidPort(org.eclipse.uml2.uml.Port umlPort) {
		if(umlPort == null) return true;
		Set<org.eclipse.uml2.uml.Port> excludedPorts = new HashSet<>();
		Set<org.eclipse.uml2.uml.Port> allVisiblePorts = new HashSet<>(RedefClassifierUtil.getAllPorts(umlCapsule, new HashSet<>(), excludedPorts));
		allVisiblePorts.removeAll(excludedPorts);
		boolean isInvalidPort = ! allVisiblePorts.contains(umlPort);
		if(isInvalidPort) {
			for(org.eclipse.uml2.uml.Port visisbleUmlPort: allVisiblePorts) {
				if(((org.eclipse.uml2.uml.Port) RedefUtil.getRootFragment(visisbleUmlPort)).equals(RedefUtil.getRootFragment(umlPort))) {
					return false;
				}
			}
		}
		return isInvalidPort;
	}

	/**
	 * Gives one trigger a guard built from the UML trigger's guard constraint. The guard counts as
	 * inherited when the constraint is owned by something other than this transition, and
	 * inherited guard code becomes 'return CALLSUPER;'.
	 */
	private void setTriggerGuard(org.eclipse.uml2.uml.Transition umlTransition, Transition artTransition,
			Trigger umlTrigger, com.hcl.rtistic.art.artlang.Trigger trigger) {
		Constraint triggerGuard = RedefTransitionUtil.getTriggerGuard(umlTrigger,umlTrigger);
		if(triggerGuard != null) {
			boolean isInherited = triggerGuard.eContainer() != umlTransition;
			Guard guardObj = createTriggerGuard(isInherited,triggerGuard);
			if(guardObj != null)
			trigger.setGuard(guardObj);
		}		
	}

	/**
	 * An 'else' or blank body yields no guard. Otherwise an inherited guard gets 'return
	 * CALLSUPER;' and an own guard keeps its body.
	 */
	private Guard createTriggerGuard(boolean isInherited, Constraint guard) {
		String guardCode = CPPGenCommonUtils.getBody(guard, null);
		guardCode = checkElseBlock(guardCode);
		if(guardCode != null && !guardCode.isBlank()) {
			if(isInherited)	guardCode = RETURN_CALLSUPER;			
			return createGuard(guard, guardCode);
	}
		return null;	 
}

	/**
	 * Builds the transition guard from the transition's own constraint. A redefining transition
	 * without one gets 'return CALLSUPER;' when some ancestor has a real guard. 'else' and blank
	 * bodies give no guard.
	 */
	private Guard createTransitionGuard(org.eclipse.uml2.uml.Transition umlTransition,boolean hasBaseTransition) {
		Constraint guard = umlTransition.getGuard();
		String guardCode = getGuardBody(umlTransition, hasBaseTransition, guard);
		if(guardCode != null && !guardCode.isBlank()) {
				return createGuard(guard, guardCode);
			}
		return null;
		}
	
	/**
	 * The Guard object is always returned; in diagram export its code stays unset, otherwise it
	 * holds the body after capsule-name replacement.
	 */
	private Guard createGuard(Constraint guard, String guardCode) {
		Guard transitionGuard = ArtlangFactory.eINSTANCE.createGuard();
		if(! generator.isForDiagramExport()) {
		transitionGuard.setCode(ArtExportUtil.replaceCapsuleNameActorWithCapsuleName(guard, guardCode, generator.getCapsuleNames(),"Guard",generator.getMessageList()));
		}		
		return transitionGuard;
}	

	/**
	 * Picks the art transition type. Excluded transitions are checked first. A transition leaving
	 * an initial pseudostate becomes an InitialTransition. Internal transitions, transitions with
	 * triggers and any transition leaving a state become TriggeredTransitions. Everything else
	 * becomes a NonTriggeredTransition, such as a trigger-free transition out of a choice.
	 */
	private Transition createTransition(org.eclipse.uml2.uml.Transition umlTransition, TransitionKind transitionKind,
			List<Trigger> umlTriggers, org.eclipse.uml2.uml.Vertex source) {
		if(RedefUtil.isExcluded(umlTransition)) {
			return ArtlangFactory.eINSTANCE.createExcludedTransition();
		}
		Transition artTransition = ArtlangFactory.eINSTANCE.createNonTriggeredTransition();
		if (isInitialTransition(source)) {
			artTransition = ArtlangFactory.eINSTANCE.createInitialTransition();
		} else if (TransitionKind.INTERNAL_LITERAL.equals(transitionKind)
				|| isTriggersConfigured(umlTriggers) || source instanceof org.eclipse.uml2.uml.State) {
			artTransition = ArtlangFactory.eINSTANCE.createTriggeredTransition();
		}
		return artTransition;
	}

	private boolean isTriggersConfigured(List<Trigger> umlTriggers) {
		return !umlTriggers.isEmpty()? true: false;
	}

	/**
	 * True only for a pseudostate of kind INITIAL; null and every other vertex give false.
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
	 * Returns null when the body is null or blank, so an empty effect is not exported; in diagram
	 * export the Effect exists but carries no code.
	 */
	private Effect createEffect(org.eclipse.uml2.uml.Transition umlTransition, boolean isRedefined) {
		Behavior behavior = umlTransition.getEffect();
		String body = getEffectBody(umlTransition, isRedefined, behavior);
		if (body != null && !body.isBlank()) {
			Effect effect = ArtlangFactory.eINSTANCE.createEffect();
			if(! generator.isForDiagramExport()) {
			effect.setCode(ArtExportUtil.replaceCapsuleNameActorWithCapsuleName(umlTransition, body, generator.getCapsuleNames(),"Effect",
					generator.getMessageList()));
			}
			return effect;
		}
		return null;
	}

	/**
	 * A redefining transition whose own effect body is null, while some ancestor has a real
	 * effect, gets 'CALLSUPER;' and a 1002 report. A non-null but blank own body is returned
	 * unchanged, and createEffect then treats it as no effect.
	 */
	private String getEffectBody(org.eclipse.uml2.uml.Transition umlTransition, boolean isRedefined,
			Behavior behavior) {
		String body = CPPGenCommonUtils.getBody(behavior, null);
		if (isRedefined && body == null) {
			String codeBody = getCodeBodyFromRedefinedTransition(umlTransition, false);
			if (codeBody != null) {
				body = "CALLSUPER;";
				generator.getMessageList().report(1002, umlTransition,
						ArtExporterMessagesNLS.EmptyEffectBodyRedefinition);
			} 
		}
		return body;
	}

	/**
	 * Same rule for guards, except that an own body of 'else' also counts as missing: a missing
	 * guard on a redefining transition becomes 'return CALLSUPER;' when an ancestor has a real
	 * guard.
	 */
	private String getGuardBody(org.eclipse.uml2.uml.Transition umlTransition, boolean isRedefined, Constraint guard) {
		String guardCode = CPPGenCommonUtils.getBody(guard, null);
		guardCode = checkElseBlock(guardCode);
			if (isRedefined && guardCode == null) {
				String codeBody = getCodeBodyFromRedefinedTransition(umlTransition, true);
				codeBody = checkElseBlock(codeBody);
				if (codeBody != null) {
					guardCode = RETURN_CALLSUPER;
				}
			}
		return guardCode;
	}

	/**
	 * Maps a guard whose trimmed text is exactly 'else' to null; ' else ' becomes null, while 'x >
	 * 0' is returned unchanged.
	 */
	private String checkElseBlock(String guardCode) {
		if (guardCode != null && ELSE.equals(guardCode.trim()))
			guardCode = null;
		return guardCode;
	}

	/**
	 * Walks the redefinition chain upward from the transition's direct base and returns the first
	 * guard or effect body that is neither blank nor 'else', or null if none has one.
	 */
	private String getCodeBodyFromRedefinedTransition(org.eclipse.uml2.uml.Transition umlTransition, boolean isGuard) {
		org.eclipse.uml2.uml.Transition current = (org.eclipse.uml2.uml.Transition) RedefTransitionUtil
				.getRedefinedElement(umlTransition);
		// The counter bounds the loop, so a chain that leads back to itself still ends, after 100
		// steps, with null.
		int redefChainLength = 0;
		// walks at most 100 levels of the redefinition chain
		while (current != null && redefChainLength++ < 100) {
			String codeBody = null;
			if (isGuard) {
				Constraint guard = current.getGuard();
				codeBody = CPPGenCommonUtils.getBody(guard, null);
			} else {
				Behavior effect = current.getEffect();
				codeBody = CPPGenCommonUtils.getBody(effect, null);
			}
			if (codeBody != null && !codeBody.isBlank() && !ELSE.equals(codeBody.trim())) {
				return codeBody;
			}
			current = (org.eclipse.uml2.uml.Transition) RedefTransitionUtil.getRedefinedElement(current);
		}
		return null;
	}

	/**
	 * Elements from external nodes get generate_file_header and generate_file_impl set to false,
	 * which matches isFileGenerationEnabled reading no files for them.
	 */
	protected void addSourceGenerationProperties(IElementCPPPropertyModel modelElement, NamedElement artElement) {
		if (modelElement.isExternalNodeElement()) {
			Properties properties = getArtProperties(artElement);
			addProperty("generate_file_header", "false", properties);
			addProperty("generate_file_impl", "false", properties);
		}

	}

	/**
	 * Returns the element's properties, creating and attaching an empty 'rt::properties' set on
	 * first use, so repeated calls add to the same set.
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
	
	/**
	 * Collects #define directives from header text for the header preface. Any line containing the
	 * name RTUtils.getName gives the element followed by '_h' is skipped: for element Foo,
	 * '#define Foo_h' is dropped while '#define FOO_SIZE 4' is kept. A matched directive ending in
	 * a backslash pulls in following lines until one no longer ends in a backslash, so a two-line
	 * macro SQ(x) stays one entry. Each entry ends with a line separator; null or empty text gives
	 * an empty string.
	 */
	private String extractDefineStatements(EObject element,String headerFileContent) throws IOException {
		StringBuilder statements = new StringBuilder();
		String defineToExclude = RTUtils.getName(element) + "_h";
		if (headerFileContent == null || headerFileContent.isEmpty()) {
			return statements.toString();
		}
		Pattern definePattern = Pattern.compile(DEFINE_PATTERN);
		try (BufferedReader reader = new BufferedReader(new StringReader(headerFileContent))) {
			String line;
			while ((line = reader.readLine()) != null) {
				Matcher defineMatcher = definePattern.matcher(line);
				if (defineMatcher.matches() && !line.contains(defineToExclude)) {
					StringBuilder macroBuilder = new StringBuilder();
					macroBuilder.append(line);
					// a trailing backslash continues the macro on the next line
					while (line.trim().endsWith("\\")) {
						macroBuilder.append(System.lineSeparator());
						line = reader.readLine();
						// If the text ends inside a continued macro, the lines read so far are
						// kept as the entry.
						if (line == null) break;
						macroBuilder.append(line);
					}
					statements.append(macroBuilder.toString()).append(System.lineSeparator());
				}
			}
		}
		return statements.toString();
	}
}
