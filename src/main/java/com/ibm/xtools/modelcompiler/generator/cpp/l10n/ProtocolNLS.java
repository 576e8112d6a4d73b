/*
 * Holds message strings as public static fields; the static block passes this class to
 * NLSGroup.init when the class is initialized.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.l10n;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

public class ProtocolNLS extends NLSGroup {
	static
	{
		init(ProtocolNLS.class);
	}
	private ProtocolNLS()
	{
	}
	public static String BadGeneral;
	public static String BadName;
	public static String BadRedefine;
	public static String BadSignalName;
	public static String MultipleParametersNotSupported;
	public static String MultipleParametersNotSupported_Prefix;
}
