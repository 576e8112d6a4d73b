/*
 * Cast expression: the cast style, the target data type and the expression being cast.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPCastExpression extends CPPExpression {
	CPPCastStyle getCastStyle();

	void setCastStyle(CPPCastStyle value);

	CPPDataType getType();

	void setType(CPPDataType value);

	CPPExpression getExpression();

	void setExpression(CPPExpression value);
} // CPPCastExpression
