/*
 * Named node that stands for a type; it adds no features of its own.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPDataType extends CPPNamedNode {
} // CPPDataType
