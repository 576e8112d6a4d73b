/*
 * Template parameter that is itself a user-defined type; it adds no features.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPTemplateTemplateParameter extends CPPTemplateParameter, CPPUserDefinedType {
} // CPPTemplateTemplateParameter
