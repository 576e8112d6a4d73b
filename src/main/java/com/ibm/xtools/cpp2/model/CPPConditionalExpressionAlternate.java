/*
 * One branch of a conditional expression: its kind (if, ifdef, ifndef, elif or else), the
 * condition held as text, and the expressions of the branch.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface CPPConditionalExpressionAlternate extends EObject {
	CPPConditionalKind getKind();

	void setKind(CPPConditionalKind value);

	String getCondition();

	void setCondition(String value);

	EList<CPPExpression> getExpressions();
} // CPPConditionalExpressionAlternate
