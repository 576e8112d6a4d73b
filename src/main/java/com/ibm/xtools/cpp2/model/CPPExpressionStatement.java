/*
 * Statement node that wraps one expression, readable and replaceable.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPExpressionStatement extends CPPStatement {
	CPPExpression getExpression();

	void setExpression(CPPExpression value);
} // CPPExpressionStatement
