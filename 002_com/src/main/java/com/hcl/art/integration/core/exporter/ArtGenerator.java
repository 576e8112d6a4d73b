/*
 * Converts a list of UML-RT model elements into Art language elements and saves each result in its
 * own .art file. The list form of generateArt orders protocols before capsules, records each
 * element's property model, and converts each element. It collects the results in insertion order,
 * then writes one file per entry and reports a count. Per-element converters call back into this
 * generator to cache their results by URI, to convert referenced elements on demand, and to turn
 * dependencies into code snippets. The cache is created at the start of each list run and cleared
 * at its end, so the cache-based methods work only while such a run is active.
 */
package com.hcl.art.integration.core.exporter;

import com.hcl.art.integration.core.interfaces.IConversionHelper;
import com.hcl.art.integration.core.util.ARTModelResourceHelper;
import com.hcl.art.integration.core.util.ARTModelUtil;
import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.rtistic.art.artlang.ArtlangFactory;
import com.hcl.rtistic.art.artlang.CodeSnippet;
import com.hcl.rtistic.art.artlang.PackagedElement;
import com.hcl.uml.rt.common.utils.UMLRTProfileCommon;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.uml2.uml.Collaboration;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.NamedElement;
import org.eclipse.uml2.uml.PackageableElement;

public class ArtGenerator {

	/**
	 * Filled only by getSortedElements, so getConvertedArtElement can find the property model of a
	 * referenced element and convert it on demand.
	 */
	private Map<EObject, IElementCPPPropertyModel> elementToPropertyModel = new HashMap<EObject, IElementCPPPropertyModel> ();
	/**
	 * Insertion order decides the order in which files are written, including elements converted
	 * on demand while another element was being converted.
	 */
	private Map<EObject, EObject> convertedElements = new LinkedHashMap<EObject, EObject>();
	private ArtElementsCache cache;
	private MessageList messageList;
	private IConversionHelper helper;

	public void generateArt(List<IElementCPPPropertyModel> elements, String destinationPath, MessageList messageList) {
		cache = new ArtElementsCache();
		
		this.messageList = messageList;
		// Sorting first makes every protocol conversion run, and fill the cache, before any
		// capsule conversion.
		List<IElementCPPPropertyModel> sortedElements = getSortedElements(elements);
		for (IElementCPPPropertyModel modelElement : sortedElements) {
			generateArt(modelElement, getPackageName(destinationPath, modelElement.getElement()));
		}
		// Files are written only after every conversion has run; a failed save adds errors to the
		// message list and the loop goes on.
		for (Map.Entry<EObject,EObject> entrySet : convertedElements.entrySet()) {
			createArtFile(entrySet.getKey(), entrySet.getValue(), destinationPath);
		}
				
        // The count is the number of converted entries, not of files that saved successfully.
        if (this.messageList.errorsCount() == 0) {
            int size = convertedElements.entrySet().size();
            messageList.formatInfo("Exported %s Art file(s)", size);
        }
		

		// The URI lookups must not leak into the next run.
		getArtElementsCache().clearCache();
	}
	
	/**
	 * A null model element does nothing, which happens when getCustomPropertyModel has no entry.
	 * Capsules are skipped if the cache already holds their URI. Non-predefined protocols are
	 * converted on every call. Other kinds are ignored.
	 */
	public void generateArt(IElementCPPPropertyModel modelElement, String destinationPath) {
		if (modelElement != null) {
				EObject element = modelElement.getElement();
			if (element instanceof Element) {
				if (UMLRTProfileCommon.isCapsule((Element) element)) {
					EObject artElement = getArtElementsCache().getArtElement(ARTModelUtil.getElementURI(element));
					if (artElement == null) {
						convertedElements.put(element,
								new ArtCapsuleGenerator(this).convertToArtCapsule(
										(org.eclipse.uml2.uml.Class) element, destinationPath, modelElement));
					}
				} else if (UMLRTProfileCommon.isProtocol((Element) element) && !ArtExportUtil.isPredefinedProto(((NamedElement) element).getName())) {
					convertedElements.put(element, new ArtProtocolGenerator(this)
							.convertToArtProtocol((Collaboration) element, destinationPath, modelElement));
				}
			}
		}
	}

	/**
	 * Elements that are neither protocol nor capsule are dropped, and so are predefined protocols;
	 * for example [capsule C, protocol P, class X] becomes [P, C].
	 */
	private List<IElementCPPPropertyModel> getSortedElements(List<IElementCPPPropertyModel> elements) {
		List<IElementCPPPropertyModel> protocols = new ArrayList<IElementCPPPropertyModel>();
		List<IElementCPPPropertyModel> capsules = new ArrayList<IElementCPPPropertyModel>();
		List<IElementCPPPropertyModel> sortedElements = new ArrayList<IElementCPPPropertyModel>();
		for (IElementCPPPropertyModel modelElement : elements) {
			EObject element = modelElement.getElement();
			if (RTUtils.isProtocol(element) && !ArtExportUtil.isPredefinedProto(((NamedElement) element).getName())) {
				protocols.add(modelElement);
				elementToPropertyModel.put(element, modelElement);
			} else if (RTUtils.isCapsule(element)) {
				capsules.add(modelElement);
				elementToPropertyModel.put(element, modelElement);
			}
		}
		sortedElements.addAll(protocols);
		sortedElements.addAll(capsules);
		return sortedElements;
	}

	
	
	/**
	 * Nothing is written unless the UML element is packageable and the Art element is a packaged
	 * element; the file name is the UML name plus ".art".
	 */
	public void createArtFile(EObject umlElement, EObject artElement, String destinationPath) {
		if (umlElement instanceof PackageableElement && artElement instanceof PackagedElement) {
			String resourceName =  ((NamedElement) umlElement).getName()+".art";
			
			URI uri = URI.createFileURI(destinationPath + "/" + resourceName);
			// An already loaded resource at the target URI is discarded so that createResource
			// below starts from an empty resource.
			Resource resource = ARTModelResourceHelper.getInstance().getResourceSet().getResource(uri, false) ;
			if ( resource != null ) {
				resource.unload();
				resource.getResourceSet().getResources().remove(resource);
			}
			
			// Iterates a copy because the loop removes resources from the set's own list; any
			// resource with the same file name in another folder is dropped as well.
			List<Resource> resources = new ArrayList<Resource>();
			resources.addAll(ARTModelResourceHelper.getInstance().getResourceSet().getResources());
			for (Resource artResource : resources) {
				URI resourceURI = artResource.getURI();
				if (resourceName.equals(resourceURI.lastSegment())){
					artResource.unload();
					artResource.getResourceSet().getResources().remove(artResource);
				}
			}
			
			resource = ARTModelResourceHelper.getInstance().getResourceSet().createResource(uri);

			com.hcl.rtistic.art.artlang.Package rootPackage = ArtlangFactory.eINSTANCE.createPackage();
			resource.getContents().add(rootPackage);

			rootPackage.getPackagedElement().add((PackagedElement) artElement);
			
			// Editor settings are applied before every save; a failure is recorded as two error
			// messages instead of being thrown.
			try {
				Uml2ArtExporterConfigs.applyCommonEditorSettings();
				resource.save(null);
			} catch (Exception ex ) {
				messageList.formatError("Failed to export %s",resourceName);
				messageList.formatError(ex.toString());
			}
		}
	}

	/**
	 * The key is the URI of the UML element; the cache exists only after the list form of
	 * generateArt has started.
	 */
	public void updateArtElementsCache(EObject umlElement, EObject artElement) {
		cache.updateElements(ARTModelUtil.getElementURI(umlElement), artElement);
	}

	public IElementCPPPropertyModel getCustomPropertyModel(EObject type) {
		return elementToPropertyModel.get(type);
	}
	
	public ArtElementsCache getArtElementsCache(){
		return this.cache;
	}
	
	private String getPackageName(String destinationPath, EObject umlElement){
		EObject parent = umlElement.eContainer();		
		while (parent != null && !(parent instanceof org.eclipse.uml2.uml.Package) || UMLRTProfileCommon.isProtocolContainer((Element)parent) ){
			parent = parent.eContainer();
		}
		return destinationPath;
	}
	
	/**
	 * Looks in the cache, converts the element on demand if it is missing, then looks again. The
	 * result is null when the element was not in the input list or its converter did not cache it.
	 * For example, a protocol whose base is not yet converted triggers the base's conversion here.
	 */
	public EObject getConvertedArtElement(String destinationPath, EObject element){
		EObject artElement = getArtElementsCache().getArtElement(ARTModelUtil.getElementURI(element));
		if (artElement == null) {
			generateArt(getCustomPropertyModel(element), destinationPath);
		}
		artElement = getArtElementsCache().getArtElement(ARTModelUtil.getElementURI(element));
		return artElement;
	}
	
	/**
	 * Each dependency yields a header snippet from its header kind; an implementation snippet is
	 * added only when the target is not a protocol.
	 */
	public List<CodeSnippet> convertDependencies(IElementCPPPropertyModel cppPropertyModelElement){
		List<CodeSnippet> codeSnippets = new ArrayList<CodeSnippet>();
		List<IDependencyElement> dependencies = cppPropertyModelElement.getDependencies();
		for (IDependencyElement dependencyElement : dependencies) {
			EObject element = dependencyElement.getElement();
			String kindInHeader = dependencyElement.getKindInHeader();
			String kindInImplementation = dependencyElement.getKindInImplementation();
			boolean generateDescriptor = dependencyElement.isGenerateDescriptor();
			addCodeSnippet(codeSnippets, element, kindInHeader, generateDescriptor, true);
			if (!RTUtils.isProtocol(element)){
				addCodeSnippet(codeSnippets, element, kindInImplementation, generateDescriptor, false);
			}
		}
		return codeSnippets;
	}
	
	
	/**
	 * Null or empty kinds and unknown kinds add nothing. For "forward reference" and name Foo the
	 * code is "class Foo;". For "inclusion" with the descriptor flag on a non-capsule it is
	 * "#include <RTType_Foo.h>", and without the flag "#include <Foo.h>".
	 */
	public void addCodeSnippet(List<CodeSnippet> codeSnippets, EObject dependencyElement, String value, boolean generateDescriptor, boolean isHeader){
		StringBuilder code = new StringBuilder();
		
		if (value == null || value.isEmpty()){
			return;
		}
		
		String name = RTUtils.getName(dependencyElement);
	    if ("forward reference".equals(value)) {
	    	code.append("class");
	    	code.append(" ");
	    	code.append(name);
	    	code.append(";");
	    } else if ("inclusion".equals(value)){
	    	code.append("#include ");
	    	code.append("<");
	    	if (generateDescriptor && !RTUtils.isCapsule(dependencyElement)){
    			name = "RTType_" + name;
    		}
	    	code.append(name);
	    	code.append(".h");
	    	code.append(">");
	    }
	    if (!code.toString().isEmpty()){
			String codeValue = code.toString();
			// The snippet name tells header code from implementation code.
			if (isHeader){
				codeSnippets.add(ArtExportUtil.createCodeSnippet("rt::header_preface", codeValue));
			} else {
				codeSnippets.add(ArtExportUtil.createCodeSnippet("rt::impl_preface", codeValue));
			}
	    }
	    return;
	}

	public IConversionHelper getHelper(){
		return this.helper;
	}
	
	public MessageList getMessageList(){
		return this.messageList;
	}
	
}
