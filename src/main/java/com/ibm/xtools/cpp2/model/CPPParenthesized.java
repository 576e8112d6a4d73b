/*
 * Expression that wraps one inner expression in parentheses.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPParenthesized extends CPPExpression {
	CPPExpression getExpression();

	void setExpression(CPPExpression value);
} // CPPParenthesized
