// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface Ports extends EObject {

	default PortModifier getModifier() { return Reflective.get(this, "modifier"); }
	default void setModifier(PortModifier value) { Reflective.set(this, "modifier", value); }
	default EList<Port> getPort() { return Reflective.get(this, "port"); }
}
