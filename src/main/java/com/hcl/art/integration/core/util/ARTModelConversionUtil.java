package com.hcl.art.integration.core.util;

import org.eclipse.emf.ecore.EObject;

/**
 * Contains static utility methods.
 *
 */
public final class ARTModelConversionUtil {
    
	private ARTModelConversionUtil() {
		
	}
    /**
     * Returns the converter which is used to convert the ART model elements to UML
     * and vice versa.
     * 
     * Gets an instance of ArtUmlConverter.
     * 
     * @return Converter
     */
    public static ArtUmlConverter getModelElementConverter() {
        return ArtUmlConverter.getInstance();
    }
    
    /**
     * Returns the UML model object corresponding to the given ART Model object URI.
     * 
     * 
     * @param elementURI
     *            URI of the ART model object
     * @return UML model object
     */
    public static EObject getUMLModelObject(String elementURI) {
        // An empty project name makes the overload below derive the project from the URI.
        return getUMLModelObject(elementURI, "");
    }
    
    /**
     * Returns the UML model object corresponding to the given ART Model object URI.
     * 
     * @param elementURI
     *            URI of the ART model object
     * @param projectName
     *            Name of the project used to resolve the URI.
     * @return UML model object
     */
	public static EObject getUMLModelObject(String elementURI, String projectName) {
		String computedElementURI = elementURI;
		String projName = projectName;
		String elementSuffix = "";
		// Only the trailing marker is removed, and it is passed on separately as elementSuffix.
		if (computedElementURI.endsWith(ARTModelConstants.INTERFACE_SUFFIX)
				|| computedElementURI.endsWith(ARTModelConstants.INTERFACE_CONJUGATE_SUFFIX)
				|| computedElementURI.endsWith(ARTModelConstants.GENERALIZATION_SUFFIX)) {
			if (computedElementURI.endsWith(ARTModelConstants.INTERFACE_SUFFIX)) {
				elementSuffix = ARTModelConstants.INTERFACE_SUFFIX;
				// Text before the first occurrence is kept, which equals the end-stripped text
				// when the marker occurs once.
				elementURI = computedElementURI.substring(0, computedElementURI.indexOf(ARTModelConstants.INTERFACE_SUFFIX));
			} else if (computedElementURI.endsWith(ARTModelConstants.INTERFACE_CONJUGATE_SUFFIX)) {
				elementSuffix = ARTModelConstants.INTERFACE_CONJUGATE_SUFFIX;
				elementURI = computedElementURI.substring(0,
						computedElementURI.indexOf(ARTModelConstants.INTERFACE_CONJUGATE_SUFFIX));
			} else if (computedElementURI.endsWith(ARTModelConstants.GENERALIZATION_SUFFIX)) {
				elementSuffix = ARTModelConstants.GENERALIZATION_SUFFIX;
				elementURI = computedElementURI.substring(0, computedElementURI.indexOf(ARTModelConstants.GENERALIZATION_SUFFIX));
			}
		}

		// The project name sits between the first "#art" and the trailing one:
		// "model/Capsule#artDemo#art" gives "model/Capsule" and "Demo".
		if (elementURI != null && elementURI.endsWith(ARTModelConstants.ART_URI_SUFFIX)) {
			int indexOf = elementURI.indexOf(ARTModelConstants.ART_URI_SUFFIX);
			if (indexOf != -1) {
				computedElementURI = elementURI.substring(0, indexOf);
				// A non-empty project name given by the caller is never replaced by the one in the
				// URI.
				if (projName.isEmpty()) {
					projectName = elementURI.replace(computedElementURI, ARTModelConstants.BLANK).replaceAll(ARTModelConstants.ART_URI_SUFFIX,
							ARTModelConstants.BLANK);
				}
			}
		}

		return getModelElementConverter().getUMLObject(projectName, computedElementURI, elementSuffix);
	}
}
