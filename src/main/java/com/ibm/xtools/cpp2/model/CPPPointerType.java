/*
 * Constructed type for pointers; it adds no features of its own.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPPointerType extends CPPConstructedType {
} // CPPPointerType
