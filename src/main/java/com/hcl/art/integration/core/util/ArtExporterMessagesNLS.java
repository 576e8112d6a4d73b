/*
 * Localized message templates for the ART exporter, held as public static String fields that the
 * static initializer fills by passing this class to init. ArtExportUtil formats several of them
 * with NLS.bind and reports them through a MessageList.
 */
package com.hcl.art.integration.core.util;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

/**
 * Messages for the ART export generator.
 *
 */
public final class ArtExporterMessagesNLS extends NLSGroup {
	
	public static String BadTriggeredTransitionLeavingPseudoState;
	public static String UnexpectedTriggers;
	public static String EmptyEffectBodyRedefinition;
	public static String TransitionWithoutTrigger;	
	public static String BadTransitionExclusion;
	public static String BadTransitionRedefinition;	
	public static String InitialTransitionTargetRedirected;
	public static String ConnectorMultiplicityNotSupported;
	public static String PartNotSubstitutable;
	public static  String PortBadRedefine;		
	/**
	 * Bound with three values (the matched capsule name or pattern, its replacement, and the code
	 * snippet name) and reported under id 1012.
	 */
	public static String CodeSnippetUpdate;
	/**
	 * Bound with old name, element description and corrected name, reported under id 1013. The
	 * same text, with "will be", "have" and "has" rewritten by updateMessageTense, is also stored
	 * as the element's export message.
	 */
	public static String DuplicateName;
	/**
	 * Same three bound values as DuplicateName; reported under id 1014.
	 */
	public static String InvalidName;
	/**
	 * Same three bound values; reported under id 1015.
	 */
	public static String ArtKeywordUsedAsName;
	/**
	 * Same three bound values; reported under id 1016.
	 */
	public static String NameWithSpace;
	public static String CannotBeForwardReferencedInHeader;
	public static String CannotBeForwardReferencedInImplementation;
	public static String PrimitiveTypeDependencyIgnored;
	public static String PredefinedElementDependencyIgnored;
	public static String CannotForwardDeclareNoInclusion;
	public static String DependencyIgnored;
	public static String MultipleParameterEventsNotSupported;
	public static String ErrorReadingFile;
	public static String MissingFile;

	/**
     * Avoid instantiation
     */
    private ArtExporterMessagesNLS() {
	}

	static {
		// Load message values from bundle file
		init(ArtExporterMessagesNLS.class);
	}

}
