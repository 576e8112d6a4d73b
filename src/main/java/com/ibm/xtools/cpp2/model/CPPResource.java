/*
 * Named resource placed in a container, with a read-only owning project.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPResource extends CPPNamedNode {
	CPPContainer getContainer();

	void setContainer(CPPContainer value);

	CPPProject getProject();
} // CPPResource
