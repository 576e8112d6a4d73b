/*
 * Function declaration node that combines the declaration, naming, bracketing and template-formal
 * capabilities. The const, explicit, extern, friend, pure virtual, static, virtual, volatile,
 * final and C-linkage specifiers are independent boolean flags. Inlining is a three-valued
 * CPPInlineKind rather than a flag. Parameters, exception types and local macros are lists that
 * have no setter and are changed in place, while the return type and body are single references.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.common.util.EList;

public interface CPPFunction extends CPPDeclaration, CPPNamedNode, CPPBracketedElement, CPPTemplate {
	CPPInlineKind getInlineKind();

	void setInlineKind(CPPInlineKind value);

	boolean isConst();

	void setConst(boolean value);

	boolean isExplicit();

	void setExplicit(boolean value);

	boolean isExtern();

	void setExtern(boolean value);

	boolean isFriend();

	void setFriend(boolean value);

	boolean isPureVirtual();

	void setPureVirtual(boolean value);

	boolean isStatic();

	void setStatic(boolean value);

	boolean isVirtual();

	void setVirtual(boolean value);

	boolean isVolatile();

	void setVolatile(boolean value);

	String getPrefix();

	void setPrefix(String value);

	CPPDataType getReturnType();

	void setReturnType(CPPDataType value);

	EList<CPPFunctionParameter> getParameters();

	EList<CPPDataType> getExceptions();

	CPPCompositeStatement getBody();

	void setBody(CPPCompositeStatement value);

	EList<CPPMacro> getLocalMacros();

	boolean isClinkage();

	void setClinkage(boolean value);

	boolean isFinal();

	void setFinal(boolean value);

	String getAfterDeclarationComment();

	void setAfterDeclarationComment(String value);

	/**
	 * noexcept is held as text rather than as a boolean, so it can carry whatever string the
	 * caller supplies.
	 */
	String getNoexcept();

	void setNoexcept(String value);
} // CPPFunction
