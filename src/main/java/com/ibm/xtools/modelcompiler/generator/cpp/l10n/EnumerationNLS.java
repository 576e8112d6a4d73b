/*
 * Holds a single message string, Generalization; the class is passed to NLSGroup.init at
 * initialization.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.l10n;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

public class EnumerationNLS extends NLSGroup {
	static
	{
		init(EnumerationNLS.class);
	}
	private EnumerationNLS()
	{
	}
	public static String Generalization;
}
