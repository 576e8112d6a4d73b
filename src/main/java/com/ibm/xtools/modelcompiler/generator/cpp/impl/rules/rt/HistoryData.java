package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import org.eclipse.uml2.uml.Pseudostate;

/**
 * History pseudostate data. A history vertex stands for the state owning its
 * region, and takes the ID of that state (1 at the top of the machine).
 */
public final class HistoryData<TD extends TransitionData<?>> extends PseudostateData<TD> {

	HistoryData(RegionData<TD> container, Pseudostate history) {
		super(container.getContainer(), history);
		// A history vertex in a top-level region has no owning state and takes ID 1, the ID of the
		// top of the machine.
		setId(state != null ? state.getId() : 1);
	}

	/**
	 * @return true: a transition ending on a history vertex resumes the history.
	 */
	@Override
	public boolean hasHistory() {
		return true;
	}
}
