/*
 * Catch block: a compound statement plus the caught exception's type and variable name.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPHandlerBlock extends CPPCompositeStatement {
	String getExceptionName();

	void setExceptionName(String value);

	CPPDataType getExceptionType();

	void setExceptionType(CPPDataType value);
} // CPPHandlerBlock
