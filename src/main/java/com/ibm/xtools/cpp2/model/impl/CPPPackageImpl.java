/*
 * Builds and holds the Ecore metadata for the C++ code model: 86 EClasses for files, folders,
 * declarations, types, statements and expressions, plus seven enums. A caller gets the single
 * instance through init(), which reuses or creates the package and then runs two steps.
 * createPackageContents() makes the bare classes, enums and features by numeric ID.
 * initializePackageContents() then adds supertypes, names, bounds, defaults and paired references.
 * init() then freezes the package and registers it under its namespace URI. The getters only
 * return objects built in those steps and find features by position, so they need
 * createPackageContents() to have run first.
 */
package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPArrayType;
import com.ibm.xtools.cpp2.model.CPPBaseInitializer;
import com.ibm.xtools.cpp2.model.CPPBasicDataTypes;
import com.ibm.xtools.cpp2.model.CPPBinary;
import com.ibm.xtools.cpp2.model.CPPBracketedElement;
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
import com.ibm.xtools.cpp2.model.CPPConstructedType;
import com.ibm.xtools.cpp2.model.CPPConstructor;
import com.ibm.xtools.cpp2.model.CPPContainer;
import com.ibm.xtools.cpp2.model.CPPContinue;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPDeclaration;
import com.ibm.xtools.cpp2.model.CPPDefaultLabel;
import com.ibm.xtools.cpp2.model.CPPDoLoop;
import com.ibm.xtools.cpp2.model.CPPDocumentedElement;
import com.ibm.xtools.cpp2.model.CPPElaboratedType;
import com.ibm.xtools.cpp2.model.CPPElaboratedTypeKind;
import com.ibm.xtools.cpp2.model.CPPEnum;
import com.ibm.xtools.cpp2.model.CPPEnumLiteral;
import com.ibm.xtools.cpp2.model.CPPExpression;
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
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPNamespace;
import com.ibm.xtools.cpp2.model.CPPNativeType;
import com.ibm.xtools.cpp2.model.CPPNode;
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
import com.ibm.xtools.cpp2.model.CPPResource;
import com.ibm.xtools.cpp2.model.CPPReturn;
import com.ibm.xtools.cpp2.model.CPPSourceFile;
import com.ibm.xtools.cpp2.model.CPPStatement;
import com.ibm.xtools.cpp2.model.CPPStringLiteral;
import com.ibm.xtools.cpp2.model.CPPSwitchStatement;
import com.ibm.xtools.cpp2.model.CPPTemplate;
import com.ibm.xtools.cpp2.model.CPPTemplateInstantiation;
import com.ibm.xtools.cpp2.model.CPPTemplateParameter;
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
import com.ibm.xtools.cpp2.model.CPPUserDefinedType;
import com.ibm.xtools.cpp2.model.CPPUserExpression;
import com.ibm.xtools.cpp2.model.CPPUsingDeclaration;
import com.ibm.xtools.cpp2.model.CPPUsingDirective;
import com.ibm.xtools.cpp2.model.CPPVariable;
import com.ibm.xtools.cpp2.model.CPPVisibility;
import com.ibm.xtools.cpp2.model.CPPVolatileType;
import com.ibm.xtools.cpp2.model.CPPWhileLoop;
import com.ibm.xtools.cpp2.model.CPPWorkspace;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * An implementation of the model <b>Package</b>.
 */
public class CPPPackageImpl extends EPackageImpl implements CPPPackage {
	/**
	 * Creates an instance of the model <b>Package</b>, registered with {@link org.eclipse.emf.ecore.EPackage.Registry EPackage.Registry} by the
	 * package URI value.
	 * <p>Note: the correct way to create the package is via the static factory method {@link #init init()}, which also performs initialization of the
	 * package, or returns the registered package, if one already exists.
	 * @see org.eclipse.emf.ecore.EPackage.Registry
	 * @see #init()
	 */
	private CPPPackageImpl() {
		// Passes the namespace URI and the factory singleton to EPackageImpl, so
		// getEFactoryInstance(), and with it getCPPFactory(), return that factory; being private,
		// the constructor is reached only through init().
		super("http://www.ibm.com/xtools/2.0.0/cpp", CPPFactory.eINSTANCE);
	}

	/**
	 * Whether {@link #init()} has already run.
	 */
	private static boolean isInited = false;

	/**
	 * Creates, registers, and initializes the <b>Package</b> for this model. An instance that is already registered by its URI is reused,
	 * otherwise a new one is created. <p>Once initialized, further invocations return the registered package.
	 * @return CPPPackage the singleton of this package
	 * @see #createPackageContents()
	 * @see #initializePackageContents()
	 * @see #freeze()
	 */
	public static CPPPackage init() {
		// The flag is static, so it is shared by every caller of this class; once it is set, a
		// caller gets the package back from the global registry instead of building it again.
		if (isInited) {
			// The cast relies on the registry entry for this URI being this package, which the put
			// at the end of the first init() call stores.
			return (CPPPackage) EPackage.Registry.INSTANCE.getEPackage("http://www.ibm.com/xtools/2.0.0/cpp");
		}

		// Obtain or create and register package
		Object registeredCPPPackage = EPackage.Registry.INSTANCE.get("http://www.ibm.com/xtools/2.0.0/cpp");
		// The registry may hold something other than a CPPPackageImpl under this URI, such as a
		// descriptor; in that case a fresh instance is built, and the put below replaces that
		// entry with it.
		CPPPackageImpl theCPPPackage = registeredCPPPackage instanceof CPPPackageImpl ? (CPPPackageImpl) registeredCPPPackage : new CPPPackageImpl();

		// The flag is set before any contents are built, so a call to init() made while the build
		// below is still running takes the early branch above instead of starting a second build.
		isInited = true;

		// Create package meta-data objects
		theCPPPackage.createPackageContents();

		// Initialize created meta-data
		theCPPPackage.initializePackageContents();

		// Mark meta-data to indicate it can't be changed
		theCPPPackage.freeze();

		// Update the registry and return the package
		EPackage.Registry.INSTANCE.put("http://www.ibm.com/xtools/2.0.0/cpp", theCPPPackage);
		// The object returned is the one just stored in the registry, so the first caller and
		// later callers share one instance.
		return theCPPPackage;
	}

	/**
	 * Each EClass field starts null and is assigned once, in createPackageContents(). The getCPP
	 * accessors return these fields, and the feature accessors dereference them, so calling a
	 * feature accessor earlier throws a NullPointerException.
	 */
	private EClass cppBaseInitializerEClass = null;

	/**
	 * CPPNode extends CPPDocumentedElement, and CPPNamedNode, CPPExpression, CPPStatement and
	 * CPPDeclaration all extend CPPNode, so these four inherited features head the feature layout
	 * of most classes in the model.
	 */
	private EClass cppNodeEClass = null;

	private EClass cppDocumentedElementEClass = null;

	private EClass cppDataTypeEClass = null;

	private EClass cppNamedNodeEClass = null;

	private EClass cppExpressionEClass = null;

	private EClass cppHandlerBlockEClass = null;

	private EClass cppCompositeStatementEClass = null;

	private EClass cppStatementEClass = null;

	private EClass cppTryStatementEClass = null;

	private EClass cppThrowStatementEClass = null;

	private EClass cppGotoStatementEClass = null;

	private EClass cppLabeledStatementEClass = null;

	private EClass cppConditionalExpressionEClass = null;

	private EClass cppConditionalExpressionAlternateEClass = null;

	private EClass cppConditionalDeclarationEClass = null;

	/**
	 * CPPDeclaration holds six features shared by all its subclasses. Three of them are back
	 * pointers for containment lists in CPPSourceFile, CPPNamespace and CPPCompositeType.
	 */
	private EClass cppDeclarationEClass = null;

	private EClass cppSourceFileEClass = null;

	private EClass cppResourceEClass = null;

	private EClass cppContainerEClass = null;

	private EClass cppProjectEClass = null;

	private EClass cppNamespaceEClass = null;

	private EClass cppCompositeTypeEClass = null;

	private EClass cppUserDefinedTypeEClass = null;

	private EClass cppTemplateEClass = null;

	private EClass cppTemplateParameterEClass = null;

	private EClass cppInheritanceEClass = null;

	private EClass cppMacroEClass = null;

	private EClass cppBracketedElementEClass = null;

	private EClass cppConditionalDeclarationAlternateEClass = null;

	private EClass cppCastExpressionEClass = null;

	private EClass cppCompositeExpressionEClass = null;

	private EClass cppBreakEClass = null;

	private EClass cppContinueEClass = null;

	private EClass cppReturnEClass = null;

	private EClass cppStringLiteralEClass = null;

	private EClass cppBinaryEClass = null;

	private EClass cppParenthesizedEClass = null;

	private EClass cppUnaryEClass = null;

	private EClass cppRawExpressionEClass = null;

	private EClass cppFunctionCallEClass = null;

	private EClass cppUserExpressionEClass = null;

	private EClass cppExpressionStatementEClass = null;

	private EClass cppDoLoopEClass = null;

	private EClass cppFolderEClass = null;

	private EClass cppIncludeEClass = null;

	private EClass cppUsingDeclarationEClass = null;

	private EClass cppForwardDeclarationEClass = null;

	private EClass cppPrimitiveTypeEClass = null;

	private EClass cppFunctionEClass = null;

	private EClass cppFunctionParameterEClass = null;

	private EClass cppVariableEClass = null;

	private EClass cppEnumEClass = null;

	private EClass cppEnumLiteralEClass = null;

	private EClass cppTypedefEClass = null;

	private EClass cppTemplateTypeParameterEClass = null;

	private EClass cppConstructorEClass = null;

	private EClass cppPartInitializerEClass = null;

	private EClass cppUserCodeEClass = null;

	private EClass cppTemplateValueParameterEClass = null;

	private EClass cppTemplateTemplateParameterEClass = null;

	private EClass cppTemplateParameterBindingEClass = null;

	private EClass cppVolatileTypeEClass = null;

	private EClass cppConstructedTypeEClass = null;

	private EClass cppReferenceTypeEClass = null;

	private EClass cppPointerTypeEClass = null;

	private EClass cppArrayTypeEClass = null;

	private EClass cppTemplateInstantiationEClass = null;

	private EClass cppUsingDirectiveEClass = null;

	private EClass cppWorkspaceEClass = null;

	private EClass cppForLoopEClass = null;

	private EClass cppWhileLoopEClass = null;

	private EClass cppIfStatementEClass = null;

	private EClass cppConditionalEClass = null;

	private EClass cppSwitchStatementEClass = null;

	private EClass cppCaseLabelEClass = null;

	private EClass cppDefaultLabelEClass = null;

	private EClass cppFunctionTypeEClass = null;

	private EClass cppPragmaEClass = null;

	private EClass cppUserDeclarationEClass = null;

	private EClass cppConstTypeEClass = null;

	private EClass cppElaboratedTypeEClass = null;

	private EClass cppQualifiedTypeEClass = null;

	private EClass cppTernaryEClass = null;

	private EClass cppNativeTypeEClass = null;

	private EClass cppTypeAliasEClass = null;

	/**
	 * The seven EEnum fields follow the same two steps as the EClass fields: the objects appear in
	 * createPackageContents(), and their literals are added only in initializePackageContents().
	 */
	private EEnum cppCastStyleEEnum = null;

	private EEnum cppElaboratedTypeKindEEnum = null;

	private EEnum cppConditionalKindEEnum = null;

	private EEnum cppCompositeTypeKindEEnum = null;

	private EEnum cppVisibilityEEnum = null;

	private EEnum cppBasicDataTypesEEnum = null;

	private EEnum cppInlineKindEEnum = null;

	public EClass getCPPBaseInitializer() {
		return cppBaseInitializerEClass;
	}

	/**
	 * Feature accessors index the class's local feature list, which holds only the features
	 * created for this class, in creation order. Index 0 here is the reference created with ID 4.
	 * IDs 0 to 3 belong to inherited documentation and node features, which are not in this list.
	 * Reordering the create calls would silently change what each index returns.
	 */
	public EReference getCPPBaseInitializer_Base() {
		return (EReference) cppBaseInitializerEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Index 1 is the second feature created for the class, the one with ID 5. The cast to
	 * EReference holds only because that slot was made with createEReference.
	 */
	public EReference getCPPBaseInitializer_Actuals() {
		return (EReference) cppBaseInitializerEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPNode() {
		return cppNodeEClass;
	}

	/**
	 * CPPNode's local list holds only its own two attributes, so index 0 is the one created with
	 * ID 2. The inherited documentation attributes, with IDs 0 and 1, are not in this list.
	 */
	public EAttribute getCPPNode_SourceElement() {
		return (EAttribute) cppNodeEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPNode_Extension() {
		return (EAttribute) cppNodeEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPDocumentedElement() {
		return cppDocumentedElementEClass;
	}

	/**
	 * CPPDocumentedElement has no supertype, so its local index and feature ID are the same: index
	 * 0 is ID 0 and index 1 is ID 1.
	 */
	public EAttribute getCPPDocumentedElement_HeaderDocumentation() {
		return (EAttribute) cppDocumentedElementEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPDocumentedElement_BodyDocumentation() {
		return (EAttribute) cppDocumentedElementEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPDataType() {
		return cppDataTypeEClass;
	}

	public EClass getCPPNamedNode() {
		return cppNamedNodeEClass;
	}

	/**
	 * Index 0 maps to feature ID 4, because a named node first inherits two documentation features
	 * and two node features. Its name has bounds 1..1 in the metadata.
	 */
	public EAttribute getCPPNamedNode_Name() {
		return (EAttribute) cppNamedNodeEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPNamedNode_Attributes() {
		return (EAttribute) cppNamedNodeEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPExpression() {
		return cppExpressionEClass;
	}

	public EClass getCPPHandlerBlock() {
		return cppHandlerBlockEClass;
	}

	public EAttribute getCPPHandlerBlock_ExceptionName() {
		return (EAttribute) cppHandlerBlockEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * The handler block's local list holds only exceptionName and exceptionType. Index 1 is the
	 * reference with ID 6, after the inherited body at ID 4 and exceptionName at ID 5.
	 */
	public EReference getCPPHandlerBlock_ExceptionType() {
		return (EReference) cppHandlerBlockEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPCompositeStatement() {
		return cppCompositeStatementEClass;
	}

	public EReference getCPPCompositeStatement_Body() {
		return (EReference) cppCompositeStatementEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPStatement() {
		return cppStatementEClass;
	}

	public EClass getCPPTryStatement() {
		return cppTryStatementEClass;
	}

	/**
	 * A try statement adds one local feature, so index 0 is handlers, with ID 5. The inherited
	 * body keeps ID 4 and is read through getCPPCompositeStatement_Body().
	 */
	public EReference getCPPTryStatement_Handlers() {
		return (EReference) cppTryStatementEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPThrowStatement() {
		return cppThrowStatementEClass;
	}

	public EReference getCPPThrowStatement_Expression() {
		return (EReference) cppThrowStatementEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPGotoStatement() {
		return cppGotoStatementEClass;
	}

	public EAttribute getCPPGotoStatement_Label() {
		return (EAttribute) cppGotoStatementEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPLabeledStatement() {
		return cppLabeledStatementEClass;
	}

	public EAttribute getCPPLabeledStatement_Label() {
		return (EAttribute) cppLabeledStatementEClass.getEStructuralFeatures().get(0);
	}

	public EReference getCPPLabeledStatement_Statement() {
		return (EReference) cppLabeledStatementEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPConditionalExpression() {
		return cppConditionalExpressionEClass;
	}

	public EReference getCPPConditionalExpression_Alternates() {
		return (EReference) cppConditionalExpressionEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPConditionalExpressionAlternate() {
		return cppConditionalExpressionAlternateEClass;
	}

	/**
	 * The expression alternate has no supertype, so its indices 0, 1 and 2 equal the feature IDs
	 * passed to the create calls for kind, condition and expressions.
	 */
	public EAttribute getCPPConditionalExpressionAlternate_Kind() {
		return (EAttribute) cppConditionalExpressionAlternateEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPConditionalExpressionAlternate_Condition() {
		return (EAttribute) cppConditionalExpressionAlternateEClass.getEStructuralFeatures().get(1);
	}

	public EReference getCPPConditionalExpressionAlternate_Expressions() {
		return (EReference) cppConditionalExpressionAlternateEClass.getEStructuralFeatures().get(2);
	}

	public EClass getCPPConditionalDeclaration() {
		return cppConditionalDeclarationEClass;
	}

	public EReference getCPPConditionalDeclaration_Alternates() {
		return (EReference) cppConditionalDeclarationEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPDeclaration() {
		return cppDeclarationEClass;
	}

	/**
	 * Declaration features sit at local indices 0 to 5 but carry IDs 4 to 9. Each cast must match
	 * how that slot was created, and the kinds alternate: a reference, two attributes, two
	 * references, then an attribute.
	 */
	public EReference getCPPDeclaration_SourceFile() {
		return (EReference) cppDeclarationEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPDeclaration_InHeader() {
		return (EAttribute) cppDeclarationEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getCPPDeclaration_InBody() {
		return (EAttribute) cppDeclarationEClass.getEStructuralFeatures().get(2);
	}

	public EReference getCPPDeclaration_Namespace() {
		return (EReference) cppDeclarationEClass.getEStructuralFeatures().get(3);
	}

	public EReference getCPPDeclaration_OwnerType() {
		return (EReference) cppDeclarationEClass.getEStructuralFeatures().get(4);
	}

	public EAttribute getCPPDeclaration_Visibility() {
		return (EAttribute) cppDeclarationEClass.getEStructuralFeatures().get(5);
	}

	public EClass getCPPSourceFile() {
		return cppSourceFileEClass;
	}

	/**
	 * Source file indices 0 to 3 map to IDs 7 to 10. The seven inherited features are six from
	 * CPPNamedNode plus the container reference of CPPResource.
	 */
	public EAttribute getCPPSourceFile_BodyExtension() {
		return (EAttribute) cppSourceFileEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPSourceFile_HeaderExtension() {
		return (EAttribute) cppSourceFileEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getCPPSourceFile_HeaderProtectionMacro() {
		return (EAttribute) cppSourceFileEClass.getEStructuralFeatures().get(2);
	}

	public EReference getCPPSourceFile_Declarations() {
		return (EReference) cppSourceFileEClass.getEStructuralFeatures().get(3);
	}

	public EClass getCPPResource() {
		return cppResourceEClass;
	}

	/**
	 * Index 0 is the container reference, with ID 6. It is the seventh feature a resource carries,
	 * which is why source-file and container features start at 7.
	 */
	public EReference getCPPResource_Container() {
		return (EReference) cppResourceEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPContainer() {
		return cppContainerEClass;
	}

	public EReference getCPPContainer_Resources() {
		return (EReference) cppContainerEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPProject() {
		return cppProjectEClass;
	}

	public EClass getCPPNamespace() {
		return cppNamespaceEClass;
	}

	/**
	 * The namespace's one local feature has ID 12. Ten features come from CPPDeclaration and two
	 * more from CPPNamedNode; the CPPNode ancestry the two share is counted once.
	 */
	public EReference getCPPNamespace_NamespaceMembers() {
		return (EReference) cppNamespaceEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPCompositeType() {
		return cppCompositeTypeEClass;
	}

	/**
	 * Kind, bases, final, localMacros and typeMembers sit at indices 0 to 4 with IDs 13 to 17. The
	 * thirteen earlier IDs are ten declaration features, name and attributes from the named-node
	 * path, and templateFormals.
	 */
	public EAttribute getCPPCompositeType_Kind() {
		return (EAttribute) cppCompositeTypeEClass.getEStructuralFeatures().get(0);
	}

	public EReference getCPPCompositeType_Bases() {
		return (EReference) cppCompositeTypeEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getCPPCompositeType_Final() {
		return (EAttribute) cppCompositeTypeEClass.getEStructuralFeatures().get(2);
	}

	public EReference getCPPCompositeType_LocalMacros() {
		return (EReference) cppCompositeTypeEClass.getEStructuralFeatures().get(3);
	}

	public EReference getCPPCompositeType_TypeMembers() {
		return (EReference) cppCompositeTypeEClass.getEStructuralFeatures().get(4);
	}

	public EClass getCPPUserDefinedType() {
		return cppUserDefinedTypeEClass;
	}

	public EClass getCPPTemplate() {
		return cppTemplateEClass;
	}

	/**
	 * CPPTemplate has no supertype, so templateFormals is both index 0 and ID 0 here. In
	 * CPPFunction's full feature list the same feature comes sixteenth, at position 16.
	 */
	public EReference getCPPTemplate_TemplateFormals() {
		return (EReference) cppTemplateEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPTemplateParameter() {
		return cppTemplateParameterEClass;
	}

	public EClass getCPPInheritance() {
		return cppInheritanceEClass;
	}

	public EReference getCPPInheritance_Base() {
		return (EReference) cppInheritanceEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPInheritance_Virtual() {
		return (EAttribute) cppInheritanceEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getCPPInheritance_Visibility() {
		return (EAttribute) cppInheritanceEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getCPPInheritance_Documentation() {
		return (EAttribute) cppInheritanceEClass.getEStructuralFeatures().get(3);
	}

	public EClass getCPPMacro() {
		return cppMacroEClass;
	}

	/**
	 * The macro's single local feature has ID 16. Ten declaration features, two named-node
	 * features and four bracketed-element features come first, in the supertype order set in
	 * initializePackageContents().
	 */
	public EAttribute getCPPMacro_Replacement() {
		return (EAttribute) cppMacroEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPBracketedElement() {
		return cppBracketedElementEClass;
	}

	/**
	 * With no supertype, the four text attributes sit at indices and IDs 0 to 3. Subclasses such
	 * as CPPMacro and CPPFunction inherit them at later positions.
	 */
	public EAttribute getCPPBracketedElement_HeaderPreface() {
		return (EAttribute) cppBracketedElementEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPBracketedElement_HeaderEnding() {
		return (EAttribute) cppBracketedElementEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getCPPBracketedElement_BodyPreface() {
		return (EAttribute) cppBracketedElementEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getCPPBracketedElement_BodyEnding() {
		return (EAttribute) cppBracketedElementEClass.getEStructuralFeatures().get(3);
	}

	public EClass getCPPConditionalDeclarationAlternate() {
		return cppConditionalDeclarationAlternateEClass;
	}

	public EAttribute getCPPConditionalDeclarationAlternate_Kind() {
		return (EAttribute) cppConditionalDeclarationAlternateEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPConditionalDeclarationAlternate_Condition() {
		return (EAttribute) cppConditionalDeclarationAlternateEClass.getEStructuralFeatures().get(1);
	}

	public EReference getCPPConditionalDeclarationAlternate_Declarations() {
		return (EReference) cppConditionalDeclarationAlternateEClass.getEStructuralFeatures().get(2);
	}

	public EClass getCPPCastExpression() {
		return cppCastExpressionEClass;
	}

	/**
	 * Cast expression indices 0 to 2 map to IDs 4 to 6, after the four features every
	 * CPPExpression inherits from CPPNode and CPPDocumentedElement.
	 */
	public EAttribute getCPPCastExpression_CastStyle() {
		return (EAttribute) cppCastExpressionEClass.getEStructuralFeatures().get(0);
	}

	public EReference getCPPCastExpression_Type() {
		return (EReference) cppCastExpressionEClass.getEStructuralFeatures().get(1);
	}

	public EReference getCPPCastExpression_Expression() {
		return (EReference) cppCastExpressionEClass.getEStructuralFeatures().get(2);
	}

	public EClass getCPPCompositeExpression() {
		return cppCompositeExpressionEClass;
	}

	public EReference getCPPCompositeExpression_Expressions() {
		return (EReference) cppCompositeExpressionEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPBreak() {
		return cppBreakEClass;
	}

	public EClass getCPPContinue() {
		return cppContinueEClass;
	}

	public EClass getCPPReturn() {
		return cppReturnEClass;
	}

	public EReference getCPPReturn_Value() {
		return (EReference) cppReturnEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPStringLiteral() {
		return cppStringLiteralEClass;
	}

	public EAttribute getCPPStringLiteral_String() {
		return (EAttribute) cppStringLiteralEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPBinary() {
		return cppBinaryEClass;
	}

	/**
	 * Binary indices follow creation order: left, spaceBeforeOperator, operator,
	 * spaceAfterOperator, right. The two references are therefore at indices 0 and 4, with the
	 * three attributes between them.
	 */
	public EReference getCPPBinary_Left() {
		return (EReference) cppBinaryEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPBinary_SpaceBeforeOperator() {
		return (EAttribute) cppBinaryEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getCPPBinary_Operator() {
		return (EAttribute) cppBinaryEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getCPPBinary_SpaceAfterOperator() {
		return (EAttribute) cppBinaryEClass.getEStructuralFeatures().get(3);
	}

	public EReference getCPPBinary_Right() {
		return (EReference) cppBinaryEClass.getEStructuralFeatures().get(4);
	}

	public EClass getCPPParenthesized() {
		return cppParenthesizedEClass;
	}

	public EReference getCPPParenthesized_Expression() {
		return (EReference) cppParenthesizedEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPUnary() {
		return cppUnaryEClass;
	}

	/**
	 * The unary expression creates its operator attribute before its expression reference, so
	 * index 0 is an attribute and index 1 a reference, the reverse of CPPBinary's first two slots.
	 */
	public EAttribute getCPPUnary_Operator() {
		return (EAttribute) cppUnaryEClass.getEStructuralFeatures().get(0);
	}

	public EReference getCPPUnary_Expression() {
		return (EReference) cppUnaryEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getCPPUnary_Postfix() {
		return (EAttribute) cppUnaryEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getCPPUnary_SpaceBetween() {
		return (EAttribute) cppUnaryEClass.getEStructuralFeatures().get(3);
	}

	public EClass getCPPRawExpression() {
		return cppRawExpressionEClass;
	}

	public EAttribute getCPPRawExpression_Text() {
		return (EAttribute) cppRawExpressionEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * A function call's name is a plain string attribute at index 0 with ID 4. The callee is
	 * stored only as text here, with no reference to a CPPFunction.
	 */
	public EClass getCPPFunctionCall() {
		return cppFunctionCallEClass;
	}

	public EAttribute getCPPFunctionCall_Name() {
		return (EAttribute) cppFunctionCallEClass.getEStructuralFeatures().get(0);
	}

	public EReference getCPPFunctionCall_Actuals() {
		return (EReference) cppFunctionCallEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPUserExpression() {
		return cppUserExpressionEClass;
	}

	public EAttribute getCPPUserExpression_Text() {
		return (EAttribute) cppUserExpressionEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPExpressionStatement() {
		return cppExpressionStatementEClass;
	}

	public EReference getCPPExpressionStatement_Expression() {
		return (EReference) cppExpressionStatementEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPDoLoop() {
		return cppDoLoopEClass;
	}

	public EReference getCPPDoLoop_Body() {
		return (EReference) cppDoLoopEClass.getEStructuralFeatures().get(0);
	}

	public EReference getCPPDoLoop_Condition() {
		return (EReference) cppDoLoopEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPFolder() {
		return cppFolderEClass;
	}

	public EClass getCPPInclude() {
		return cppIncludeEClass;
	}

	public EAttribute getCPPInclude_Filename() {
		return (EAttribute) cppIncludeEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPInclude_Quoted() {
		return (EAttribute) cppIncludeEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPUsingDeclaration() {
		return cppUsingDeclarationEClass;
	}

	public EAttribute getCPPUsingDeclaration_TargetName() {
		return (EAttribute) cppUsingDeclarationEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPForwardDeclaration() {
		return cppForwardDeclarationEClass;
	}

	public EReference getCPPForwardDeclaration_Type() {
		return (EReference) cppForwardDeclarationEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPPrimitiveType() {
		return cppPrimitiveTypeEClass;
	}

	/**
	 * The primitive type's five attributes have IDs 6 to 10, after the six features a data type
	 * inherits through CPPNamedNode. This class declares no references.
	 */
	public EAttribute getCPPPrimitiveType_BasicDataType() {
		return (EAttribute) cppPrimitiveTypeEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPPrimitiveType_Long() {
		return (EAttribute) cppPrimitiveTypeEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getCPPPrimitiveType_Short() {
		return (EAttribute) cppPrimitiveTypeEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getCPPPrimitiveType_Signed() {
		return (EAttribute) cppPrimitiveTypeEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getCPPPrimitiveType_Unsigned() {
		return (EAttribute) cppPrimitiveTypeEClass.getEStructuralFeatures().get(4);
	}

	public EClass getCPPFunction() {
		return cppFunctionEClass;
	}

	/**
	 * A function has nineteen local features at indices 0 to 18, with IDs 17 to 35. Indices 0 to 9
	 * are attributes, 10 to 14 references, and 15 to 18 attributes again, so each cast follows
	 * that split.
	 */
	public EAttribute getCPPFunction_InlineKind() {
		return (EAttribute) cppFunctionEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPFunction_Const() {
		return (EAttribute) cppFunctionEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getCPPFunction_Explicit() {
		return (EAttribute) cppFunctionEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getCPPFunction_Extern() {
		return (EAttribute) cppFunctionEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getCPPFunction_Friend() {
		return (EAttribute) cppFunctionEClass.getEStructuralFeatures().get(4);
	}

	public EAttribute getCPPFunction_PureVirtual() {
		return (EAttribute) cppFunctionEClass.getEStructuralFeatures().get(5);
	}

	public EAttribute getCPPFunction_Static() {
		return (EAttribute) cppFunctionEClass.getEStructuralFeatures().get(6);
	}

	public EAttribute getCPPFunction_Virtual() {
		return (EAttribute) cppFunctionEClass.getEStructuralFeatures().get(7);
	}

	public EAttribute getCPPFunction_Volatile() {
		return (EAttribute) cppFunctionEClass.getEStructuralFeatures().get(8);
	}

	public EAttribute getCPPFunction_Prefix() {
		return (EAttribute) cppFunctionEClass.getEStructuralFeatures().get(9);
	}

	public EReference getCPPFunction_ReturnType() {
		return (EReference) cppFunctionEClass.getEStructuralFeatures().get(10);
	}

	public EReference getCPPFunction_Parameters() {
		return (EReference) cppFunctionEClass.getEStructuralFeatures().get(11);
	}

	public EReference getCPPFunction_Exceptions() {
		return (EReference) cppFunctionEClass.getEStructuralFeatures().get(12);
	}

	public EReference getCPPFunction_Body() {
		return (EReference) cppFunctionEClass.getEStructuralFeatures().get(13);
	}

	public EReference getCPPFunction_LocalMacros() {
		return (EReference) cppFunctionEClass.getEStructuralFeatures().get(14);
	}

	public EAttribute getCPPFunction_Clinkage() {
		return (EAttribute) cppFunctionEClass.getEStructuralFeatures().get(15);
	}

	public EAttribute getCPPFunction_Final() {
		return (EAttribute) cppFunctionEClass.getEStructuralFeatures().get(16);
	}

	public EAttribute getCPPFunction_AfterDeclarationComment() {
		return (EAttribute) cppFunctionEClass.getEStructuralFeatures().get(17);
	}

	/**
	 * This is the last local feature, index 18 with ID 35, so CPPConstructor's own features begin
	 * at ID 36.
	 */
	public EAttribute getCPPFunction_Noexcept() {
		return (EAttribute) cppFunctionEClass.getEStructuralFeatures().get(18);
	}

	public EClass getCPPFunctionParameter() {
		return cppFunctionParameterEClass;
	}

	public EReference getCPPFunctionParameter_Type() {
		return (EReference) cppFunctionParameterEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPFunctionParameter_DefaultValue() {
		return (EAttribute) cppFunctionParameterEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPVariable() {
		return cppVariableEClass;
	}

	/**
	 * Variable indices 0 to 7 carry IDs 16 to 23. The extra CPPStatement supertype adds no IDs,
	 * because everything it inherits comes from CPPNode, which is already counted through
	 * CPPDeclaration.
	 */
	public EAttribute getCPPVariable_ConstructInstance() {
		return (EAttribute) cppVariableEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPVariable_DefinitionInHeader() {
		return (EAttribute) cppVariableEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getCPPVariable_Extern() {
		return (EAttribute) cppVariableEClass.getEStructuralFeatures().get(2);
	}

	public EAttribute getCPPVariable_Mutable() {
		return (EAttribute) cppVariableEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getCPPVariable_Static() {
		return (EAttribute) cppVariableEClass.getEStructuralFeatures().get(4);
	}

	public EReference getCPPVariable_Type() {
		return (EReference) cppVariableEClass.getEStructuralFeatures().get(5);
	}

	public EReference getCPPVariable_InitialValue() {
		return (EReference) cppVariableEClass.getEStructuralFeatures().get(6);
	}

	public EAttribute getCPPVariable_BitFieldSize() {
		return (EAttribute) cppVariableEClass.getEStructuralFeatures().get(7);
	}

	public EClass getCPPEnum() {
		return cppEnumEClass;
	}

	/**
	 * Literals is index 0 with ID 12. It is the containment end of the pair whose other end
	 * getCPPEnumLiteral_Enum() returns.
	 */
	public EReference getCPPEnum_Literals() {
		return (EReference) cppEnumEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPEnum_Scoped() {
		return (EAttribute) cppEnumEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getCPPEnum_Type() {
		return (EAttribute) cppEnumEClass.getEStructuralFeatures().get(2);
	}

	public EClass getCPPEnumLiteral() {
		return cppEnumLiteralEClass;
	}

	public EAttribute getCPPEnumLiteral_Value() {
		return (EAttribute) cppEnumLiteralEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * Index 1, ID 11. It follows value at ID 10, which comes after six named-node features and
	 * four bracketed-element features.
	 */
	public EReference getCPPEnumLiteral_Enum() {
		return (EReference) cppEnumLiteralEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPTypedef() {
		return cppTypedefEClass;
	}

	public EReference getCPPTypedef_Type() {
		return (EReference) cppTypedefEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPTemplateTypeParameter() {
		return cppTemplateTypeParameterEClass;
	}

	public EReference getCPPTemplateTypeParameter_DefaultType() {
		return (EReference) cppTemplateTypeParameterEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPConstructor() {
		return cppConstructorEClass;
	}

	/**
	 * The constructor's local list holds only its three initializer references, so index 0 is ID
	 * 36. The nineteen function features it inherits are reached through the getCPPFunction_
	 * accessors.
	 */
	public EReference getCPPConstructor_BaseInitializers() {
		return (EReference) cppConstructorEClass.getEStructuralFeatures().get(0);
	}

	public EReference getCPPConstructor_PartInitializers() {
		return (EReference) cppConstructorEClass.getEStructuralFeatures().get(1);
	}

	public EReference getCPPConstructor_RawInitializer() {
		return (EReference) cppConstructorEClass.getEStructuralFeatures().get(2);
	}

	public EClass getCPPPartInitializer() {
		return cppPartInitializerEClass;
	}

	public EAttribute getCPPPartInitializer_PartName() {
		return (EAttribute) cppPartInitializerEClass.getEStructuralFeatures().get(0);
	}

	public EReference getCPPPartInitializer_Actuals() {
		return (EReference) cppPartInitializerEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPUserCode() {
		return cppUserCodeEClass;
	}

	public EAttribute getCPPUserCode_Text() {
		return (EAttribute) cppUserCodeEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPTemplateValueParameter() {
		return cppTemplateValueParameterEClass;
	}

	public EReference getCPPTemplateValueParameter_Type() {
		return (EReference) cppTemplateValueParameterEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPTemplateValueParameter_DefaultValue() {
		return (EAttribute) cppTemplateValueParameterEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPTemplateTemplateParameter() {
		return cppTemplateTemplateParameterEClass;
	}

	public EClass getCPPTemplateParameterBinding() {
		return cppTemplateParameterBindingEClass;
	}

	public EAttribute getCPPTemplateParameterBinding_ValueLiteral() {
		return (EAttribute) cppTemplateParameterBindingEClass.getEStructuralFeatures().get(0);
	}

	public EReference getCPPTemplateParameterBinding_Type() {
		return (EReference) cppTemplateParameterBindingEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPVolatileType() {
		return cppVolatileTypeEClass;
	}

	public EClass getCPPConstructedType() {
		return cppConstructedTypeEClass;
	}

	/**
	 * basicType is the only local feature of the abstract constructed type, with ID 6. The
	 * pointer, reference, const and volatile subclasses add nothing to it.
	 */
	public EReference getCPPConstructedType_BasicType() {
		return (EReference) cppConstructedTypeEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPReferenceType() {
		return cppReferenceTypeEClass;
	}

	public EClass getCPPPointerType() {
		return cppPointerTypeEClass;
	}

	public EClass getCPPArrayType() {
		return cppArrayTypeEClass;
	}

	/**
	 * Array size has ID 7, one past the inherited basicType, and is typed as a string rather than
	 * a number.
	 */
	public EAttribute getCPPArrayType_Size() {
		return (EAttribute) cppArrayTypeEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPTemplateInstantiation() {
		return cppTemplateInstantiationEClass;
	}

	public EReference getCPPTemplateInstantiation_TemplateActuals() {
		return (EReference) cppTemplateInstantiationEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPUsingDirective() {
		return cppUsingDirectiveEClass;
	}

	public EAttribute getCPPUsingDirective_TargetNamespace() {
		return (EAttribute) cppUsingDirectiveEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPWorkspace() {
		return cppWorkspaceEClass;
	}

	public EClass getCPPForLoop() {
		return cppForLoopEClass;
	}

	/**
	 * Index 0 of the for loop is its own initializer, with ID 6. The body and condition it
	 * inherits from CPPWhileLoop hold IDs 4 and 5.
	 */
	public EReference getCPPForLoop_Initializer() {
		return (EReference) cppForLoopEClass.getEStructuralFeatures().get(0);
	}

	public EReference getCPPForLoop_Increment() {
		return (EReference) cppForLoopEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPWhileLoop() {
		return cppWhileLoopEClass;
	}

	public EReference getCPPWhileLoop_Body() {
		return (EReference) cppWhileLoopEClass.getEStructuralFeatures().get(0);
	}

	public EReference getCPPWhileLoop_Condition() {
		return (EReference) cppWhileLoopEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPIfStatement() {
		return cppIfStatementEClass;
	}

	/**
	 * Conditionals at index 0 and else at index 1 are both containment references.
	 */
	public EReference getCPPIfStatement_Conditionals() {
		return (EReference) cppIfStatementEClass.getEStructuralFeatures().get(0);
	}

	public EReference getCPPIfStatement_Else() {
		return (EReference) cppIfStatementEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPConditional() {
		return cppConditionalEClass;
	}

	public EReference getCPPConditional_Body() {
		return (EReference) cppConditionalEClass.getEStructuralFeatures().get(0);
	}

	public EReference getCPPConditional_Condition() {
		return (EReference) cppConditionalEClass.getEStructuralFeatures().get(1);
	}

	public EClass getCPPSwitchStatement() {
		return cppSwitchStatementEClass;
	}

	public EReference getCPPSwitchStatement_Expression() {
		return (EReference) cppSwitchStatementEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPCaseLabel() {
		return cppCaseLabelEClass;
	}

	public EReference getCPPCaseLabel_Expression() {
		return (EReference) cppCaseLabelEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPDefaultLabel() {
		return cppDefaultLabelEClass;
	}

	public EClass getCPPFunctionType() {
		return cppFunctionTypeEClass;
	}

	public EAttribute getCPPFunctionType_Const() {
		return (EAttribute) cppFunctionTypeEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getCPPFunctionType_Volatile() {
		return (EAttribute) cppFunctionTypeEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * The function type mixes kinds. Indices 0 and 1 are the const and volatile attributes, and
	 * indices 2 to 4 are the context, parameters and exceptions references, with IDs 7 to 11.
	 */
	public EReference getCPPFunctionType_Context() {
		return (EReference) cppFunctionTypeEClass.getEStructuralFeatures().get(2);
	}

	public EReference getCPPFunctionType_Parameters() {
		return (EReference) cppFunctionTypeEClass.getEStructuralFeatures().get(3);
	}

	public EReference getCPPFunctionType_Exceptions() {
		return (EReference) cppFunctionTypeEClass.getEStructuralFeatures().get(4);
	}

	public EClass getCPPPragma() {
		return cppPragmaEClass;
	}

	public EAttribute getCPPPragma_Directive() {
		return (EAttribute) cppPragmaEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPUserDeclaration() {
		return cppUserDeclarationEClass;
	}

	public EAttribute getCPPUserDeclaration_Text() {
		return (EAttribute) cppUserDeclarationEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPConstType() {
		return cppConstTypeEClass;
	}

	public EClass getCPPElaboratedType() {
		return cppElaboratedTypeEClass;
	}

	public EAttribute getCPPElaboratedType_Kind() {
		return (EAttribute) cppElaboratedTypeEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPQualifiedType() {
		return cppQualifiedTypeEClass;
	}

	public EAttribute getCPPQualifiedType_MemberName() {
		return (EAttribute) cppQualifiedTypeEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPTernary() {
		return cppTernaryEClass;
	}

	/**
	 * The ternary's three references at indices 0 to 2 are named condition, true and false, with
	 * IDs 4 to 6.
	 */
	public EReference getCPPTernary_Condition() {
		return (EReference) cppTernaryEClass.getEStructuralFeatures().get(0);
	}

	public EReference getCPPTernary_True() {
		return (EReference) cppTernaryEClass.getEStructuralFeatures().get(1);
	}

	public EReference getCPPTernary_False() {
		return (EReference) cppTernaryEClass.getEStructuralFeatures().get(2);
	}

	public EClass getCPPNativeType() {
		return cppNativeTypeEClass;
	}

	public EAttribute getCPPNativeType_Type() {
		return (EAttribute) cppNativeTypeEClass.getEStructuralFeatures().get(0);
	}

	public EClass getCPPTypeAlias() {
		return cppTypeAliasEClass;
	}

	/**
	 * The type alias's single attribute has ID 13, the same starting point as CPPCompositeType.
	 * Both combine CPPDeclaration, CPPUserDefinedType and CPPTemplate in that order.
	 */
	public EAttribute getCPPTypeAlias_Type() {
		return (EAttribute) cppTypeAliasEClass.getEStructuralFeatures().get(0);
	}

	/**
	 * The enum getters return the cached EEnum. The object exists after createPackageContents(),
	 * but its literals exist only after initializePackageContents().
	 */
	public EEnum getCPPCastStyle() {
		return cppCastStyleEEnum;
	}

	public EEnum getCPPElaboratedTypeKind() {
		return cppElaboratedTypeKindEEnum;
	}

	public EEnum getCPPConditionalKind() {
		return cppConditionalKindEEnum;
	}

	public EEnum getCPPCompositeTypeKind() {
		return cppCompositeTypeKindEEnum;
	}

	public EEnum getCPPVisibility() {
		return cppVisibilityEEnum;
	}

	public EEnum getCPPBasicDataTypes() {
		return cppBasicDataTypesEEnum;
	}

	public EEnum getCPPInlineKind() {
		return cppInlineKindEEnum;
	}

	/**
	 * Returns the factory given to the superclass constructor, cast to the model's factory
	 * interface.
	 */
	public CPPFactory getCPPFactory() {
		return (CPPFactory) getEFactoryInstance();
	}

	/**
	 * This variable holds whether the package contents have been created. It is private to prevent outside access.
	 */
	private boolean isCreated = false;

	/**
	 * Creates the meta-model objects for the package. This method is guarded to have no affect on any invocation but its first.
	 */
	public void createPackageContents() {
		// The class IDs and fields must be assigned once per instance, because the getters and
		// initializePackageContents() work on those exact objects.
		if (isCreated) {
			return;
		}
		// The flag is set before any object is made, so if an exception stops the build partway,
		// later calls return here without retrying and some fields stay null.
		isCreated = true;

		// Create classes and their features
		cppBaseInitializerEClass = createEClass(0);
		// The class IDs passed to createEClass run from 0 to 85 in this order. The number in each
		// feature call is the feature's ID within its class, with inherited features counted
		// first. Base initializer extends CPPNode, which brings IDs 0 to 3, so its two references
		// are 4 and 5.
		createEReference(cppBaseInitializerEClass, 4);
		createEReference(cppBaseInitializerEClass, 5);

		cppNodeEClass = createEClass(1);
		// CPPNode's attributes start at 2, because its supertype CPPDocumentedElement holds IDs 0
		// and 1.
		createEAttribute(cppNodeEClass, 2);
		createEAttribute(cppNodeEClass, 3);

		cppDocumentedElementEClass = createEClass(2);
		// With no supertype, the two documentation attributes take IDs 0 and 1, and every subclass
		// counts them first.
		createEAttribute(cppDocumentedElementEClass, 0);
		createEAttribute(cppDocumentedElementEClass, 1);

		// The abstract data type adds no features; its six inherited ones come through
		// CPPNamedNode.
		cppDataTypeEClass = createEClass(3);

		cppNamedNodeEClass = createEClass(4);
		// Name and attributes take IDs 4 and 5, after the four features of CPPNode and its
		// documentation supertype.
		createEAttribute(cppNamedNodeEClass, 4);
		createEAttribute(cppNamedNodeEClass, 5);

		// Expression and statement, class 8, are abstract and add no features. A class that
		// extends only one of them therefore starts its own features at ID 4.
		cppExpressionEClass = createEClass(5);

		cppHandlerBlockEClass = createEClass(6);
		// The handler block extends the composite statement, whose body reference holds ID 4, so
		// its own features are 5 and 6.
		createEAttribute(cppHandlerBlockEClass, 5);
		createEReference(cppHandlerBlockEClass, 6);

		cppCompositeStatementEClass = createEClass(7);
		createEReference(cppCompositeStatementEClass, 4);

		cppStatementEClass = createEClass(8);

		cppTryStatementEClass = createEClass(9);
		// The try statement also extends the composite statement, so its handlers reference takes
		// ID 5.
		createEReference(cppTryStatementEClass, 5);

		cppThrowStatementEClass = createEClass(10);
		createEReference(cppThrowStatementEClass, 4);

		cppGotoStatementEClass = createEClass(11);
		createEAttribute(cppGotoStatementEClass, 4);

		cppLabeledStatementEClass = createEClass(12);
		createEAttribute(cppLabeledStatementEClass, 4);
		createEReference(cppLabeledStatementEClass, 5);

		cppConditionalExpressionEClass = createEClass(13);
		createEReference(cppConditionalExpressionEClass, 4);

		cppConditionalExpressionAlternateEClass = createEClass(14);
		// The expression alternate has no supertype, so kind, condition and expressions take IDs 0
		// to 2.
		createEAttribute(cppConditionalExpressionAlternateEClass, 0);
		createEAttribute(cppConditionalExpressionAlternateEClass, 1);
		createEReference(cppConditionalExpressionAlternateEClass, 2);

		cppConditionalDeclarationEClass = createEClass(15);
		// Conditional declaration extends CPPDeclaration, which carries ten features (four
		// inherited and six of its own), so alternates takes ID 10.
		createEReference(cppConditionalDeclarationEClass, 10);

		cppDeclarationEClass = createEClass(16);
		// The declaration's six features take IDs 4 to 9, after CPPNode's four, in the order
		// sourceFile, inHeader, inBody, namespace, ownerType, visibility.
		createEReference(cppDeclarationEClass, 4);
		createEAttribute(cppDeclarationEClass, 5);
		createEAttribute(cppDeclarationEClass, 6);
		createEReference(cppDeclarationEClass, 7);
		createEReference(cppDeclarationEClass, 8);
		createEAttribute(cppDeclarationEClass, 9);

		cppSourceFileEClass = createEClass(17);
		// Source file features take IDs 7 to 10. CPPResource has six features from CPPNamedNode
		// plus its container at ID 6.
		createEAttribute(cppSourceFileEClass, 7);
		createEAttribute(cppSourceFileEClass, 8);
		createEAttribute(cppSourceFileEClass, 9);
		createEReference(cppSourceFileEClass, 10);

		cppResourceEClass = createEClass(18);
		// Resource extends the named node, so container is ID 6.
		createEReference(cppResourceEClass, 6);

		cppContainerEClass = createEClass(19);
		// Container extends resource, so resources is ID 7. Project, folder and workspace, classes
		// 20, 44 and 69, add no features.
		createEReference(cppContainerEClass, 7);

		cppProjectEClass = createEClass(20);

		cppNamespaceEClass = createEClass(21);
		// Namespace extends both CPPDeclaration and CPPNamedNode. Their shared CPPNode ancestry is
		// counted once, giving 10 plus 2, so namespaceMembers is ID 12.
		createEReference(cppNamespaceEClass, 12);

		cppCompositeTypeEClass = createEClass(22);
		// Composite type features run from 13 to 17. Before them come ten declaration features,
		// name and attributes from the named-node path through CPPUserDefinedType and CPPDataType,
		// and templateFormals from CPPTemplate.
		createEAttribute(cppCompositeTypeEClass, 13);
		createEReference(cppCompositeTypeEClass, 14);
		createEAttribute(cppCompositeTypeEClass, 15);
		createEReference(cppCompositeTypeEClass, 16);
		createEReference(cppCompositeTypeEClass, 17);

		cppUserDefinedTypeEClass = createEClass(23);

		cppTemplateEClass = createEClass(24);
		// Template has no supertype, so templateFormals is ID 0 within it.
		createEReference(cppTemplateEClass, 0);

		cppTemplateParameterEClass = createEClass(25);

		cppInheritanceEClass = createEClass(26);
		// Inheritance extends CPPNode directly, so base, virtual, visibility and documentation
		// take IDs 4 to 7.
		createEReference(cppInheritanceEClass, 4);
		createEAttribute(cppInheritanceEClass, 5);
		createEAttribute(cppInheritanceEClass, 6);
		createEAttribute(cppInheritanceEClass, 7);

		cppMacroEClass = createEClass(27);
		// The macro's replacement is ID 16. Ten declaration features, two named-node features and
		// four bracketed-element features come first.
		createEAttribute(cppMacroEClass, 16);

		cppBracketedElementEClass = createEClass(28);
		// The bracketed element has no supertype, so its four attributes are IDs 0 to 3.
		createEAttribute(cppBracketedElementEClass, 0);
		createEAttribute(cppBracketedElementEClass, 1);
		createEAttribute(cppBracketedElementEClass, 2);
		createEAttribute(cppBracketedElementEClass, 3);

		cppConditionalDeclarationAlternateEClass = createEClass(29);
		createEAttribute(cppConditionalDeclarationAlternateEClass, 0);
		createEAttribute(cppConditionalDeclarationAlternateEClass, 1);
		createEReference(cppConditionalDeclarationAlternateEClass, 2);

		cppCastExpressionEClass = createEClass(30);
		createEAttribute(cppCastExpressionEClass, 4);
		createEReference(cppCastExpressionEClass, 5);
		createEReference(cppCastExpressionEClass, 6);

		cppCompositeExpressionEClass = createEClass(31);
		createEReference(cppCompositeExpressionEClass, 4);

		cppBreakEClass = createEClass(32);

		cppContinueEClass = createEClass(33);

		cppReturnEClass = createEClass(34);
		createEReference(cppReturnEClass, 4);

		cppStringLiteralEClass = createEClass(35);
		createEAttribute(cppStringLiteralEClass, 4);

		cppBinaryEClass = createEClass(36);
		// The creation order (left, the two spacing flags around operator, then right) fixes both
		// the IDs 4 to 8 and the indices its accessors read.
		createEReference(cppBinaryEClass, 4);
		createEAttribute(cppBinaryEClass, 5);
		createEAttribute(cppBinaryEClass, 6);
		createEAttribute(cppBinaryEClass, 7);
		createEReference(cppBinaryEClass, 8);

		cppParenthesizedEClass = createEClass(37);
		createEReference(cppParenthesizedEClass, 4);

		cppUnaryEClass = createEClass(38);
		createEAttribute(cppUnaryEClass, 4);
		createEReference(cppUnaryEClass, 5);
		createEAttribute(cppUnaryEClass, 6);
		createEAttribute(cppUnaryEClass, 7);

		cppRawExpressionEClass = createEClass(39);
		createEAttribute(cppRawExpressionEClass, 4);

		cppFunctionCallEClass = createEClass(40);
		createEAttribute(cppFunctionCallEClass, 4);
		createEReference(cppFunctionCallEClass, 5);

		cppUserExpressionEClass = createEClass(41);
		createEAttribute(cppUserExpressionEClass, 4);

		cppExpressionStatementEClass = createEClass(42);
		createEReference(cppExpressionStatementEClass, 4);

		// The do loop extends only CPPStatement, so body and condition take IDs 4 and 5, the same
		// IDs the while loop uses for its references.
		cppDoLoopEClass = createEClass(43);
		createEReference(cppDoLoopEClass, 4);
		createEReference(cppDoLoopEClass, 5);

		cppFolderEClass = createEClass(44);

		cppIncludeEClass = createEClass(45);
		createEAttribute(cppIncludeEClass, 10);
		createEAttribute(cppIncludeEClass, 11);

		cppUsingDeclarationEClass = createEClass(46);
		createEAttribute(cppUsingDeclarationEClass, 10);

		cppForwardDeclarationEClass = createEClass(47);
		createEReference(cppForwardDeclarationEClass, 10);

		cppPrimitiveTypeEClass = createEClass(48);
		// The primitive type extends CPPDataType, so its five attributes take IDs 6 to 10.
		createEAttribute(cppPrimitiveTypeEClass, 6);
		createEAttribute(cppPrimitiveTypeEClass, 7);
		createEAttribute(cppPrimitiveTypeEClass, 8);
		createEAttribute(cppPrimitiveTypeEClass, 9);
		createEAttribute(cppPrimitiveTypeEClass, 10);

		cppFunctionEClass = createEClass(49);
		// Function features take IDs 17 to 35. Before them come ten from CPPDeclaration, two from
		// CPPNamedNode, four from CPPBracketedElement and one from CPPTemplate, added in that
		// supertype order. IDs 17 to 26 are attributes, 27 to 31 references, and 32 to 35
		// attributes.
		createEAttribute(cppFunctionEClass, 17);
		createEAttribute(cppFunctionEClass, 18);
		createEAttribute(cppFunctionEClass, 19);
		createEAttribute(cppFunctionEClass, 20);
		createEAttribute(cppFunctionEClass, 21);
		createEAttribute(cppFunctionEClass, 22);
		createEAttribute(cppFunctionEClass, 23);
		createEAttribute(cppFunctionEClass, 24);
		createEAttribute(cppFunctionEClass, 25);
		createEAttribute(cppFunctionEClass, 26);
		createEReference(cppFunctionEClass, 27);
		createEReference(cppFunctionEClass, 28);
		createEReference(cppFunctionEClass, 29);
		createEReference(cppFunctionEClass, 30);
		createEReference(cppFunctionEClass, 31);
		createEAttribute(cppFunctionEClass, 32);
		createEAttribute(cppFunctionEClass, 33);
		createEAttribute(cppFunctionEClass, 34);
		createEAttribute(cppFunctionEClass, 35);

		cppFunctionParameterEClass = createEClass(50);
		// The function parameter extends only the named node, so type and defaultValue are IDs 6
		// and 7.
		createEReference(cppFunctionParameterEClass, 6);
		createEAttribute(cppFunctionParameterEClass, 7);

		cppVariableEClass = createEClass(51);
		// Variable features take IDs 16 to 23, after the declaration, named-node and
		// bracketed-element features. Its CPPStatement supertype adds no new IDs.
		createEAttribute(cppVariableEClass, 16);
		createEAttribute(cppVariableEClass, 17);
		createEAttribute(cppVariableEClass, 18);
		createEAttribute(cppVariableEClass, 19);
		createEAttribute(cppVariableEClass, 20);
		createEReference(cppVariableEClass, 21);
		createEReference(cppVariableEClass, 22);
		createEAttribute(cppVariableEClass, 23);

		cppEnumEClass = createEClass(52);
		// The enum adds literals, scoped and type at IDs 12 to 14, after ten declaration features
		// and two named-node features reached through CPPUserDefinedType.
		createEReference(cppEnumEClass, 12);
		createEAttribute(cppEnumEClass, 13);
		createEAttribute(cppEnumEClass, 14);

		cppEnumLiteralEClass = createEClass(53);
		// The enum literal extends CPPNamedNode (six features) and CPPBracketedElement (four), so
		// value and enum take IDs 10 and 11.
		createEAttribute(cppEnumLiteralEClass, 10);
		createEReference(cppEnumLiteralEClass, 11);

		cppTypedefEClass = createEClass(54);
		// By the same count as the enum, the typedef's type reference takes ID 12.
		createEReference(cppTypedefEClass, 12);

		cppTemplateTypeParameterEClass = createEClass(55);
		// Template type parameter extends CPPTemplateParameter and CPPUserDefinedType, which both
		// lead back to CPPNamedNode, so its one feature is ID 6.
		createEReference(cppTemplateTypeParameterEClass, 6);

		cppConstructorEClass = createEClass(56);
		// The constructor extends CPPFunction, whose features end at ID 35, so its three
		// references take IDs 36 to 38.
		createEReference(cppConstructorEClass, 36);
		createEReference(cppConstructorEClass, 37);
		createEReference(cppConstructorEClass, 38);

		cppPartInitializerEClass = createEClass(57);
		// Part initializer and user code extend CPPNode or CPPStatement, neither of which adds
		// features beyond CPPNode's four, so they start at ID 4.
		createEAttribute(cppPartInitializerEClass, 4);
		createEReference(cppPartInitializerEClass, 5);

		cppUserCodeEClass = createEClass(58);
		createEAttribute(cppUserCodeEClass, 4);

		cppTemplateValueParameterEClass = createEClass(59);
		// The template value parameter has type and defaultValue at IDs 6 and 7, after the six
		// named-node features.
		createEReference(cppTemplateValueParameterEClass, 6);
		createEAttribute(cppTemplateValueParameterEClass, 7);

		cppTemplateTemplateParameterEClass = createEClass(60);

		cppTemplateParameterBindingEClass = createEClass(61);
		// The parameter binding extends CPPNode, so valueLiteral and type take IDs 4 and 5.
		createEAttribute(cppTemplateParameterBindingEClass, 4);
		createEReference(cppTemplateParameterBindingEClass, 5);

		cppVolatileTypeEClass = createEClass(62);

		cppConstructedTypeEClass = createEClass(63);
		// Constructed type extends CPPDataType, so basicType is ID 6. Volatile, reference, pointer
		// and const types (classes 62, 64, 65 and 80) add nothing to it.
		createEReference(cppConstructedTypeEClass, 6);

		cppReferenceTypeEClass = createEClass(64);

		cppPointerTypeEClass = createEClass(65);

		cppArrayTypeEClass = createEClass(66);
		// Array type and template instantiation each add one feature at ID 7, right after the
		// inherited basicType.
		createEAttribute(cppArrayTypeEClass, 7);

		cppTemplateInstantiationEClass = createEClass(67);
		createEReference(cppTemplateInstantiationEClass, 7);

		cppUsingDirectiveEClass = createEClass(68);
		createEAttribute(cppUsingDirectiveEClass, 10);

		cppWorkspaceEClass = createEClass(69);

		cppForLoopEClass = createEClass(70);
		// The for loop extends the while loop, whose body and condition are IDs 4 and 5, so
		// initializer and increment take IDs 6 and 7.
		createEReference(cppForLoopEClass, 6);
		createEReference(cppForLoopEClass, 7);

		cppWhileLoopEClass = createEClass(71);
		createEReference(cppWhileLoopEClass, 4);
		createEReference(cppWhileLoopEClass, 5);

		cppIfStatementEClass = createEClass(72);
		// The if statement extends only CPPStatement, so conditionals and else take IDs 4 and 5.
		createEReference(cppIfStatementEClass, 4);
		createEReference(cppIfStatementEClass, 5);

		cppConditionalEClass = createEClass(73);
		// The conditional extends CPPNode rather than CPPStatement, but the count is the same, so
		// body and condition also take IDs 4 and 5.
		createEReference(cppConditionalEClass, 4);
		createEReference(cppConditionalEClass, 5);

		cppSwitchStatementEClass = createEClass(74);
		// The switch statement extends the composite statement, so its expression is ID 5, after
		// the inherited body.
		createEReference(cppSwitchStatementEClass, 5);

		cppCaseLabelEClass = createEClass(75);
		createEReference(cppCaseLabelEClass, 4);

		cppDefaultLabelEClass = createEClass(76);

		cppFunctionTypeEClass = createEClass(77);
		// The function type extends CPPConstructedType, so const, volatile, context, parameters
		// and exceptions take IDs 7 to 11.
		createEAttribute(cppFunctionTypeEClass, 7);
		createEAttribute(cppFunctionTypeEClass, 8);
		createEReference(cppFunctionTypeEClass, 9);
		createEReference(cppFunctionTypeEClass, 10);
		createEReference(cppFunctionTypeEClass, 11);

		cppPragmaEClass = createEClass(78);
		createEAttribute(cppPragmaEClass, 10);

		cppUserDeclarationEClass = createEClass(79);
		createEAttribute(cppUserDeclarationEClass, 10);

		cppConstTypeEClass = createEClass(80);

		cppElaboratedTypeEClass = createEClass(81);
		// The elaborated and native types extend CPPDataType directly, so their single attribute
		// is ID 6. The qualified type extends CPPConstructedType and uses ID 7.
		createEAttribute(cppElaboratedTypeEClass, 6);

		cppQualifiedTypeEClass = createEClass(82);
		createEAttribute(cppQualifiedTypeEClass, 7);

		cppTernaryEClass = createEClass(83);
		createEReference(cppTernaryEClass, 4);
		createEReference(cppTernaryEClass, 5);
		createEReference(cppTernaryEClass, 6);

		cppNativeTypeEClass = createEClass(84);
		createEAttribute(cppNativeTypeEClass, 6);

		cppTypeAliasEClass = createEClass(85);
		// Like the composite type, the type alias combines CPPDeclaration, CPPUserDefinedType and
		// CPPTemplate, so its one attribute is ID 13.
		createEAttribute(cppTypeAliasEClass, 13);

		// Create enums
		cppCastStyleEEnum = createEEnum(86);
		// Enum IDs continue after the last class ID, 85, so CPPCastStyle is 86 and CPPInlineKind
		// is 92; classes and enums share the numbering 0 to 92.
		cppElaboratedTypeKindEEnum = createEEnum(87);
		cppConditionalKindEEnum = createEEnum(88);
		cppCompositeTypeKindEEnum = createEEnum(89);
		cppVisibilityEEnum = createEEnum(90);
		cppBasicDataTypesEEnum = createEEnum(91);
		cppInlineKindEEnum = createEEnum(92);
	}

	/**
	 * This variable holds whether the package contents have been initialized. It is private to prevent outside access.
	 */
	private boolean isInitialized = false;

	/**
	 * Complete the initialization of the package and its meta-model. This method is guarded to have no affect on any invocation but its first.
	 */
	public void initializePackageContents() {
		// Every statement below reads fields filled by createPackageContents(), so that method
		// must have run first. init() calls the two in that order.
		if (isInitialized) {
			return;
		}
		// As with isCreated, the flag is set before the work, so a failure partway leaves the
		// package half initialized and later calls do not retry.
		isInitialized = true;

		// Set package name and ns prefix and URI
		setName("model");
		// The URI set here must stay identical to the string used by init() and the constructor,
		// because registry lookups and registration key on it.
		setNsPrefix("cpp2");
		setNsURI("http://www.ibm.com/xtools/2.0.0/cpp");

		// Add supertypes to classes
		cppBaseInitializerEClass.getESuperTypes().add(getCPPNode());
		// Supertypes are wired only now, after every EClass exists, because each add reads another
		// class's field. The order of adds for a class fixes its supertype order, and with it the
		// feature-ID layout counted in createPackageContents().
		cppNodeEClass.getESuperTypes().add(getCPPDocumentedElement());
		cppDataTypeEClass.getESuperTypes().add(getCPPNamedNode());
		cppNamedNodeEClass.getESuperTypes().add(getCPPNode());
		cppExpressionEClass.getESuperTypes().add(getCPPNode());
		cppHandlerBlockEClass.getESuperTypes().add(getCPPCompositeStatement());
		cppCompositeStatementEClass.getESuperTypes().add(getCPPStatement());
		cppStatementEClass.getESuperTypes().add(getCPPNode());
		cppTryStatementEClass.getESuperTypes().add(getCPPCompositeStatement());
		cppThrowStatementEClass.getESuperTypes().add(getCPPStatement());
		cppGotoStatementEClass.getESuperTypes().add(getCPPStatement());
		cppLabeledStatementEClass.getESuperTypes().add(getCPPStatement());
		cppConditionalExpressionEClass.getESuperTypes().add(getCPPExpression());
		cppConditionalDeclarationEClass.getESuperTypes().add(getCPPDeclaration());
		cppDeclarationEClass.getESuperTypes().add(getCPPNode());
		cppSourceFileEClass.getESuperTypes().add(getCPPResource());
		cppResourceEClass.getESuperTypes().add(getCPPNamedNode());
		cppContainerEClass.getESuperTypes().add(getCPPResource());
		cppProjectEClass.getESuperTypes().add(getCPPContainer());
		cppNamespaceEClass.getESuperTypes().add(getCPPDeclaration());
		// Namespace lists CPPDeclaration first and CPPNamedNode second. In its full feature list
		// the declaration features come first, which is how namespaceMembers arrives at ID 12.
		cppNamespaceEClass.getESuperTypes().add(getCPPNamedNode());
		cppCompositeTypeEClass.getESuperTypes().add(getCPPDeclaration());
		cppCompositeTypeEClass.getESuperTypes().add(getCPPUserDefinedType());
		// The composite type's three supertypes, in this order, yield the ten declaration
		// features, then name and attributes, then templateFormals. That fills IDs 0 to 12 before
		// its own 13 to 17.
		cppCompositeTypeEClass.getESuperTypes().add(getCPPTemplate());
		cppUserDefinedTypeEClass.getESuperTypes().add(getCPPDataType());
		cppTemplateParameterEClass.getESuperTypes().add(getCPPNamedNode());
		cppInheritanceEClass.getESuperTypes().add(getCPPNode());
		cppMacroEClass.getESuperTypes().add(getCPPDeclaration());
		cppMacroEClass.getESuperTypes().add(getCPPNamedNode());
		// The macro's supertypes in this order (declaration, named node, bracketed element)
		// produce the 16 inherited features that put its replacement at ID 16.
		cppMacroEClass.getESuperTypes().add(getCPPBracketedElement());
		cppCastExpressionEClass.getESuperTypes().add(getCPPExpression());
		cppCompositeExpressionEClass.getESuperTypes().add(getCPPExpression());
		cppBreakEClass.getESuperTypes().add(getCPPStatement());
		cppContinueEClass.getESuperTypes().add(getCPPStatement());
		cppReturnEClass.getESuperTypes().add(getCPPStatement());
		cppStringLiteralEClass.getESuperTypes().add(getCPPExpression());
		cppBinaryEClass.getESuperTypes().add(getCPPExpression());
		cppParenthesizedEClass.getESuperTypes().add(getCPPExpression());
		cppUnaryEClass.getESuperTypes().add(getCPPExpression());
		cppRawExpressionEClass.getESuperTypes().add(getCPPExpression());
		cppFunctionCallEClass.getESuperTypes().add(getCPPExpression());
		cppUserExpressionEClass.getESuperTypes().add(getCPPExpression());
		cppExpressionStatementEClass.getESuperTypes().add(getCPPStatement());
		cppDoLoopEClass.getESuperTypes().add(getCPPStatement());
		cppFolderEClass.getESuperTypes().add(getCPPContainer());
		cppIncludeEClass.getESuperTypes().add(getCPPDeclaration());
		cppUsingDeclarationEClass.getESuperTypes().add(getCPPDeclaration());
		cppForwardDeclarationEClass.getESuperTypes().add(getCPPDeclaration());
		cppPrimitiveTypeEClass.getESuperTypes().add(getCPPDataType());
		cppFunctionEClass.getESuperTypes().add(getCPPDeclaration());
		cppFunctionEClass.getESuperTypes().add(getCPPNamedNode());
		cppFunctionEClass.getESuperTypes().add(getCPPBracketedElement());
		// The function's four supertypes in this order produce the prefix of IDs 0 to 16 that its
		// IDs 17 to 35 were counted against, and CPPConstructor inherits that whole layout.
		cppFunctionEClass.getESuperTypes().add(getCPPTemplate());
		cppFunctionParameterEClass.getESuperTypes().add(getCPPNamedNode());
		cppVariableEClass.getESuperTypes().add(getCPPDeclaration());
		cppVariableEClass.getESuperTypes().add(getCPPNamedNode());
		cppVariableEClass.getESuperTypes().add(getCPPBracketedElement());
		// Variable is both a declaration and a statement, so by type it fits in a composite
		// statement's body as well as in lists that take declarations.
		cppVariableEClass.getESuperTypes().add(getCPPStatement());
		cppEnumEClass.getESuperTypes().add(getCPPDeclaration());
		cppEnumEClass.getESuperTypes().add(getCPPUserDefinedType());
		cppEnumLiteralEClass.getESuperTypes().add(getCPPNamedNode());
		cppEnumLiteralEClass.getESuperTypes().add(getCPPBracketedElement());
		cppTypedefEClass.getESuperTypes().add(getCPPDeclaration());
		cppTypedefEClass.getESuperTypes().add(getCPPUserDefinedType());
		cppTemplateTypeParameterEClass.getESuperTypes().add(getCPPTemplateParameter());
		cppTemplateTypeParameterEClass.getESuperTypes().add(getCPPUserDefinedType());
		// The constructor inherits every function feature, including body, parameters and return
		// type, and adds only the initializer references.
		cppConstructorEClass.getESuperTypes().add(getCPPFunction());
		cppPartInitializerEClass.getESuperTypes().add(getCPPNode());
		cppUserCodeEClass.getESuperTypes().add(getCPPStatement());
		cppTemplateValueParameterEClass.getESuperTypes().add(getCPPTemplateParameter());
		cppTemplateTemplateParameterEClass.getESuperTypes().add(getCPPTemplateParameter());
		cppTemplateTemplateParameterEClass.getESuperTypes().add(getCPPUserDefinedType());
		cppTemplateParameterBindingEClass.getESuperTypes().add(getCPPNode());
		cppVolatileTypeEClass.getESuperTypes().add(getCPPConstructedType());
		cppConstructedTypeEClass.getESuperTypes().add(getCPPDataType());
		cppReferenceTypeEClass.getESuperTypes().add(getCPPConstructedType());
		cppPointerTypeEClass.getESuperTypes().add(getCPPConstructedType());
		cppArrayTypeEClass.getESuperTypes().add(getCPPConstructedType());
		cppTemplateInstantiationEClass.getESuperTypes().add(getCPPConstructedType());
		cppUsingDirectiveEClass.getESuperTypes().add(getCPPDeclaration());
		cppWorkspaceEClass.getESuperTypes().add(getCPPContainer());
		// The for loop inherits the while loop's body and condition and adds only initializer and
		// increment.
		cppForLoopEClass.getESuperTypes().add(getCPPWhileLoop());
		cppWhileLoopEClass.getESuperTypes().add(getCPPStatement());
		cppIfStatementEClass.getESuperTypes().add(getCPPStatement());
		// The conditional is a plain node, not a statement, so it cannot go directly in a
		// statement body. The only reference typed to it here is CPPIfStatement's conditionals.
		cppConditionalEClass.getESuperTypes().add(getCPPNode());
		cppSwitchStatementEClass.getESuperTypes().add(getCPPCompositeStatement());
		cppCaseLabelEClass.getESuperTypes().add(getCPPStatement());
		cppDefaultLabelEClass.getESuperTypes().add(getCPPStatement());
		cppFunctionTypeEClass.getESuperTypes().add(getCPPConstructedType());
		cppPragmaEClass.getESuperTypes().add(getCPPDeclaration());
		cppUserDeclarationEClass.getESuperTypes().add(getCPPDeclaration());
		cppConstTypeEClass.getESuperTypes().add(getCPPConstructedType());
		cppElaboratedTypeEClass.getESuperTypes().add(getCPPDataType());
		cppQualifiedTypeEClass.getESuperTypes().add(getCPPConstructedType());
		cppTernaryEClass.getESuperTypes().add(getCPPExpression());
		cppNativeTypeEClass.getESuperTypes().add(getCPPDataType());
		cppTypeAliasEClass.getESuperTypes().add(getCPPDeclaration());
		cppTypeAliasEClass.getESuperTypes().add(getCPPUserDefinedType());
		cppTypeAliasEClass.getESuperTypes().add(getCPPTemplate());

		// Initialize classes and features; add operations and parameters
		initEClass(cppBaseInitializerEClass, CPPBaseInitializer.class, "CPPBaseInitializer", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// After the reference, the arguments are: type, opposite (none here), name, default
		// literal, lower and upper bound, owning Java class, then flags. Base must hold exactly
		// one CPPDataType and is not containment, so the type is owned elsewhere. Proxies to it
		// are resolved on access.
		initEReference(getCPPBaseInitializer_Base(), getCPPDataType(), null, "base", null, 1, 1, CPPBaseInitializer.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// An upper bound of -1 means unbounded. Actuals is a non-containment list, so the argument
		// expressions are owned by some other container and only referenced here.
		initEReference(getCPPBaseInitializer_Actuals(), getCPPExpression(), null, "actuals", null, 0, -1, CPPBaseInitializer.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		// Abstract classes such as CPPNode cannot be created through the factory; only their
		// concrete subclasses can.
		initEClass(cppNodeEClass, CPPNode.class, "CPPNode", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// sourceElement is typed through EJavaObject, so it can hold any Java object; it is
		// single-valued with lower bound 0.
		initEAttribute(getCPPNode_SourceElement(), ecorePackage.getEJavaObject(), "sourceElement", null, 0, 1, CPPNode.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Extension is the many-valued counterpart: an unbounded, unordered list of arbitrary
		// objects.
		initEAttribute(getCPPNode_Extension(), ecorePackage.getEJavaObject(), "extension", null, 0, -1, CPPNode.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppDocumentedElementEClass, CPPDocumentedElement.class, "CPPDocumentedElement", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Both documentation strings have bounds 1..1 but no default literal, so the metadata
		// supplies no initial text.
		initEAttribute(getCPPDocumentedElement_HeaderDocumentation(), ecorePackage.getEString(), "headerDocumentation", null, 1, 1,
				CPPDocumentedElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPDocumentedElement_BodyDocumentation(), ecorePackage.getEString(), "bodyDocumentation", null, 1, 1,
				CPPDocumentedElement.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppDataTypeEClass, CPPDataType.class, "CPPDataType", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppNamedNodeEClass, CPPNamedNode.class, "CPPNamedNode", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPNamedNode_Name(), ecorePackage.getEString(), "name", null, 1, 1, CPPNamedNode.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Attributes is an ordered, unique list of strings, so adding a string equal to one
		// already present does not store it twice.
		initEAttribute(getCPPNamedNode_Attributes(), ecorePackage.getEString(), "attributes", null, 0, -1, CPPNamedNode.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// This declares an operation in the metadata that returns exactly one string and takes no
		// parameters; the call attaches no implementation.
		addEOperation(cppNamedNodeEClass, ecorePackage.getEString(), "getFullyQualifiedName", 1, 1, IS_UNIQUE, !IS_ORDERED);

		initEClass(cppExpressionEClass, CPPExpression.class, "CPPExpression", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppHandlerBlockEClass, CPPHandlerBlock.class, "CPPHandlerBlock", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPHandlerBlock_ExceptionName(), ecorePackage.getEString(), "exceptionName", null, 0, 1, CPPHandlerBlock.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPHandlerBlock_ExceptionType(), getCPPDataType(), null, "exceptionType", null, 0, 1, CPPHandlerBlock.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppCompositeStatementEClass, CPPCompositeStatement.class, "CPPCompositeStatement", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		// Body is an ordered containment list of statements, with proxy resolution off, as for
		// every containment reference in this package. Adding a statement to one body removes it
		// from any earlier container.
		initEReference(getCPPCompositeStatement_Body(), getCPPStatement(), null, "body", null, 0, -1, CPPCompositeStatement.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(cppStatementEClass, CPPStatement.class, "CPPStatement", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppTryStatementEClass, CPPTryStatement.class, "CPPTryStatement", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Handlers has lower bound 1, so the metadata describes a try statement with at least one
		// handler block, each owned by the statement.
		initEReference(getCPPTryStatement_Handlers(), getCPPHandlerBlock(), null, "handlers", null, 1, -1, CPPTryStatement.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppThrowStatementEClass, CPPThrowStatement.class, "CPPThrowStatement", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCPPThrowStatement_Expression(), getCPPExpression(), null, "expression", null, 0, 1, CPPThrowStatement.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppGotoStatementEClass, CPPGotoStatement.class, "CPPGotoStatement", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPGotoStatement_Label(), ecorePackage.getEString(), "label", null, 1, 1, CPPGotoStatement.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppLabeledStatementEClass, CPPLabeledStatement.class, "CPPLabeledStatement", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPLabeledStatement_Label(), ecorePackage.getEString(), "label", null, 1, 1, CPPLabeledStatement.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// The labeled statement owns its single inner statement; the lower bound 0 allows a label
		// with nothing after it.
		initEReference(getCPPLabeledStatement_Statement(), getCPPStatement(), null, "statement", null, 0, 1, CPPLabeledStatement.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppConditionalExpressionEClass, CPPConditionalExpression.class, "CPPConditionalExpression", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		// The conditional expression owns its alternates, with at least one required and no upper
		// limit.
		initEReference(getCPPConditionalExpression_Alternates(), getCPPConditionalExpressionAlternate(), null, "alternates", null, 1, -1,
				CPPConditionalExpression.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, !IS_ORDERED);

		initEClass(cppConditionalExpressionAlternateEClass, CPPConditionalExpressionAlternate.class, "CPPConditionalExpressionAlternate", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Kind is given the default literal else, which is read against CPPConditionalKind; that
		// enum's literals are added near the end of this method.
		initEAttribute(getCPPConditionalExpressionAlternate_Kind(), getCPPConditionalKind(), "kind", "else", 1, 1,
				CPPConditionalExpressionAlternate.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		initEAttribute(getCPPConditionalExpressionAlternate_Condition(), ecorePackage.getEString(), "condition", null, 0, 1,
				CPPConditionalExpressionAlternate.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		// Expressions is neither containment nor unique. An alternate can list the same expression
		// object twice, and the expressions themselves are owned elsewhere.
		initEReference(getCPPConditionalExpressionAlternate_Expressions(), getCPPExpression(), null, "expressions", null, 0, -1,
				CPPConditionalExpressionAlternate.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
				!IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(cppConditionalDeclarationEClass, CPPConditionalDeclaration.class, "CPPConditionalDeclaration", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCPPConditionalDeclaration_Alternates(), getCPPConditionalDeclarationAlternate(), null, "alternates", null, 1, -1,
				CPPConditionalDeclaration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);

		initEClass(cppDeclarationEClass, CPPDeclaration.class, "CPPDeclaration", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// sourceFile names CPPSourceFile.declarations as its opposite, so setting either end
		// updates the other. It is the non-containment end: the back pointer from a declaration to
		// the file that owns it.
		initEReference(getCPPDeclaration_SourceFile(), getCPPSourceFile(), getCPPSourceFile_Declarations(), "sourceFile", null, 0, 1,
				CPPDeclaration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, !IS_ORDERED);
		// inHeader and inBody both default to true through the literal true.
		initEAttribute(getCPPDeclaration_InHeader(), ecorePackage.getEBoolean(), "inHeader", "true", 1, 1, CPPDeclaration.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPDeclaration_InBody(), ecorePackage.getEBoolean(), "inBody", "true", 1, 1, CPPDeclaration.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// namespace and ownerType are the back pointers for the namespaceMembers and typeMembers
		// containment lists. An object has one container, so a declaration owned by a namespace is
		// not at the same time in a source file's or composite type's list.
		initEReference(getCPPDeclaration_Namespace(), getCPPNamespace(), getCPPNamespace_NamespaceMembers(), "namespace", null, 0, 1,
				CPPDeclaration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPDeclaration_OwnerType(), getCPPCompositeType(), getCPPCompositeType_TypeMembers(), "ownerType", null, 0, 1,
				CPPDeclaration.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, !IS_ORDERED);
		// Visibility defaults to the unspecified literal of CPPVisibility, the same default
		// CPPInheritance uses further down.
		initEAttribute(getCPPDeclaration_Visibility(), getCPPVisibility(), "visibility", "unspecified", 1, 1, CPPDeclaration.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppSourceFileEClass, CPPSourceFile.class, "CPPSourceFile", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// The file extensions default to cpp for the body and h for the header, written without a
		// leading dot.
		initEAttribute(getCPPSourceFile_BodyExtension(), ecorePackage.getEString(), "bodyExtension", "cpp", 1, 1, CPPSourceFile.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPSourceFile_HeaderExtension(), ecorePackage.getEString(), "headerExtension", "h", 1, 1, CPPSourceFile.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Unlike the two extensions, headerProtectionMacro gets no default literal, although its
		// lower bound is 1.
		initEAttribute(getCPPSourceFile_HeaderProtectionMacro(), ecorePackage.getEString(), "headerProtectionMacro", null, 1, 1, CPPSourceFile.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Declarations is the containment end of the pair with sourceFile, declared ordered, so a
		// file owns its declarations in list order.
		initEReference(getCPPSourceFile_Declarations(), getCPPDeclaration(), getCPPDeclaration_SourceFile(), "declarations", null, 0, -1,
				CPPSourceFile.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);

		initEClass(cppResourceEClass, CPPResource.class, "CPPResource", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Container has bounds 1..1 and is the back pointer of CPPContainer.resources, so the
		// metadata expects each resource to sit in exactly one container.
		initEReference(getCPPResource_Container(), getCPPContainer(), getCPPContainer_Resources(), "container", null, 1, 1, CPPResource.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		// getProject is declared as an operation returning one CPPProject; nothing here says how
		// the project is found.
		addEOperation(cppResourceEClass, getCPPProject(), "getProject", 1, 1, IS_UNIQUE, !IS_ORDERED);

		initEClass(cppContainerEClass, CPPContainer.class, "CPPContainer", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Resources is the unordered containment list through which projects, folders and
		// workspaces own their source files and nested containers, since a container is itself a
		// resource.
		initEReference(getCPPContainer_Resources(), getCPPResource(), getCPPResource_Container(), "resources", null, 0, -1, CPPContainer.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppProjectEClass, CPPProject.class, "CPPProject", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppNamespaceEClass, CPPNamespace.class, "CPPNamespace", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// namespaceMembers is containment, ordered, and paired with CPPDeclaration.namespace.
		// Because CPPNamespace is itself a declaration, namespaces can nest.
		initEReference(getCPPNamespace_NamespaceMembers(), getCPPDeclaration(), getCPPDeclaration_Namespace(), "namespaceMembers", null, 0, -1,
				CPPNamespace.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);

		initEClass(cppCompositeTypeEClass, CPPCompositeType.class, "CPPCompositeType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Kind defaults to the class literal of CPPCompositeTypeKind.
		initEAttribute(getCPPCompositeType_Kind(), getCPPCompositeTypeKind(), "kind", "class", 1, 1, CPPCompositeType.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Bases owns its CPPInheritance entries in order; each entry only refers to its base data
		// type and does not own it.
		initEReference(getCPPCompositeType_Bases(), getCPPInheritance(), null, "bases", null, 0, -1, CPPCompositeType.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Final has bounds 1..1 but no default literal, so its default comes from the boolean data
		// type itself.
		initEAttribute(getCPPCompositeType_Final(), ecorePackage.getEBoolean(), "final", null, 1, 1, CPPCompositeType.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// localMacros only references macros and does not own them, so each macro must be held by
		// one of the containment lists that accept a CPPDeclaration.
		initEReference(getCPPCompositeType_LocalMacros(), getCPPMacro(), null, "localMacros", null, 0, -1, CPPCompositeType.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// typeMembers owns a type's member declarations in order, and each member's ownerType
		// points back to the type.
		initEReference(getCPPCompositeType_TypeMembers(), getCPPDeclaration(), getCPPDeclaration_OwnerType(), "typeMembers", null, 0, -1,
				CPPCompositeType.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);

		initEClass(cppUserDefinedTypeEClass, CPPUserDefinedType.class, "CPPUserDefinedType", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppTemplateEClass, CPPTemplate.class, "CPPTemplate", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// templateFormals owns the template's parameters and keeps them in list order.
		initEReference(getCPPTemplate_TemplateFormals(), getCPPTemplateParameter(), null, "templateFormals", null, 0, -1, CPPTemplate.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(cppTemplateParameterEClass, CPPTemplateParameter.class, "CPPTemplateParameter", IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppInheritanceEClass, CPPInheritance.class, "CPPInheritance", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Base must name exactly one data type, and because it resolves proxies it may point into
		// another resource.
		initEReference(getCPPInheritance_Base(), getCPPDataType(), null, "base", null, 1, 1, CPPInheritance.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Virtual defaults to false through the literal false.
		initEAttribute(getCPPInheritance_Virtual(), ecorePackage.getEBoolean(), "virtual", "false", 1, 1, CPPInheritance.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPInheritance_Visibility(), getCPPVisibility(), "visibility", "unspecified", 1, 1, CPPInheritance.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPInheritance_Documentation(), ecorePackage.getEString(), "documentation", null, 0, 1, CPPInheritance.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppMacroEClass, CPPMacro.class, "CPPMacro", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPMacro_Replacement(), ecorePackage.getEString(), "replacement", null, 1, 1, CPPMacro.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppBracketedElementEClass, CPPBracketedElement.class, "CPPBracketedElement", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPBracketedElement_HeaderPreface(), ecorePackage.getEString(), "headerPreface", null, 1, 1, CPPBracketedElement.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPBracketedElement_HeaderEnding(), ecorePackage.getEString(), "headerEnding", null, 1, 1, CPPBracketedElement.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPBracketedElement_BodyPreface(), ecorePackage.getEString(), "bodyPreface", null, 1, 1, CPPBracketedElement.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPBracketedElement_BodyEnding(), ecorePackage.getEString(), "bodyEnding", null, 1, 1, CPPBracketedElement.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppConditionalDeclarationAlternateEClass, CPPConditionalDeclarationAlternate.class, "CPPConditionalDeclarationAlternate", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Declaration alternates repeat the expression alternates' kind and condition, with the
		// same else default and an optional condition string.
		initEAttribute(getCPPConditionalDeclarationAlternate_Kind(), getCPPConditionalKind(), "kind", "else", 1, 1,
				CPPConditionalDeclarationAlternate.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		initEAttribute(getCPPConditionalDeclarationAlternate_Condition(), ecorePackage.getEString(), "condition", null, 0, 1,
				CPPConditionalDeclarationAlternate.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		// Unlike the expression alternate's list, declarations here is a containment list, so the
		// alternate owns what it holds; it is unordered.
		initEReference(getCPPConditionalDeclarationAlternate_Declarations(), getCPPDeclaration(), null, "declarations", null, 0, -1,
				CPPConditionalDeclarationAlternate.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE,
				IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppCastExpressionEClass, CPPCastExpression.class, "CPPCastExpression", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// castStyle defaults to the legacy literal. CPPCastStyle's other literals, added below,
		// are const, dynamic, reinterpret and static.
		initEAttribute(getCPPCastExpression_CastStyle(), getCPPCastStyle(), "castStyle", "legacy", 1, 1, CPPCastExpression.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// The cast's target type and operand expression are both required, single-valued and not
		// owned by the cast.
		initEReference(getCPPCastExpression_Type(), getCPPDataType(), null, "type", null, 1, 1, CPPCastExpression.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPCastExpression_Expression(), getCPPExpression(), null, "expression", null, 1, 1, CPPCastExpression.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppCompositeExpressionEClass, CPPCompositeExpression.class, "CPPCompositeExpression", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		// Expressions is non-unique and unordered, so the same operand object may appear more than
		// once.
		initEReference(getCPPCompositeExpression_Expressions(), getCPPExpression(), null, "expressions", null, 0, -1, CPPCompositeExpression.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, !IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppBreakEClass, CPPBreak.class, "CPPBreak", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppContinueEClass, CPPContinue.class, "CPPContinue", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppReturnEClass, CPPReturn.class, "CPPReturn", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Value has lower bound 0, so in the metadata a return may have no expression.
		initEReference(getCPPReturn_Value(), getCPPExpression(), null, "value", null, 0, 1, CPPReturn.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				!IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppStringLiteralEClass, CPPStringLiteral.class, "CPPStringLiteral", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPStringLiteral_String(), ecorePackage.getEString(), "string", null, 1, 1, CPPStringLiteral.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppBinaryEClass, CPPBinary.class, "CPPBinary", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCPPBinary_Left(), getCPPExpression(), null, "left", null, 1, 1, CPPBinary.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Both spacing flags default to true through the literal true.
		initEAttribute(getCPPBinary_SpaceBeforeOperator(), ecorePackage.getEBoolean(), "spaceBeforeOperator", "true", 1, 1, CPPBinary.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPBinary_Operator(), ecorePackage.getEString(), "operator", null, 1, 1, CPPBinary.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPBinary_SpaceAfterOperator(), ecorePackage.getEBoolean(), "spaceAfterOperator", "true", 1, 1, CPPBinary.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPBinary_Right(), getCPPExpression(), null, "right", null, 1, 1, CPPBinary.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppParenthesizedEClass, CPPParenthesized.class, "CPPParenthesized", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCPPParenthesized_Expression(), getCPPExpression(), null, "expression", null, 1, 1, CPPParenthesized.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppUnaryEClass, CPPUnary.class, "CPPUnary", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPUnary_Operator(), ecorePackage.getEString(), "operator", null, 1, 1, CPPUnary.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPUnary_Expression(), getCPPExpression(), null, "expression", null, 1, 1, CPPUnary.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Postfix and spaceBetween default to false.
		initEAttribute(getCPPUnary_Postfix(), ecorePackage.getEBoolean(), "postfix", "false", 1, 1, CPPUnary.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPUnary_SpaceBetween(), ecorePackage.getEBoolean(), "spaceBetween", "false", 1, 1, CPPUnary.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppRawExpressionEClass, CPPRawExpression.class, "CPPRawExpression", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPRawExpression_Text(), ecorePackage.getEString(), "text", null, 1, 1, CPPRawExpression.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppFunctionCallEClass, CPPFunctionCall.class, "CPPFunctionCall", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPFunctionCall_Name(), ecorePackage.getEString(), "name", null, 1, 1, CPPFunctionCall.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPFunctionCall_Actuals(), getCPPExpression(), null, "actuals", null, 0, -1, CPPFunctionCall.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(cppUserExpressionEClass, CPPUserExpression.class, "CPPUserExpression", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPUserExpression_Text(), ecorePackage.getEString(), "text", null, 1, 1, CPPUserExpression.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppExpressionStatementEClass, CPPExpressionStatement.class, "CPPExpressionStatement", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCPPExpressionStatement_Expression(), getCPPExpression(), null, "expression", null, 1, 1, CPPExpressionStatement.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppDoLoopEClass, CPPDoLoop.class, "CPPDoLoop", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// The do loop's body and condition are both required single references that the loop does
		// not own.
		initEReference(getCPPDoLoop_Body(), getCPPStatement(), null, "body", null, 1, 1, CPPDoLoop.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				!IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPDoLoop_Condition(), getCPPExpression(), null, "condition", null, 1, 1, CPPDoLoop.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppFolderEClass, CPPFolder.class, "CPPFolder", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppIncludeEClass, CPPInclude.class, "CPPInclude", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPInclude_Filename(), ecorePackage.getEString(), "filename", null, 1, 1, CPPInclude.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Quoted has no default literal, so its default comes from the boolean data type.
		initEAttribute(getCPPInclude_Quoted(), ecorePackage.getEBoolean(), "quoted", null, 1, 1, CPPInclude.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppUsingDeclarationEClass, CPPUsingDeclaration.class, "CPPUsingDeclaration", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPUsingDeclaration_TargetName(), ecorePackage.getEString(), "targetName", null, 1, 1, CPPUsingDeclaration.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppForwardDeclarationEClass, CPPForwardDeclaration.class, "CPPForwardDeclaration", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		// The forward declaration's type is a CPPUserDefinedType rather than any data type, so
		// primitive and constructed types cannot be its target.
		initEReference(getCPPForwardDeclaration_Type(), getCPPUserDefinedType(), null, "type", null, 1, 1, CPPForwardDeclaration.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppPrimitiveTypeEClass, CPPPrimitiveType.class, "CPPPrimitiveType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// basicDataType defaults to int, and the four modifier flags below default to false.
		initEAttribute(getCPPPrimitiveType_BasicDataType(), getCPPBasicDataTypes(), "basicDataType", "int", 1, 1, CPPPrimitiveType.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPPrimitiveType_Long(), ecorePackage.getEBoolean(), "long", "false", 1, 1, CPPPrimitiveType.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPPrimitiveType_Short(), ecorePackage.getEBoolean(), "short", "false", 1, 1, CPPPrimitiveType.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPPrimitiveType_Signed(), ecorePackage.getEBoolean(), "signed", "false", 1, 1, CPPPrimitiveType.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPPrimitiveType_Unsigned(), ecorePackage.getEBoolean(), "unsigned", "false", 1, 1, CPPPrimitiveType.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppFunctionEClass, CPPFunction.class, "CPPFunction", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// inlineKind defaults to the text NotInlined, which is read against CPPInlineKind when the
		// default is needed.
		initEAttribute(getCPPFunction_InlineKind(), getCPPInlineKind(), "inlineKind", "NotInlined", 1, 1, CPPFunction.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPFunction_Const(), ecorePackage.getEBoolean(), "const", "false", 1, 1, CPPFunction.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPFunction_Explicit(), ecorePackage.getEBoolean(), "explicit", "false", 1, 1, CPPFunction.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPFunction_Extern(), ecorePackage.getEBoolean(), "extern", "false", 1, 1, CPPFunction.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPFunction_Friend(), ecorePackage.getEBoolean(), "friend", "false", 1, 1, CPPFunction.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPFunction_PureVirtual(), ecorePackage.getEBoolean(), "pureVirtual", "false", 1, 1, CPPFunction.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPFunction_Static(), ecorePackage.getEBoolean(), "static", "false", 1, 1, CPPFunction.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPFunction_Virtual(), ecorePackage.getEBoolean(), "virtual", "false", 1, 1, CPPFunction.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPFunction_Volatile(), ecorePackage.getEBoolean(), "volatile", "false", 1, 1, CPPFunction.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Prefix is a required string with no default literal.
		initEAttribute(getCPPFunction_Prefix(), ecorePackage.getEString(), "prefix", null, 1, 1, CPPFunction.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPFunction_ReturnType(), getCPPDataType(), null, "returnType", null, 0, 1, CPPFunction.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Parameters is ordered but neither containment nor unique. A function lists parameter
		// objects owned elsewhere, and the same object may appear twice.
		initEReference(getCPPFunction_Parameters(), getCPPFunctionParameter(), null, "parameters", null, 0, -1, CPPFunction.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Exceptions lists data types in order without owning them, and each type appears at most
		// once.
		initEReference(getCPPFunction_Exceptions(), getCPPDataType(), null, "exceptions", null, 0, -1, CPPFunction.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Body is the only containment reference among the function's references, so the function
		// owns its composite statement.
		initEReference(getCPPFunction_Body(), getCPPCompositeStatement(), null, "body", null, 0, 1, CPPFunction.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPFunction_LocalMacros(), getCPPMacro(), null, "localMacros", null, 0, -1, CPPFunction.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getCPPFunction_Clinkage(), ecorePackage.getEBoolean(), "clinkage", "false", 1, 1, CPPFunction.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Final has no default literal, and afterDeclarationComment is optional with lower bound
		// 0.
		initEAttribute(getCPPFunction_Final(), ecorePackage.getEBoolean(), "final", null, 1, 1, CPPFunction.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getCPPFunction_AfterDeclarationComment(), ecorePackage.getEString(), "afterDeclarationComment", null, 0, 1, CPPFunction.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Noexcept is a string, not a boolean, with the default text dynamic exceptions and lower
		// bound 0.
		initEAttribute(getCPPFunction_Noexcept(), ecorePackage.getEString(), "noexcept", "dynamic exceptions", 0, 1, CPPFunction.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(cppFunctionParameterEClass, CPPFunctionParameter.class, "CPPFunctionParameter", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCPPFunctionParameter_Type(), getCPPDataType(), null, "type", null, 1, 1, CPPFunctionParameter.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPFunctionParameter_DefaultValue(), ecorePackage.getEString(), "defaultValue", null, 0, 1, CPPFunctionParameter.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppVariableEClass, CPPVariable.class, "CPPVariable", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// The five boolean flags of a variable all default to false.
		initEAttribute(getCPPVariable_ConstructInstance(), ecorePackage.getEBoolean(), "constructInstance", "false", 1, 1, CPPVariable.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPVariable_DefinitionInHeader(), ecorePackage.getEBoolean(), "definitionInHeader", "false", 1, 1, CPPVariable.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPVariable_Extern(), ecorePackage.getEBoolean(), "extern", "false", 1, 1, CPPVariable.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPVariable_Mutable(), ecorePackage.getEBoolean(), "mutable", "false", 1, 1, CPPVariable.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPVariable_Static(), ecorePackage.getEBoolean(), "static", "false", 1, 1, CPPVariable.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Type is required and not owned; initialValue, just below, is optional and also not
		// owned.
		initEReference(getCPPVariable_Type(), getCPPDataType(), null, "type", null, 1, 1, CPPVariable.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPVariable_InitialValue(), getCPPExpression(), null, "initialValue", null, 0, 1, CPPVariable.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// bitFieldSize is a required string with no default literal.
		initEAttribute(getCPPVariable_BitFieldSize(), ecorePackage.getEString(), "bitFieldSize", null, 1, 1, CPPVariable.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppEnumEClass, CPPEnum.class, "CPPEnum", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Literals is the containment end paired with CPPEnumLiteral.enum, so the enum owns its
		// literals in order.
		initEReference(getCPPEnum_Literals(), getCPPEnumLiteral(), getCPPEnumLiteral_Enum(), "literals", null, 0, -1, CPPEnum.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getCPPEnum_Scoped(), ecorePackage.getEBoolean(), "scoped", null, 1, 1, CPPEnum.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getCPPEnum_Type(), ecorePackage.getEString(), "type", null, 1, 1, CPPEnum.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				!IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(cppEnumLiteralEClass, CPPEnumLiteral.class, "CPPEnumLiteral", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPEnumLiteral_Value(), ecorePackage.getEString(), "value", null, 0, 1, CPPEnumLiteral.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Enum is the required back pointer, so the metadata expects a literal in exactly one
		// enum. Like the other container references here, it does not resolve proxies.
		initEReference(getCPPEnumLiteral_Enum(), getCPPEnum(), getCPPEnum_Literals(), "enum", null, 1, 1, CPPEnumLiteral.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppTypedefEClass, CPPTypedef.class, "CPPTypedef", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCPPTypedef_Type(), getCPPDataType(), null, "type", null, 1, 1, CPPTypedef.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				!IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppTemplateTypeParameterEClass, CPPTemplateTypeParameter.class, "CPPTemplateTypeParameter", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCPPTemplateTypeParameter_DefaultType(), getCPPDataType(), null, "defaultType", null, 0, 1, CPPTemplateTypeParameter.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppConstructorEClass, CPPConstructor.class, "CPPConstructor", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// The base and part initializers are ordered containment lists that the constructor owns.
		initEReference(getCPPConstructor_BaseInitializers(), getCPPBaseInitializer(), null, "baseInitializers", null, 0, -1, CPPConstructor.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getCPPConstructor_PartInitializers(), getCPPPartInitializer(), null, "partInitializers", null, 0, -1, CPPConstructor.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// rawInitializer owns at most one CPPUserCode.
		initEReference(getCPPConstructor_RawInitializer(), getCPPUserCode(), null, "rawInitializer", null, 0, 1, CPPConstructor.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppPartInitializerEClass, CPPPartInitializer.class, "CPPPartInitializer", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPPartInitializer_PartName(), ecorePackage.getEString(), "partName", null, 1, 1, CPPPartInitializer.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPPartInitializer_Actuals(), getCPPExpression(), null, "actuals", null, 0, -1, CPPPartInitializer.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppUserCodeEClass, CPPUserCode.class, "CPPUserCode", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPUserCode_Text(), ecorePackage.getEString(), "text", null, 1, 1, CPPUserCode.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppTemplateValueParameterEClass, CPPTemplateValueParameter.class, "CPPTemplateValueParameter", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCPPTemplateValueParameter_Type(), getCPPDataType(), null, "type", null, 1, 1, CPPTemplateValueParameter.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPTemplateValueParameter_DefaultValue(), ecorePackage.getEString(), "defaultValue", null, 0, 1, CPPTemplateValueParameter.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppTemplateTemplateParameterEClass, CPPTemplateTemplateParameter.class, "CPPTemplateTemplateParameter", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppTemplateParameterBindingEClass, CPPTemplateParameterBinding.class, "CPPTemplateParameterBinding", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPTemplateParameterBinding_ValueLiteral(), ecorePackage.getEString(), "valueLiteral", null, 0, 1, CPPTemplateParameterBinding.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPTemplateParameterBinding_Type(), getCPPDataType(), null, "type", null, 0, 1, CPPTemplateParameterBinding.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppVolatileTypeEClass, CPPVolatileType.class, "CPPVolatileType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppConstructedTypeEClass, CPPConstructedType.class, "CPPConstructedType", IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// basicType is the required data type each constructed type is built on; the constructed
		// type does not own it.
		initEReference(getCPPConstructedType_BasicType(), getCPPDataType(), null, "basicType", null, 1, 1, CPPConstructedType.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppReferenceTypeEClass, CPPReferenceType.class, "CPPReferenceType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppPointerTypeEClass, CPPPointerType.class, "CPPPointerType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppArrayTypeEClass, CPPArrayType.class, "CPPArrayType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPArrayType_Size(), ecorePackage.getEString(), "size", null, 1, 1, CPPArrayType.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppTemplateInstantiationEClass, CPPTemplateInstantiation.class, "CPPTemplateInstantiation", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		// templateActuals owns its parameter bindings in order.
		initEReference(getCPPTemplateInstantiation_TemplateActuals(), getCPPTemplateParameterBinding(), null, "templateActuals", null, 0, -1,
				CPPTemplateInstantiation.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);

		initEClass(cppUsingDirectiveEClass, CPPUsingDirective.class, "CPPUsingDirective", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPUsingDirective_TargetNamespace(), ecorePackage.getEString(), "targetNamespace", null, 1, 1, CPPUsingDirective.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppWorkspaceEClass, CPPWorkspace.class, "CPPWorkspace", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppForLoopEClass, CPPForLoop.class, "CPPForLoop", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// The for loop's initializer and increment are optional expressions it does not own; the
		// inherited condition and body stay required.
		initEReference(getCPPForLoop_Initializer(), getCPPExpression(), null, "initializer", null, 0, 1, CPPForLoop.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPForLoop_Increment(), getCPPExpression(), null, "increment", null, 0, 1, CPPForLoop.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppWhileLoopEClass, CPPWhileLoop.class, "CPPWhileLoop", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCPPWhileLoop_Body(), getCPPStatement(), null, "body", null, 1, 1, CPPWhileLoop.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPWhileLoop_Condition(), getCPPExpression(), null, "condition", null, 1, 1, CPPWhileLoop.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppIfStatementEClass, CPPIfStatement.class, "CPPIfStatement", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// Conditionals needs at least one CPPConditional and owns them in order; else, just below,
		// is optional and also owned.
		initEReference(getCPPIfStatement_Conditionals(), getCPPConditional(), null, "conditionals", null, 1, -1, CPPIfStatement.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getCPPIfStatement_Else(), getCPPStatement(), null, "else", null, 0, 1, CPPIfStatement.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppConditionalEClass, CPPConditional.class, "CPPConditional", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// A conditional owns its body statement but only references its condition expression.
		initEReference(getCPPConditional_Body(), getCPPStatement(), null, "body", null, 1, 1, CPPConditional.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPConditional_Condition(), getCPPExpression(), null, "condition", null, 1, 1, CPPConditional.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppSwitchStatementEClass, CPPSwitchStatement.class, "CPPSwitchStatement", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCPPSwitchStatement_Expression(), getCPPExpression(), null, "expression", null, 1, 1, CPPSwitchStatement.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppCaseLabelEClass, CPPCaseLabel.class, "CPPCaseLabel", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCPPCaseLabel_Expression(), getCPPExpression(), null, "expression", null, 1, 1, CPPCaseLabel.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppDefaultLabelEClass, CPPDefaultLabel.class, "CPPDefaultLabel", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppFunctionTypeEClass, CPPFunctionType.class, "CPPFunctionType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPFunctionType_Const(), ecorePackage.getEBoolean(), "const", "false", 1, 1, CPPFunctionType.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEAttribute(getCPPFunctionType_Volatile(), ecorePackage.getEBoolean(), "volatile", "false", 1, 1, CPPFunctionType.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPFunctionType_Context(), getCPPDataType(), null, "context", null, 0, 1, CPPFunctionType.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// Parameters here is a list of data types and is non-unique. A function type with two int
		// parameters can list one CPPPrimitiveType object twice.
		initEReference(getCPPFunctionType_Parameters(), getCPPDataType(), null, "parameters", null, 0, -1, CPPFunctionType.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, !IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getCPPFunctionType_Exceptions(), getCPPDataType(), null, "exceptions", null, 0, -1, CPPFunctionType.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(cppPragmaEClass, CPPPragma.class, "CPPPragma", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPPragma_Directive(), ecorePackage.getEString(), "directive", null, 1, 1, CPPPragma.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppUserDeclarationEClass, CPPUserDeclaration.class, "CPPUserDeclaration", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPUserDeclaration_Text(), ecorePackage.getEString(), "text", null, 1, 1, CPPUserDeclaration.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppConstTypeEClass, CPPConstType.class, "CPPConstType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(cppElaboratedTypeEClass, CPPElaboratedType.class, "CPPElaboratedType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPElaboratedType_Kind(), getCPPElaboratedTypeKind(), "kind", "class", 1, 1, CPPElaboratedType.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppQualifiedTypeEClass, CPPQualifiedType.class, "CPPQualifiedType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getCPPQualifiedType_MemberName(), ecorePackage.getEString(), "memberName", null, 1, 1, CPPQualifiedType.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppTernaryEClass, CPPTernary.class, "CPPTernary", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEReference(getCPPTernary_Condition(), getCPPExpression(), null, "condition", null, 1, 1, CPPTernary.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		// The two branch references are named true and false, after the condition.
		initEReference(getCPPTernary_True(), getCPPExpression(), null, "true", null, 1, 1, CPPTernary.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);
		initEReference(getCPPTernary_False(), getCPPExpression(), null, "false", null, 1, 1, CPPTernary.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppNativeTypeEClass, CPPNativeType.class, "CPPNativeType", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// The native type's type string is optional, with lower bound 0.
		initEAttribute(getCPPNativeType_Type(), ecorePackage.getEString(), "type", null, 0, 1, CPPNativeType.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, !IS_ORDERED);

		initEClass(cppTypeAliasEClass, CPPTypeAlias.class, "CPPTypeAlias", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// The type alias's type is a required string, not a reference to a data type.
		initEAttribute(getCPPTypeAlias_Type(), ecorePackage.getEString(), "type", null, 1, 1, CPPTypeAlias.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		// Initialize enums and add enum literals
		initEEnum(cppCastStyleEEnum, CPPCastStyle.class, "CPPCastStyle");
		// The literals are added in this order, which becomes their order in the EEnum's literal
		// list.
		addEEnumLiteral(cppCastStyleEEnum, CPPCastStyle.LEGACY);
		addEEnumLiteral(cppCastStyleEEnum, CPPCastStyle.CONST);
		addEEnumLiteral(cppCastStyleEEnum, CPPCastStyle.DYNAMIC);
		addEEnumLiteral(cppCastStyleEEnum, CPPCastStyle.REINTERPRET);
		addEEnumLiteral(cppCastStyleEEnum, CPPCastStyle.STATIC);

		initEEnum(cppElaboratedTypeKindEEnum, CPPElaboratedTypeKind.class, "CPPElaboratedTypeKind");
		addEEnumLiteral(cppElaboratedTypeKindEEnum, CPPElaboratedTypeKind.CLASS);
		addEEnumLiteral(cppElaboratedTypeKindEEnum, CPPElaboratedTypeKind.ENUM);
		addEEnumLiteral(cppElaboratedTypeKindEEnum, CPPElaboratedTypeKind.STRUCT);
		addEEnumLiteral(cppElaboratedTypeKindEEnum, CPPElaboratedTypeKind.UNION);

		initEEnum(cppConditionalKindEEnum, CPPConditionalKind.class, "CPPConditionalKind");
		// The conditional kinds cover if, ifdef, ifndef, elif and else. The else literal is the
		// default for both alternate classes above.
		addEEnumLiteral(cppConditionalKindEEnum, CPPConditionalKind.IF);
		addEEnumLiteral(cppConditionalKindEEnum, CPPConditionalKind.IFDEF);
		addEEnumLiteral(cppConditionalKindEEnum, CPPConditionalKind.IFNDEF);
		addEEnumLiteral(cppConditionalKindEEnum, CPPConditionalKind.ELIF);
		addEEnumLiteral(cppConditionalKindEEnum, CPPConditionalKind.ELSE);

		initEEnum(cppCompositeTypeKindEEnum, CPPCompositeTypeKind.class, "CPPCompositeTypeKind");
		addEEnumLiteral(cppCompositeTypeKindEEnum, CPPCompositeTypeKind.CLASS);
		addEEnumLiteral(cppCompositeTypeKindEEnum, CPPCompositeTypeKind.STRUCT);
		addEEnumLiteral(cppCompositeTypeKindEEnum, CPPCompositeTypeKind.UNION);

		initEEnum(cppVisibilityEEnum, CPPVisibility.class, "CPPVisibility");
		// Unspecified is added last and is the default for declaration and inheritance visibility.
		addEEnumLiteral(cppVisibilityEEnum, CPPVisibility.PUBLIC);
		addEEnumLiteral(cppVisibilityEEnum, CPPVisibility.PROTECTED);
		addEEnumLiteral(cppVisibilityEEnum, CPPVisibility.PRIVATE);
		addEEnumLiteral(cppVisibilityEEnum, CPPVisibility.UNSPECIFIED);

		initEEnum(cppBasicDataTypesEEnum, CPPBasicDataTypes.class, "CPPBasicDataTypes");
		// Int is the primitive type's default among these seven basic types.
		addEEnumLiteral(cppBasicDataTypesEEnum, CPPBasicDataTypes.BOOL);
		addEEnumLiteral(cppBasicDataTypesEEnum, CPPBasicDataTypes.CHAR);
		addEEnumLiteral(cppBasicDataTypesEEnum, CPPBasicDataTypes.DOUBLE);
		addEEnumLiteral(cppBasicDataTypesEEnum, CPPBasicDataTypes.FLOAT);
		addEEnumLiteral(cppBasicDataTypesEEnum, CPPBasicDataTypes.INT);
		addEEnumLiteral(cppBasicDataTypesEEnum, CPPBasicDataTypes.VOID);
		addEEnumLiteral(cppBasicDataTypesEEnum, CPPBasicDataTypes.WCHAR_T);

		initEEnum(cppInlineKindEEnum, CPPInlineKind.class, "CPPInlineKind");
		// The inline kinds are the last enum. After them the method puts the package in a resource
		// under its namespace URI, so objects in other resources can refer to its classifiers
		// through that URI.
		addEEnumLiteral(cppInlineKindEEnum, CPPInlineKind.NOT_INLINED);
		addEEnumLiteral(cppInlineKindEEnum, CPPInlineKind.INSIDE_CLASS);
		addEEnumLiteral(cppInlineKindEEnum, CPPInlineKind.OUTSIDE_CLASS);

		// Create resource
		createResource("http://www.ibm.com/xtools/2.0.0/cpp");
	}

} //CPPPackageImpl
