// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.common.util.EList;

public interface Properties extends NamedElement {

	default EList<Property> getProperty() { return Reflective.get(this, "property"); }
}
