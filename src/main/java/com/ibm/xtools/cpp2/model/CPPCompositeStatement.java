/*
 * Statement whose body is an ordered list of statements.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPCompositeStatement extends CPPStatement {
	EList<CPPStatement> getBody();
} // CPPCompositeStatement
