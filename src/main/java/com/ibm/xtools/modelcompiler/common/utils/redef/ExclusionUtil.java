package com.ibm.xtools.modelcompiler.common.utils.redef;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;

/**
 * Exclusion of inherited elements. A subclass (or extending state machine) excludes an inherited element
 * by redefining it with a fragment that carries the keyword {@value #EXCLUDED}; the element stays excluded
 * in the contexts below unless one of them redefines it again.
 */
public class ExclusionUtil {

	public static final String EXCLUDED = "excluded"; //$NON-NLS-1$

	/**
	 * @return true if the given fragment itself excludes its element
	 */
	public static boolean isExcluded(Element fragment) {
		// A null fragment counts as not excluded.
		return fragment != null && fragment.hasKeyword(EXCLUDED);
	}

	/**
	 * @return true if the element is excluded in the context of the hint
	 */
	public static boolean isExcluded(Element element, EObject contextHint) {
		// Only the fragment for the hint's context is checked, so an exclusion made in another
		// context has no effect here.
		return isExcluded(RedefUtil.getContextualFragment(element, contextHint));
	}
}
