package com.hcl.uml.rt.common.utils;

import com.hcl.uml.common.utils.UMLCommonUtil;
import com.ibm.xtools.modelcompiler.common.profiles.RTEProfilesLocator;
import com.ibm.xtools.modelcompiler.common.profiles.UMLRTProfile;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLPackage;

/**
 * UML-RT profile helpers of the Art integration; the stereotype queries are those of {@link UMLRTProfile}.
 */
public class UMLRTProfileCommon {

	/** Profile ids are the URIs models use for the profiles. */
	public static final String PROFILE_ID = RTEProfilesLocator.UML_REAL_TIME;
	public static final String CPP_PROPERTY_SET_ID = RTEProfilesLocator.CPP_PROPERTY_SETS;

	/**
	 * Only static helpers; not meant to be instantiated.
	 */
	private UMLRTProfileCommon() {
	}

	/**
	 * Applies the stereotype if the element's package has its profile applied.
	 * @return the applied stereotype, or null if it is not applicable
	 */
	public static Stereotype applyStereotype(Element element, String qualifiedName) {
		// getApplicableStereotype returns null when the stereotype's profile is not applied to the
		// element's package, so such elements get null here and no application is attempted.
		if (element.getApplicableStereotype(qualifiedName) == null) {
			return null;
		}
		return UMLCommonUtil.safeApplyStereotype(element, qualifiedName);
	}

	/**
	 * @return the profile with the given id, loaded into the resource set if needed, or null if it cannot be loaded
	 */
	public static Profile getProfileFromResourceSet(ResourceSet resourceSet, String id) {
		try {
			// Passing true loads the resource on demand. A URI that cannot be resolved or loaded
			// throws a RuntimeException, and a resource without a Profile at top level yields null
			// from getObjectByType.
			Resource resource = resourceSet.getResource(URI.createURI(id), true);
			return (Profile) EcoreUtil.getObjectByType(resource.getContents(), UMLPackage.Literals.PROFILE);
		} catch (RuntimeException e) {
			return null;
		}
	}

	public static boolean isCapsule(Element element) {
		return UMLRTProfile.hasAppliedStereotype(element, "UMLRealTime::Capsule"); //$NON-NLS-1$
	}

	public static boolean isCapsulePart(Property property) {
		return UMLRTProfile.hasAppliedStereotype(property, "UMLRealTime::CapsulePart"); //$NON-NLS-1$
	}

	public static boolean isProtocol(Element element) {
		return UMLRTProfile.hasAppliedStereotype(element, "UMLRealTime::Protocol"); //$NON-NLS-1$
	}

	public static boolean isProtocolContainer(Element element) {
		return UMLRTProfile.hasAppliedStereotype(element, "UMLRealTime::ProtocolContainer"); //$NON-NLS-1$
	}

	public static boolean isSubstitutable(Property part) {
		return UMLRTProfile.isSubstitutable(part);
	}
}
