// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

public interface TriggerOperationParameter extends NamedElement {

	default String getType() { return Reflective.get(this, "type"); }
	default void setType(String value) { Reflective.set(this, "type", value); }
}
