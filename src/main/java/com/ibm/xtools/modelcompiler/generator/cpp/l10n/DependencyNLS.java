/*
 * Declares public static String fields and hands this class to NLSGroup.init once, when the class
 * is first loaded; the private constructor blocks instantiation.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.l10n;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

public class DependencyNLS extends NLSGroup {
	static
	{
		init(DependencyNLS.class);
	}
	private DependencyNLS()
	{
	}
	public static String VirtualBase;
	public static String WillIncludeInHeader;
	public static String WillIncludeInImplementation;

}
