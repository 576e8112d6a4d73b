// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

public interface InitialTransition extends Transition {

	default Effect getEffect() { return Reflective.get(this, "effect"); }
	default void setEffect(Effect value) { Reflective.set(this, "effect", value); }
}
