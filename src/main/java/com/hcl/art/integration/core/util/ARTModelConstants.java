/*
 * Holds string constants shared by the ART-to-UML conversion utilities: annotation sources, the
 * project name used for converter lookups, file extensions, and the suffixes that mark element
 * URIs.
 */
package com.hcl.art.integration.core.util;

/**
 * This class contains ART model related constants.
 *
 */
public final class ARTModelConstants {
	/**
	 * Source URI used by UML for its EAnnotations.
	 */
	public static final String UML_EANNOTATION_SOURCE = "http://www.eclipse.org/uml2/2.0.0/UML";
	public static final String ART_ELEMENT = "ARTElement";
	public static final String ART_MODEL_RESOURCE_URI = "ARTELEMENT_RESOURCE_URI";
	public static final String ART_EANNOTATION_SOURCE = "ArtEAnnotationSource";
	public static final String FILE_SCHEME = "file";
	public static final String PROJECT_NAME = "projectName";
	public static final String ART = "art";
	public static final String ART_EXTENSION = ".art";
	/**
	 * ART proxy URIs are built as element URI + this suffix + project name + this suffix, so a URI
	 * ending with it is treated as an ART reference.
	 */
	public static final String ART_URI_SUFFIX = "#"+ART;
	public static final String BLANK = "";
	public static final String MODEL_COMPILER_PROJECT_NAME = "ModelCompilerProject";
	public static final String PROXY_URI = "proxyURI";
	public static final String CONJUGATE_SUFFIX = "~";
	public static final String OPENING_ANGULAR_BRACE = "<";
	public static final String CLOSING_ANGULAR_BRACE = ">";
	public static final String FILE = "file";
	public static final String CONVERTED_MODEL_SUFFIX = "_ArtConverted";
	/**
	 * These three suffixes are stripped from the end of an element URI before lookup and are
	 * passed to the converter separately.
	 */
	public static final String INTERFACE_SUFFIX = "<Interface>";
	public static final String INTERFACE_CONJUGATE_SUFFIX = "<InterfaceConjugate>";
	public static final String GENERALIZATION_SUFFIX = "<Generalization>";
	
	private ARTModelConstants() {
    	// Nothing to do no instanciation
    }
}
