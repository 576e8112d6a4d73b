/*
 * While loop statement holding its condition expression and its body statement.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPWhileLoop extends CPPStatement {
	CPPStatement getBody();

	void setBody(CPPStatement value);

	CPPExpression getCondition();

	void setCondition(CPPExpression value);
} // CPPWhileLoop
