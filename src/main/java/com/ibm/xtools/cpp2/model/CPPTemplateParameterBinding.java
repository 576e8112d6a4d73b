/*
 * One template actual, holding value-literal text and a data type reference.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPTemplateParameterBinding extends CPPNode {
	String getValueLiteral();

	void setValueLiteral(String value);

	CPPDataType getType();

	void setType(CPPDataType value);
} // CPPTemplateParameterBinding
