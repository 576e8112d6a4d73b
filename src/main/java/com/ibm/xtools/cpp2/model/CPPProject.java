/*
 * Container node kind for a project; it adds no features of its own.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPProject extends CPPContainer {
} // CPPProject
