/*
 * Default label statement; it adds no features to those of CPPStatement.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPDefaultLabel extends CPPStatement {
} // CPPDefaultLabel
