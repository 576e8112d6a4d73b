/*
 * Named namespace declaration that holds its member declarations in a list.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPNamespace extends CPPDeclaration, CPPNamedNode {
	EList<CPPDeclaration> getNamespaceMembers();
} // CPPNamespace
