// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

public interface Event extends NamedElement, RedefinableElement {

	default String getDatatype() { return Reflective.get(this, "datatype"); }
	default void setDatatype(String value) { Reflective.set(this, "datatype", value); }
	default Event getBaseEvent() { return Reflective.get(this, "baseEvent"); }
	default void setBaseEvent(Event value) { Reflective.set(this, "baseEvent", value); }
	@Override
	default RedefinableElement getRedefinedElement() {
		return getBaseEvent();
	}
}
