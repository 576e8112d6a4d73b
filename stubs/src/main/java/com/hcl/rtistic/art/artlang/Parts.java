// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface Parts extends EObject {

	default PartKind getKind() { return Reflective.get(this, "kind"); }
	default void setKind(PartKind value) { Reflective.set(this, "kind", value); }
	default EList<Part> getPart() { return Reflective.get(this, "part"); }
}
