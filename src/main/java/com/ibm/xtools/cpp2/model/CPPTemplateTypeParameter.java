package com.ibm.xtools.cpp2.model;

/**
 * Template type parameter that is usable as a type and has a default type.
 */
public interface CPPTemplateTypeParameter extends CPPTemplateParameter, CPPUserDefinedType {
	CPPDataType getDefaultType();

	void setDefaultType(CPPDataType value);
} // CPPTemplateTypeParameter
