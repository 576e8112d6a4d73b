/*
 * Declares public static String fields and passes this class to NLSGroup.init in a static block,
 * so the call runs once when the class is first loaded.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.l10n;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

public class DescriptorNLS extends NLSGroup {
	static
	{
		init(DescriptorNLS.class);
	}
	/**
	 * Private, so the class is used only through its static fields and never instantiated.
	 */
	private DescriptorNLS()
	{
	}
	public static String NoSuperDescriptor;		
	public static String NoPublicDefaultConstructor;
	public static String NoPublicCopyConstructor;	
	public static String NoPublicDestructor;	
	public static String NoneAvailable;		
	public static String TypedefFunctionsAllOrNone;
	public static String TypeAliasFunctionsAllOrNone;
	public static String TooComplex;
}
