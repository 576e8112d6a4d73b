/*
 * Constructed type for a function signature: parameter and exception types as lists, a context
 * type, and const and volatile qualifiers.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPFunctionType extends CPPConstructedType {
	boolean isConst();

	void setConst(boolean value);

	boolean isVolatile();

	void setVolatile(boolean value);

	CPPDataType getContext();

	void setContext(CPPDataType value);

	EList<CPPDataType> getParameters();

	EList<CPPDataType> getExceptions();
} // CPPFunctionType
