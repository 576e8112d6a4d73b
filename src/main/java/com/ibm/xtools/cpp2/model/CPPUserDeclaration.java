/*
 * Declaration given verbatim as user-written text.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPUserDeclaration extends CPPDeclaration {
	String getText();

	void setText(String value);
} // CPPUserDeclaration
