/*
 * Constructor function with lists of base and part initializers, plus a raw initializer held as
 * user code.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPConstructor extends CPPFunction {
	EList<CPPBaseInitializer> getBaseInitializers();

	EList<CPPPartInitializer> getPartInitializers();

	CPPUserCode getRawInitializer();

	void setRawInitializer(CPPUserCode value);
} // CPPConstructor
