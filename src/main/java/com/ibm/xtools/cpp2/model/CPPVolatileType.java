/*
 * Constructed type for volatile qualification; it adds no features of its own.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPVolatileType extends CPPConstructedType {
} // CPPVolatileType
