/*
 * Expression made of an ordered list of sub-expressions.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPCompositeExpression extends CPPExpression {
	EList<CPPExpression> getExpressions();
} // CPPCompositeExpression
