package com.hcl.art.integration.core.exporter;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * C++ generation properties of one UML element, consumed by the Art exporter.
 */
public interface IElementCPPPropertyModel   {
	String getHeaderPreface(); 

	String getHeaderEnding();

	String getImplementationEnding();


	String getImplementationPreface();

	String getProtectedDeclarations();
	
	String getPrivateDeclarations();
	
	String getpublicDeclarations();
	
	EObject getElement();

	boolean isGenerateStateMachine();

	List<IDependencyElement> getDependencies();

	Map<EObject, String> getCreateFunctionBodies();

	Map<EObject, String> getDestroyFunctionBodies();

	String getDestinationPath();

	boolean isExternalNodeElement();

	/**
	 * Prefixed to dependency include names when it is not blank.
	 */
	String getSourceSubdirectory();

	/**
	 * When true, backslashes in include paths are replaced with forward slashes.
	 */
	public boolean isGNUTC();
	
	/**
	 * Returns the following strings based on the C++ class kind for this element.
	 * For a 'class' returns "class"
	 * For a 'struct' returns "struct"
	 */
	String getClassKind();

	boolean isTypedef();

	String getGenerateDescriptor();
}
