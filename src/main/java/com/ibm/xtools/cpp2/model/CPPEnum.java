/*
 * Enum declaration and user-defined type: its literals, a scoped flag, and a type held as plain
 * text.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPEnum extends CPPDeclaration, CPPUserDefinedType {
	EList<CPPEnumLiteral> getLiterals();

	boolean isScoped();

	void setScoped(boolean value);

	String getType();

	void setType(String value);
} // CPPEnum
