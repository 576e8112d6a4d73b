/*
 * Using directive that names the target namespace as a text string.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPUsingDirective extends CPPDeclaration {
	String getTargetNamespace();

	void setTargetNamespace(String value);
} // CPPUsingDirective
