/*
 * Holds nineteen int message IDs numbered consecutively from 1000 to 1018. Interface fields are
 * implicitly public, static and final, so the constants with and without explicit modifiers behave
 * the same.
 */
package com.hcl.xtools.modelcompiler.common.messages;

/** A holder for message IDs */
public interface IArtExporterMessages
{
  /**
   * Each ID is unique, and the highest value in use is 1018, so a new constant would take 1019 to
   * avoid reusing one.
   */
  static final int W_BadTriggeredTransitionLeavingPseudoState = 1000;

  static final int W_UnexpectedTriggers = 1001;

  static final int W_EmptyEffectBodyRedefinition = 1002;

  static final int W_TransitionWithoutTrigger = 1003;

  static final int W_BadTransitionExclusion = 1004;

  static final int W_BadTransitionRedefinition = 1005;

  static final int W_InitialTransitionTargetRedirected = 1006;

  static final int W_UnnecessaryExitEntryPoint = 1007;

  static final int W_ConnectorMultiplicityNotSupported = 1008;

  static final int W_PartNotSubstitutable = 1009;

  static final int W_PortRedefineNotSupported = 1010;

  static final int W_PortBadRedefine = 1011;

  static final int W_CodeSnippetUpdate = 1012;

  static final int W_DuplicateName = 1013;

  static final int W_InvalidName = 1014;

  /**
   * The explicit public modifier here and below changes nothing.
   */
  public static final int W_ArtKeywordUsedAsName = 1015;

  public static final int W_NameWithSpace = 1016;
  
  public static final int W_TC_Property_Not_Supported = 1017;
  
  public static final int W_TC_Property_Value_Not_Supported = 1018;

}
