/*
 * Holds three message strings; the static block passes this class to NLSGroup.init at class
 * initialization.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.l10n;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

public class MakeNLS extends NLSGroup {
	static
	{
		init(MakeNLS.class);
	}
	private MakeNLS()
	{
	}
	public static String Generated;
	public static String GeneratedFrom;
	public static String GnuSpaces;
}
