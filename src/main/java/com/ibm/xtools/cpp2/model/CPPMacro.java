/*
 * Named macro declaration that carries its replacement text as a string.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPMacro extends CPPDeclaration, CPPNamedNode, CPPBracketedElement {
	String getReplacement();

	void setReplacement(String value);
} // CPPMacro
