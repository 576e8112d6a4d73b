// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

public interface NonTriggeredTransition extends Transition {

	default Guard getGuard() { return Reflective.get(this, "guard"); }
	default void setGuard(Guard value) { Reflective.set(this, "guard", value); }
	default Effect getEffect() { return Reflective.get(this, "effect"); }
	default void setEffect(Effect value) { Reflective.set(this, "effect", value); }
}
