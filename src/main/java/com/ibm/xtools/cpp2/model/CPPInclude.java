/*
 * Include directive with a file name and a flag for the quoted form.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPInclude extends CPPDeclaration {
	String getFilename();

	void setFilename(String value);

	boolean isQuoted();

	void setQuoted(boolean value);
} // CPPInclude
