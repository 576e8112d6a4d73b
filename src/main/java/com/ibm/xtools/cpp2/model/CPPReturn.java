/*
 * Return statement holding the expression whose value it returns.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPReturn extends CPPStatement {
	CPPExpression getValue();

	void setValue(CPPExpression value);
} // CPPReturn
