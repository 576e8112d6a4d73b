/*
 * Data type built from another data type, which is held as its basic type.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPConstructedType extends CPPDataType {
	CPPDataType getBasicType();

	void setBasicType(CPPDataType value);
} // CPPConstructedType
