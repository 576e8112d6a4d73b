/*
 * Constructed type for references; it adds no features of its own.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPReferenceType extends CPPConstructedType {
} // CPPReferenceType
