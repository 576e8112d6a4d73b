// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

public interface Transition extends NamedElement, RedefinableElement {

	default Vertex getSource() { return Reflective.get(this, "source"); }
	default void setSource(Vertex value) { Reflective.set(this, "source", value); }
	default Vertex getTarget() { return Reflective.get(this, "target"); }
	default void setTarget(Vertex value) { Reflective.set(this, "target", value); }
	default Transition getBaseTransition() { return Reflective.get(this, "baseTransition"); }
	default void setBaseTransition(Transition value) { Reflective.set(this, "baseTransition", value); }
	@Override
	default RedefinableElement getRedefinedElement() {
		return getBaseTransition();
	}
}
