/*
 * Expression given verbatim as user-written text.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPUserExpression extends CPPExpression {
	String getText();

	void setText(String value);
} // CPPUserExpression
