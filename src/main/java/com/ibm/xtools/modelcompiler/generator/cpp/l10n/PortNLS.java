/*
 * Holds six message strings as public static fields; the static block passes this class to
 * NLSGroup.init at class initialization.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.l10n;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

public class PortNLS extends NLSGroup {
	static
	{
		init(PortNLS.class);
	}
	private PortNLS()
	{
	}
	public static String AssumeProtected;
	public static String BadName;
	public static String BadType;
	public static String PortMultiplicityCannotBeZero;
	public static String ReadOnly;
	public static String Static;
}
