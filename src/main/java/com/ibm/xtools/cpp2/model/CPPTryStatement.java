/*
 * Try block as a compound statement followed by its ordered catch handlers.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPTryStatement extends CPPCompositeStatement {
	EList<CPPHandlerBlock> getHandlers();
} // CPPTryStatement
