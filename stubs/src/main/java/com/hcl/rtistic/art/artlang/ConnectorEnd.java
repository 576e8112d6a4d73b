// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.ecore.EObject;

public interface ConnectorEnd extends EObject {

	default Part getPart() { return Reflective.get(this, "part"); }
	default void setPart(Part value) { Reflective.set(this, "part", value); }
	default Port getPort() { return Reflective.get(this, "port"); }
	default void setPort(Port value) { Reflective.set(this, "port", value); }
}
