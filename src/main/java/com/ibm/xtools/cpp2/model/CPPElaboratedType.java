/*
 * Data type qualified by a kind keyword: class, enum, struct or union.
 */
package com.ibm.xtools.cpp2.model;

public interface CPPElaboratedType extends CPPDataType {
	CPPElaboratedTypeKind getKind();

	void setKind(CPPElaboratedTypeKind value);
} // CPPElaboratedType
