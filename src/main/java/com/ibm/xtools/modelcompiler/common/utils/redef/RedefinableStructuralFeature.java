package com.ibm.xtools.modelcompiler.common.utils.redef;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.uml2.uml.Element;

/**
 * A structural feature whose value a redefining element can take over from the element it redefines.
 */
public interface RedefinableStructuralFeature {

	/**
	 * @return the UML feature, or null if the value is not held by a single UML feature
	 */
	EStructuralFeature getBasicFeature();

	/**
	 * @return the value of the feature for the element as seen in the context of the hint
	 */
	Object getValue(Element element, EObject contextHint);
}
