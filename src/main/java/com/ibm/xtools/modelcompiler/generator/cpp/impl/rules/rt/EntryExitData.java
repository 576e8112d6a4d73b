package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import org.eclipse.uml2.uml.Pseudostate;

/**
 * Entry or exit point data. The point shares the ID of the state owning it.
 */
public final class EntryExitData<TD extends TransitionData<?>> extends PseudostateData<TD> {

	/**
	 * The owning state is kept as the pseudostate's state; hasHistory reads it from there.
	 */
	EntryExitData(StateData<TD> state, Pseudostate entryExit) {
		super(state, entryExit);
	}

	/**
	 * @return true, if a chain ending on this point without continuation
	 * resumes the history of the owning state.
	 */
	@Override
	public boolean hasHistory() {
		// An entry or exit point resumes history exactly when its owning state does.
		return state.hasHistory();
	}
}
