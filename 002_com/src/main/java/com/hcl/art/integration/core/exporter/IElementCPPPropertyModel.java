/*
 * Exposes a model element with its C++ code properties: header and implementation preface and
 * ending text, declarations by visibility, and its dependencies.
 */
package com.hcl.art.integration.core.exporter;

import java.util.List;

import org.eclipse.emf.ecore.EObject;

public interface IElementCPPPropertyModel {
	
	public String getHeaderPreface();
	public String getHeaderEnding();
	public String getImplementationEnding();
	public String getImplementationPreface();
	public String getProtectedDeclarations();
	public String getPrivateDeclarations();
	public String getpublicDeclarations();
	public EObject getElement();
	public List<IDependencyElement> getDependencies();
	
}
