/*
 * Gives the model compiler static access to the ART integration library, for both import and
 * export. Converting Art files, looking up converted UML elements, reporting errors and clearing
 * the cache all address the converter under the single project key "ModelCompilerProject", so
 * these calls share one cache entry. initializeArtModelConversion converts the given files with a
 * ModelCompilerArtConversionHelper, then reports syntax and resolution errors to the environment's
 * message list. The remaining methods pass straight to ARTModelUtil, ArtExportUtil and
 * ArtGenerator for Art file discovery, header paths, proxy names and Art export.
 */
package com.ibm.xtools.modelcompiler.core.util;

import com.hcl.art.integration.core.exporter.ArtGenerator;
import com.hcl.art.integration.core.exporter.IElementCPPPropertyModel;
import com.hcl.art.integration.core.util.ARTModelConversionUtil;
import com.hcl.art.integration.core.util.ARTModelResourceHelper;
import com.hcl.art.integration.core.util.ARTModelUtil;
import com.hcl.art.integration.core.util.ArtExportUtil;
import com.hcl.art.integration.core.util.ArtUmlConverter;
import com.hcl.xtools.modelcompiler.common.IPlatformURIResolver;
import com.hcl.xtools.modelcompiler.common.messages.FileContext;
import com.hcl.xtools.modelcompiler.common.messages.MessageList;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.uml2.uml.NamedElement;

public class ArtModelCompilerUtil {

	public static EObject getConvertedUMLElement(String uriString) {
		return ARTModelConversionUtil.getUMLModelObject(uriString, "ModelCompilerProject");  //$NON-NLS-1$
	}

	/**
	 * Compute converted UML Element from the ART Root File.
	 */
	public static void initializeArtModelConversion(Path[] tcjsFiles, ResourceSet resourceSet, IPlatformURIResolver iPlatformURIResolver) {
		ModelCompilerArtConversionHelper helper = new ModelCompilerArtConversionHelper(iPlatformURIResolver,resourceSet);
		ARTModelUtil.computeConvertedPackageableElements(tcjsFiles, resourceSet, helper);
		// Runs after the conversion so that errors from the resources it loaded can be collected.
		reportArtErrors(iPlatformURIResolver.getEnv().getMessageList());
	}

	/**
	 * Reports the errors of the converted Art files: syntax errors and names that no Art file defines.
	 */
	private static void reportArtErrors(MessageList messages) {
		// If no resources are registered under the project key, the map is null and nothing is
		// reported.
		Map<String, Resource> converted = ArtUmlConverter.getInstance().getProjectResourceMap().get("ModelCompilerProject"); //$NON-NLS-1$
		// Iterates over a copy because resolveAll can load further resources into the same
		// resource set, which would otherwise change the list during iteration.
		for (Resource resource : new ArrayList<>(ARTModelResourceHelper.getInstance().getResourceSet().getResources())) {
			if (converted != null && converted.containsKey(ARTModelUtil.getArtFileName(resource.getURI()))) {
				EcoreUtil.resolveAll(resource);
				URI uri = resource.getURI();
				// File URIs are reported as file system paths and other URIs as URI text; the "%s"
				// format passes each message through as plain text.
				resource.getErrors().forEach(error -> messages.formatError(
						new FileContext(uri.isFile() ? uri.toFileString() : uri.toString(), error.getLine()), "%s", error.getMessage()));
			}
		}
	}

	/**
	 * API to get Converted UML Elements from the tcjsFile
	 */
	public static Set<EObject> getConvertedUMLElements(Path tcjsFile) {
		List<EObject> umlObjects = ArtUmlConverter.getInstance().getArtElements("ModelCompilerProject", tcjsFile); //$NON-NLS-1$
		if (umlObjects != null) {
			// Copying into a HashSet drops repeated elements; when no elements are known for the
			// file, an empty immutable set is returned.
			return new HashSet<>(umlObjects);
		} else {
			return Collections.emptySet();
		}
	}

	public static boolean isArtModel(EObject eobj) {
		return ARTModelUtil.isARTElement(eobj);
	}

	/**
	 * Clear converted model cache.
	 */
	public static void clearConvertedModelCache() {
		ArtUmlConverter.getInstance().clearConverterCache("ModelCompilerProject"); //$NON-NLS-1$
	}

	/**
	 * 	Get ST ART files inside a specific folder
	 * @param path
	 */
	public static List<String> getAllArtFilesInPath(Path path) {
		List<String> artFiles = new ArrayList<>();
		Set<URI> allArtFilesInPath = ARTModelUtil.getAllArtFilesInPath(path);
		for (URI uri : allArtFilesInPath) {
			String fileString = uri.toFileString();
			// Every Art file path is collected as it is
			artFiles.add(fileString);
		}
		return artFiles;
	}

	public static List<Path> getAllIncludes(String targetPath, Set<EObject> set) {
		List<Path> allIncludes = new ArrayList<>();
		List<String> allHeaderFiles = ARTModelUtil.getAllHeaderFiles(set);

		for (String headerFile : allHeaderFiles) {
			// Each header name gets a .h suffix under targetPath, so target "out" and header "Foo"
			// give out/Foo.h.
			allIncludes.add(Path.of(targetPath, headerFile + ".h")); //$NON-NLS-1$
		}
		return allIncludes;
	}

	public static Object getProxyName(NamedElement elem) {
		return ARTModelUtil.getFormattedArtProxyURI(EcoreUtil.getURI(elem));
	}

	public static Object getProxyName(URI proxyUri) {
		return ARTModelUtil.getFormattedArtProxyURI(proxyUri);
	}

	/**
	 * Generate ART files for list of ArtGenerator Obj.
	 */
	public static void generateArt(List<IElementCPPPropertyModel> iElementCPPPropertyModel, MessageList defaultMsgList) {
		ArtGenerator.getInstance().generateArt(iElementCPPPropertyModel, defaultMsgList, true);
	}

	/**
	 * Clear ART Exporter cache.
	 */
	public static void clearArtExporterCache() {
		ArtGenerator.getInstance().clearCache();
	}

	public static boolean isArtExportSupported(EObject source) {
		return ArtExportUtil.isArtExportSupported(source);
	}

	public static boolean isClassUnionOrTypedef(EObject element) {
		return ArtExportUtil.isClassUnionOrTypedef(element);
	}

}
