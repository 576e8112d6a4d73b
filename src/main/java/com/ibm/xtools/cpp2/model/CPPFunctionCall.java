/*
 * Call expression: a function name string and its ordered argument expressions.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPFunctionCall extends CPPExpression {
	String getName();

	void setName(String value);

	EList<CPPExpression> getActuals();
} // CPPFunctionCall
