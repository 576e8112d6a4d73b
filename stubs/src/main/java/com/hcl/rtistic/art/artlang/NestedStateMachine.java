// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.common.util.EList;

public interface NestedStateMachine extends StateMachine {

	default EList<EntryAction> getEntry() { return Reflective.get(this, "entry"); }
	default EList<ExitAction> getExit() { return Reflective.get(this, "exit"); }
}
