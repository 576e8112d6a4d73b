/*
 * Builds the objects of the C++ source model. create reads an EClass's classifier ID and calls a
 * no-argument factory method, which returns a new, empty implementation object. createFromString
 * and convertToString read an enum datatype's ID and send the work to a per-enum text parser or
 * printer. init takes the factory from the global EPackage registry when one is registered there
 * and builds one directly otherwise, so callers share the registered instance when it exists. The
 * factory declares no fields, and each object-making call returns a separate new object.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPArrayType;
import com.ibm.xtools.cpp2.model.CPPBaseInitializer;
import com.ibm.xtools.cpp2.model.CPPBasicDataTypes;
import com.ibm.xtools.cpp2.model.CPPBinary;
import com.ibm.xtools.cpp2.model.CPPBreak;
import com.ibm.xtools.cpp2.model.CPPCaseLabel;
import com.ibm.xtools.cpp2.model.CPPCastExpression;
import com.ibm.xtools.cpp2.model.CPPCastStyle;
import com.ibm.xtools.cpp2.model.CPPCompositeExpression;
import com.ibm.xtools.cpp2.model.CPPCompositeStatement;
import com.ibm.xtools.cpp2.model.CPPCompositeType;
import com.ibm.xtools.cpp2.model.CPPCompositeTypeKind;
import com.ibm.xtools.cpp2.model.CPPConditional;
import com.ibm.xtools.cpp2.model.CPPConditionalDeclaration;
import com.ibm.xtools.cpp2.model.CPPConditionalDeclarationAlternate;
import com.ibm.xtools.cpp2.model.CPPConditionalExpression;
import com.ibm.xtools.cpp2.model.CPPConditionalExpressionAlternate;
import com.ibm.xtools.cpp2.model.CPPConditionalKind;
import com.ibm.xtools.cpp2.model.CPPConstType;
import com.ibm.xtools.cpp2.model.CPPConstructor;
import com.ibm.xtools.cpp2.model.CPPContinue;
import com.ibm.xtools.cpp2.model.CPPDefaultLabel;
import com.ibm.xtools.cpp2.model.CPPDoLoop;
import com.ibm.xtools.cpp2.model.CPPElaboratedType;
import com.ibm.xtools.cpp2.model.CPPElaboratedTypeKind;
import com.ibm.xtools.cpp2.model.CPPEnum;
import com.ibm.xtools.cpp2.model.CPPEnumLiteral;
import com.ibm.xtools.cpp2.model.CPPExpressionStatement;
import com.ibm.xtools.cpp2.model.CPPFactory;
import com.ibm.xtools.cpp2.model.CPPFolder;
import com.ibm.xtools.cpp2.model.CPPForLoop;
import com.ibm.xtools.cpp2.model.CPPForwardDeclaration;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPFunctionCall;
import com.ibm.xtools.cpp2.model.CPPFunctionParameter;
import com.ibm.xtools.cpp2.model.CPPFunctionType;
import com.ibm.xtools.cpp2.model.CPPGotoStatement;
import com.ibm.xtools.cpp2.model.CPPHandlerBlock;
import com.ibm.xtools.cpp2.model.CPPIfStatement;
import com.ibm.xtools.cpp2.model.CPPInclude;
import com.ibm.xtools.cpp2.model.CPPInheritance;
import com.ibm.xtools.cpp2.model.CPPInlineKind;
import com.ibm.xtools.cpp2.model.CPPLabeledStatement;
import com.ibm.xtools.cpp2.model.CPPMacro;
import com.ibm.xtools.cpp2.model.CPPNamespace;
import com.ibm.xtools.cpp2.model.CPPNativeType;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPParenthesized;
import com.ibm.xtools.cpp2.model.CPPPartInitializer;
import com.ibm.xtools.cpp2.model.CPPPointerType;
import com.ibm.xtools.cpp2.model.CPPPragma;
import com.ibm.xtools.cpp2.model.CPPPrimitiveType;
import com.ibm.xtools.cpp2.model.CPPProject;
import com.ibm.xtools.cpp2.model.CPPQualifiedType;
import com.ibm.xtools.cpp2.model.CPPRawExpression;
import com.ibm.xtools.cpp2.model.CPPReferenceType;
import com.ibm.xtools.cpp2.model.CPPReturn;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.cpp2.model.CPPStringLiteral;
import com.ibm.xtools.cpp2.model.CPPSwitchStatement;
import com.ibm.xtools.cpp2.model.CPPTemplateInstantiation;
import com.ibm.xtools.cpp2.model.CPPTemplateParameterBinding;
import com.ibm.xtools.cpp2.model.CPPTemplateTemplateParameter;
import com.ibm.xtools.cpp2.model.CPPTemplateTypeParameter;
import com.ibm.xtools.cpp2.model.CPPTemplateValueParameter;
import com.ibm.xtools.cpp2.model.CPPTernary;
import com.ibm.xtools.cpp2.model.CPPThrowStatement;
import com.ibm.xtools.cpp2.model.CPPTryStatement;
import com.ibm.xtools.cpp2.model.CPPTypeAlias;
import com.ibm.xtools.cpp2.model.CPPTypedef;
import com.ibm.xtools.cpp2.model.CPPUnary;
import com.ibm.xtools.cpp2.model.CPPUserCode;
import com.ibm.xtools.cpp2.model.CPPUserDeclaration;
import com.ibm.xtools.cpp2.model.CPPUserExpression;
import com.ibm.xtools.cpp2.model.CPPUsingDeclaration;
import com.ibm.xtools.cpp2.model.CPPUsingDirective;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.cpp2.model.CPPVolatileType;
import com.ibm.xtools.cpp2.model.CPPWhileLoop;
import com.ibm.xtools.cpp2.model.CPPWorkspace;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

/**
 * An implementation of the model <b>Factory</b>.
 */
public class CPPFactoryImpl extends EFactoryImpl implements CPPFactory
{
	/**
	 * Creates the default factory implementation.
	 */
	public static CPPFactory init()
	{
		// The lookup and the cast share one try block. A registry failure, or a registered factory
		// that is not a CPPFactory (a ClassCastException), is logged instead of thrown, and the
		// caller still gets a usable factory.
		try
		{
			// The registry maps namespace URIs to factories. When an entry exists for this URI,
			// the cast hands back that shared instance, so model code built through init uses one
			// factory.
			CPPFactory theCPPFactory = (CPPFactory)EPackage.Registry.INSTANCE.getEFactory("http://www.ibm.com/xtools/2.0.0/cpp"); 
			// A null result means no factory is registered under the URI, so control falls through
			// to the fallback below.
			if (theCPPFactory != null)
			{
				return theCPPFactory;
			}
		}
		catch (Exception exception)
		{
			// The exception is logged through the Ecore plugin and then swallowed. init never
			// fails because of the registry; it just continues to the fallback.
			EcorePlugin.INSTANCE.log(exception);
		}
		// This fallback factory is not put into the registry. Two calls of init that both reach
		// this line therefore return two distinct factories.
		return new CPPFactoryImpl();
	}

	/**
	 * Creates an instance of the factory.
	 */
	public CPPFactoryImpl()
	{
		super();
	}

	/**
	 * The switch uses only the EClass's classifier ID, not its name or package. For example, an
	 * EClass with ID 22 yields a new CPPCompositeTypeImpl through createCPPCompositeType, and one
	 * with ID 49 yields a CPPFunctionImpl. Adding a model class means adding its ID here and a
	 * matching create method below; otherwise create rejects it.
	 */
	public EObject create(EClass eClass)
	{
		// The IDs are not contiguous. 1 to 5, 8, 16, 18, 19, 23 to 25, 28 and 63 have no case, so
		// an EClass with any of those IDs falls through to the default and throws.
		switch (eClass.getClassifierID())
		{
			case 0: return createCPPBaseInitializer();
			case 6: return createCPPHandlerBlock();
			case 7: return createCPPCompositeStatement();
			case 9: return createCPPTryStatement();
			case 10: return createCPPThrowStatement();
			case 11: return createCPPGotoStatement();
			case 12: return createCPPLabeledStatement();
			case 13: return createCPPConditionalExpression();
			case 14: return createCPPConditionalExpressionAlternate();
			case 15: return createCPPConditionalDeclaration();
			case 17: return createCPPSourceFile();
			case 20: return createCPPProject();
			case 21: return createCPPNamespace();
			case 22: return createCPPCompositeType();
			case 26: return createCPPInheritance();
			case 27: return createCPPMacro();
			case 29: return createCPPConditionalDeclarationAlternate();
			case 30: return createCPPCastExpression();
			case 31: return createCPPCompositeExpression();
			case 32: return createCPPBreak();
			case 33: return createCPPContinue();
			case 34: return createCPPReturn();
			case 35: return createCPPStringLiteral();
			case 36: return createCPPBinary();
			case 37: return createCPPParenthesized();
			case 38: return createCPPUnary();
			case 39: return createCPPRawExpression();
			case 40: return createCPPFunctionCall();
			case 41: return createCPPUserExpression();
			case 42: return createCPPExpressionStatement();
			case 43: return createCPPDoLoop();
			case 44: return createCPPFolder();
			case 45: return createCPPInclude();
			case 46: return createCPPUsingDeclaration();
			case 47: return createCPPForwardDeclaration();
			case 48: return createCPPPrimitiveType();
			case 49: return createCPPFunction();
			case 50: return createCPPFunctionParameter();
			case 51: return createCPPVariable();
			case 52: return createCPPEnum();
			case 53: return createCPPEnumLiteral();
			case 54: return createCPPTypedef();
			case 55: return createCPPTemplateTypeParameter();
			case 56: return createCPPConstructor();
			case 57: return createCPPPartInitializer();
			case 58: return createCPPUserCode();
			case 59: return createCPPTemplateValueParameter();
			case 60: return createCPPTemplateTemplateParameter();
			case 61: return createCPPTemplateParameterBinding();
			case 62: return createCPPVolatileType();
			case 64: return createCPPReferenceType();
			case 65: return createCPPPointerType();
			case 66: return createCPPArrayType();
			case 67: return createCPPTemplateInstantiation();
			case 68: return createCPPUsingDirective();
			case 69: return createCPPWorkspace();
			case 70: return createCPPForLoop();
			case 71: return createCPPWhileLoop();
			case 72: return createCPPIfStatement();
			case 73: return createCPPConditional();
			case 74: return createCPPSwitchStatement();
			case 75: return createCPPCaseLabel();
			case 76: return createCPPDefaultLabel();
			case 77: return createCPPFunctionType();
			case 78: return createCPPPragma();
			case 79: return createCPPUserDeclaration();
			case 80: return createCPPConstType();
			case 81: return createCPPElaboratedType();
			case 82: return createCPPQualifiedType();
			case 83: return createCPPTernary();
			case 84: return createCPPNativeType();
			case 85: return createCPPTypeAlias();
			default:
				// Every ID without a case ends here, including any above 85 such as the datatype
				// IDs 86 to 92. The message quotes the EClass name, not its ID.
				throw new IllegalArgumentException("The class '" + eClass.getName() + "' is not a valid classifier");
		}
	}

	/**
	 * Parses text into one of seven enum types, picked by the datatype's classifier ID from 86 to
	 * 92. For example, ID 90 goes to createCPPVisibilityFromString. Each helper throws
	 * IllegalArgumentException for text that names no literal, so a bad value fails here rather
	 * than coming back as null.
	 */
	public Object createFromString(EDataType eDataType, String initialValue)
	{
		switch (eDataType.getClassifierID())
		{
			case 86:
				return createCPPCastStyleFromString(eDataType, initialValue);
			case 87:
				return createCPPElaboratedTypeKindFromString(eDataType, initialValue);
			case 88:
				return createCPPConditionalKindFromString(eDataType, initialValue);
			case 89:
				return createCPPCompositeTypeKindFromString(eDataType, initialValue);
			case 90:
				return createCPPVisibilityFromString(eDataType, initialValue);
			case 91:
				return createCPPBasicDataTypesFromString(eDataType, initialValue);
			case 92:
				return createCPPInlineKindFromString(eDataType, initialValue);
			default:
				// Any ID outside 86 to 92 ends here, including every EClass ID used by create,
				// since none of those reach 86.
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	/**
	 * Reverses createFromString with the same ID-to-enum mapping. The two switches must keep the
	 * same IDs in the same pairings, or a value written by this method would be parsed back as a
	 * different enum type or rejected.
	 */
	public String convertToString(EDataType eDataType, Object instanceValue)
	{
		switch (eDataType.getClassifierID())
		{
			case 86:
				return convertCPPCastStyleToString(eDataType, instanceValue);
			case 87:
				return convertCPPElaboratedTypeKindToString(eDataType, instanceValue);
			case 88:
				return convertCPPConditionalKindToString(eDataType, instanceValue);
			case 89:
				return convertCPPCompositeTypeKindToString(eDataType, instanceValue);
			case 90:
				return convertCPPVisibilityToString(eDataType, instanceValue);
			case 91:
				return convertCPPBasicDataTypesToString(eDataType, instanceValue);
			case 92:
				return convertCPPInlineKindToString(eDataType, instanceValue);
			default:
				throw new IllegalArgumentException("The datatype '" + eDataType.getName() + "' is not a valid classifier");
		}
	}

	/**
	 * Reached from create when the classifier ID is 0. The object comes back with no container and
	 * no resource, and it belongs to a model only after the caller adds it to some containing
	 * feature.
	 */
	@Override
	public CPPBaseInitializer createCPPBaseInitializer()
	{
		CPPBaseInitializerImpl cppBaseInitializer = new CPPBaseInitializerImpl();
		return cppBaseInitializer;
	}

	@Override
	public CPPHandlerBlock createCPPHandlerBlock()
	{
		// Reached from create for classifier ID 6. Like every create method here, it sets no
		// features, so all attributes start at the implementation class's defaults.
		CPPHandlerBlockImpl cppHandlerBlock = new CPPHandlerBlockImpl();
		return cppHandlerBlock;
	}

	@Override
	public CPPCompositeStatement createCPPCompositeStatement()
	{
		CPPCompositeStatementImpl cppCompositeStatement = new CPPCompositeStatementImpl();
		return cppCompositeStatement;
	}

	@Override
	public CPPTryStatement createCPPTryStatement()
	{
		// Reached from create for ID 9. Each call builds a distinct object; callers that need to
		// refer to the same statement twice must keep the returned reference instead of calling
		// again.
		CPPTryStatementImpl cppTryStatement = new CPPTryStatementImpl();
		return cppTryStatement;
	}

	@Override
	public CPPThrowStatement createCPPThrowStatement()
	{
		CPPThrowStatementImpl cppThrowStatement = new CPPThrowStatementImpl();
		return cppThrowStatement;
	}

	@Override
	public CPPGotoStatement createCPPGotoStatement()
	{
		CPPGotoStatementImpl cppGotoStatement = new CPPGotoStatementImpl();
		return cppGotoStatement;
	}

	@Override
	public CPPLabeledStatement createCPPLabeledStatement()
	{
		CPPLabeledStatementImpl cppLabeledStatement = new CPPLabeledStatementImpl();
		return cppLabeledStatement;
	}

	@Override
	public CPPConditionalExpression createCPPConditionalExpression()
	{
		CPPConditionalExpressionImpl cppConditionalExpression = new CPPConditionalExpressionImpl();
		return cppConditionalExpression;
	}

	@Override
	public CPPConditionalExpressionAlternate createCPPConditionalExpressionAlternate()
	{
		CPPConditionalExpressionAlternateImpl cppConditionalExpressionAlternate = new CPPConditionalExpressionAlternateImpl();
		return cppConditionalExpressionAlternate;
	}

	@Override
	public CPPConditionalDeclaration createCPPConditionalDeclaration()
	{
		CPPConditionalDeclarationImpl cppConditionalDeclaration = new CPPConditionalDeclarationImpl();
		return cppConditionalDeclaration;
	}

	@Override
	public CPPSourceFile createCPPSourceFile()
	{
		// Reached from create for ID 17. Nothing links the new object to a project or folder; the
		// caller decides where it is contained.
		CPPSourceFileImpl cppSourceFile = new CPPSourceFileImpl();
		return cppSourceFile;
	}

	@Override
	public CPPProject createCPPProject()
	{
		// Reached from create for ID 20. The returned object is empty and has no parent, as with
		// every other create method in this factory.
		CPPProjectImpl cppProject = new CPPProjectImpl();
		return cppProject;
	}

	@Override
	public CPPNamespace createCPPNamespace()
	{
		CPPNamespaceImpl cppNamespace = new CPPNamespaceImpl();
		return cppNamespace;
	}

	@Override
	public CPPCompositeType createCPPCompositeType()
	{
		// Reached from create for ID 22, the example traced in create above.
		CPPCompositeTypeImpl cppCompositeType = new CPPCompositeTypeImpl();
		return cppCompositeType;
	}

	@Override
	public CPPInheritance createCPPInheritance()
	{
		CPPInheritanceImpl cppInheritance = new CPPInheritanceImpl();
		return cppInheritance;
	}

	@Override
	public CPPMacro createCPPMacro()
	{
		CPPMacroImpl cppMacro = new CPPMacroImpl();
		return cppMacro;
	}

	@Override
	public CPPConditionalDeclarationAlternate createCPPConditionalDeclarationAlternate()
	{
		CPPConditionalDeclarationAlternateImpl cppConditionalDeclarationAlternate = new CPPConditionalDeclarationAlternateImpl();
		return cppConditionalDeclarationAlternate;
	}

	@Override
	public CPPCastExpression createCPPCastExpression()
	{
		CPPCastExpressionImpl cppCastExpression = new CPPCastExpressionImpl();
		return cppCastExpression;
	}

	@Override
	public CPPCompositeExpression createCPPCompositeExpression()
	{
		CPPCompositeExpressionImpl cppCompositeExpression = new CPPCompositeExpressionImpl();
		return cppCompositeExpression;
	}

	@Override
	public CPPBreak createCPPBreak()
	{
		CPPBreakImpl cppBreak = new CPPBreakImpl();
		return cppBreak;
	}

	@Override
	public CPPContinue createCPPContinue()
	{
		CPPContinueImpl cppContinue = new CPPContinueImpl();
		return cppContinue;
	}

	@Override
	public CPPReturn createCPPReturn()
	{
		CPPReturnImpl cppReturn = new CPPReturnImpl();
		return cppReturn;
	}

	@Override
	public CPPStringLiteral createCPPStringLiteral()
	{
		CPPStringLiteralImpl cppStringLiteral = new CPPStringLiteralImpl();
		return cppStringLiteral;
	}

	@Override
	public CPPBinary createCPPBinary()
	{
		CPPBinaryImpl cppBinary = new CPPBinaryImpl();
		return cppBinary;
	}

	@Override
	public CPPParenthesized createCPPParenthesized()
	{
		CPPParenthesizedImpl cppParenthesized = new CPPParenthesizedImpl();
		return cppParenthesized;
	}

	@Override
	public CPPUnary createCPPUnary()
	{
		CPPUnaryImpl cppUnary = new CPPUnaryImpl();
		return cppUnary;
	}

	@Override
	public CPPRawExpression createCPPRawExpression()
	{
		CPPRawExpressionImpl cppRawExpression = new CPPRawExpressionImpl();
		return cppRawExpression;
	}

	@Override
	public CPPFunctionCall createCPPFunctionCall()
	{
		CPPFunctionCallImpl cppFunctionCall = new CPPFunctionCallImpl();
		return cppFunctionCall;
	}

	@Override
	public CPPUserExpression createCPPUserExpression()
	{
		CPPUserExpressionImpl cppUserExpression = new CPPUserExpressionImpl();
		return cppUserExpression;
	}

	@Override
	public CPPExpressionStatement createCPPExpressionStatement()
	{
		CPPExpressionStatementImpl cppExpressionStatement = new CPPExpressionStatementImpl();
		return cppExpressionStatement;
	}

	@Override
	public CPPDoLoop createCPPDoLoop()
	{
		CPPDoLoopImpl cppDoLoop = new CPPDoLoopImpl();
		return cppDoLoop;
	}

	@Override
	public CPPFolder createCPPFolder()
	{
		CPPFolderImpl cppFolder = new CPPFolderImpl();
		return cppFolder;
	}

	@Override
	public CPPInclude createCPPInclude()
	{
		CPPIncludeImpl cppInclude = new CPPIncludeImpl();
		return cppInclude;
	}

	@Override
	public CPPUsingDeclaration createCPPUsingDeclaration()
	{
		CPPUsingDeclarationImpl cppUsingDeclaration = new CPPUsingDeclarationImpl();
		return cppUsingDeclaration;
	}

	@Override
	public CPPForwardDeclaration createCPPForwardDeclaration()
	{
		CPPForwardDeclarationImpl cppForwardDeclaration = new CPPForwardDeclarationImpl();
		return cppForwardDeclaration;
	}

	@Override
	public CPPPrimitiveType createCPPPrimitiveType()
	{
		CPPPrimitiveTypeImpl cppPrimitiveType = new CPPPrimitiveTypeImpl();
		return cppPrimitiveType;
	}

	@Override
	public CPPFunction createCPPFunction()
	{
		// Reached from create for ID 49. The function starts with no parameters or body, and the
		// caller fills those in afterwards.
		CPPFunctionImpl cppFunction = new CPPFunctionImpl();
		return cppFunction;
	}

	@Override
	public CPPFunctionParameter createCPPFunctionParameter()
	{
		CPPFunctionParameterImpl cppFunctionParameter = new CPPFunctionParameterImpl();
		return cppFunctionParameter;
	}

	@Override
	public CPPVariable createCPPVariable()
	{
		CPPVariableImpl cppVariable = new CPPVariableImpl();
		return cppVariable;
	}

	@Override
	public CPPEnum createCPPEnum()
	{
		CPPEnumImpl cppEnum = new CPPEnumImpl();
		return cppEnum;
	}

	@Override
	public CPPEnumLiteral createCPPEnumLiteral()
	{
		CPPEnumLiteralImpl cppEnumLiteral = new CPPEnumLiteralImpl();
		return cppEnumLiteral;
	}

	@Override
	public CPPTypedef createCPPTypedef()
	{
		CPPTypedefImpl cppTypedef = new CPPTypedefImpl();
		return cppTypedef;
	}

	@Override
	public CPPTemplateTypeParameter createCPPTemplateTypeParameter()
	{
		CPPTemplateTypeParameterImpl cppTemplateTypeParameter = new CPPTemplateTypeParameterImpl();
		return cppTemplateTypeParameter;
	}

	@Override
	public CPPConstructor createCPPConstructor()
	{
		CPPConstructorImpl cppConstructor = new CPPConstructorImpl();
		return cppConstructor;
	}

	@Override
	public CPPPartInitializer createCPPPartInitializer()
	{
		CPPPartInitializerImpl cppPartInitializer = new CPPPartInitializerImpl();
		return cppPartInitializer;
	}

	@Override
	public CPPUserCode createCPPUserCode()
	{
		CPPUserCodeImpl cppUserCode = new CPPUserCodeImpl();
		return cppUserCode;
	}

	@Override
	public CPPTemplateValueParameter createCPPTemplateValueParameter()
	{
		CPPTemplateValueParameterImpl cppTemplateValueParameter = new CPPTemplateValueParameterImpl();
		return cppTemplateValueParameter;
	}

	@Override
	public CPPTemplateTemplateParameter createCPPTemplateTemplateParameter()
	{
		CPPTemplateTemplateParameterImpl cppTemplateTemplateParameter = new CPPTemplateTemplateParameterImpl();
		return cppTemplateTemplateParameter;
	}

	@Override
	public CPPTemplateParameterBinding createCPPTemplateParameterBinding()
	{
		CPPTemplateParameterBindingImpl cppTemplateParameterBinding = new CPPTemplateParameterBindingImpl();
		return cppTemplateParameterBinding;
	}

	@Override
	public CPPVolatileType createCPPVolatileType()
	{
		CPPVolatileTypeImpl cppVolatileType = new CPPVolatileTypeImpl();
		return cppVolatileType;
	}

	@Override
	public CPPReferenceType createCPPReferenceType()
	{
		CPPReferenceTypeImpl cppReferenceType = new CPPReferenceTypeImpl();
		return cppReferenceType;
	}

	@Override
	public CPPPointerType createCPPPointerType()
	{
		CPPPointerTypeImpl cppPointerType = new CPPPointerTypeImpl();
		return cppPointerType;
	}

	@Override
	public CPPArrayType createCPPArrayType()
	{
		CPPArrayTypeImpl cppArrayType = new CPPArrayTypeImpl();
		return cppArrayType;
	}

	@Override
	public CPPTemplateInstantiation createCPPTemplateInstantiation()
	{
		CPPTemplateInstantiationImpl cppTemplateInstantiation = new CPPTemplateInstantiationImpl();
		return cppTemplateInstantiation;
	}

	@Override
	public CPPUsingDirective createCPPUsingDirective()
	{
		CPPUsingDirectiveImpl cppUsingDirective = new CPPUsingDirectiveImpl();
		return cppUsingDirective;
	}

	@Override
	public CPPWorkspace createCPPWorkspace()
	{
		// Reached from create for ID 69. A workspace object made here is not registered anywhere
		// by the factory; only the caller holds it.
		CPPWorkspaceImpl cppWorkspace = new CPPWorkspaceImpl();
		return cppWorkspace;
	}

	@Override
	public CPPForLoop createCPPForLoop()
	{
		CPPForLoopImpl cppForLoop = new CPPForLoopImpl();
		return cppForLoop;
	}

	@Override
	public CPPWhileLoop createCPPWhileLoop()
	{
		CPPWhileLoopImpl cppWhileLoop = new CPPWhileLoopImpl();
		return cppWhileLoop;
	}

	@Override
	public CPPIfStatement createCPPIfStatement()
	{
		CPPIfStatementImpl cppIfStatement = new CPPIfStatementImpl();
		return cppIfStatement;
	}

	@Override
	public CPPConditional createCPPConditional()
	{
		CPPConditionalImpl cppConditional = new CPPConditionalImpl();
		return cppConditional;
	}

	@Override
	public CPPSwitchStatement createCPPSwitchStatement()
	{
		CPPSwitchStatementImpl cppSwitchStatement = new CPPSwitchStatementImpl();
		return cppSwitchStatement;
	}

	@Override
	public CPPCaseLabel createCPPCaseLabel()
	{
		CPPCaseLabelImpl cppCaseLabel = new CPPCaseLabelImpl();
		return cppCaseLabel;
	}

	@Override
	public CPPDefaultLabel createCPPDefaultLabel()
	{
		CPPDefaultLabelImpl cppDefaultLabel = new CPPDefaultLabelImpl();
		return cppDefaultLabel;
	}

	@Override
	public CPPFunctionType createCPPFunctionType()
	{
		CPPFunctionTypeImpl cppFunctionType = new CPPFunctionTypeImpl();
		return cppFunctionType;
	}

	@Override
	public CPPPragma createCPPPragma()
	{
		CPPPragmaImpl cppPragma = new CPPPragmaImpl();
		return cppPragma;
	}

	@Override
	public CPPUserDeclaration createCPPUserDeclaration()
	{
		CPPUserDeclarationImpl cppUserDeclaration = new CPPUserDeclarationImpl();
		return cppUserDeclaration;
	}

	@Override
	public CPPConstType createCPPConstType()
	{
		CPPConstTypeImpl cppConstType = new CPPConstTypeImpl();
		return cppConstType;
	}

	@Override
	public CPPElaboratedType createCPPElaboratedType()
	{
		CPPElaboratedTypeImpl cppElaboratedType = new CPPElaboratedTypeImpl();
		return cppElaboratedType;
	}

	@Override
	public CPPQualifiedType createCPPQualifiedType()
	{
		CPPQualifiedTypeImpl cppQualifiedType = new CPPQualifiedTypeImpl();
		return cppQualifiedType;
	}

	@Override
	public CPPTernary createCPPTernary()
	{
		CPPTernaryImpl cppTernary = new CPPTernaryImpl();
		return cppTernary;
	}

	@Override
	public CPPNativeType createCPPNativeType()
	{
		CPPNativeTypeImpl cppNativeType = new CPPNativeTypeImpl();
		return cppNativeType;
	}

	@Override
	public CPPTypeAlias createCPPTypeAlias()
	{
		CPPTypeAliasImpl cppTypeAlias = new CPPTypeAliasImpl();
		// Reached from create for ID 85, the highest ID with a case in create. Any ID above it
		// throws there.
		return cppTypeAlias;
	}

	/**
	 * CPPCastStyle.get looks up the literal by its text. When get returns null, the method throws
	 * IllegalArgumentException naming both the rejected text and the datatype, so it never returns
	 * null. Reached from createFromString for ID 86.
	 */
	public CPPCastStyle createCPPCastStyleFromString(EDataType eDataType, String initialValue)
	{
		CPPCastStyle result = CPPCastStyle.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/**
	 * A null value maps to null, not to the text "null". Any other value is rendered by its own
	 * toString, and that is the text written out for ID 86.
	 */
	public String convertCPPCastStyleToString(EDataType eDataType, Object instanceValue)
	{
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * Reached from createFromString for ID 87. It follows the same lookup-then-throw rule as the
	 * cast-style parser: text that get does not recognise is rejected, never returned as null.
	 */
	public CPPElaboratedTypeKind createCPPElaboratedTypeKindFromString(EDataType eDataType, String initialValue)
	{
		// eDataType is read only when building the error message. The result depends on
		// initialValue alone.
		CPPElaboratedTypeKind result = CPPElaboratedTypeKind.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/**
	 * Same null-preserving rendering as the other converters, reached from convertToString for ID
	 * 87.
	 */
	public String convertCPPElaboratedTypeKindToString(EDataType eDataType, Object instanceValue)
	{
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * Reached from createFromString for ID 88. Unrecognised text becomes IllegalArgumentException
	 * with the datatype's name in the message.
	 */
	public CPPConditionalKind createCPPConditionalKindFromString(EDataType eDataType, String initialValue)
	{
		CPPConditionalKind result = CPPConditionalKind.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/**
	 * Reached from convertToString for ID 88. It returns null for null and otherwise the value's
	 * toString.
	 */
	public String convertCPPConditionalKindToString(EDataType eDataType, Object instanceValue)
	{
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * Reached from createFromString for ID 89. The result is whatever literal
	 * CPPCompositeTypeKind.get maps the text to, and a null from get becomes an exception.
	 */
	public CPPCompositeTypeKind createCPPCompositeTypeKindFromString(EDataType eDataType, String initialValue)
	{
		CPPCompositeTypeKind result = CPPCompositeTypeKind.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/**
	 * Reached from convertToString for ID 89, with the same null handling as the other converters.
	 */
	public String convertCPPCompositeTypeKindToString(EDataType eDataType, Object instanceValue)
	{
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * Reached from createFromString for ID 90, the example traced in createFromString. Text that
	 * get does not recognise throws here.
	 */
	public CPPVisibility createCPPVisibilityFromString(EDataType eDataType, String initialValue)
	{
		CPPVisibility result = CPPVisibility.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/**
	 * Reached from convertToString for ID 90. A null visibility stays null instead of becoming a
	 * string.
	 */
	public String convertCPPVisibilityToString(EDataType eDataType, Object instanceValue)
	{
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * Reached from createFromString for ID 91. The lookup and the rejection of unknown text match
	 * every other parser in this class.
	 */
	public CPPBasicDataTypes createCPPBasicDataTypesFromString(EDataType eDataType, String initialValue)
	{
		CPPBasicDataTypes result = CPPBasicDataTypes.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/**
	 * Reached from convertToString for ID 91. It returns null for null, and otherwise the value's
	 * toString.
	 */
	public String convertCPPBasicDataTypesToString(EDataType eDataType, Object instanceValue)
	{
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * Reached from createFromString for ID 92, the highest datatype ID handled. A null from
	 * CPPInlineKind.get becomes an exception rather than a null result.
	 */
	public CPPInlineKind createCPPInlineKindFromString(EDataType eDataType, String initialValue)
	{
		CPPInlineKind result = CPPInlineKind.get(initialValue);
		if (result == null) throw new IllegalArgumentException("The value '" + initialValue + "' is not a valid enumerator of '" + eDataType.getName() + "'");
		return result;
	}

	/**
	 * Reached from convertToString for ID 92. It returns null for null and otherwise the value's
	 * toString.
	 */
	public String convertCPPInlineKindToString(EDataType eDataType, Object instanceValue)
	{
		return instanceValue == null ? null : instanceValue.toString();
	}

	/**
	 * Returns the package this factory instance is attached to, cast to the CPP package interface.
	 * It reads the instance's own link rather than any static field.
	 */
	@Override
	public CPPPackage getCPPPackage()
	{
		return (CPPPackage)getEPackage();
	}

	/**
	 * Returns the static package singleton without going through any factory instance.
	 * getCPPPackage is the instance-level counterpart.
	 */
	@Deprecated
	public static CPPPackage getPackage()
	{
		return CPPPackage.eINSTANCE;
	}

} //CPPFactoryImpl
