/*
 * Container node kind for a workspace; it adds no features of its own.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPWorkspace extends CPPContainer {
} // CPPWorkspace
