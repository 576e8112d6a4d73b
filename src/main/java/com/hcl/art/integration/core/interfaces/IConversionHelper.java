/*
 * Declares the hooks the ART utilities call out to for conversion. These map a prerequisite URI to
 * a path and map sets of ART file URIs. They also bind references that pointed at ART elements to
 * new targets.
 */
package com.hcl.art.integration.core.interfaces;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.ResourceSet;

public interface IConversionHelper {

	/**
	 * ARTModelUtil skips a prerequisite when this returns null.
	 */
	public Path getConvertedPath(String platformResourceURI);
	
	public void setParameterType(EObject umlParameter, String parameterType);
	
	public Map<EObject, Collection<EStructuralFeature.Setting>> computeReferencesToArtElements(String projectName, List<EObject> umlPackage);
	
	public void bindToNewReferences(ResourceSet resSet, Map<EObject, Collection<EStructuralFeature.Setting>> referencesMap, Map<String, String> tcFileMap, Map<String, EObject> clientMapperMap);
	
	public Set<URI> getPlatformResourceConvertedPaths(Set<URI> platformResourceURIs);
}
