// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface ProtocolEvents extends EObject {

	default EventDirection getDirection() { return Reflective.get(this, "direction"); }
	default void setDirection(EventDirection value) { Reflective.set(this, "direction", value); }
	default EList<Event> getEvent() { return Reflective.get(this, "event"); }
}
