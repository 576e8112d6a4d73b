package com.ibm.xtools.modelcompiler.core.util;

import com.hcl.art.integration.core.exporter.ArtGenerator;
import com.hcl.art.integration.core.exporter.IElementCPPPropertyModel;
import com.hcl.art.integration.core.util.ARTModelConversionUtil;
import com.hcl.art.integration.core.util.ARTModelUtil;
import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.art.integration.core.util.ArtUmlConverter;
import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.NamedElement;

/**
 * Utility class that calls ART Infrastructure APIs for ART model conversion and 
 * cpp code generation. 
 */
public class ArtModelCompilerUtil {

	/**
	 * Gets converted UML element
	 * @param elementURI Element URI 
	 */
	public static EObject getConvertedUMLElement(String elementURI)
	{
		// All lookups, conversions and cache clears here use the same project key, so elements
		// converted under it are only found and cleared under that exact string.
		return ARTModelConversionUtil.getUMLModelObject(elementURI,
				"ModelCompilerProject");
	}

	/**
	 * Initializes ART model conversion
	 * @param tcPaths
	 * @param resourceSet Resource Set
	 * @param iPlatformURIResolver MC implementation of IPlatformURIResolver
	 */
	public static void initializeArtModelConversion(Path[] tcPaths, ResourceSet resourceSet,
			IPlatformURIResolver iPlatformURIResolver)
	{
		// The helper carries the caller's resolver and resource set into the conversion; the same
		// resource set is also passed directly to the next call.
		ModelCompilerArtConversionHelper modelCompilerArtConversionHelper = new ModelCompilerArtConversionHelper(iPlatformURIResolver,resourceSet);
		// Nothing is returned; converted elements are read later through the lookup methods below
		// under the shared project key.
		ARTModelUtil.computeConvertedPackageableElements(tcPaths,resourceSet,modelCompilerArtConversionHelper);
		
	}
	
	/**
	 * Gets converted UML elements
	 * @param modelPath Model Path
	 */
	public static Set<EObject> getConvertedUMLElements(Path modelPath)
	{
		List<EObject> listElements =  ArtUmlConverter.getInstance()
				.getArtElements("ModelCompilerProject", modelPath);
		// A null result from the converter becomes an empty set, so callers never get null;
		// duplicates in the list collapse into one entry and list order is not kept.
		if(listElements != null)
			return new HashSet<>(listElements);
		else
			return Collections.emptySet();
	}

	/**
	 * Check if the element is a valid part of Art model
	 * @param element Input EObject 
	 * @return true if the element is an ART element
	 */
	public static boolean isArtModel(EObject element)
	{
		return ARTModelUtil.isARTElement(element);
	}

	/**
	 * Clear converted model cache
	 */
	public static void clearConvertedModelCache()
	{
		// Clears only the cache kept for the shared project key, so later lookups convert again.
		ArtUmlConverter.getInstance()
		.clearConverterCache("ModelCompilerProject");
	}

	/**
	 * Get ART Model Files present in Path
	 * @param tcDirectory Transformation Configuration File Directory
	 */
	public static List<String> getAllArtFilesInPath(Path tcDirectory)
	{
		List<String> result = new ArrayList<String>();
		Set<URI> artfiles = ARTModelUtil.getAllArtFilesInPath(tcDirectory);
		// Result order follows the iteration order of the returned set.
		for(URI artfile : artfiles) {
			// EMF's toFileString returns null for a URI that is not a file URI, and such a null is
			// added to the result as is.
			String absolutePath = artfile.toFileString();
			result.add(absolutePath);
		}

		return result;

	}

	/**
	 * Get all includes
	 * @param moduleIncludeBuildPath Path for RTE build includes
	 * @param elements Set of elements
	 */
	public static List<Path> getAllIncludes(String moduleIncludeBuildPath, Set<EObject> elements)
	{
		List<Path> includePaths = new ArrayList<>();
		//Get header file names
		List<String> headerPaths = ARTModelUtil.getAllHeaderFiles(elements);

		for (String headerFileName : headerPaths)
		{
			// The header name gets ".h" appended and is joined under the build path, e.g.
			// "out/include" and "Capsule" give out/include/Capsule.h; duplicate header names give
			// duplicate paths.
			Path headerFilePath = Path.of(moduleIncludeBuildPath, headerFileName + ".h");
			includePaths.add(headerFilePath);
		}

		return includePaths;
	}

	/**
	 * Get Proxy Name
	 * @param currentElement the Instantiated NamedElement object
	 */
	public static Object getProxyName(NamedElement currentElement)
	{
		// Uses the element's full URI including its fragment, so both overloads give the same
		// result for the same element.
		return ARTModelUtil.getFormattedArtProxyURI(EcoreUtil.getURI(currentElement));
	}

	/**
	 * Get Proxy Name
	 * @param elementURI URI of the Element
	 * @return  object
	 */
	public static Object getProxyName(URI elementURI)
	{
		return ARTModelUtil.getFormattedArtProxyURI(elementURI);

	}

	/**
	 * Get generate Art.
	 * @param elements model elements
	 * @param outfilePath output path
	 * @param messageList messageList
	 */
	public static void generateArt(List<IElementCPPPropertyModel> elements, String outfilePath, MessageList messageList)
	{
		// A new generator per call, so no generator state carries over between calls.
		ArtGenerator generator = new ArtGenerator();
		generator.generateArt(elements,outfilePath,messageList);
	}

	public static boolean isArtExportSupported(EObject sourceElement)
	{
		return ArtExportUtil.isArtExportSupported(sourceElement);
	}

}
