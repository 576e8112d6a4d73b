/*
 * Holds message strings as public static fields, many of them about constructor or destructor
 * properties. The static block passes this class to NLSGroup.init when the class is initialized.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.l10n;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

public class OperationNLS extends NLSGroup {
	static
	{
		init(OperationNLS.class);
	}
	/**
	 * Private, so no instance can be created outside this class.
	 */
	private OperationNLS()
	{
	}
	public static String ConstructorAbstractIgnored;
	public static String ConstructorConstIgnored;
	public static String ConstructorOverrideIgnored;
	public static String ConstructorReturnIgnored;
	public static String ConstructorStaticIgnored;
	public static String ConstructorVirtualIgnored;
	public static String DestructorConstIgnored;
	public static String DestructorReturnIgnored;
	public static String DestructorStaticIgnored;
	public static String InterfaceConstructor;
	public static String TriggerBodyIgnored;
	public static String Unnamed;
	public static String UnsupportedOwner;
}
