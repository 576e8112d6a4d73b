/*
 * Using declaration that names its target as a text string.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPUsingDeclaration extends CPPDeclaration {
	String getTargetName();

	void setTargetName(String value);
} // CPPUsingDeclaration
