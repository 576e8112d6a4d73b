package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import org.eclipse.uml2.uml.Pseudostate;

/**
 * Junction point data: its outgoing transitions continue the incoming chain.
 */
public final class JunctionData<TD extends TransitionData<?>> extends PseudostateData<TD> {

	JunctionData(RegionData<TD> container, Pseudostate junction) {
		// Like a choice point, registered under the state that contains the region.
		super(container.getContainer(), junction);
	}
}
