/*
 * Switch statement: a compound statement body plus the expression it switches on.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPSwitchStatement extends CPPCompositeStatement {
	CPPExpression getExpression();

	void setExpression(CPPExpression value);
} // CPPSwitchStatement
