package com.hcl.art.integration.core.util;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

/**
 * @generated
 */
public final class ArtExporterMessagesNLS extends NLSGroup {
    /**
     * @generated
     */
    public static String BadTriggeredTransitionLeavingPseudoState;

    /**
     * @generated
     */
    public static String UnexpectedTriggers;

    /**
     * @generated
     */
    public static String EmptyEffectBodyRedefinition;

    /**
     * @generated
     */
    public static String TransitionWithoutTrigger;

    /**
     * @generated
     */
    public static String BadTransitionExclusion;

    /**
     * @generated
     */
    public static String BadTransitionRedefinition;

    /**
     * @generated
     */
    public static String InitialTransitionTargetRedirected;

    /**
     * @generated
     */
    public static String ConnectorMultiplicityNotSupported;

    /**
     * @generated
     */
    public static String PartNotSubstitutable;

    /**
     * @generated
     */
    public static String PortRedefineNotSupported;

    /**
     * @generated
     */
    public static String PortBadRedefine;

    /**
     * @generated
     */
    public static String CodeSnippetUpdate;

    /**
     * @generated
     */
    public static String DuplicateName;

    /**
     * @generated
     */
    public static String InvalidName;

    /**
     * @generated
     */
    public static String ArtKeywordUsedAsName;

    /**
     * @generated
     */
    public static String NameWithSpace;

    /**
     * @generated
     */
    public static String ErrorReadingFile;

    /**
     * @generated
     */
    public static String MissingFile;

    static {
        init(ArtExporterMessagesNLS.class);
    }

    /**
     * @generated
     */
    private ArtExporterMessagesNLS() {
    }
}
