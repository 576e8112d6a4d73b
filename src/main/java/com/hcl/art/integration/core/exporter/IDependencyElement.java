/*
 * Describes one dependency: its target element plus kind strings and flags; ArtProtocolGenerator
 * matches on getElement and reads isGenerateDescriptor.
 */
package com.hcl.art.integration.core.exporter;

import org.eclipse.emf.ecore.EObject;

public interface IDependencyElement {
	
	
	
	public String getKindInHeader();

	public String getKindInImplementation();

	public EObject getElement();

	public boolean isGenerateDescriptor();

	public String getDependencyType();

	public boolean isGenerateInclusions();

	public boolean canForwardDeclare();
	
}
