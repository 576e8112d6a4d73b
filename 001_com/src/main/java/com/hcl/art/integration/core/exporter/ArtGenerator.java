/*
 * Converts UML-RT model elements (capsules, protocols, and classes with a state machine) into Art
 * model elements, and can optionally write each one as an .art file. The list entry point
 * registers every element's property model and orders protocols ahead of capsules and classes. It
 * then converts each element through the protocol, capsule or class generators and passes the
 * collected results to an ArtWriter. The generators call back into this object to store their
 * results in the shared ArtElementsCache and to convert referenced elements on demand through
 * getConvertedArtElement. Converted results, the element-to-model map and the capsule names
 * persist between calls until clearCache runs, so one instance carries state from one export to
 * the next.
 */
package com.hcl.art.integration.core.exporter;

import com.hcl.art.integration.core.art.generation.ArtSourceFile;
import com.hcl.art.integration.core.art.generation.ArtWriter;
import com.hcl.art.integration.core.util.ARTModelUtil;
import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.rtistic.art.artlang.CodeSnippet;
import com.hcl.rtistic.art.artlang.PackagedElement;
import com.hcl.uml.rt.common.utils.UMLRTProfileCommon;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.PackageableElement;

public class ArtGenerator {
	/**
	 * Maps each protocol, capsule or state-machine class to its property model. It is filled while
	 * sorting, so getConvertedArtElement can find the model of an element that is referenced
	 * before its own turn comes.
	 */
	private Map<EObject, IElementCPPPropertyModel> elementToPropertyModel = new HashMap<EObject, IElementCPPPropertyModel>();
	/**
	 * Insertion-ordered, so .art files are created in the order elements were converted, including
	 * elements converted on demand while another element was being converted.
	 */
	private Map<IElementCPPPropertyModel, EObject> convertedElements = new LinkedHashMap<IElementCPPPropertyModel, EObject>();
	private ArtElementsCache cache;
	private MessageList messageList;
	/**
	 * Names of every capsule seen while sorting; passed to ArtExportUtil.createCodeSnippet for
	 * each preface snippet.
	 */
	private Set<String> capsuleNames = new HashSet<String>();

	/**
	 * The JVM initializes this holder class, and so creates the shared instance, only on the first
	 * call to getInstance.
	 */
	private static final class ArtGeneratorCreator {
		private static final ArtGenerator INSTANCE = new ArtGenerator();
	}

	public ArtGenerator() {
		this.cache = new ArtElementsCache();
	}

	public static ArtGenerator getInstance() {
		return ArtGeneratorCreator.INSTANCE;
	}

	public void generateArt(List<IElementCPPPropertyModel> elements, MessageList messageList) {
		generateArt(elements, messageList, true);
	}

	/**
	 * With generateFiles false, elements are only converted and kept in convertedElements; no .art
	 * file is written and nothing is reported.
	 */
	public void generateArt(List<IElementCPPPropertyModel> elements, MessageList messageList, boolean generateFiles) {
		this.messageList = messageList;
		// Sorting also fills elementToPropertyModel and capsuleNames, which the conversions below
		// rely on, so it must come first.
		List<IElementCPPPropertyModel> sortedElements = getSortedElements(elements);
		for (IElementCPPPropertyModel modelElement : sortedElements) {
			generateArt(modelElement, getPackageName(modelElement.getDestinationPath(), modelElement.getElement()));
		}
		if (!generateFiles) {
			return;
		}
		List<ArtSourceFile> artFiles = new ArrayList<>();
		// Iterates everything converted since the last clearCache, not only this call's elements.
		for (Map.Entry<IElementCPPPropertyModel, EObject> entry : convertedElements.entrySet()) {
			artFiles.add(createArtSourceFile(entry.getKey(), entry.getValue(), entry.getKey().getDestinationPath()));
		}
		if (!artFiles.isEmpty()) {
			ArtWriter artWriter = new ArtWriter(messageList);
			try {
				IStatus status = artWriter.generate(artFiles);
				// Write failures are reported through the message list rather than thrown to the
				// caller.
				if (status.isOK()) {
					messageList.formatInfo("Exported %s Art file(s)", artWriter.getWrittenFilesCount());
				} else {
					messageList.formatError("Failed to generate files");
				}
			} catch (IOException | InterruptedException | ExecutionException e) {
				messageList.formatError("Error while writing art files: %s", e.getMessage());
			}
		}
	}

	public void generateArt(IElementCPPPropertyModel modelElement, String destinationPath) {
		// A null model, which getConvertedArtElement passes for an element with no registered
		// property model, converts nothing.
		if (modelElement != null) {
			EObject element = modelElement.getElement();
			if (element instanceof Element) {
				if (UMLRTProfileCommon.isCapsule((Element) element)) {
					EObject artElement = getArtElementsCache().getArtElement(element);
					// A capsule whose Art element is already cached is not converted again;
					// protocols and classes have no such check here.
					if (artElement == null) {
						convertedElements.put(modelElement, new ArtCapsuleGenerator(this)
								.convertToArtCapsule((org.eclipse.uml2.uml.Class) element, destinationPath, modelElement));
					}
				} else if (UMLRTProfileCommon.isProtocol((Element) element)
						&& !ArtExportUtil.isPredefinedProto(((NamedElement) element).getName())) {
					// Predefined protocols, recognised by name, are not converted.
					convertedElements.put(modelElement, new ArtProtocolGenerator(this)
							.convertToArtProtocol((Collaboration) element, destinationPath, modelElement));
				} else if (ArtExportUtil.isClassWithStatemachine(element)) {
					convertedElements.put(modelElement, new ArtClassGenerator(this)
							.convertToArtClass((org.eclipse.uml2.uml.Class) element, destinationPath, modelElement));
				}
			}
		}
	}

	/**
	 * Protocols come before capsules and state-machine classes, so protocol Art elements exist by
	 * the time capsules are converted. Elements of any other kind are still registered in the
	 * cache's custom elements but are left out of the result. For input [CapsuleA, ProtoP, Other,
	 * ClassC] the result is [ProtoP, CapsuleA, ClassC].
	 */
	private List<IElementCPPPropertyModel> getSortedElements(List<IElementCPPPropertyModel> elements) {
		List<IElementCPPPropertyModel> protocols = new ArrayList<>();
		List<IElementCPPPropertyModel> capsules = new ArrayList<>();
		List<IElementCPPPropertyModel> sortedElements = new ArrayList<>();
		for (IElementCPPPropertyModel modelElement : elements) {
			EObject element = modelElement.getElement();
			updateCustomElementsMap(element, modelElement);
			if (RTUtils.isProtocol(element) && !ArtExportUtil.isPredefinedProto(((NamedElement) element).getName())) {
				protocols.add(modelElement);
				elementToPropertyModel.put(element, modelElement);
			} else if (RTUtils.isCapsule(element) || ArtExportUtil.isClassWithStatemachine(element)) {
				capsules.add(modelElement);
				elementToPropertyModel.put(element, modelElement);
				if (RTUtils.isCapsule(element)) {
					capsuleNames.add(RTUtils.getName(element));
				}
			}
		}
		sortedElements.addAll(protocols);
		sortedElements.addAll(capsules);
		return sortedElements;
	}

	private void updateCustomElementsMap(EObject element, IElementCPPPropertyModel modelElement) {
		cache.updateCustomElements(element, modelElement);
	}

	public ArtSourceFile createArtSourceFile(IElementCPPPropertyModel modelElement, EObject artElement,
			String destinationPath) {
		EObject element = modelElement.getElement();
		// Returns null when the UML element is not packageable or the Art element is not a
		// PackagedElement. For element Pinger and destinationPath out, the file path is
		// out/Pinger.art.
		if (element instanceof PackageableElement && artElement instanceof PackagedElement) {
			String resourceName = ((NamedElement) element).getName() + ".art";
			Path filePath = Paths.get(destinationPath + "/" + resourceName);
			return new ArtSourceFile(artElement, destinationPath, filePath);
		}
		return null;
	}

	public void updateArtElementsCache(EObject umlElement, EObject artElement) {
		// The Art element is keyed by the UML element's URI as computed by ARTModelUtil.
		cache.updateElements(ARTModelUtil.getElementURI(umlElement), artElement);
	}

	public void updatePseudoStateToStateMap(EObject pseudoState, EObject state) {
		cache.updatePseudoStateToStateMap(pseudoState, state);
	}

	public IElementCPPPropertyModel getCustomPropertyModel(EObject type) {
		return elementToPropertyModel.get(type);
	}

	public ArtElementsCache getArtElementsCache() {
		return cache;
	}

	private String getPackageName(String destinationPath, EObject umlElement) {
		EObject parent = umlElement.eContainer();
		String packageName = destinationPath;
		while (parent != null && !(parent instanceof org.eclipse.uml2.uml.Package)
				|| UMLRTProfileCommon.isProtocolContainer((Element) parent)) {
			parent = parent.eContainer();
		}
		return packageName;
	}

	/**
	 * When the cache has nothing for the element, this converts it on demand and then looks it up
	 * again, filtered by the requested EClass. A base protocol that has not yet had its turn in
	 * the sorted order is resolved this way.
	 */
	public EObject getConvertedArtElement(String destinationPath, EObject element, EClass eclass) {
		EObject artElement = getArtElementsCache().getArtElement(element);
		if (artElement == null) {
			generateArt(getCustomPropertyModel(element), destinationPath);
		}
		artElement = getArtElementsCache().getArtElement(element, eclass);
		return artElement;
	}

	/**
	 * Each distinct dependency element yields a header snippet and, unless it is a protocol, an
	 * implementation snippet; repeats of the same element in the list are ignored.
	 */
	public List<CodeSnippet> convertDependencies(IElementCPPPropertyModel cppPropertyModelElement) {
		List<CodeSnippet> codeSnippets = new ArrayList<CodeSnippet>();
		List<IDependencyElement> dependencies = cppPropertyModelElement.getDependencies();
		Set<EObject> dependentElements = new HashSet<EObject>();
		for (IDependencyElement dependencyElement : dependencies) {
			EObject element = dependencyElement.getElement();
			if (dependentElements.add(element)) {
				String kindInHeader = dependencyElement.getKindInHeader();
				String kindInImplementation = dependencyElement.getKindInImplementation();
				boolean generateDescriptor = dependencyElement.isGenerateDescriptor();
				addCodeSnippet(codeSnippets, element, kindInHeader, generateDescriptor, cppPropertyModelElement, true);
				if (!RTUtils.isProtocol(element)) {
					addCodeSnippet(codeSnippets, element, kindInImplementation, generateDescriptor,
							cppPropertyModelElement, false);
				}
			}
		}
		return codeSnippets;
	}

	/**
	 * kindInHeader holds either the header kind or the implementation kind, chosen by the caller.
	 * isHeader decides whether the snippet is named rt::header_preface or rt::impl_preface.
	 */
	public void addCodeSnippet(List<CodeSnippet> codeSnippets, EObject dependencyElement, String kindInHeader,
			boolean generateDescriptors, IElementCPPPropertyModel cppPropertyModelElement, boolean isHeader) {
		StringBuilder code = new StringBuilder();
		String sourceSubdirectory = cppPropertyModelElement.getSourceSubdirectory();
		boolean gnutc = cppPropertyModelElement.isGNUTC();
		if (kindInHeader != null && !kindInHeader.isEmpty()) {
			String name = RTUtils.getName(dependencyElement);
			// A forward reference to element Foo becomes class Foo;.
			if ("forward reference".equals(kindInHeader)) {
				code.append("class");
				code.append(" ");
				code.append(name);
				code.append(";");
			} else if ("inclusion".equals(kindInHeader)) {
				code.append("#include ");
				code.append("<");
				// Capsules keep their plain name. For a non-capsule Foo with descriptors,
				// subdirectory inc and gnutc set, the line becomes #include <inc/RTType_Foo.h>.
				if (generateDescriptors && !RTUtils.isCapsule(dependencyElement)) {
					name = "RTType_" + name;
				}
				if (sourceSubdirectory != null && !sourceSubdirectory.isBlank()) {
					name = Path.of(sourceSubdirectory).resolve(name).toString();
				}
				// replace all occurrence of backward slash with forward slash for gnutc
				// platform
				if (gnutc) {
					name = name.replaceAll("\\\\", "/");
				}
				code.append(name);
				code.append(".h");
				code.append(">");
			}
		}
		// A null, empty or unrecognised kind leaves the builder empty, and then no snippet is
		// added.
		if (!code.toString().isEmpty()) {
			String codeValue = code.toString();
			if (isHeader) {
				codeSnippets.add(ArtExportUtil.createCodeSnippet(cppPropertyModelElement.getElement(),
						"rt::header_preface", capsuleNames, codeValue, getMessageList()));
			} else {
				codeSnippets.add(ArtExportUtil.createCodeSnippet(cppPropertyModelElement.getElement(), "rt::impl_preface",
						capsuleNames, codeValue, getMessageList()));
			}
		}
	}

	public MessageList getMessageList() {
		return messageList;
	}

	public Set<String> getCapsuleNames() {
		return capsuleNames;
	}
	
	public void clearCache() {
		// Clears the cache and the conversion maps so a later generateArt starts without earlier
		// results.
		cache.clearCache();
		convertedElements.clear();
		elementToPropertyModel.clear();
	}
}
