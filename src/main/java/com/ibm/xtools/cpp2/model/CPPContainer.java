/*
 * Resource that holds an ordered list of child resources.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPContainer extends CPPResource {
	EList<CPPResource> getResources();
} // CPPContainer
