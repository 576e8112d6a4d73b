// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.ecore.EObject;

public interface NamedElement extends EObject {

	default String getName() { return Reflective.get(this, "name"); }
	default void setName(String value) { Reflective.set(this, "name", value); }
	default Properties getProperties() { return Reflective.get(this, "properties"); }
	default void setProperties(Properties value) { Reflective.set(this, "properties", value); }
}
