/*
 * Static entry points for the generators that read a property's type, its multiplicity bounds,
 * locality and names with redefinition taken into account. Each one delegates to RedefPropertyUtil
 * or RedefUtil, and where a context hint is given, it is passed on unchanged.
 */
package com.ibm.xtools.modelcompiler.common.utils;

import com.ibm.xtools.modelcompiler.common.utils.redef.RedefPropertyUtil;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefUtil;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.RedefinableElement;
import org.eclipse.uml2.uml.Type;
import org.eclipse.uml2.uml.ValueSpecification;

/**
 * Redefinition-aware reads used by the generators.
 */
public class RTRedefUtil {

	public static Type getType(Property property, EObject contextHint) {
		return RedefPropertyUtil.getType(property, contextHint);
	}

	public static ValueSpecification getUpperValue(Property property, EObject contextHint) {
		return RedefPropertyUtil.getUpperValue(property, contextHint);
	}

	public static ValueSpecification getLowerValue(Property property, EObject contextHint) {
		return RedefPropertyUtil.getLowerValue(property, contextHint);
	}

	public static boolean isLocal(Element element, EObject contextHint) {
		return RedefUtil.isLocal(element, contextHint);
	}

	/** The name is shared by all fragments and kept by the root fragment. */
	public static String getName(RedefinableElement element) {
		// Going to the root fragment means a redefining element reports the name it was first
		// defined with, whichever fragment is passed in.
		return RedefUtil.getRootFragment(element).getName();
	}
}
