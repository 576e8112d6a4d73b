/*
 * Case label statement; its single expression is the value of the case.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPCaseLabel extends CPPStatement {
	CPPExpression getExpression();

	void setExpression(CPPExpression value);
} // CPPCaseLabel
