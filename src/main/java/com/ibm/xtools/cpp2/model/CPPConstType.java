/*
 * Constructed type with no features of its own; the type it qualifies is its basic type.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPConstType extends CPPConstructedType {
} // CPPConstType
