package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import org.eclipse.uml2.uml.Pseudostate;

/**
 * Initial pseudostate data; its outgoing transitions are the initial
 * transitions of the containing region.
 */
public final class InitialData<TD extends TransitionData<?>> extends PseudostateData<TD> {

	InitialData(Pseudostate initial) {
		// Unlike the other pseudostates, no owning state is recorded for an initial pseudostate.
		super(null, initial);
	}
}
