/*
 * Marker base for the data types that user declarations define.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPUserDefinedType extends CPPDataType {
} // CPPUserDefinedType
