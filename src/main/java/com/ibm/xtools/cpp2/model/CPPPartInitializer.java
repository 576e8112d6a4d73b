/*
 * Member initializer: a part name and its ordered argument expressions.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPPartInitializer extends CPPNode {
	String getPartName();

	void setPartName(String value);

	EList<CPPExpression> getActuals();
} // CPPPartInitializer
