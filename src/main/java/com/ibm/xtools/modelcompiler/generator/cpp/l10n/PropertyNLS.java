/*
 * Declares public static String fields and passes this class to NLSGroup.init from a static block,
 * which the JVM runs once when the class is first initialized.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.l10n;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

public class PropertyNLS extends NLSGroup {
	/**
	 * Reading any of the fields below triggers class initialization, so this init call always runs
	 * before a field value is seen.
	 */
	static
	{
		init(PropertyNLS.class);
	}
	/**
	 * Private, so no instance is ever created and the fields are reached only statically.
	 */
	private PropertyNLS()
	{
	}
	public static String UnsupportedOwner;
	public static String Derived;
	public static String MultiplicityBadClass;
	public static String MultiplicityBadField;
	public static String MultiplicityBadFormat;
	public static String MultiplicityNegative;
	public static String MultiplicityNoValue;
	public static String MultiplicityRecursive;
	public static String BadName;
	public static String Untyped;
	public static String BadType;
	public static String AbstractGetter;
	public static String AbstractSetter;
	public static String ProtectedMacro;
	public static String PrivateMacro;
	public static String BadHeaderInitializer;
	public static String BadDimension;
	public static String UnresolvedConstant;
	public static String ConstantShouldBeStatic;
	public static String ConstExpreWithoutInitializer;
	
	/**
	 * These two fields sit beside AbstractGetter and AbstractSetter as separate entries, so each
	 * pair is looked up independently.
	 */
	public static String AbstractGetter_AutoComputeAbstractProperty;
	public static String AbstractSetter_AutoComputeAbstractProperty;
}
