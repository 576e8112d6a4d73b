/*
 * Creation interface for the node kinds of the C++ model, with one create method per supported
 * kind and an accessor for the package metadata that describes them. Callers share the single
 * factory held in CPPFactory.eINSTANCE instead of building their own. The implementation
 * constructors in this model are protected, so the create methods are how client code obtains new
 * nodes. Each created node starts with its feature defaults, and callers fill in references, lists
 * and attributes through the node's setters afterwards.
 */
package com.ibm.xtools.cpp2.model;

import org.eclipse.emf.ecore.EFactory;

public interface CPPFactory extends EFactory {
	/**
	 * Filled once, when the interface is first initialized, from the implementation class's init
	 * method; the object that init returns is the factory every caller reaches through this
	 * constant.
	 */
	CPPFactory eINSTANCE = com.ibm.xtools.cpp2.model.impl.CPPFactoryImpl.init();

	/**
	 * The order of the create methods carries no meaning; each one returns a new, unconnected node
	 * that still has to be added to a container or set on a parent.
	 */
	CPPBaseInitializer createCPPBaseInitializer();

	CPPHandlerBlock createCPPHandlerBlock();

	CPPCompositeStatement createCPPCompositeStatement();

	CPPTryStatement createCPPTryStatement();

	CPPThrowStatement createCPPThrowStatement();

	CPPGotoStatement createCPPGotoStatement();

	CPPLabeledStatement createCPPLabeledStatement();

	CPPConditionalExpression createCPPConditionalExpression();

	CPPConditionalExpressionAlternate createCPPConditionalExpressionAlternate();

	CPPConditionalDeclaration createCPPConditionalDeclaration();

	CPPSourceFile createCPPSourceFile();

	CPPProject createCPPProject();

	CPPNamespace createCPPNamespace();

	CPPCompositeType createCPPCompositeType();

	CPPInheritance createCPPInheritance();

	CPPMacro createCPPMacro();

	CPPConditionalDeclarationAlternate createCPPConditionalDeclarationAlternate();

	CPPCastExpression createCPPCastExpression();

	CPPCompositeExpression createCPPCompositeExpression();

	CPPBreak createCPPBreak();

	CPPContinue createCPPContinue();

	CPPReturn createCPPReturn();

	CPPStringLiteral createCPPStringLiteral();

	CPPBinary createCPPBinary();

	CPPParenthesized createCPPParenthesized();

	CPPUnary createCPPUnary();

	CPPRawExpression createCPPRawExpression();

	CPPFunctionCall createCPPFunctionCall();

	CPPUserExpression createCPPUserExpression();

	CPPExpressionStatement createCPPExpressionStatement();

	CPPDoLoop createCPPDoLoop();

	CPPFolder createCPPFolder();

	CPPInclude createCPPInclude();

	CPPUsingDeclaration createCPPUsingDeclaration();

	CPPForwardDeclaration createCPPForwardDeclaration();

	CPPPrimitiveType createCPPPrimitiveType();

	CPPFunction createCPPFunction();

	CPPFunctionParameter createCPPFunctionParameter();

	CPPVariable createCPPVariable();

	CPPEnum createCPPEnum();

	CPPEnumLiteral createCPPEnumLiteral();

	CPPTypedef createCPPTypedef();

	CPPTemplateTypeParameter createCPPTemplateTypeParameter();

	CPPConstructor createCPPConstructor();

	CPPPartInitializer createCPPPartInitializer();

	CPPUserCode createCPPUserCode();

	CPPTemplateValueParameter createCPPTemplateValueParameter();

	CPPTemplateTemplateParameter createCPPTemplateTemplateParameter();

	CPPTemplateParameterBinding createCPPTemplateParameterBinding();

	CPPVolatileType createCPPVolatileType();

	CPPReferenceType createCPPReferenceType();

	CPPPointerType createCPPPointerType();

	/**
	 * An array type comes back with a null size string, which counts as unset until setSize is
	 * called.
	 */
	CPPArrayType createCPPArrayType();

	CPPTemplateInstantiation createCPPTemplateInstantiation();

	CPPUsingDirective createCPPUsingDirective();

	CPPWorkspace createCPPWorkspace();

	CPPForLoop createCPPForLoop();

	CPPWhileLoop createCPPWhileLoop();

	CPPIfStatement createCPPIfStatement();

	CPPConditional createCPPConditional();

	CPPSwitchStatement createCPPSwitchStatement();

	CPPCaseLabel createCPPCaseLabel();

	CPPDefaultLabel createCPPDefaultLabel();

	CPPFunctionType createCPPFunctionType();

	CPPPragma createCPPPragma();

	CPPUserDeclaration createCPPUserDeclaration();

	CPPConstType createCPPConstType();

	CPPElaboratedType createCPPElaboratedType();

	CPPQualifiedType createCPPQualifiedType();

	CPPTernary createCPPTernary();

	CPPNativeType createCPPNativeType();

	CPPTypeAlias createCPPTypeAlias();

	/**
	 * Returns the package that describes the created classes and their features; each
	 * implementation's eStaticClass reads its class from this same package's Literals.
	 */
	CPPPackage getCPPPackage();
} //CPPFactory
