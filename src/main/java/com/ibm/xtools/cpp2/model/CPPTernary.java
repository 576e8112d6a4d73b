/*
 * Conditional expression with separate condition, true-branch and false-branch expressions, each
 * settable on its own.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPTernary extends CPPExpression {
	CPPExpression getCondition();

	void setCondition(CPPExpression value);

	CPPExpression getTrue();

	void setTrue(CPPExpression value);

	CPPExpression getFalse();

	void setFalse(CPPExpression value);
} // CPPTernary
