// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.ecore.EObject;

public interface Connector extends EObject {

	default ConnectorEnd getEnd1() { return Reflective.get(this, "end1"); }
	default void setEnd1(ConnectorEnd value) { Reflective.set(this, "end1", value); }
	default ConnectorEnd getEnd2() { return Reflective.get(this, "end2"); }
	default void setEnd2(ConnectorEnd value) { Reflective.set(this, "end2", value); }
}
