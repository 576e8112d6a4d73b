/*
 * Binds each redefinable feature of a state to a shared reader held in a static instance. The
 * region and connection point lists get multi-value readers, which merge inherited and own items.
 * The entry, exit and do activity behaviors get single-value readers.
 */
package com.ibm.xtools.modelcompiler.common.utils.redef;

import java.util.List;

import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.State;

public class RedefStateUtil extends RedefUtil {

	/**
	 * Returns only the state's own connection points, without merging in those of the states it
	 * redefines.
	 */
	public static List<Pseudostate> getLocalConnectionPoints(State state) {
		return state.getConnectionPoints();
	}

	static class Regions extends MultiValueRedefinableStructuralFeature {
		Regions() { super(uml2.getState_Region()); }
		static Regions instance = new Regions();
	}

	static class ConnectionPoints extends MultiValueRedefinableStructuralFeature {
		ConnectionPoints() { super(uml2.getState_ConnectionPoint()); }
		static ConnectionPoints instance = new ConnectionPoints();
	}

	static class DoActivity extends SingleValueRedefinableStructuralFeature {
		DoActivity() { super(uml2.getState_DoActivity()); }
		static DoActivity instance = new DoActivity();
	}

	static class Entry extends SingleValueRedefinableStructuralFeature {
		Entry() { super(uml2.getState_Entry()); }
		static Entry instance = new Entry();
	}

	static class Exit extends SingleValueRedefinableStructuralFeature {
		Exit() { super(uml2.getState_Exit()); }
		static Exit instance = new Exit();
	}
}
