/*
 * Unary expression: operator text, an operand, a postfix flag, and a flag for a space between the
 * operator and the operand.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPUnary extends CPPExpression {
	String getOperator();

	void setOperator(String value);

	CPPExpression getExpression();

	void setExpression(CPPExpression value);

	boolean isPostfix();

	void setPostfix(boolean value);

	boolean isSpaceBetween();

	void setSpaceBetween(boolean value);
} // CPPUnary
