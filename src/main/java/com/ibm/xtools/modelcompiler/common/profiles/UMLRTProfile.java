package com.ibm.xtools.modelcompiler.common.profiles;

import com.ibm.xtools.modelcompiler.common.utils.redef.PortOperations;
import com.ibm.xtools.modelcompiler.common.utils.redef.RedefUtil;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.EnumerationLiteral;
import org.eclipse.uml2.uml.Port;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;

/**
 * Access to the UML-RT profile ("UMLRealTime") applied to model elements. Stereotypes and their values are
 * read through redefinition: a redefining fragment shows the stereotypes and the values of the fragments
 * it redefines unless it has its own.
 */
public class UMLRTProfile {

	public static final String RT_PORT = "UMLRealTime::RTPort"; //$NON-NLS-1$
	/**
	 * This constant is package-private and used here for the capsule-part lookup.
	 */
	static final String CAPSULE_PART = "UMLRealTime::CapsulePart"; //$NON-NLS-1$

	public static boolean hasAppliedStereotype(Element element, String qualifiedName) {
		return getAppliedStereotype(element, qualifiedName) != null;
	}

	public static Stereotype getAppliedStereotype(Element element, String qualifiedName) {
		Element holder = getStereotypeHolder(element, qualifiedName);
		return holder == null ? null : holder.getAppliedStereotype(qualifiedName);
	}

	/**
	 * @return the value of the stereotype property for the element, or null if the stereotype is not applied
	 */
	public static Object getProperty(Element element, String stereotype, String property) {
		return getProperty(element, element, stereotype, property);
	}

	static Object getProperty(Element element, EObject contextHint, String stereotype, String property) {
		// The fragment matching the context hint is chosen first. Only then is its redefinition
		// chain searched for the stereotype.
		Element holder = getStereotypeHolder(RedefUtil.getContextualFragment(element, contextHint), stereotype);
		// The value is read from the fragment that carries the stereotype, not from the element
		// that was asked about.
		return holder == null ? null : RedefUtil.getStereotypeValue(holder, holder, stereotype, property);
	}

	/**
	 * @return the element or the nearest fragment it redefines that has the stereotype applied, or null
	 */
	private static Element getStereotypeHolder(Element element, String qualifiedName) {
		// The visited set ends the walk at the first repeated fragment, so a cyclic redefinition
		// chain cannot loop forever.
		Set<Element> visited = new HashSet<>();
		for (Element fragment = element; fragment != null && visited.add(fragment); fragment = RedefUtil.getRedefinedElement(fragment)) {
			if (fragment.getAppliedStereotype(qualifiedName) != null) {
				return fragment;
			}
		}
		return null;
	}

	public static boolean isConjugated(Port port) {
		return PortOperations.isConjugated(port);
	}

	/** Ports are wired unless marked otherwise. */
	public static boolean isWired(Port port) {
		// Only an explicit false makes the port unwired. A missing stereotype or value gives null
		// and counts as wired.
		return !Boolean.FALSE.equals(getProperty(port, RT_PORT, "isWired")); //$NON-NLS-1$
	}

	public static boolean isPublish(Port port) {
		// Only an explicit true counts. A missing stereotype gives null and means not published.
		return Boolean.TRUE.equals(getProperty(port, RT_PORT, "isPublish")); //$NON-NLS-1$
	}

	public static boolean isNotification(Port port, EObject contextHint) {
		return Boolean.TRUE.equals(getProperty(port, contextHint, RT_PORT, "isNotification")); //$NON-NLS-1$
	}

	/**
	 * @return the registration kind of an unwired port ("Automatic", "Automatic (locked)" or "Application"), or null
	 */
	public static String getRegistration(Port port, EObject contextHint) {
		Object value = getProperty(port, contextHint, RT_PORT, "registration"); //$NON-NLS-1$
		// The value can arrive as a UML literal, an EMF enumerator or something else. Each form is
		// reduced to its name, and null stays null.
		if (value instanceof EnumerationLiteral) {
			return ((EnumerationLiteral) value).getName();
		}
		if (value instanceof Enumerator) {
			return ((Enumerator) value).getLiteral();
		}
		return value == null ? null : value.toString();
	}

	public static String getRegistrationOverride(Port port, EObject contextHint) {
		Object value = getProperty(port, contextHint, RT_PORT, "registrationOverride"); //$NON-NLS-1$
		// A value that is not a String, including null, gives null.
		return value instanceof String ? (String) value : null;
	}

	/** Capsule parts are substitutable unless marked otherwise. */
	public static boolean isSubstitutable(Property part) {
		// Only an explicit false makes the part non-substitutable. A missing stereotype counts as
		// substitutable.
		return !Boolean.FALSE.equals(getProperty(part, CAPSULE_PART, "isSubstitutable")); //$NON-NLS-1$
	}
}
