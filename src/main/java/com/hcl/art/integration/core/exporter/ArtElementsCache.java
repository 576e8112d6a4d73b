/*
 * Keeps two-way links between UML elements and the ART elements made from them, plus a C++
 * property model per element. The UML-to-ART direction is keyed by the UML element's URI string,
 * while the reverse and property maps are keyed by the element objects themselves. Entries last
 * until clearCache empties all three maps.
 */
package com.hcl.art.integration.core.exporter;

import com.hcl.art.integration.core.util.ARTModelUtil;
import com.hcl.art.integration.core.util.ArtExportUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Caches a link between art file elements and UML elements including C++ specific information.
 */
public class ArtElementsCache {

	private Map<String, EObject> uriToArtElements = new HashMap<>();
	private Map<EObject, EObject> artToUmlElement = new HashMap<>();
	private Map<EObject, IElementCPPPropertyModel> customElementsMap = new HashMap<>();
	
	

	public void updateElements(EObject umlElement, EObject artElement) {
		String elementURI = ARTModelUtil.getElementURI(umlElement);
		// Pairs with a null URI or null ART element are dropped; a second call for the same URI
		// replaces the forward entry, but the earlier ART element's reverse link stays.
		if(elementURI != null && artElement != null) {
			uriToArtElements.put(elementURI, artElement);
			artToUmlElement.put(artElement, umlElement);
		}
	}
	
	public void updateCustomElements(EObject element, IElementCPPPropertyModel customElement) {
		// Null elements or models are ignored, and a later model for the same element replaces the
		// earlier one.
		if(element != null && customElement != null) {
			customElementsMap.put(element, customElement);
		}
	}
	
	
	public IElementCPPPropertyModel getCustomElement(EObject element) {
		return customElementsMap.get(element);
	}
	
	/**
	 * Queries art element using UML element URI
	 * @see ARTModelUtil
	 * @param element UML element
	 * @return stored art element or null.
	 */
	public EObject getArtElement(EObject element) {
		return getArtElement(element, null);
	}

	public EObject getArtElement(EObject element, EClass eClass) {
		String elementURI = ARTModelUtil.getElementURI(element);
		EObject artElement = uriToArtElements.get(elementURI);
		
		// On a miss with an EClass given, a dummy of that class named like the UML element is
		// returned but not stored, so each miss builds a new one.
		if(artElement == null && eClass != null && element instanceof NamedElement) {
			artElement = ArtExportUtil.createDummyElement(eClass, ((NamedElement) element).getName());
		}
		return artElement;
	}
	
	public EObject getUmlElement(EObject artElement) {
		return artToUmlElement.get(artElement);
	}

	public void clearCache() {
		uriToArtElements.clear();
		customElementsMap.clear();
		artToUmlElement.clear();
	}
	
	
	
}
