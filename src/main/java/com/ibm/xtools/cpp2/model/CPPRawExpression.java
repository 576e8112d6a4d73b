/*
 * Expression given directly as a raw text string.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPRawExpression extends CPPExpression {
	String getText();

	void setText(String value);
} // CPPRawExpression
