/*
 * Tells whether a UML element belongs to one of a fixed set of RT model libraries and profiles, by
 * matching the file name that ends its resource URI. The containment walk applies that same
 * file-name test to each enclosing Package.
 */
package com.hcl.xtools.modelcompiler.rtist.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.uml2.uml.Package;

public class UMLResources {
    /**
     * Holds bare file names only, so a resource matches whatever folder its URI points into.
     */
    final static String[] RTResourcesList = { "CPrimitiveDatatypes.emx", "RTCClasses.emx", "RTCComponents.emx", "RTCoreLibrary.emx",
            "CppPrimitiveDatatypes.emx", "CPPPrimitiveTypes.emx", "RTClasses.emx", "RTComponents.emx", "RTDComponents.emx",
            "RTDInterface.emx", "RTDTIFComponents.emx", "RTDTransportIntegrationClasses.emx", "connexisProfile.epx",
            "CorbaProfile.epx", "cpp_profile.epx", "CppPropertySets.epx", "CPropertySets.epx", "Default.epx", "Deployment.epx",
            "InteractionProfile.epx", "Language.epx", "Mapping.epx", "ProfileBase.epx", "PropertySets.epx",
            "StructuredConstraint.epx", "SystemElements.epx", "UMLRealTime.epx", "RoseAnalysisDatatypes.library.uml",
            "RoseJavaDatatypes.library.uml", "RoseAnalysisDatatypes.library.uml", "RoseJavaDatatypes.library.uml", "ecore.uml",
            "resources.uml", "CORBAPrimitiveTypes.uml" };

    /**
     * Set form gives quick lookup, and names listed twice collapse to one entry.
     */
    static final Set<String> RTResources = new HashSet<>(Arrays.asList((RTResourcesList)));

    public static boolean isDefaultRTModelLibrary(EObject element) {
        if (element != null && element instanceof Package) {
            URI uri = element.eResource().getURI();
            // Example: a URI ending in profiles/UMLRealTime.epx has the last segment
            // UMLRealTime.epx, which is listed, so this returns true.
            return (RTResources.contains(uri.lastSegment()));
        }
        return false;
    }

    public static boolean isInDefaultRTModelLibrary(EObject element) {
        if (element == null) {
            return false;
        }
        // Starts at the element itself, so a library Package matches too, then climbs until the
        // root's null container.
        for (EObject curr = element; curr != null; curr = curr.eContainer()) {
            if (curr instanceof Package && isDefaultRTModelLibrary(curr)) {
                return true;
            }
        }
        return false;
    }
}
