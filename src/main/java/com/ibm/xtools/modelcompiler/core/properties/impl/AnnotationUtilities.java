package com.ibm.xtools.modelcompiler.core.properties.impl;

import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Reads and writes property values kept as details of an element's annotation.
 */
public class AnnotationUtilities {

	/**
	 * Not instantiable; all methods are static.
	 */
	private AnnotationUtilities() {
	}

	public static String getValue(EModelElement element, String source, String key) {
		// Returns null when the element has no annotation with this source, or the annotation
		// lacks the key.
		return EcoreUtil.getAnnotation(element, source, key);
	}

	public static void setValue(EModelElement element, String source, String key, String value) {
		EcoreUtil.setAnnotation(element, source, key, value);
	}
}
