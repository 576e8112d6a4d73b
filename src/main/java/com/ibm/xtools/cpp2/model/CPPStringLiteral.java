/*
 * Expression that holds a string literal's text.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPStringLiteral extends CPPExpression {
	String getString();

	void setString(String value);
} // CPPStringLiteral
