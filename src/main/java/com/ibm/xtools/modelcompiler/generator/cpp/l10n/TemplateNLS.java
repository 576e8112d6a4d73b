/*
 * Holds ten message strings as public static fields; the static block passes this class to
 * NLSGroup.init when the class is initialized, before any field is read.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.l10n;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

public class TemplateNLS extends NLSGroup {
	static
	{
		init(TemplateNLS.class);
	}
	private TemplateNLS()
	{
	}
	public static String ActualRequired;
	public static String Bindings;
	public static String Capsule;
	public static String Default;
	public static String Parameter;
	public static String Protocol;
	public static String UnknownActual;
	public static String UnknownDefault;
	public static String UnknownFormal;
	public static String UnknownTemplate;
}
