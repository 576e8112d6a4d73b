/*
 * Holds message strings as public static fields, among them several feedback messages. The static
 * block passes this class to NLSGroup.init when the class is initialized, before any field is
 * read.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.l10n;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

public class CppTransformNLS extends NLSGroup {
	static
	{
		init(CppTransformNLS.class);
	}
	/**
	 * Private, so no instance can be created outside this class.
	 */
	private CppTransformNLS()
	{
	}
	public static String Added_N_MissingSourcesTo;
	public static String Added_N_RequiredSourcesTo;
	public static String BadName;
	public static String ContextSensitiveBuildOnlyWithInclusive;
	public static String DetectedInfiniteLoopWithTransition;
	public static String Feedback_Archiving;
	public static String Feedback_Compiling;
	public static String Feedback_Finished;
	public static String Feedback_Generating;
	public static String Feedback_Linking;
	public static String MakeDrivenOnlyWithInclusive;
	public static String TC_IsNotRequired;
	public static String WrongLinkOrderArgument;
}
