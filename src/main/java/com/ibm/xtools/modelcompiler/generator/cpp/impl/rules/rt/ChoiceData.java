package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import org.eclipse.uml2.uml.Pseudostate;

/**
 * Choice point data: its outgoing transitions are selected by their guards
 * once the incoming chain has run.
 */
public final class ChoiceData<TD extends TransitionData<?>> extends PseudostateData<TD> {

	/**
	 * Registered under the state that contains the region, not under the region itself.
	 */
	ChoiceData(RegionData<TD> container, Pseudostate choice) {
		super(container.getContainer(), choice);
	}
}
