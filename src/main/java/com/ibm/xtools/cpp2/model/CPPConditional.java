/*
 * Node that pairs a condition expression with the body statement it controls.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPConditional extends CPPNode {
	CPPStatement getBody();

	void setBody(CPPStatement value);

	CPPExpression getCondition();

	void setCondition(CPPExpression value);
} // CPPConditional
