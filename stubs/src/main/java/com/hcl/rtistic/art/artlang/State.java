// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

public interface State extends Vertex, RedefinableElement {

	default State getBaseState() { return Reflective.get(this, "baseState"); }
	default void setBaseState(State value) { Reflective.set(this, "baseState", value); }
	default NestedStateMachine getStateMachine() { return Reflective.get(this, "stateMachine"); }
	default void setStateMachine(NestedStateMachine value) { Reflective.set(this, "stateMachine", value); }
	@Override
	default RedefinableElement getRedefinedElement() {
		return getBaseState();
	}
	default boolean isComposite() {
		return getStateMachine() != null;
	}
}
