// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

public interface Property extends NamedElement {

	default String getValue() { return Reflective.get(this, "value"); }
	default void setValue(String value) { Reflective.set(this, "value", value); }
}
