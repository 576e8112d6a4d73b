package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import org.eclipse.uml2.uml.CallEvent;
import org.eclipse.uml2.uml.Class;
import org.eclipse.uml2.uml.Operation;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Type;

/**
 * Supplies transitions with the data they need to compute their triggers and types.
 */
interface TransitionDataProvider<TD extends TransitionData<?>> extends PortDataProvider {

	/**
	 * @return the capsule being analyzed.
	 */
	Class getContext();

	/**
	 * @return the data of the given transition, or null if the transition is unknown.
	 */
	TD getTransitionData(Transition transition);

	/**
	 * @return the signal operation of a call event, as seen through the given port type.
	 */
	Operation getOperation(CallEvent call, Type source);
}
