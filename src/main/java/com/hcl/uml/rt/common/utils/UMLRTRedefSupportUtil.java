/*
 * Records the root of a redefinition in the rootFragment property of the
 * UMLRealTime::RTRedefinableElement stereotype, applying the stereotype when needed; does nothing
 * if it is not applicable.
 */
package com.hcl.uml.rt.common.utils;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Stereotype;

public class UMLRTRedefSupportUtil {

	private UMLRTRedefSupportUtil() {
	}

	public static void setRootElementRef(Element redefining, Element root) {
		Stereotype stereotype = redefining.getApplicableStereotype("UMLRealTime::RTRedefinableElement");
		if (stereotype != null) {
			if (!redefining.isStereotypeApplied(stereotype)) {
				redefining.applyStereotype(stereotype);
			}
			redefining.setValue(stereotype, "rootFragment", root);
		}
	}
}
