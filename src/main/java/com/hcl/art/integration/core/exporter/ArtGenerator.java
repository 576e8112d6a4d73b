package com.hcl.art.integration.core.exporter;

import com.hcl.art.integration.core.art.generation.ArtSourceFile;
import com.hcl.art.integration.core.art.generation.ArtWriter;
import com.hcl.art.integration.core.util.ARTModelResourceHelper;
import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.art.integration.core.util.ArtExporterMessagesNLS;
import com.hcl.rtistic.art.artlang.CodeSnippet;
import com.hcl.rtistic.art.artlang.PackagedElement;
import com.hcl.uml.rt.common.utils.UMLRTProfileCommon;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.hcl.xtools.modelcompiler.common.utils.AEEnv;
import com.hcl.xtools.modelcompiler.common.utils.MCUtils;
import com.ibm.xtools.modelcompiler.common.nls.NLS;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Artifact;
import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Package;
import org.eclipse.uml2.uml.PackageableElement;

/**
 * This class provides methods for art generation.
 */
public class ArtGenerator {

	/**
	 * Instance accessor
	 * 
	 */
	private static final class ArtGeneratorCreator {
		private static final ArtGenerator INSTANCE = new ArtGenerator();
	}

	private Map<EObject, IElementCPPPropertyModel> elementToPropertyModel = new HashMap<EObject, IElementCPPPropertyModel>();

	/**
	 * Insertion order is kept, so source files are produced in conversion order: protocols first.
	 */
	private Map<IElementCPPPropertyModel, EObject> convertedElements = new LinkedHashMap<IElementCPPPropertyModel, EObject>();

	/**
	 * Destination path mapped to the files it held before generation first touched it.
	 */
	Map<String, List<File>> generatedFilesMap = new HashMap<String, List<File>>();

	/**
	 * Destination path mapped to the distinct root packages of the elements exported there.
	 * getPackagePath reads it.
	 */
	Map<String, Set<Package>> rootPkgsInDestinationMap = new HashMap<String, Set<Package>>();

	private ArtElementsCache cache;
	private MessageList messageList;
	private Resource resource;

	private Set<String> capsuleNames = new HashSet<String>();
	private Map<Operation, CallEvent> operationCallEventsMap = new HashMap<Operation, CallEvent>();

	private Set<String> filesToBeDeleted = new HashSet<>();
	
	private boolean isForDiagramExport = false;
	
	private static final String INCLUDE = "#include ";

	
	/**
	 * Checks if Art is to be generated for diagram export purpose.
	 */
	public boolean isForDiagramExport() {
		return isForDiagramExport;
	}
	
	
	/**
	 * Instance creator
	 * 
	 */
	public ArtGenerator() {
		this.cache = new ArtElementsCache();
		// The "art" factory is put into the global EMF content-type registry, so each construction
		// overwrites the same entry. Every instance gets its own resource.
		Resource.Factory.Registry factory = Resource.Factory.Registry.INSTANCE;
		Map<String, Object> m = factory.getContentTypeToFactoryMap();
		m.put("art", ARTModelResourceHelper.getInstance().getResourceFactory());
		this.resource = ARTModelResourceHelper.getInstance().getResourceSet()
				.createResource(URI.createURI("artResource.art"));
	}

	/**
	 * Singleton accessor method
	 * 
	 * @return Instance of the ArtGenerator
	 */
	public static ArtGenerator getInstance() {
		return ArtGeneratorCreator.INSTANCE;
	}

	/**
	 * This method sorts the passed in model elements based on their type will
	 * iterate through each element and converts them to ART import source
	 * file.
	 * 
	 * @param elements
	 *            list of rt elements to be converted to art source files
	 * @param messageList
	 *            captures all messages during the export phase
	 * @param generateFiles true if actual files need to be generated
	 */
	public void generateArt(List<IElementCPPPropertyModel> elements, MessageList messageList, boolean generateFiles) {
		generateArt(elements, messageList, generateFiles, new AEEnv());
	}

	/**
	 * This method sorts the passed in model elements based on their type will
	 * iterate through each element and converts them to ART import source
	 * file.
	 * 
	 * @param elements
	 *            list of rt elements to be converted to art source files
	 * @param messageList
	 *            captures all messages during the export phase
	 * @param generateFiles true if actual files need to be generated
	 * @param aeEnv environment provider for AE
	 */
	public void generateArt(List<IElementCPPPropertyModel> elements, MessageList messageList, boolean generateFiles, AEEnv aeEnv) {
		this.messageList = messageList;

		//If the generateFiles is false, then we are exporting only for diagram export. So skip the art generation files
		this.isForDiagramExport = !generateFiles;
		
		List<IElementCPPPropertyModel> sortedElements = getSortedElements(elements);
		for (IElementCPPPropertyModel modelElement : sortedElements) {
			generateArt(modelElement, modelElement.getDestinationPath());
		}		

		// Diagram export stops after conversion, so no files are written and no messages about
		// writing are reported.
		if(isForDiagramExport) {
			return;
		}
		
		// Package paths are computed only after every element has been generated. By then
		// rootPkgsInDestinationMap holds all root packages per destination, and the single-root
		// check in getPackagePath gives its final answer.
		List<ArtSourceFile> artFiles = new ArrayList<>();
		for (Map.Entry<IElementCPPPropertyModel, EObject> entrySet : convertedElements.entrySet()) {
			String destinationPath = entrySet.getKey().getDestinationPath();
			// Only the output folder gains the package subpath. The project path passed along
			// stays the plain destination.
			if(aeEnv.isAEMapPackageStructure()) {
				destinationPath = destinationPath + File.separator + getPackagePath(entrySet.getKey().getElement(), destinationPath);
			}
			// createArtSourceFile yields null when the element is not a PackageableElement or the
			// art element is not a PackagedElement.
			artFiles.add(createArtSourceFile(entrySet.getKey(), entrySet.getValue(), destinationPath,
					entrySet.getKey().getDestinationPath())); 
		}

		if(!artFiles.isEmpty()) {
			// actual generation of files occur here
			ArtWriter artWriter = new ArtWriter(messageList, aeEnv);
			try {
				IStatus status = artWriter.generate(artFiles);
				// Any non-OK status produces one generic error. The details are left to the
				// writer's own messages.
				if (!status.isOK()) {
					messageList.formatError("Failed to generate files", new Object[0]);
				} else {
					messageList.formatInfo("Exported %s Art file(s)", new Object[] { artWriter.getWrittenFilesCount() });
				}
			} catch (IOException | InterruptedException | ExecutionException e) {
				messageList.formatError("Error while writing art files: %s", new Object[] {e.getMessage()});
			}
		}
	}
	
	/**
	 * This method generates the ART element for each element that is to be exported
	 * 
	 * @param modelElement
	 *            model element to be exported
	 * @param destinationPath
	 *            destination path in which the art file needs to be generated
	 */
	public void generateArt(IElementCPPPropertyModel modelElement, String destinationPath) {
		if (modelElement != null) {
			EObject element = modelElement.getElement();
			Set<Package> rootPkgs = rootPkgsInDestinationMap.computeIfAbsent(destinationPath, k -> new HashSet<Package>());
			rootPkgs.add(RTUtils.getRootPackage(element));
			if(!isForDiagramExport) {
				// The file listing for a destination is taken only the first time that destination
				// is seen. It therefore reflects the folder before anything from this run is
				// written to it.
				List<File> generatedFiles = getGeneratedFilesMap().get(destinationPath);
				if(generatedFiles == null) {
					File destinationFolder = new File(destinationPath);
					generatedFiles = getAllFiles(destinationFolder);
					getGeneratedFilesMap().put(destinationPath, generatedFiles);
				}
			}
			if (element instanceof Element) {
				if (UMLRTProfileCommon.isCapsule((Element) element)) {
					// A capsule may already have been converted on demand as another element's
					// dependency. In that case it is not converted again and gets no entry in
					// convertedElements here.
					EObject artElement = getArtElementsCache().getArtElement(element);
					if(artElement == null) {
						ArtCapsuleGenerator capsuleGenerator = new ArtCapsuleGenerator(this);
						convertedElements.put(modelElement,
								capsuleGenerator.convertToArtCapsule(((Class) element), destinationPath, modelElement));
					}					
				} else if (UMLRTProfileCommon.isProtocol((Element) element) && !ArtExportUtil.isPredefinedProto(((NamedElement) element).getName())) {
					ArtProtocolGenerator protocolGenerator = new ArtProtocolGenerator(this);
					// Protocols and classes are converted on every call, replacing any earlier
					// entry for the same model element.
					convertedElements.put(modelElement, protocolGenerator
							.convertToArtProtocol((Collaboration) element, destinationPath, modelElement));
				} else if (ArtExportUtil.isClassWithStatemachine(element)) {
					ArtClassGenerator classGenerator = new ArtClassGenerator(this);
					convertedElements.put(modelElement, classGenerator.convertToArtClass((Class) element,
							destinationPath, modelElement));
				}
			}
		}
	}
	
	/**
	 * Returns the package path of the model element being exported
	 * @param umlElement model element
	 * @param destinationPath path where file is created
	 * @param excludeCheckForRootPkgs true to ignore checking for top level root package
	 * @return the package path, or an empty string
	 */
	public String getPackagePath(EObject umlElement, String destinationPath, boolean excludeCheckForRootPkgs){
		// Walks up the containment chain and collects package names innermost first, skipping
		// protocol containers. For an element in Root/A/B the list is [B, A, Root]. Dropping the
		// last entry and reversing gives "A" + separator + "B".
		List<String> packageNames = new ArrayList<String>();
		EObject container = umlElement.eContainer();
		while(container instanceof Package) {
			if(!UMLRTProfileCommon.isProtocolContainer((Element)container)) {
				packageNames.add(((Package)container).getName().strip());
			}
			container = container.eContainer();
		}
		Set<org.eclipse.uml2.uml.Package> rootPkgs = rootPkgsInDestinationMap.get(destinationPath);
		
		/**
		 * For an element like capsule which is directly under top level root package, we need to skip the top level 
		 * root package name.
		 */
		if(excludeCheckForRootPkgs || (rootPkgs != null && rootPkgs.size() == 1 && !packageNames.isEmpty())) {
			packageNames.remove(packageNames.size() - 1);
		}
		Collections.reverse(packageNames);
		String subdirectory = String.join(File.separator, packageNames);
		return subdirectory.isEmpty() ? "" : subdirectory;
	}
	
	public String getPackagePath(EObject umlElement, String destinationPath){
		return getPackagePath(umlElement, destinationPath, false);
	}
	

	/**
	 * Returns the list of all files in the destination folder in recursion.
	 * 
	 * @param destinationFolder
	 *            the root folder
	 * @return the list of files
	 */
	private List<File> getAllFiles(File destinationFolder) {
		List<File> filesList = new ArrayList<File>();
		File[] listFiles = destinationFolder.listFiles();
		// listFiles returns null for a missing or non-directory path, which is treated as no
		// files. Only regular files are collected, never folders.
		if(listFiles == null) {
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
	 * Returns the sorted elements based on the the type - protocols first,
	 * then capsules and classes with state machines
	 * 
	 * @param elements
	 *            unsorted elements
	 * @return sorted elements
	 */
	private List<IElementCPPPropertyModel> getSortedElements(List<IElementCPPPropertyModel> elements) {
		List<IElementCPPPropertyModel> protocols = new ArrayList<IElementCPPPropertyModel>();
		List<IElementCPPPropertyModel> capsules = new ArrayList<IElementCPPPropertyModel>();
		List<IElementCPPPropertyModel> sortedElements = new ArrayList<IElementCPPPropertyModel>();
		for (IElementCPPPropertyModel modelElement : elements) {
			EObject element = modelElement.getElement();
			updateCustomElementsMap(element, modelElement);
			if (RTUtils.isProtocol(element) && !ArtExportUtil.isPredefinedProto(((NamedElement)element).getName())) {
				protocols.add(modelElement);
				elementToPropertyModel.put(element, modelElement);
			} else if (RTUtils.isCapsule(element) || (ArtExportUtil.isClassWithStatemachine(element))) {
				capsules.add(modelElement);
				elementToPropertyModel.put(element, modelElement);
				if(RTUtils.isCapsule(element)) {
					capsuleNames.add(RTUtils.getName(element));
				}
			}
		}
		// Protocols are generated before capsules and classes
		sortedElements.addAll(protocols);
		sortedElements.addAll(capsules);
		return sortedElements;
	}

	private void updateCustomElementsMap(EObject element, IElementCPPPropertyModel modelElement) {
		cache.updateCustomElements(element, modelElement);
	}

	/**
	 * Method creates the art Source file artifact to be written to disk.
	 * 
	 * @param modelElement
	 *            cpp property model element
	 * @param artElement
	 *            the converted art element
	 * @param destinationPath
	 *            path of the destination element
	 * @param projectPath 
	 *            destination path of the model element
	 * @return the art source file
	 */
	public ArtSourceFile createArtSourceFile(IElementCPPPropertyModel modelElement, EObject artElement,
			String destinationPath, String projectPath) {
		ArtSourceFile artSourceFile = null;
		EObject element = modelElement.getElement();
		if (element instanceof PackageableElement && artElement instanceof PackagedElement) {
			String resourceName = ((NamedElement) element).getName() + ".art";
			// The file is named after the UML element, for example "Foo.art", and is joined with
			// "/".
			Path filePath = Paths.get(destinationPath + "/" + resourceName);
			artSourceFile = new ArtSourceFile(artElement, destinationPath, filePath, projectPath);
		}
		return artSourceFile;
	}

	/**
	 * Updates the art elements cache with the uml and art elements
	 * 
	 * @param umlElement
	 *            UML element
	 * @param artElement
	 *            corresponding Art element
	 */
	public void updateArtElementsCache(EObject umlElement, EObject artElement) {
		cache.updateElements(umlElement, artElement);
	}

	/**
	 * Returns the the custom property model for the corresponding UML element
	 * 
	 * @param type
	 *            UML element
	 * @return property model corresponding to the UML element
	 */
	public IElementCPPPropertyModel getCustomPropertyModel(EObject type) {
		return elementToPropertyModel.get(type);
	}

	/**
	 * @return cache
	 */
	public ArtElementsCache getArtElementsCache() {
		return cache;
	}

	/**
	 * This method checks if there is an Art element in cache which corresponds
	 * to the given UML element. If it doesn't exist then it generates it and returns it.
	 * 
	 * @param destinationPath
	 *            folder path
	 * @param element
	 *            UML element
	 * @param eclass
	 *            class of the converted art element
	 * @return converted Art element corresponding to the UML element
	 */
	public EObject getConvertedArtElement(String destinationPath, EObject element, EClass eclass) {
		// On a cache miss the element is generated right away, which may recurse into generateArt.
		// If the element was not among the exported elements, it has no property model,
		// generateArt gets null and does nothing, and the result depends only on what the cache
		// already holds.
		EObject artElement = getArtElementsCache().getArtElement(element);
		if (artElement == null) {
			IElementCPPPropertyModel cppPropertyModelElement = getCustomPropertyModel(element);
			generateArt(cppPropertyModelElement, destinationPath);
		}
		artElement = getArtElementsCache().getArtElement(element, eclass);
		return artElement;
	}

	/**
	 * Converts the dependencies into header and implementation preface code snippets
	 * 
	 * @param cppPropertyModelElement
	 *            element with custom properties
	 * @return list of code snippets, includes first
	 */
	public List<CodeSnippet> convertDependencies(IElementCPPPropertyModel cppPropertyModelElement) {
		List<CodeSnippet> codeSnippets = new ArrayList<CodeSnippet>();
		
		List<IDependencyElement> dependencies = cppPropertyModelElement.getDependencies();
		Set<EObject> dependentElements = new HashSet<EObject>();
		for (IDependencyElement dependencyElement : dependencies) {
			EObject element = dependencyElement.getElement();
			// Dependencies are de-duplicated by element. Only the first entry for an element
			// decides its kinds and descriptor flag.
			if(!dependentElements.add(element)) { //already added dependency
				continue;
			}
			if (MCUtils.isPrimitiveType(element)) {
				messageList.report(1020, cppPropertyModelElement.getElement(), NLS.bind(
						ArtExporterMessagesNLS.PrimitiveTypeDependencyIgnored, RTUtils.getName(element)), new Object[0]);
				continue; // we should not generate depenendency for primitive
							// type
			}
			if (MCUtils.isPredefinedElement(element)) {
				messageList.report(1020, cppPropertyModelElement.getElement(), NLS.bind(
						ArtExporterMessagesNLS.PredefinedElementDependencyIgnored, RTUtils.getName(element)), new Object[0]);
				continue; // we should not generate depenendency for predefined
							// element
			}
			String kindInHeader = dependencyElement.getKindInHeader();
			String kindInImplementation = dependencyElement.getKindInImplementation();
			boolean generateDescriptor = dependencyElement.isGenerateDescriptor();
			// Used when the dependency states no type.
			String dependencyType = "class";
			if (dependencyElement.getDependencyType() != null) {
				dependencyType = dependencyElement.getDependencyType();
			}
			addCodeSnippet(codeSnippets, dependencyElement, dependencyType, kindInHeader, generateDescriptor,
					cppPropertyModelElement, true);
			/*
			 * A protocol dependency gets no impl preface
			 */
			if (!RTUtils.isProtocol(element)) {
				addCodeSnippet(codeSnippets, dependencyElement, dependencyType, kindInImplementation,
						generateDescriptor, cppPropertyModelElement, false);
			}

		}
		sortCodeSnippets(codeSnippets);
		return codeSnippets;
	}

	/**
	 * Stable partition: includes first, then the rest, each group keeping its original order. The
	 * caller's list is rewritten in place.
	 */
	private void sortCodeSnippets(List<CodeSnippet> codeSnippets) {
		List<CodeSnippet> sortedSnippets = new ArrayList<CodeSnippet>();
		List<CodeSnippet> includeSnippets = new ArrayList<CodeSnippet>();
		List<CodeSnippet> forwardReferenceSnippets = new ArrayList<CodeSnippet>();
		for (CodeSnippet snippet : codeSnippets) {
			// INCLUDE ends with a space, so only trimmed code starting with "#include " counts as
			// an include. Everything else is treated as a forward declaration.
			if (snippet.getCode().trim().startsWith(INCLUDE)) {
				includeSnippets.add(snippet);
			} else {
				forwardReferenceSnippets.add(snippet);
			}
		}
		sortedSnippets.addAll(includeSnippets);
		sortedSnippets.addAll(forwardReferenceSnippets);
		codeSnippets.clear();
		codeSnippets.addAll(sortedSnippets);
	}

	/**
	 * @param codeSnippets
	 * @param dependencyElement
	 * @param type
	 * @param value
	 */
	public void addCodeSnippet(List<CodeSnippet> codeSnippets, IDependencyElement dependencyElement, String type,
			String value, boolean generateDescriptor, IElementCPPPropertyModel cppPropertyModelElement,
			boolean isHeader) {
		if(isForDiagramExport) {
			return;
		}
		StringBuilder code = new StringBuilder();
		EObject element = dependencyElement.getElement();
		String sourceSubdirectory = cppPropertyModelElement.getSourceSubdirectory();
		boolean gnutc = cppPropertyModelElement.isGNUTC();
		// A null or empty kind produces no snippet. So does any kind other than "forward
		// reference" or "inclusion".
		if (value != null && !value.isEmpty()) {
			String name = RTUtils.getName(dependencyElement.getElement());
			/*
			 * Protocols, alias types and elements that can't be forward
			 * declared get includes instead
			 */
			if ("forward reference".equals(value) && !(element instanceof Artifact)) {
				// Example: type "class" and name "Foo" give "class Foo;". Protocols, alias types
				// and elements that cannot be forward declared fall back to an include, but only
				// when inclusions are enabled. That fallback is reported with 1019.
				if (!RTUtils.isProtocol(element) && !RTUtils.isAliasType(element) && dependencyElement.canForwardDeclare()) {
					code.append(type);
					code.append(" ");
					code.append(name);
					code.append(";");
				} else {
					if (dependencyElement.isGenerateInclusions()) {
						String message = NLS.bind(ArtExporterMessagesNLS.CannotBeForwardReferencedInImplementation,
								RTUtils.getName(dependencyElement.getElement()));
						if (isHeader) {
							message = NLS.bind(ArtExporterMessagesNLS.CannotBeForwardReferencedInHeader,
									RTUtils.getName(dependencyElement.getElement()));
						}
						messageList.report(1019, cppPropertyModelElement.getElement(), message, new Object[0]);
						addIncludes(element, generateDescriptor, code, sourceSubdirectory, gnutc, name);
					} else {
						messageList.report(1020, cppPropertyModelElement.getElement(),
								NLS.bind(ArtExporterMessagesNLS.CannotForwardDeclareNoInclusion,
										RTUtils.getName(dependencyElement.getElement())), new Object[0]);
						

					}
				}
			} else if ("inclusion".equals(value)) {
				if (dependencyElement.isGenerateInclusions()) {
					addIncludes(element, generateDescriptor, code, sourceSubdirectory, gnutc, name);
				} else {
					messageList.report(1020, cppPropertyModelElement.getElement(), NLS.bind(
							ArtExporterMessagesNLS.DependencyIgnored, RTUtils.getName(dependencyElement.getElement())), new Object[0]);
				}

			}
			if (!code.toString().isEmpty()) {
				String codeValue = code.toString();
				if (isHeader) {
					addCodeSnippets(codeSnippets, ArtExportUtil.createCodeSnippet(cppPropertyModelElement.getElement(),
							"rt::header_preface", capsuleNames, codeValue, getMessageList()));
				} else {
					addCodeSnippets(codeSnippets, ArtExportUtil.createCodeSnippet(cppPropertyModelElement.getElement(),
							"rt::impl_preface", capsuleNames, codeValue, getMessageList()));
				}
			}
		}
	}

	private void addIncludes(EObject dependencyElement, boolean generateDescriptor, StringBuilder code,
			String sourceSubdirectory, boolean gnutc, String name) {
		code.append(INCLUDE);
		code.append("<");
		if (generateDescriptor && !RTUtils.isCapsule(dependencyElement) ) {
			name = getContainerElementName(dependencyElement);

			// Example: with a descriptor for a class Inner nested in Outer, the name becomes
			// "RTType_Outer". With sourceSubdirectory "gen" this gives "gen" + separator +
			// "RTType_Outer". With gnutc set, backslashes become "/", so the result is "#include
			// <gen/RTType_Outer.h>".
			name = "RTType_" + name;
		}
		// include folder structure
		if(sourceSubdirectory != null && !sourceSubdirectory.isBlank()) {
			name = Path.of(sourceSubdirectory).resolve(name).toString();
		} 
		if(gnutc) {
			// The regex "\\\\" matches one literal backslash.
			name = name.replaceAll("\\\\", "/");
		}
		code.append(name);
		code.append(".h");
		code.append(">");
	}

	/**
	 * Joins names from the element up to the first Package with "::". Example: Inner inside Outer
	 * inside a package gives "Outer::Inner".
	 */
	public String getNestedElementName(EObject dependencyElement) {
		StringBuilder name = new StringBuilder();
		while (dependencyElement != null && !(dependencyElement instanceof Package)) {
			String elementName = RTUtils.getName(dependencyElement);
			name.insert(0, elementName);
			dependencyElement = dependencyElement.eContainer();
			if (dependencyElement != null && !(dependencyElement instanceof Package)) {
				name.insert(0, "::");
			}
		}
		return name.toString();
	}

	
	/**
	 * Returns the name of the outermost non-package ancestor. For Outer::Inner this is "Outer". It
	 * is "" when element is null or is itself a Package.
	 */
	public String getContainerElementName(EObject element) {
		String elementName = "";
		EObject dependencyElement = element;
		while (dependencyElement != null && !(dependencyElement instanceof Package)) {
			elementName = RTUtils.getName(dependencyElement);
			dependencyElement = dependencyElement.eContainer();
		}
		return elementName;
	}
	
	
	


	/**
	 * @return the messageList
	 */
	public MessageList getMessageList() {
		return messageList;
	}

	/**
	 * @return the capsuleNames
	 */
	public Set<String> getCapsuleNames() {
		return capsuleNames;
	}

	/**
	 * Clear the cache.
	 */
	public void clearCache() {
		// The singleton is reused across runs, so all per-run state is reset here.
		// isForDiagramExport is not reset here; it is set again on every generateArt call.
		cache.clearCache();
		convertedElements.clear();
		elementToPropertyModel.clear();
		generatedFilesMap.clear();
		rootPkgsInDestinationMap.clear();
		capsuleNames.clear();
		operationCallEventsMap.clear();
		
		try {
			deleteTemporarySourceFiles();
		} catch (IOException e) {
			messageList.formatWarning("Error while deleting temporary source files.", new Object[0]);
		}
	}

	/**
	 * Deletes the temporary source files, and their parent folders once empty
	 * @throws IOException if files could not be deleted
	 */
	private void deleteTemporarySourceFiles() throws IOException {
		// The property is checked on every pass. When it is set, nothing is deleted, but the set
		// is still cleared afterwards.
		for(String filePath : filesToBeDeleted) {
			// Retain if system property RETAIN_TEMP_FILE is set to true
			if("true".equals(System.getProperty("RETAIN_TEMP_FILE"))) {
				continue;
			}
			Path file = Paths.get(filePath);
			// Files.delete throws if the file is already gone. That ends the loop, and the
			// remaining paths stay in the set.
			Files.delete(file);
			// Only the immediate parent folder is removed, and only once it is empty. Emptied
			// folders higher up are left in place.
			try (Stream<Path> entries = Files.list(file.getParent())) {
				if(!entries.findAny().isPresent()) {
					Files.delete(file.getParent());
				}
			}
		}
		filesToBeDeleted.clear();
	}

	/**
	 * @return the generatedFilesMap
	 */
	public Map<String, List<File>> getGeneratedFilesMap() {
		return generatedFilesMap;
	}

	public void updateFilesToBeDeleted(String filePath) {
		this.filesToBeDeleted.add(filePath);
	}

	/**
	 * @return the resource
	 */
	public Resource getResource() {
		return resource;
	}

	public boolean hasCodeSnippetWithValue(List<CodeSnippet> codeSnippets, String type, String codeValue) {
		if (codeSnippets == null || codeValue == null || type == null) {
			return false;
		}
		for (CodeSnippet snippet : codeSnippets) {
			if (snippet == null) {
				continue;
			}
			if (codeValue.equals(snippet.getCode()) && type.equals(snippet.getName())) {
				return true;
			}
		}
		return false;
	}

	public void addCodeSnippets(List<CodeSnippet> codeSnippets, CodeSnippet codeSnippet) {
		if (codeSnippets == null || codeSnippet.getName() == null || codeSnippet.getCode() == null) {
			return;
		}
		// Two snippets count as duplicates only when both name and code are exactly equal.
		if (!hasCodeSnippetWithValue(codeSnippets, codeSnippet.getName(), codeSnippet.getCode())) {
			codeSnippets.add(codeSnippet);// add code snippet only if not
											// contained. Duplicate Strings
											// should not be added.
		}
	}

	public Map<Operation, CallEvent> getOperationCallEventsMap() {
		return operationCallEventsMap;
	}
	
	public void updateOperationCallEventsMap(Operation operation, CallEvent callEvent) {
		// Null arguments are ignored. A later call for the same operation replaces the earlier
		// event.
		if (operation != null && callEvent != null) {
			operationCallEventsMap.put(operation, callEvent);
		}
	}
}
