/*
 * Marker type for statement nodes; it adds nothing beyond a plain node.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPStatement extends CPPNode {
} // CPPStatement
