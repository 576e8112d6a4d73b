/*
 * Binary expression: left and right operands, the operator held as text, and two flags saying
 * whether a space goes before and after the operator.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPBinary extends CPPExpression {
	CPPExpression getLeft();

	void setLeft(CPPExpression value);

	boolean isSpaceBeforeOperator();

	void setSpaceBeforeOperator(boolean value);

	String getOperator();

	void setOperator(String value);

	boolean isSpaceAfterOperator();

	void setSpaceAfterOperator(boolean value);

	CPPExpression getRight();

	void setRight(CPPExpression value);
} // CPPBinary
