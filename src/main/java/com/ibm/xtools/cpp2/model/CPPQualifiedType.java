/*
 * Constructed type that adds a member name string.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPQualifiedType extends CPPConstructedType {
	String getMemberName();

	void setMemberName(String value);
} // CPPQualifiedType
