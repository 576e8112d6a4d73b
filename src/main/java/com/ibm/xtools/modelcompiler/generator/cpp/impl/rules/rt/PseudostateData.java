package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.PseudostateKind;
import org.eclipse.uml2.uml.StateMachine;

/**
 * Base class for pseudostate data.
 */
public abstract class PseudostateData<TD extends TransitionData<?>> extends VertexData<Pseudostate, TD> {

	/**
	 * @return true, if the pseudostate is an entry or an exit point.
	 */
	static boolean isEntryOrExit(Pseudostate pseudostate) {
		// Switches on the int value so the PseudostateKind int constants can be used as case
		// labels.
		switch (pseudostate.getKind().getValue()) {
		case PseudostateKind.ENTRY_POINT:
		case PseudostateKind.EXIT_POINT:
			return true;

		default:
			return false;
		}
	}

	/** The state to which the pseudostate belongs, or null at the top of the machine. */
	final StateData<TD> state;

	PseudostateData(StateData<TD> state, Pseudostate pseudostate) {
		super(pseudostate);
		this.state = state;
	}

	@Override
	void setContext(org.eclipse.uml2.uml.Class context) {
		StateMachine machine = getElement().containingStateMachine();
		// A pseudostate outside any machine, or in a machine whose context is not the analyzed
		// class, counts as inherited.
		if (machine == null || context != machine.getContext())
			setInherited();
	}
}
