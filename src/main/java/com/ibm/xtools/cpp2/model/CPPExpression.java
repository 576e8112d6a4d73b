/*
 * Marker type for expression nodes; it adds nothing beyond a plain node.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPExpression extends CPPNode {
} // CPPExpression
