/*
 * Declaration made of an ordered list of alternates, each with its own kind, condition and
 * declarations.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPConditionalDeclaration extends CPPDeclaration {
	EList<CPPConditionalDeclarationAlternate> getAlternates();
} // CPPConditionalDeclaration
