package com.hcl.art.integration.core.util;

import com.hcl.art.integration.core.Activator;
import com.hcl.art.integration.core.interfaces.IConversionHelper;
import com.hcl.rtistic.art.AllRTMiscUtils;
import com.hcl.rtistic.art.artlang.NamedElement;
import com.hcl.rtistic.art.artlang.PackagedElement;
import com.hcl.xtools.transform.tcjs.TCJS;
import com.hcl.xtools.transform.tcjs.api.IJSTransformConfiguration;
import com.hcl.xtools.transform.tcjs.utils.SourcesChecker;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.osgi.framework.BundleContext;

/**
 * It is a collection of utilities API that help to integrate the ART model and help to make the conversion from ART to
 * UML
 * 
 *
 */
public final class ARTModelUtil {

	private ARTModelUtil() {
		// nothing to do
	}

	/**
	 * To compute the Packageable elements from all the TCJS files
	 * 
	 * @param tcjsPaths
	 *            array of tcjs file Paths.
	 * @param artResourceSet
	 *            ResourceSet based on which to compute packagealbe elements.
	 * @param conversionHelper
	 *            for doing conversion.
	 */
	public static void computeConvertedPackageableElements(Path[] tcjsPaths, ResourceSet artResourceSet, IConversionHelper conversionHelper) {
		// These setters change the shared converter singleton, so the resource set and helper stay
		// in place for every later user.
		ArtUmlConverter.getInstance().setResourceSet(artResourceSet);
		ArtUmlConverter.getInstance().setConversionHelper(conversionHelper);
		ArtUmlConverter.getInstance().buildConverterCache(tcjsPaths, ARTModelConstants.MODEL_COMPILER_PROJECT_NAME);
	}

	/**
	 * To get all the art files involved in the prerequisites of all the tcjs file provided as input.
	 * 
	 * @param tcjsFiles
	 *            list of TCJS file of which prerequisiste needs to be computed.
	 * @param conversionHelper
	 *            for doing conversion.
	 * @return Map between prerequisite path and all corresponding art files
	 */
	public static Map<Path, Set<URI>> getAllArtFilesFromPrerequisiteArtTcjs(List<Path> tcjsFiles, IConversionHelper conversionHelper) {
		// An empty list gives an empty map.
		Map<Path, Set<URI>> artFilesInPrerequisites = new HashMap<>();
		tcjsFiles.forEach(tcjsFile -> {
			updateArtFilesFromPrerequisiteArtTcjs(tcjsFile, conversionHelper, artFilesInPrerequisites);
		});
		return artFilesInPrerequisites;
	}

	/**
	 * To update the map between prerequisite paths and corresponding art files.
	 * 
	 * @param tcjsFile
	 *            TCJS file
	 * @param conversionHelper
	 *            for doing conversion.
	 * @param artFilesMap
	 *            Map need to be updated
	 */
	public static void updateArtFilesFromPrerequisiteArtTcjs(Path tcjsFile, IConversionHelper conversionHelper,
			Map<Path, Set<URI>> artFilesMap) {

		List<IJSTransformConfiguration> evaluate = TCJS.evaluate(tcjsFile, null, null);
		if (evaluate != null) {
			evaluate.forEach(evaluatedTCJS -> {
				if (evaluatedTCJS != null) {
					Set<String> refs = new HashSet<String>();
					Object prereqs = evaluatedTCJS.get("prerequisites");
					evaluatedTCJS.getRefs(prereqs, refs);

					refs.forEach(refPrerequisite -> {
						try {
							// Without a conversion helper the path is null and the reference is
							// skipped; the return leaves only this lambda.
							Path prerequisite = getPathFromPlatformResourceURI(refPrerequisite, conversionHelper);

							if (prerequisite == null) {
								return;
							}
							Set<URI> artFilesInPrerequisite = getAllArtFilesInPath(prerequisite);
							// The same prerequisite named by several TCJS files ends up as one
							// entry.
							artFilesMap.put(prerequisite, conversionHelper.getPlatformResourceConvertedPaths(artFilesInPrerequisite));
						} catch (Exception e) {
							logException(e);
						}
					});
				}

			});
		}
	}

	/**
	 * To get All art files in projects provided as path under prereqisiste.
	 *
	 * @param prerequisite
	 *            Project path provided in prerequisite
	 * @return set of art files listed in TCJS for the prerequisite path
	 */
	public static Set<URI> getAllArtFilesInPath(Path prerequisite) {
		Set<URI> artsFiles = new HashSet<>();
		// Evaluation messages are discarded.
		List<IJSTransformConfiguration> artTCJS = TCJS.evaluate(prerequisite, null, null, message -> {});
		if (artTCJS != null) {
			artTCJS.stream().forEach(tc -> {
				// Only configurations of this transform contribute, and their art files are
				// searched from the folder holding the TCJS file.
				if ("com.ibm.xtools.umldt.rt.transform.cpp.ArtToCppTransform".equals(tc.getDescriptorId())) {
					Path artTcjsPath = TCJS.getTCJSPath(tc);
					Path rootFolder = artTcjsPath.getParent();
					List<URI> artFilesInPrerequisite = AllRTMiscUtils.getArtFilesInPath(rootFolder);
					artFilesInPrerequisite.stream().forEach(artFile -> {
						// Keep only files the configuration counts as sources.
						if (SourcesChecker.isSourceFile(tc, artFile)) {
							artsFiles.add(artFile);
						}
					});
				}
			});
		}
		return artsFiles;
	}

	/**
	 * To log the exception in error log.
	 * 
	 * @param exception
	 *            exception to be logged
	 */
	public static void logException(Exception exception) {
		BundleContext bundleContext = Activator.getContext();
		if (bundleContext != null) {
			// When there is no bundle context the trace goes to standard error instead.
			InternalPlatform.getDefault().getLog(bundleContext.getBundle())
					.log(new Status(IStatus.ERROR, "com.hcl.art.integration.core", exception.getMessage(), exception));
		} else {
			exception.printStackTrace();
		}
	}

	private static Path getPathFromPlatformResourceURI(String prerequisite, IConversionHelper conversionHelper) {
		if (conversionHelper != null) {
			return conversionHelper.getConvertedPath(prerequisite);
		}
		return null;
	}

	/**
	 * To find out if element is ART element or not.
	 * 
	 * @param element
	 *            which needs to be checked
	 * @return boolean "true" is art element. "false" not an art element.
	 */
	public static boolean isARTElement(EObject element) {
		// Any NamedElement counts; other model elements need the ART annotation.
		return ((element instanceof NamedElement) || ((element instanceof EModelElement)
				&& ((EModelElement) element).getEAnnotation(ARTModelConstants.ART_EANNOTATION_SOURCE) != null));
	}

	/**
	 * To find the element URI from corresponding EObject.
	 * 
	 * @param element
	 *            Eobject for which URI will be found
	 * @return URI in String format
	 */
	public static String getElementURI(Object element) {
		URI uri = null;
		if (element != null) {
			// A non-null element must be an EObject or the cast throws.
			uri = EcoreUtil.getURI((EObject) element);
		}
		if (uri == null) {
			// Never returns null; an element without a URI gives an empty string.
			return "";
		}
		return getCorrectFileURI(uri.toString());
	}

	/**
	 * To find out if the URI refers to an art files or not.
	 * 
	 * @param element
	 *            from which URI will be found
	 * @return boolean 'true' element referring to art file. 'false' otherwise
	 */
	public static boolean isArtElementRef(Object element) {
		if (element instanceof EObject) {
			String elementURI = getElementURI(element);

			if (elementURI != null) {
				return elementURI.endsWith(ARTModelConstants.ART_URI_SUFFIX);
			}
		} else if (element instanceof URI) {
			// A URI also counts when it ends in the interface, conjugate or generalization suffix,
			// which the EObject branch does not check.
			return (element.toString().endsWith(ARTModelConstants.ART_URI_SUFFIX)
					|| element.toString().endsWith(ARTModelConstants.INTERFACE_CONJUGATE_SUFFIX)
					|| element.toString().endsWith(ARTModelConstants.INTERFACE_SUFFIX)
					|| element.toString().endsWith(ARTModelConstants.GENERALIZATION_SUFFIX));
		}

		return false;
	}

	/**
	 * To find name of the art file from the art URI provided in pathmap. <code> platform:resource/TimeServer/TimeServer.art</code> will
	 * result in <b>TimeServer<b>
	 * 
	 * @param artURI
	 *            URI of the art file
	 * @return art file name without extension, or empty string if the URI is null
	 */
	public static String getArtFileName(URI artURI) {

		if (artURI == null) {
			return "";
		}
		// replace drops every occurrence of the extension, not only the trailing one, and the URI
		// needs a last segment.
		return artURI.lastSegment().replace(ARTModelConstants.ART_EXTENSION, "");
	}

	/**
	 * To get converted UML EObject from the art element URI.
	 * 
	 * @param proxyURI
	 *            art file proxy URI
	 * @return EObject coverted EObject from the URI.
	 */
	public static EObject getConvertedUMLElement(URI proxyURI) {
		if (proxyURI != null) {
			return ARTModelConversionUtil.getUMLModelObject(proxyURI.toString());
		}

		return null;
	}

	/**
	 * Creates the ART proxy URI for the given element and project.
	 * 
	 * @param projectName
	 *            name of the project
	 * @param object
	 *            EObject for which URI will be created
	 * @return URI created.
	 */
	public static URI createProxyURI(String projectName, EObject object) {
		// The result is element URI, suffix, project name, suffix; a null object gives just the
		// suffixes around the project name.
		return URI.createURI(getElementURI(object) + ARTModelConstants.ART_URI_SUFFIX + projectName + ARTModelConstants.ART_URI_SUFFIX);
	}

	/**
	 * To normalize a file URI.<code> file:///TimeServer/TimeServer.art</code> will go to
	 * <b>file:/TimeServer/TimeServer.art<b>
	 * 
	 * @param uri
	 *            URI, which needs to be normalized
	 * @return normalized file URI.
	 */
	public static String getCorrectFileURI(String uri) {
		if (uri != null) {
			// Rewrites every occurrence, not only the leading scheme; null comes back as null.
			return uri.replace("file:///", "file:/");
		}
		return uri;
	}

	/**
	 * To find whether the URI refers to a converted art model by checking that it contains the converted model suffix.
	 * 
	 * @param uri
	 *            URI of the element
	 * @return boolean "true" is converted art element. "false" otherwise.
	 */
	public static boolean isConvertedArtElementRef(URI uri) {
		if (uri == null) {
			return false;
		}
		String artFileURI = uri.toString();
		// Matches the suffix anywhere in the URI, not just at its end.
		return artFileURI.contains(ARTModelConstants.CONVERTED_MODEL_SUFFIX);
	}

	/**
	 * To get header file names from list of EObject.
	 * 
	 * @param elements
	 *            list of EObjects, which need to be compared with packageable elements
	 * @return list of header file names existing inside ART files.
	 */
	public static List<String> getAllHeaderFiles(final Set<EObject> elements) {
		List<String> headerFiles = new ArrayList<>();
		elements.forEach(element -> {
			// Each element is looked up in the converter under the model compiler project; only
			// results that are both PackagedElement and NamedElement add a name, and duplicates
			// are kept.
			EObject obj = ArtUmlConverter.getInstance().getArtObject(ARTModelConstants.MODEL_COMPILER_PROJECT_NAME,
					element);
			if (obj instanceof PackagedElement && obj instanceof NamedElement) {
				headerFiles.add(((NamedElement) obj).getName());
			}
		});
		return headerFiles;
	}

	/**
	 * Gets the art URI of the proxy, at while compile imports, the type is resolved with some path.
	 * 
	 * @param proxyURI, for which format need to be changed.
	 * @return formatted URI
	 */
	public static String getFormattedArtProxyURI(URI proxyURI) {
		// proxyURI must not be null.
		if (ARTModelConstants.ART.equals(proxyURI.fileExtension())) {
			String desresolvedProxyURI = proxyURI.toString();
			if (!proxyURI.isPlatform()) {
				int segmentCount = proxyURI.segmentCount();
				int searchFrom = 0;
				for (int i = 0; i < segmentCount - 1; i++) {
					String segment = proxyURI.segment(i);
					int segmentIndex = desresolvedProxyURI.indexOf("/" + segment + "/", searchFrom);
					if (segmentIndex != -1) {
						desresolvedProxyURI = desresolvedProxyURI.substring(0, segmentIndex + 1)
								+ desresolvedProxyURI.substring(segmentIndex + 1 + segment.length());
						searchFrom = segmentIndex + 1;
					}
				}
				// Then cuts everything from the FILE marker through the last slash.
				int indexOfFile = desresolvedProxyURI.indexOf(ARTModelConstants.FILE);
				int indexOfSlash = desresolvedProxyURI.lastIndexOf("/");
				if (indexOfFile != -1 && indexOfSlash != -1) {
					String stringToReplace = desresolvedProxyURI.substring(indexOfFile, indexOfSlash + 1);
					desresolvedProxyURI = desresolvedProxyURI.replace(stringToReplace, ARTModelConstants.BLANK);
				}

			} else {
				// For a platform URI segment(1) is the project. Example:
				// platform:/resource/P/m/x.art loses platform:/resource/P and then its leading
				// slash, giving m/x.art.
				String project = proxyURI.segment(1);
				URI projectURI = URI.createPlatformResourceURI(project, true);
				desresolvedProxyURI = proxyURI.toString().replace(projectURI.toString(), ARTModelConstants.BLANK);
				if (desresolvedProxyURI.length() > 1) {
					desresolvedProxyURI = desresolvedProxyURI.substring(1);
				}
			}
			String artReferenceURI = desresolvedProxyURI;

			// Keep only the text before the first ART_URI_SUFFIX.
			int indexOf = artReferenceURI.indexOf(ARTModelConstants.ART_URI_SUFFIX);
			if (indexOf != -1) {
				artReferenceURI = artReferenceURI.substring(0, indexOf);
			}

			int indexOfProtocolEventStartIndex = artReferenceURI.indexOf(ARTModelConstants.OPENING_ANGULAR_BRACE);
			int indexOfProtocolEventEndIndex = artReferenceURI.indexOf(ARTModelConstants.CLOSING_ANGULAR_BRACE);

			// Removes the angle-bracket part and the two characters before it; the opening brace
			// must be at index 2 or later or substring throws.
			if (indexOfProtocolEventEndIndex != -1 && indexOfProtocolEventStartIndex != -1) {
				artReferenceURI = artReferenceURI.substring(0, indexOfProtocolEventStartIndex - 2)
						+ artReferenceURI.substring(indexOfProtocolEventEndIndex + 1);

			}

			return artReferenceURI;

		}

		// Non-ART URIs come back unchanged.
		return proxyURI.toString();
	}
}
