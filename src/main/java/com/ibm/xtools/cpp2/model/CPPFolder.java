/*
 * Container node kind for a folder; it adds no features of its own.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPFolder extends CPPContainer {
} // CPPFolder
