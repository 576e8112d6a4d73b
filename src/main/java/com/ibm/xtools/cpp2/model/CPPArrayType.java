/*
 * A constructed type whose array size is held as a string, not a number.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPArrayType extends CPPConstructedType {
	String getSize();

	void setSize(String value);
} // CPPArrayType
