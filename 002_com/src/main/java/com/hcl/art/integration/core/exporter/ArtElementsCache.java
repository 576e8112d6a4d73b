/*
 * Maps element URI strings to the Art elements already built for them, so a converter can reuse an
 * earlier result instead of converting again; clearCache empties only that URI map.
 */
package com.hcl.art.integration.core.exporter;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

public class ArtElementsCache {
	
	private Map<String, EObject> uriToArtElements = new HashMap<String, EObject>();
	private Map<String, EObject> predefinedElements = new HashMap<String, EObject>();
	
	public EObject getPredefinedElement(String name){
		return predefinedElements.get(name);
	}
	
	/**
	 * A null URI or element is ignored rather than stored, and a repeated URI overwrites the
	 * earlier entry.
	 */
	public void updateElements(String uri, EObject artElement){
		if (uri == null || artElement == null){
			return;
		}
		uriToArtElements.put(uri, artElement);
	}
	
	public EObject getArtElement(String uri){
		return uriToArtElements.get(uri);
	}
	
	public void clearCache(){
		uriToArtElements.clear();
	}

}
