/*
 * Throw statement carrying the expression it throws.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPThrowStatement extends CPPStatement {
	CPPExpression getExpression();

	void setExpression(CPPExpression value);
} // CPPThrowStatement
