package com.ibm.xtools.modelcompiler.common.profiles;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;

/**
 * Locates the UML-RT profiles and model libraries shipped under /rtelibs beside this class.
 * Models refer to them by the logical URIs below; {@link #getURIMappings()} maps those to the shipped files.
 */
public class RTEProfilesLocator {

	public static final String UML_REAL_TIME = "pathmap://RT_PROPERTIES/UMLRealTime.epx"; //$NON-NLS-1$
	public static final String SYSTEM_ELEMENTS = "pathmap://RT_PROPERTIES/SystemElements.epx"; //$NON-NLS-1$
	public static final String DEFAULT = "pathmap://UML2_MSL_PROFILES/Default.epx"; //$NON-NLS-1$
	public static final String CPP_PROPERTY_SETS = "pathmap://CPP_LANGUAGE_PROFILE/CppPropertySets.epx"; //$NON-NLS-1$
	public static final String RT_CLASSES = "platform:/plugin/com.ibm.xtools.umldt.rt.cpp.core/libraries/RTClasses.emx"; //$NON-NLS-1$
	/** The metaclasses and primitive types of UML2 the profiles refer to (only what they use). */
	public static final String UML_METAMODEL = "pathmap://UML_METAMODELS/UML.metamodel.uml"; //$NON-NLS-1$
	public static final String UML_PRIMITIVE_TYPES = "pathmap://UML_LIBRARIES/UMLPrimitiveTypes.library.uml"; //$NON-NLS-1$

	/**
	 * Each entry pairs a logical URI with a resource path. The leading slash makes getResource
	 * look it up from the classpath root.
	 */
	private static final String[][] LIBRARIES = {
			{ UML_REAL_TIME, "/rtelibs/profiles/UMLRealTime.epx" }, //$NON-NLS-1$
			{ SYSTEM_ELEMENTS, "/rtelibs/profiles/SystemElements.epx" }, //$NON-NLS-1$
			{ DEFAULT, "/rtelibs/profiles/Default.epx" }, //$NON-NLS-1$
			{ CPP_PROPERTY_SETS, "/rtelibs/profiles/CppPropertySets.epx" }, //$NON-NLS-1$
			{ RT_CLASSES, "/rtelibs/cpp/RTClasses.emx" }, //$NON-NLS-1$
			{ UML_METAMODEL, "/rtelibs/uml/UML.metamodel.uml" }, //$NON-NLS-1$
			{ UML_PRIMITIVE_TYPES, "/rtelibs/uml/UMLPrimitiveTypes.library.uml" } }; //$NON-NLS-1$

	/**
	 * @return the logical URI of each shipped profile and library mapped to the URI of the shipped file,
	 *         ready for {@code URIConverter.getURIMap().putAll(..)}
	 */
	public static Map<URI, URI> getURIMappings() {
		// A LinkedHashMap keeps the order of LIBRARIES.
		Map<URI, URI> mappings = new LinkedHashMap<>();
		for (String[] library : LIBRARIES) {
			URL url = RTEProfilesLocator.class.getResource(library[1]);
			// Files missing from the classpath are left out silently, so their logical URIs stay
			// unmapped and the map can be smaller than LIBRARIES.
			if (url != null) {
				mappings.put(URI.createURI(library[0]), URI.createURI(url.toString()));
			}
		}
		return mappings;
	}
}
