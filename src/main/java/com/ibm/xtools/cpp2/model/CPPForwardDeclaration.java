/*
 * Declaration node that points at the user-defined type it forward-declares.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPForwardDeclaration extends CPPDeclaration {
	CPPUserDefinedType getType();

	void setType(CPPUserDefinedType value);
} // CPPForwardDeclaration
