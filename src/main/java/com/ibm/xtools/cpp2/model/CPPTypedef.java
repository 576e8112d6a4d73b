/*
 * Typedef declaration that is itself a type and aliases a data-type node.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPTypedef extends CPPDeclaration, CPPUserDefinedType {
	CPPDataType getType();

	void setType(CPPDataType value);
} // CPPTypedef
