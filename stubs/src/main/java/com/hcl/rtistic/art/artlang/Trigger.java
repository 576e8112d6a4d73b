// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.ecore.EObject;

public interface Trigger extends EObject {

	default Port getPort() { return Reflective.get(this, "port"); }
	default void setPort(Port value) { Reflective.set(this, "port", value); }
	default Event getEvent() { return Reflective.get(this, "event"); }
	default void setEvent(Event value) { Reflective.set(this, "event", value); }
	default boolean isAnyEvent() { return Reflective.get(this, "anyEvent"); }
	default void setAnyEvent(boolean value) { Reflective.set(this, "anyEvent", value); }
	default TriggerOperation getTriggerOperation() { return Reflective.get(this, "triggerOperation"); }
	default void setTriggerOperation(TriggerOperation value) { Reflective.set(this, "triggerOperation", value); }
	default Guard getGuard() { return Reflective.get(this, "guard"); }
	default void setGuard(Guard value) { Reflective.set(this, "guard", value); }
}
