// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.ecore.EObject;

public interface EntryAction extends EObject {

	default String getCode() { return Reflective.get(this, "code"); }
	default void setCode(String value) { Reflective.set(this, "code", value); }
}
