/*
 * Holds one message string, Untyped; the static block passes the class to NLSGroup.init.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.l10n;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

public class ParameterNLS extends NLSGroup {
	static
	{
		init(ParameterNLS.class);
	}
	private ParameterNLS()
	{
	}
	public static String Untyped;
}
