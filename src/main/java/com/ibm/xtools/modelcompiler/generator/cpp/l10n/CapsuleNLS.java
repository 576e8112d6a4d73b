/*
 * Holds message strings for capsule analysis errors as public static fields. The static block
 * passes this class to NLSGroup.init when the class is initialized, which Java does before any of
 * these fields is first read.
 */
package com.ibm.xtools.modelcompiler.generator.cpp.l10n;

import com.ibm.xtools.modelcompiler.common.nls.NLSGroup;

public class CapsuleNLS extends NLSGroup {
	static
	{
		init(CapsuleNLS.class);
	}
	/**
	 * Private, so no instance can be created outside this class; only the static fields are read.
	 */
	private CapsuleNLS()
	{
	}
	public static String BadGeneral;
	public static String BadName;
	public static String CapsuleGeneralCycle;
	public static String CapsuleMultiGenerals;
	public static String CapsuleOneMachine;
	public static String ConnectorBadRelay;
	public static String ConnectorMultiplicity;
	public static String ConsiderUsageGuardInsteadOfConstraint;
	public static String ConstraintBodyNotFoundForLang;
	public static String ConstraintDoesNotConstraintTrigger;
	public static String EffectDuplicated;
	public static String GuardDuplicated;
	public static String InvalidOrCorruptedTrigger;
	public static String InvisiblePort;
	public static String MachineBadRedefine;
	public static String MachineConditionalInit;
	public static String MachineOneRegion;
	public static String OrthogonalState;
	public static String PortBadRedefine;
	public static String PortNoCapsule;
	public static String PortRemoveBehavior;
	public static String RegionBadRedefine;
	public static String RoleBadRedefine;
	public static String StateBadRedefine;
	public static String SuperTopState;
	public static String TransitionBadRedefine;
	public static String TransitionBadTriggers;
	/**
	 * TransitionCycleChecker passes this message to reportError once for each transition found on
	 * a transition cycle.
	 */
	public static String TransitionCycle;
	public static String TransitionDisconnected;
	public static String TransitionUnreachable;
	public static String VertexNoOutgoing;
	public static String VertexUnsupported;
}
