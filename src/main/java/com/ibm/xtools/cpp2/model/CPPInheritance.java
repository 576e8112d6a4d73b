/*
 * One base-class entry of a class: the base type, a virtual flag, an access visibility and
 * documentation text.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPInheritance extends CPPNode {
	CPPDataType getBase();

	void setBase(CPPDataType value);

	boolean isVirtual();

	void setVirtual(boolean value);

	CPPVisibility getVisibility();

	void setVisibility(CPPVisibility value);

	String getDocumentation();

	void setDocumentation(String value);
} // CPPInheritance
