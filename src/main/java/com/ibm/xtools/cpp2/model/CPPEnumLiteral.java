/*
 * Model node for one enum literal: its value text and owning enum.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPEnumLiteral extends CPPNamedNode, CPPBracketedElement {
	String getValue();

	void setValue(String value);

	CPPEnum getEnum();

	void setEnum(CPPEnum value);
} // CPPEnumLiteral
