/*
 * Statement given verbatim as user-written text.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPUserCode extends CPPStatement {
	String getText();

	void setText(String value);
} // CPPUserCode
