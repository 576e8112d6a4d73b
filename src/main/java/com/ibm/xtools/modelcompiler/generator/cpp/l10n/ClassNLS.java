/*
 * Holds message strings as public static fields; the static block passes this class to
 * NLSGroup.init when the class is initialized.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.l10n;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

public class ClassNLS extends NLSGroup {
	static
	{
		init(ClassNLS.class);
	}
	private ClassNLS()
	{
	}
	public static String CallNoName;
	public static String CannotFindTypeDescriptorFor;
	public static String ClassOneMachine;
	public static String ConflictingKeyWords;
	public static String DestructorCall;
	public static String IgnoredGeneral;
	public static String NoImpl;
}
