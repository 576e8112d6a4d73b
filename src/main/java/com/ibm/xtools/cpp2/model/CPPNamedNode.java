/*
 * Node with a name, a list of attribute strings and a read-only fully qualified name.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPNamedNode extends CPPNode {
	String getName();

	void setName(String value);

	EList<String> getAttributes();

	String getFullyQualifiedName();
} // CPPNamedNode
