/*
 * Exposes the C++ generation properties of one model element: preface and ending code, declaration
 * sections, dependencies, generalizations, per-element create and destroy bodies, and file and
 * descriptor settings. ArtProtocolGenerator uses only the dependencies, through getDependencies
 * and the generator's conversion of snippets.
 */
package com.hcl.art.integration.core.exporter;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

public interface IElementCPPPropertyModel {

	public String getHeaderPreface();

	public String getHeaderEnding();

	public String getImplementationPreface();

	public String getImplementationEnding();
	
	public String getProtectedDeclarations();

	public String getPrivateDeclarations();

	public String getpublicDeclarations();

	public EObject getElement();

	public boolean isGenerateStateMachine();

	/**
	 * Each entry's getElement serves as the key when ArtProtocolGenerator looks up descriptor
	 * settings for event data types.
	 */
	public List<IDependencyElement> getDependencies();

	public Map<EObject, String> getCreateFunctionBodies();

	public Map<EObject, String> getDestroyFunctionBodies();

	public String getDestinationPath();

	public boolean isExternalNodeElement();

	public String getSourceSubdirectory();
	
	public boolean isGNUTC();

	public String getClassKind();

	public boolean isTypedef();

	public String getGenerateDescriptor();

	public List<IGeneralizationElement> getGeneralizations();

	public String getGenerateFileKind();

	public Map<String, EObject> getConstantsMap();

}
