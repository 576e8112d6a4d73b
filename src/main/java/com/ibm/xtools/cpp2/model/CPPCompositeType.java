/*
 * Class, struct or union declaration, as its kind says; it can also be a template and has bases, a
 * final flag, local macros and member declarations.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPCompositeType extends CPPDeclaration, CPPUserDefinedType, CPPTemplate {
	CPPCompositeTypeKind getKind();

	void setKind(CPPCompositeTypeKind value);

	EList<CPPInheritance> getBases();

	boolean isFinal();

	void setFinal(boolean value);

	EList<CPPMacro> getLocalMacros();

	EList<CPPDeclaration> getTypeMembers();
} // CPPCompositeType
