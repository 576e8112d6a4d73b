/*
 * Lists the C++ code-generation annotation properties, each with its group, id, type id, display
 * name and default value. Enumeration-typed entries keep their allowed choices as a String array
 * in the default-value slot. The getDefaultValue and getLabels methods split that array into a
 * default and a label list. The getAnnotationKey method joins a fixed cpp prefix, the id and the
 * type id into a slash-separated key.
 */
package com.hcl.xtools.modelcompiler.properties.impl;

import com.hcl.xtools.modelcompiler.properties.api.IAnnotationProperty;
import com.hcl.xtools.modelcompiler.properties.api.IRTPropertyDescriptor;

/**
 * 
 * This class provides an enumeration which mainly serves as a provider/collection to store the various annotation keys, their groups, their id's and display names.
 */

public enum CppAnnotationProperties implements IAnnotationProperty {
	/**
	 * For enumeration entries the fourth argument is the display name and the array holds the
	 * choices; the first choice, None, becomes the default.
	 */
	moveConstructorDefault(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "moveConstructorDefault", "org.eclipse.uml2.uml.Enumeration", "Default", new String[] { "None", "Default", "Delete" }), //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$ 
	moveAssignmentOperatorDefault(IRTPropertyDescriptor.Groups.General_Annotation.toString(),"moveAssignmentOperatorDefault", "org.eclipse.uml2.uml.Enumeration", "Default", new String[] { "None", "Default", "Delete" }), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
	/**
	 * The boolean entries come in Default/Delete pairs for each special member, and each one
	 * defaults to false.
	 */
	copyConstructorDefault(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "copyConstructorDefault", Boolean.class, "Default",  Boolean.FALSE), //$NON-NLS-1$ //$NON-NLS-2$ 
	copyConstructorDelete(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "copyConstructorDelete", Boolean.class, "Delete", Boolean.FALSE), //$NON-NLS-1$ //$NON-NLS-2$ 
	defaultConstructorDefault(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "defaultConstructorDefault", Boolean.class, "Default", Boolean.FALSE), //$NON-NLS-1$ //$NON-NLS-2$ 
	defaultConstructorDelete(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "defaultConstructorDelete", Boolean.class, "Delete", Boolean.FALSE), //$NON-NLS-1$ //$NON-NLS-2$ 
	copyAssignmentOperatorDefault(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "copyAssignmentOperatorDefault", Boolean.class, "Default", Boolean.FALSE), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
	copyAssignmentOperatorDelete(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "copyAssignmentOperatorDelete", Boolean.class, "Delete", Boolean.FALSE), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
	destructorDefault(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "destructorDefault", Boolean.class, "Default", Boolean.FALSE), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
	destructorDelete(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "destructorDelete", Boolean.class, "Delete", Boolean.FALSE),//$NON-NLS-1$ //$NON-NLS-2$ 
	/**
	 * This is the only entry in the TargetRTS_Annotation group. That enum constant does not
	 * override toString, so the group string is the constant name itself, as with
	 * General_Annotation.
	 */
	constParameterDecodeFunction(IRTPropertyDescriptor.Groups.TargetRTS_Annotation.toString(), "constParameterDecodeFunction", Boolean.class,"Const Target Parameter for Decode Function", Boolean.FALSE), //$NON-NLS-1$ //$NON-NLS-2$ 
	overrideFunction(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "overrideFunction", Boolean.class, "Override", Boolean.FALSE), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
	/**
	 * This is the only boolean entry whose default is true.
	 */
	constRtdataParameter(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "constRtdataParameter" , Boolean.class, "Const rtdata parameter", Boolean.TRUE), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
	finalModifier(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "finalModifier", Boolean.class, "Final", Boolean.FALSE), //$NON-NLS-1$ //$NON-NLS-2$ 
	constExpression(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "constExpression", Boolean.class, "ConstExpr", Boolean.FALSE), //$NON-NLS-1$ //$NON-NLS-2$ 
	/**
	 * A String-typed entry whose default is a plain string, not a choice array, so getLabels
	 * returns a single empty label for it.
	 */
	noexceptExpr(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "noexceptExpr",  String.class, "noexcept", "dynamic exceptions"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
	inline(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "inline", Boolean.class, "Inline", Boolean.FALSE), //$NON-NLS-1$ //$NON-NLS-2$ 
	deletedModifier(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "deletedModifier", Boolean.class, "Delete", Boolean.FALSE),//$NON-NLS-1$ //$NON-NLS-2$ 
	/**
	 * The default resolves to constructor, the first of the four choices.
	 */
	initializerKind(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "initializerKind", "org.eclipse.uml2.uml.Enumeration", "Initializer Kind", new String[] { "constructor", "assignment", "brace", "equal" }), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
	enumScoped(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "enumScoped", Boolean.class, "Scoped", Boolean.FALSE),
	enumType(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "enumType", String.class, "Type", ""),
	aliasType(IRTPropertyDescriptor.Groups.General_Annotation.toString(), "aliasType", String.class, "AliasType",""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 

	final String group;
	final String id;
	final String typeId;
	final String displayName;
	final String SEPARATOR = "/"; //$NON-NLS-1$
	/**
	 * Holds either a scalar default or, for enumeration entries, the full array of choices, so
	 * read it through getDefaultValue rather than directly.
	 */
	Object defaultValue = null;

	/**
	 * Delegates to the String constructor, using the class's name as the type id; for example,
	 * Boolean.class gives java.lang.Boolean.
	 */
	CppAnnotationProperties(String group, String inputId, Class<?> inputType, String inputDN, Object inputDefaultValue) {
		this(group, inputId, inputType.getName(), inputDN, inputDefaultValue);
	}

	CppAnnotationProperties(String group, String inputId, String inputTypeId, String inputDN, Object inputDefaultValue) {
		this.group = group;
		this.id = inputId;
		this.typeId = inputTypeId;
		this.displayName = inputDN;
		this.defaultValue = inputDefaultValue;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	/**
	 * An array with more than one element yields its first element, so {None, Default, Delete}
	 * gives None. A one-element array is returned as the array itself, and any other value is
	 * returned unchanged.
	 */
	public Object getDefaultValue() {
		if (defaultValue instanceof String[]) {
			if (((String[]) defaultValue).length > 1) {
				return ((String[]) defaultValue)[0];
			}
		}
		return defaultValue;
	}

	public String getId() {
		return this.id;
	}

	public String getTypeId() {
		return this.typeId;
	}

	/**
	 * Returns the same value as getDisplayName.
	 */
	public String displayName() {
		return this.displayName;
	}

	public String getAnnotationKey() {
		// For inline this yields cpp/inline/java.lang.Boolean; for initializerKind it yields
		// cpp/initializerKind/org.eclipse.uml2.uml.Enumeration.
		return "cpp" + SEPARATOR + getId() + SEPARATOR + this.typeId; //$NON-NLS-1$
	}

	public String getGroup() {
		return this.group;
	}
	
	@Override
	public String[] getLabels() {
		// Entries without a choice array get a one-element array holding an empty string, rather
		// than an empty array or null.
		if (defaultValue instanceof String[]) {
			return (String[]) defaultValue;
		}
		return new String[] {""};
	}
}
