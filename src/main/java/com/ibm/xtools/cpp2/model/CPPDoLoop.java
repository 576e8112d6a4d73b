/*
 * Do loop statement: a body statement and the condition expression of the loop.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPDoLoop extends CPPStatement {
	CPPStatement getBody();

	void setBody(CPPStatement value);

	CPPExpression getCondition();

	void setCondition(CPPExpression value);
} // CPPDoLoop
