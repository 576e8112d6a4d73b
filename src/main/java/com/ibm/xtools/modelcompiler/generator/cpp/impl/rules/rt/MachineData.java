package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import org.eclipse.uml2.uml.StateMachine;

/**
 * State machine data, redefined along the capsule hierarchy.
 */
public final class MachineData extends ElementData<StateMachine> {

	MachineData(StateMachine machine) {
		// Holds nothing beyond the wrapped machine and the ElementData state.
		super(machine);
	}
}
