/*
 * Holds message strings as public static fields; the static block passes this class to
 * NLSGroup.init when the class is initialized.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.l10n;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

public class TransformNLS extends NLSGroup {
	static
	{
		init(TransformNLS.class);
	}
	private TransformNLS()
	{
	}
	public static String ComputingRequiredDependencies;
	public static String DependencyIgnored;
	public static String DependencyToNestedElement;
	public static String ExtendLeaf;
	public static String IncludingMissingSource;
	public static String IncludingRequiredSource;
	public static String MissingGeneral;
}
