/*
 * Built-in type: a basic data type plus separate long, short, signed and unsigned modifier flags,
 * each with its own setter.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPPrimitiveType extends CPPDataType {
	CPPBasicDataTypes getBasicDataType();

	void setBasicDataType(CPPBasicDataTypes value);

	boolean isLong();

	void setLong(boolean value);

	boolean isShort();

	void setShort(boolean value);

	boolean isSigned();

	void setSigned(boolean value);

	boolean isUnsigned();

	void setUnsigned(boolean value);
} // CPPPrimitiveType
