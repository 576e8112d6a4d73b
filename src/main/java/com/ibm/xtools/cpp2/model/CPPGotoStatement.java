/*
 * Goto statement naming its target label as plain text.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPGotoStatement extends CPPStatement {
	String getLabel();

	void setLabel(String value);
} // CPPGotoStatement
