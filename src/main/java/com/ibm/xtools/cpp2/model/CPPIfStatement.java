/*
 * If statement as an ordered list of conditional branches followed by a single else statement.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPIfStatement extends CPPStatement {
	EList<CPPConditional> getConditionals();

	CPPStatement getElse();

	void setElse(CPPStatement value);
} // CPPIfStatement
