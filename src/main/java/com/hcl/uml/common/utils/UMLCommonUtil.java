/*
 * Helpers for UML models: finding the root of a redefinition or generalization chain, and applying
 * a stereotype by qualified name before setting one of its properties.
 */
package com.hcl.uml.common.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.RedefinableElement;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Stereotype;

/**
 *
 * Reusable common utility methods for UML elements.
 *
 */
public class UMLCommonUtil {

	private UMLCommonUtil() {
	}

	/**
	 * Follows the first general (for classes other than state machines) or the first redefined
	 * element until an element has none, and returns that element; elements that are not
	 * redefinable are returned unchanged.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Element> T getRootFragment(T element) {
		if (!(element instanceof RedefinableElement)) {
			return element;
		}
		RedefinableElement retVal = (RedefinableElement) element;
		Set<RedefinableElement> previous = new HashSet<>();
		// The visited set ends cycles: if the chain loops back to an element already seen, the
		// input element is returned instead of a root.
		while (!previous.contains(retVal)) {
			previous.add(retVal);
			// General:
			List<? extends RedefinableElement> list = retVal instanceof org.eclipse.uml2.uml.Class
					&& !(retVal instanceof StateMachine)
							? ((org.eclipse.uml2.uml.Class) retVal).getGenerals()
							: retVal.getRedefinedElements();
			if (list.size() == 0) {
				return (T) retVal;
			}
			retVal = list.get(0); // follow the redefinition or generalization
		}
		return element; // loop protection return input element
	}

	/**
	 * Applies the stereotype first because UML2 setValue accepts only a stereotype already applied
	 * to the element.
	 */
	@SuppressWarnings({ "unchecked" })
	public static void setValue(Element element, String stereotype, String propName, Object value) {
		Stereotype s = UMLCommonUtil.safeApplyStereotype(element, stereotype);
		element.setValue(s, propName, value);
	}

	/**
	 * Looks up the applied stereotype and applies it only when missing; the lookup after
	 * applyStereotype returns the applied instance.
	 */
	@SuppressWarnings("unchecked")
	public static Stereotype safeApplyStereotype(Element element, String stereotype) {
		// if not applied yet -> apply
		Stereotype s = element.getAppliedStereotype(stereotype);
		if (s == null) {
			s = element.getApplicableStereotype(stereotype);
			element.applyStereotype(s);
			s = element.getAppliedStereotype(stereotype);
		}
		return s;
	}
}
