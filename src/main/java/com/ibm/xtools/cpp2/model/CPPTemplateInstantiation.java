/*
 * Constructed type that applies a template to an ordered list of parameter bindings.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPTemplateInstantiation extends CPPConstructedType {
	EList<CPPTemplateParameterBinding> getTemplateActuals();
} // CPPTemplateInstantiation
