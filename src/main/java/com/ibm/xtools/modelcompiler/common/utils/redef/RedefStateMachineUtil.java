/*
 * Holds one shared multi-value reader each for a state machine's connection points and regions, so
 * their lists are merged along the redefinition chain.
 */
package com.ibm.xtools.modelcompiler.common.utils.redef;

public class RedefStateMachineUtil extends RedefUtil {

	static class ConnectionPoints extends MultiValueRedefinableStructuralFeature {
		ConnectionPoints() { super(uml2.getStateMachine_ConnectionPoint()); }
		static ConnectionPoints instance = new ConnectionPoints();
	}

	static class Regions extends MultiValueRedefinableStructuralFeature {
		Regions() { super(uml2.getStateMachine_Region()); }
		static Regions instance = new Regions();
	}
}
