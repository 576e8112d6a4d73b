/*
 * Expression made of an ordered list of alternates, each with its own kind, condition and
 * expressions.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPConditionalExpression extends CPPExpression {
	EList<CPPConditionalExpressionAlternate> getAlternates();
} // CPPConditionalExpression
