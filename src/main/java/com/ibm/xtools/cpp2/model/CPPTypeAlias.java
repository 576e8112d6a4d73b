/*
 * Template-capable alias declaration whose aliased type is plain text.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPTypeAlias extends CPPDeclaration, CPPUserDefinedType, CPPTemplate {
	String getType();

	void setType(String value);
} // CPPTypeAlias
