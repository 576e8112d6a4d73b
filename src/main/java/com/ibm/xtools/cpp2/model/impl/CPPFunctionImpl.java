package com.ibm.xtools.cpp2.model.impl;

import com.ibm.xtools.cpp2.model.CPPBracketedElement;
import com.ibm.xtools.cpp2.model.CPPCompositeStatement;
import com.ibm.xtools.cpp2.model.CPPDataType;
import com.ibm.xtools.cpp2.model.CPPFunction;
import com.ibm.xtools.cpp2.model.CPPFunctionParameter;
import com.ibm.xtools.cpp2.model.CPPInlineKind;
import com.ibm.xtools.cpp2.model.CPPMacro;
import com.ibm.xtools.cpp2.model.CPPNamedNode;
import com.ibm.xtools.cpp2.model.CPPPackage;
import com.ibm.xtools.cpp2.model.CPPTemplate;
import com.ibm.xtools.cpp2.model.CPPTemplateParameter;
import com.ibm.xtools.modelcompiler.models.cpp.util.NamedNodeUtil;

import java.util.Collection;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EDataTypeUniqueEList;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>CPP Function</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getName <em>Name</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getAttributes <em>Attributes</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getHeaderPreface <em>Header Preface</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getHeaderEnding <em>Header Ending</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getBodyPreface <em>Body Preface</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getBodyEnding <em>Body Ending</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getTemplateFormals <em>Template Formals</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getInlineKind <em>Inline Kind</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#isConst <em>Const</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#isExplicit <em>Explicit</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#isExtern <em>Extern</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#isFriend <em>Friend</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#isPureVirtual <em>Pure Virtual</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#isStatic <em>Static</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#isVirtual <em>Virtual</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#isVolatile <em>Volatile</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getPrefix <em>Prefix</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getReturnType <em>Return Type</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getParameters <em>Parameters</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getExceptions <em>Exceptions</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getBody <em>Body</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getLocalMacros <em>Local Macros</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#isClinkage <em>Clinkage</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#isFinal <em>Final</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getAfterDeclarationComment <em>After Declaration Comment</em>}</li>
 *   <li>{@link com.ibm.xtools.cpp2.model.impl.CPPFunctionImpl#getNoexcept <em>Noexcept</em>}</li>
 * </ul>
 *
 * @generated
 */
public class CPPFunctionImpl extends CPPDeclarationImpl implements CPPFunction {
	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getName()
	 * @generated
	 * @ordered
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getName()
	 * @generated
	 * @ordered
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The cached value of the '{@link #getAttributes() <em>Attributes</em>}' attribute list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getAttributes()
	 * @generated
	 * @ordered
	 */
	protected EList<String> attributes;

	/**
	 * The default value of the '{@link #getHeaderPreface() <em>Header Preface</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getHeaderPreface()
	 * @generated
	 * @ordered
	 */
	protected static final String HEADER_PREFACE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getHeaderPreface() <em>Header Preface</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getHeaderPreface()
	 * @generated
	 * @ordered
	 */
	protected String headerPreface = HEADER_PREFACE_EDEFAULT;

	/**
	 * The default value of the '{@link #getHeaderEnding() <em>Header Ending</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getHeaderEnding()
	 * @generated
	 * @ordered
	 */
	protected static final String HEADER_ENDING_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getHeaderEnding() <em>Header Ending</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getHeaderEnding()
	 * @generated
	 * @ordered
	 */
	protected String headerEnding = HEADER_ENDING_EDEFAULT;

	/**
	 * The default value of the '{@link #getBodyPreface() <em>Body Preface</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getBodyPreface()
	 * @generated
	 * @ordered
	 */
	protected static final String BODY_PREFACE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getBodyPreface() <em>Body Preface</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getBodyPreface()
	 * @generated
	 * @ordered
	 */
	protected String bodyPreface = BODY_PREFACE_EDEFAULT;

	/**
	 * The default value of the '{@link #getBodyEnding() <em>Body Ending</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getBodyEnding()
	 * @generated
	 * @ordered
	 */
	protected static final String BODY_ENDING_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getBodyEnding() <em>Body Ending</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getBodyEnding()
	 * @generated
	 * @ordered
	 */
	protected String bodyEnding = BODY_ENDING_EDEFAULT;

	/**
	 * The cached value of the '{@link #getTemplateFormals() <em>Template Formals</em>}' containment reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getTemplateFormals()
	 * @generated
	 * @ordered
	 */
	protected EList<CPPTemplateParameter> templateFormals;

	/**
	 * The default value of the '{@link #getInlineKind() <em>Inline Kind</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getInlineKind()
	 * @generated
	 * @ordered
	 */
	protected static final CPPInlineKind INLINE_KIND_EDEFAULT = CPPInlineKind.NOT_INLINED;

	/**
	 * The cached value of the '{@link #getInlineKind() <em>Inline Kind</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getInlineKind()
	 * @generated
	 * @ordered
	 */
	protected CPPInlineKind inlineKind = INLINE_KIND_EDEFAULT;

	/**
	 * The default value of the '{@link #isConst() <em>Const</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isConst()
	 * @generated
	 * @ordered
	 */
	protected static final boolean CONST_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isConst() <em>Const</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isConst()
	 * @generated
	 * @ordered
	 */
	protected static final int CONST_EFLAG = 1 << 9;

	/**
	 * The default value of the '{@link #isExplicit() <em>Explicit</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isExplicit()
	 * @generated
	 * @ordered
	 */
	protected static final boolean EXPLICIT_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isExplicit() <em>Explicit</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isExplicit()
	 * @generated
	 * @ordered
	 */
	protected static final int EXPLICIT_EFLAG = 1 << 10;

	/**
	 * The default value of the '{@link #isExtern() <em>Extern</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isExtern()
	 * @generated
	 * @ordered
	 */
	protected static final boolean EXTERN_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isExtern() <em>Extern</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isExtern()
	 * @generated
	 * @ordered
	 */
	protected static final int EXTERN_EFLAG = 1 << 11;

	/**
	 * The default value of the '{@link #isFriend() <em>Friend</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isFriend()
	 * @generated
	 * @ordered
	 */
	protected static final boolean FRIEND_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isFriend() <em>Friend</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isFriend()
	 * @generated
	 * @ordered
	 */
	protected static final int FRIEND_EFLAG = 1 << 12;

	/**
	 * The default value of the '{@link #isPureVirtual() <em>Pure Virtual</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isPureVirtual()
	 * @generated
	 * @ordered
	 */
	protected static final boolean PURE_VIRTUAL_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isPureVirtual() <em>Pure Virtual</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isPureVirtual()
	 * @generated
	 * @ordered
	 */
	protected static final int PURE_VIRTUAL_EFLAG = 1 << 13;

	/**
	 * The default value of the '{@link #isStatic() <em>Static</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isStatic()
	 * @generated
	 * @ordered
	 */
	protected static final boolean STATIC_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isStatic() <em>Static</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isStatic()
	 * @generated
	 * @ordered
	 */
	protected static final int STATIC_EFLAG = 1 << 14;

	/**
	 * The default value of the '{@link #isVirtual() <em>Virtual</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isVirtual()
	 * @generated
	 * @ordered
	 */
	protected static final boolean VIRTUAL_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isVirtual() <em>Virtual</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isVirtual()
	 * @generated
	 * @ordered
	 */
	protected static final int VIRTUAL_EFLAG = 1 << 15;

	/**
	 * The default value of the '{@link #isVolatile() <em>Volatile</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isVolatile()
	 * @generated
	 * @ordered
	 */
	protected static final boolean VOLATILE_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isVolatile() <em>Volatile</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isVolatile()
	 * @generated
	 * @ordered
	 */
	protected static final int VOLATILE_EFLAG = 1 << 16;

	/**
	 * The default value of the '{@link #getPrefix() <em>Prefix</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getPrefix()
	 * @generated
	 * @ordered
	 */
	protected static final String PREFIX_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getPrefix() <em>Prefix</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getPrefix()
	 * @generated
	 * @ordered
	 */
	protected String prefix = PREFIX_EDEFAULT;

	/**
	 * The cached value of the '{@link #getReturnType() <em>Return Type</em>}' reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getReturnType()
	 * @generated
	 * @ordered
	 */
	protected CPPDataType returnType;

	/**
	 * The cached value of the '{@link #getParameters() <em>Parameters</em>}' reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getParameters()
	 * @generated
	 * @ordered
	 */
	protected EList<CPPFunctionParameter> parameters;

	/**
	 * The cached value of the '{@link #getExceptions() <em>Exceptions</em>}' reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getExceptions()
	 * @generated
	 * @ordered
	 */
	protected EList<CPPDataType> exceptions;

	/**
	 * The cached value of the '{@link #getBody() <em>Body</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getBody()
	 * @generated
	 * @ordered
	 */
	protected CPPCompositeStatement body;

	/**
	 * The cached value of the '{@link #getLocalMacros() <em>Local Macros</em>}' reference list.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getLocalMacros()
	 * @generated
	 * @ordered
	 */
	protected EList<CPPMacro> localMacros;

	/**
	 * The default value of the '{@link #isClinkage() <em>Clinkage</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isClinkage()
	 * @generated
	 * @ordered
	 */
	protected static final boolean CLINKAGE_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isClinkage() <em>Clinkage</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isClinkage()
	 * @generated
	 * @ordered
	 */
	protected static final int CLINKAGE_EFLAG = 1 << 17;

	/**
	 * The default value of the '{@link #isFinal() <em>Final</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isFinal()
	 * @generated
	 * @ordered
	 */
	protected static final boolean FINAL_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isFinal() <em>Final</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isFinal()
	 * @generated
	 * @ordered
	 */
	protected static final int FINAL_EFLAG = 1 << 18;

	/**
	 * The default value of the '{@link #getAfterDeclarationComment() <em>After Declaration Comment</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getAfterDeclarationComment()
	 * @generated
	 * @ordered
	 */
	protected static final String AFTER_DECLARATION_COMMENT_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getAfterDeclarationComment() <em>After Declaration Comment</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getAfterDeclarationComment()
	 * @generated
	 * @ordered
	 */
	protected String afterDeclarationComment = AFTER_DECLARATION_COMMENT_EDEFAULT;

	/**
	 * The default value of the '{@link #getNoexcept() <em>Noexcept</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getNoexcept()
	 * @generated
	 * @ordered
	 */
	protected static final String NOEXCEPT_EDEFAULT = "dynamic exceptions";

	/**
	 * The cached value of the '{@link #getNoexcept() <em>Noexcept</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #getNoexcept()
	 * @generated
	 * @ordered
	 */
	protected String noexcept = NOEXCEPT_EDEFAULT;

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	protected CPPFunctionImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return CPPPackage.Literals.CPP_FUNCTION;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getName() {
		return name;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 10, oldName, name));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList<String> getAttributes() {
		if (attributes == null) {
			attributes = new EDataTypeUniqueEList<String>(String.class, this, 11);
		}
		return attributes;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getHeaderPreface() {
		return headerPreface;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setHeaderPreface(String newHeaderPreface) {
		String oldHeaderPreface = headerPreface;
		headerPreface = newHeaderPreface;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 12, oldHeaderPreface, headerPreface));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getHeaderEnding() {
		return headerEnding;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setHeaderEnding(String newHeaderEnding) {
		String oldHeaderEnding = headerEnding;
		headerEnding = newHeaderEnding;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 13, oldHeaderEnding, headerEnding));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getBodyPreface() {
		return bodyPreface;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setBodyPreface(String newBodyPreface) {
		String oldBodyPreface = bodyPreface;
		bodyPreface = newBodyPreface;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 14, oldBodyPreface, bodyPreface));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getBodyEnding() {
		return bodyEnding;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setBodyEnding(String newBodyEnding) {
		String oldBodyEnding = bodyEnding;
		bodyEnding = newBodyEnding;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 15, oldBodyEnding, bodyEnding));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList<CPPTemplateParameter> getTemplateFormals() {
		if (templateFormals == null) {
			templateFormals = new EObjectContainmentEList<CPPTemplateParameter>(CPPTemplateParameter.class, this, 16);
		}
		return templateFormals;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public CPPInlineKind getInlineKind() {
		return inlineKind;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setInlineKind(CPPInlineKind newInlineKind) {
		CPPInlineKind oldInlineKind = inlineKind;
		inlineKind = newInlineKind == null ? INLINE_KIND_EDEFAULT : newInlineKind;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17, oldInlineKind, inlineKind));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isConst() {
		return (eFlags & CONST_EFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setConst(boolean newConstESet) {
		boolean oldConst = (eFlags & CONST_EFLAG) != 0;
		if (newConstESet) eFlags |= CONST_EFLAG; else eFlags &= ~CONST_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18, oldConst, newConstESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isExplicit() {
		return (eFlags & EXPLICIT_EFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setExplicit(boolean newExplicitESet) {
		boolean oldExplicit = (eFlags & EXPLICIT_EFLAG) != 0;
		if (newExplicitESet) eFlags |= EXPLICIT_EFLAG; else eFlags &= ~EXPLICIT_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 19, oldExplicit, newExplicitESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isExtern() {
		return (eFlags & EXTERN_EFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setExtern(boolean newExternESet) {
		boolean oldExtern = (eFlags & EXTERN_EFLAG) != 0;
		if (newExternESet) eFlags |= EXTERN_EFLAG; else eFlags &= ~EXTERN_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20, oldExtern, newExternESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isFriend() {
		return (eFlags & FRIEND_EFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setFriend(boolean newFriendESet) {
		boolean oldFriend = (eFlags & FRIEND_EFLAG) != 0;
		if (newFriendESet) eFlags |= FRIEND_EFLAG; else eFlags &= ~FRIEND_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21, oldFriend, newFriendESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isPureVirtual() {
		return (eFlags & PURE_VIRTUAL_EFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setPureVirtual(boolean newPureVirtualESet) {
		boolean oldPureVirtual = (eFlags & PURE_VIRTUAL_EFLAG) != 0;
		if (newPureVirtualESet) eFlags |= PURE_VIRTUAL_EFLAG; else eFlags &= ~PURE_VIRTUAL_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 22, oldPureVirtual, newPureVirtualESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isStatic() {
		return (eFlags & STATIC_EFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setStatic(boolean newStaticESet) {
		boolean oldStatic = (eFlags & STATIC_EFLAG) != 0;
		if (newStaticESet) eFlags |= STATIC_EFLAG; else eFlags &= ~STATIC_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 23, oldStatic, newStaticESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isVirtual() {
		return (eFlags & VIRTUAL_EFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setVirtual(boolean newVirtualESet) {
		boolean oldVirtual = (eFlags & VIRTUAL_EFLAG) != 0;
		if (newVirtualESet) eFlags |= VIRTUAL_EFLAG; else eFlags &= ~VIRTUAL_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 24, oldVirtual, newVirtualESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isVolatile() {
		return (eFlags & VOLATILE_EFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setVolatile(boolean newVolatileESet) {
		boolean oldVolatile = (eFlags & VOLATILE_EFLAG) != 0;
		if (newVolatileESet) eFlags |= VOLATILE_EFLAG; else eFlags &= ~VOLATILE_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 25, oldVolatile, newVolatileESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setPrefix(String newPrefix) {
		String oldPrefix = prefix;
		prefix = newPrefix;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 26, oldPrefix, prefix));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public CPPDataType getReturnType() {
		if (returnType != null && returnType.eIsProxy()) {
			InternalEObject oldReturnType = (InternalEObject)returnType;
			returnType = (CPPDataType)eResolveProxy(oldReturnType);
			if (returnType != oldReturnType) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 27, oldReturnType, returnType));
			}
		}
		return returnType;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public CPPDataType basicGetReturnType() {
		return returnType;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setReturnType(CPPDataType newReturnType) {
		CPPDataType oldReturnType = returnType;
		returnType = newReturnType;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 27, oldReturnType, returnType));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList<CPPFunctionParameter> getParameters() {
		if (parameters == null) {
			parameters = new EObjectResolvingEList<CPPFunctionParameter>(CPPFunctionParameter.class, this, 28);
		}
		return parameters;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList<CPPDataType> getExceptions() {
		if (exceptions == null) {
			exceptions = new EObjectResolvingEList<CPPDataType>(CPPDataType.class, this, 29);
		}
		return exceptions;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public CPPCompositeStatement getBody() {
		return body;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public NotificationChain basicSetBody(CPPCompositeStatement newBody, NotificationChain msgs) {
		CPPCompositeStatement oldBody = body;
		body = newBody;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 30, oldBody, newBody);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setBody(CPPCompositeStatement newBody) {
		if (newBody != body) {
			NotificationChain msgs = null;
			// the body is contained without an opposite reference
			if (body != null)
				msgs = ((InternalEObject)body).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 30, null, msgs);
			if (newBody != null)
				msgs = ((InternalEObject)newBody).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 30, null, msgs);
			msgs = basicSetBody(newBody, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 30, newBody, newBody));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public EList<CPPMacro> getLocalMacros() {
		if (localMacros == null) {
			localMacros = new EObjectResolvingEList<CPPMacro>(CPPMacro.class, this, 31);
		}
		return localMacros;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isClinkage() {
		return (eFlags & CLINKAGE_EFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setClinkage(boolean newClinkageESet) {
		boolean oldClinkage = (eFlags & CLINKAGE_EFLAG) != 0;
		if (newClinkageESet) eFlags |= CLINKAGE_EFLAG; else eFlags &= ~CLINKAGE_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 32, oldClinkage, newClinkageESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public boolean isFinal() {
		return (eFlags & FINAL_EFLAG) != 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setFinal(boolean newFinalESet) {
		boolean oldFinal = (eFlags & FINAL_EFLAG) != 0;
		if (newFinalESet) eFlags |= FINAL_EFLAG; else eFlags &= ~FINAL_EFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 33, oldFinal, newFinalESet));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getAfterDeclarationComment() {
		return afterDeclarationComment;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setAfterDeclarationComment(String newAfterDeclarationComment) {
		String oldAfterDeclarationComment = afterDeclarationComment;
		afterDeclarationComment = newAfterDeclarationComment;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 34, oldAfterDeclarationComment, afterDeclarationComment));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public String getNoexcept() {
		return noexcept;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setNoexcept(String newNoexcept) {
		String oldNoexcept = noexcept;
		noexcept = newNoexcept;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 35, oldNoexcept, noexcept));
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getFullyQualifiedName() {
		return NamedNodeUtil.buildFQN(this);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 16:
				return ((InternalEList<?>)getTemplateFormals()).basicRemove(otherEnd, msgs);
			case 30:
				return basicSetBody(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 10:
				return getName();
			case 11:
				return getAttributes();
			case 12:
				return getHeaderPreface();
			case 13:
				return getHeaderEnding();
			case 14:
				return getBodyPreface();
			case 15:
				return getBodyEnding();
			case 16:
				return getTemplateFormals();
			case 17:
				return getInlineKind();
			case 18:
				return isConst();
			case 19:
				return isExplicit();
			case 20:
				return isExtern();
			case 21:
				return isFriend();
			case 22:
				return isPureVirtual();
			case 23:
				return isStatic();
			case 24:
				return isVirtual();
			case 25:
				return isVolatile();
			case 26:
				return getPrefix();
			case 27:
				if (resolve) return getReturnType();
				return basicGetReturnType();
			case 28:
				return getParameters();
			case 29:
				return getExceptions();
			case 30:
				return getBody();
			case 31:
				return getLocalMacros();
			case 32:
				return isClinkage();
			case 33:
				return isFinal();
			case 34:
				return getAfterDeclarationComment();
			case 35:
				return getNoexcept();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 10:
				setName((String)newValue);
				return;
			case 11:
				getAttributes().clear();
				getAttributes().addAll((Collection<? extends String>)newValue);
				return;
			case 12:
				setHeaderPreface((String)newValue);
				return;
			case 13:
				setHeaderEnding((String)newValue);
				return;
			case 14:
				setBodyPreface((String)newValue);
				return;
			case 15:
				setBodyEnding((String)newValue);
				return;
			case 16:
				getTemplateFormals().clear();
				getTemplateFormals().addAll((Collection<? extends CPPTemplateParameter>)newValue);
				return;
			case 17:
				setInlineKind((CPPInlineKind)newValue);
				return;
			case 18:
				setConst((Boolean)newValue);
				return;
			case 19:
				setExplicit((Boolean)newValue);
				return;
			case 20:
				setExtern((Boolean)newValue);
				return;
			case 21:
				setFriend((Boolean)newValue);
				return;
			case 22:
				setPureVirtual((Boolean)newValue);
				return;
			case 23:
				setStatic((Boolean)newValue);
				return;
			case 24:
				setVirtual((Boolean)newValue);
				return;
			case 25:
				setVolatile((Boolean)newValue);
				return;
			case 26:
				setPrefix((String)newValue);
				return;
			case 27:
				setReturnType((CPPDataType)newValue);
				return;
			case 28:
				getParameters().clear();
				getParameters().addAll((Collection<? extends CPPFunctionParameter>)newValue);
				return;
			case 29:
				getExceptions().clear();
				getExceptions().addAll((Collection<? extends CPPDataType>)newValue);
				return;
			case 30:
				setBody((CPPCompositeStatement)newValue);
				return;
			case 31:
				getLocalMacros().clear();
				getLocalMacros().addAll((Collection<? extends CPPMacro>)newValue);
				return;
			case 32:
				setClinkage((Boolean)newValue);
				return;
			case 33:
				setFinal((Boolean)newValue);
				return;
			case 34:
				setAfterDeclarationComment((String)newValue);
				return;
			case 35:
				setNoexcept((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 10:
				setName(NAME_EDEFAULT);
				return;
			case 11:
				getAttributes().clear();
				return;
			case 12:
				setHeaderPreface(HEADER_PREFACE_EDEFAULT);
				return;
			case 13:
				setHeaderEnding(HEADER_ENDING_EDEFAULT);
				return;
			case 14:
				setBodyPreface(BODY_PREFACE_EDEFAULT);
				return;
			case 15:
				setBodyEnding(BODY_ENDING_EDEFAULT);
				return;
			case 16:
				getTemplateFormals().clear();
				return;
			case 17:
				setInlineKind(INLINE_KIND_EDEFAULT);
				return;
			case 18:
				setConst(CONST_EDEFAULT);
				return;
			case 19:
				setExplicit(EXPLICIT_EDEFAULT);
				return;
			case 20:
				setExtern(EXTERN_EDEFAULT);
				return;
			case 21:
				setFriend(FRIEND_EDEFAULT);
				return;
			case 22:
				setPureVirtual(PURE_VIRTUAL_EDEFAULT);
				return;
			case 23:
				setStatic(STATIC_EDEFAULT);
				return;
			case 24:
				setVirtual(VIRTUAL_EDEFAULT);
				return;
			case 25:
				setVolatile(VOLATILE_EDEFAULT);
				return;
			case 26:
				setPrefix(PREFIX_EDEFAULT);
				return;
			case 27:
				setReturnType((CPPDataType)null);
				return;
			case 28:
				getParameters().clear();
				return;
			case 29:
				getExceptions().clear();
				return;
			case 30:
				setBody((CPPCompositeStatement)null);
				return;
			case 31:
				getLocalMacros().clear();
				return;
			case 32:
				setClinkage(CLINKAGE_EDEFAULT);
				return;
			case 33:
				setFinal(FINAL_EDEFAULT);
				return;
			case 34:
				setAfterDeclarationComment(AFTER_DECLARATION_COMMENT_EDEFAULT);
				return;
			case 35:
				setNoexcept(NOEXCEPT_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 10:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case 11:
				return attributes != null && !attributes.isEmpty();
			case 12:
				return HEADER_PREFACE_EDEFAULT == null ? headerPreface != null : !HEADER_PREFACE_EDEFAULT.equals(headerPreface);
			case 13:
				return HEADER_ENDING_EDEFAULT == null ? headerEnding != null : !HEADER_ENDING_EDEFAULT.equals(headerEnding);
			case 14:
				return BODY_PREFACE_EDEFAULT == null ? bodyPreface != null : !BODY_PREFACE_EDEFAULT.equals(bodyPreface);
			case 15:
				return BODY_ENDING_EDEFAULT == null ? bodyEnding != null : !BODY_ENDING_EDEFAULT.equals(bodyEnding);
			case 16:
				return templateFormals != null && !templateFormals.isEmpty();
			case 17:
				return inlineKind != INLINE_KIND_EDEFAULT;
			case 18:
				return ((eFlags & CONST_EFLAG) != 0) != CONST_EDEFAULT;
			case 19:
				return ((eFlags & EXPLICIT_EFLAG) != 0) != EXPLICIT_EDEFAULT;
			case 20:
				return ((eFlags & EXTERN_EFLAG) != 0) != EXTERN_EDEFAULT;
			case 21:
				return ((eFlags & FRIEND_EFLAG) != 0) != FRIEND_EDEFAULT;
			case 22:
				return ((eFlags & PURE_VIRTUAL_EFLAG) != 0) != PURE_VIRTUAL_EDEFAULT;
			case 23:
				return ((eFlags & STATIC_EFLAG) != 0) != STATIC_EDEFAULT;
			case 24:
				return ((eFlags & VIRTUAL_EFLAG) != 0) != VIRTUAL_EDEFAULT;
			case 25:
				return ((eFlags & VOLATILE_EFLAG) != 0) != VOLATILE_EDEFAULT;
			case 26:
				return PREFIX_EDEFAULT == null ? prefix != null : !PREFIX_EDEFAULT.equals(prefix);
			case 27:
				return returnType != null;
			case 28:
				return parameters != null && !parameters.isEmpty();
			case 29:
				return exceptions != null && !exceptions.isEmpty();
			case 30:
				return body != null;
			case 31:
				return localMacros != null && !localMacros.isEmpty();
			case 32:
				return ((eFlags & CLINKAGE_EFLAG) != 0) != CLINKAGE_EDEFAULT;
			case 33:
				return ((eFlags & FINAL_EFLAG) != 0) != FINAL_EDEFAULT;
			case 34:
				return AFTER_DECLARATION_COMMENT_EDEFAULT == null ? afterDeclarationComment != null : !AFTER_DECLARATION_COMMENT_EDEFAULT.equals(afterDeclarationComment);
			case 35:
				return NOEXCEPT_EDEFAULT == null ? noexcept != null : !NOEXCEPT_EDEFAULT.equals(noexcept);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public int eBaseStructuralFeatureID(int derivedFeatureID, Class<?> baseClass) {
		if (baseClass == CPPNamedNode.class) {
			switch (derivedFeatureID) {
				case 10: return 4;
				case 11: return 5;
				default: return -1;
			}
		}
		if (baseClass == CPPBracketedElement.class) {
			switch (derivedFeatureID) {
				case 12: return 0;
				case 13: return 1;
				case 14: return 2;
				case 15: return 3;
				default: return -1;
			}
		}
		if (baseClass == CPPTemplate.class) {
			switch (derivedFeatureID) {
				case 16: return 0;
				default: return -1;
			}
		}
		return super.eBaseStructuralFeatureID(derivedFeatureID, baseClass);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class<?> baseClass) {
		if (baseClass == CPPNamedNode.class) {
			switch (baseFeatureID) {
				case 4: return 10;
				case 5: return 11;
				default: return -1;
			}
		}
		if (baseClass == CPPBracketedElement.class) {
			switch (baseFeatureID) {
				case 0: return 12;
				case 1: return 13;
				case 2: return 14;
				case 3: return 15;
				default: return -1;
			}
		}
		if (baseClass == CPPTemplate.class) {
			switch (baseFeatureID) {
				case 0: return 16;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (name: ");
		result.append(name);
		result.append(", attributes: ");
		result.append(attributes);
		result.append(", headerPreface: ");
		result.append(headerPreface);
		result.append(", headerEnding: ");
		result.append(headerEnding);
		result.append(", bodyPreface: ");
		result.append(bodyPreface);
		result.append(", bodyEnding: ");
		result.append(bodyEnding);
		result.append(", inlineKind: ");
		result.append(inlineKind);
		result.append(", const: ");
		result.append((eFlags & CONST_EFLAG) != 0);
		result.append(", explicit: ");
		result.append((eFlags & EXPLICIT_EFLAG) != 0);
		result.append(", extern: ");
		result.append((eFlags & EXTERN_EFLAG) != 0);
		result.append(", friend: ");
		result.append((eFlags & FRIEND_EFLAG) != 0);
		result.append(", pureVirtual: ");
		result.append((eFlags & PURE_VIRTUAL_EFLAG) != 0);
		result.append(", static: ");
		result.append((eFlags & STATIC_EFLAG) != 0);
		result.append(", virtual: ");
		result.append((eFlags & VIRTUAL_EFLAG) != 0);
		result.append(", volatile: ");
		result.append((eFlags & VOLATILE_EFLAG) != 0);
		result.append(", prefix: ");
		result.append(prefix);
		result.append(", clinkage: ");
		result.append((eFlags & CLINKAGE_EFLAG) != 0);
		result.append(", final: ");
		result.append((eFlags & FINAL_EFLAG) != 0);
		result.append(", afterDeclarationComment: ");
		result.append(afterDeclarationComment);
		result.append(", noexcept: ");
		result.append(noexcept);
		result.append(')');
		return result.toString();
	}

} //CPPFunctionImpl
