/*
 * Base-class initializer of a constructor: the base data type and its list of argument
 * expressions.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPBaseInitializer extends CPPNode {
	CPPDataType getBase();

	void setBase(CPPDataType value);

	EList<CPPExpression> getActuals();
} // CPPBaseInitializer
