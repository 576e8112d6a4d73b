/*
 * Statement carrying a label name and the single statement it labels.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPLabeledStatement extends CPPStatement {
	String getLabel();

	void setLabel(String value);

	CPPStatement getStatement();

	void setStatement(CPPStatement value);
} // CPPLabeledStatement
