// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.common.util.EList;

public interface TriggeredTransition extends Transition {

	default EList<Trigger> getTrigger() { return Reflective.get(this, "trigger"); }
	default Guard getGuard() { return Reflective.get(this, "guard"); }
	default void setGuard(Guard value) { Reflective.set(this, "guard", value); }
	default Effect getEffect() { return Reflective.get(this, "effect"); }
	default void setEffect(Effect value) { Reflective.set(this, "effect", value); }
}
