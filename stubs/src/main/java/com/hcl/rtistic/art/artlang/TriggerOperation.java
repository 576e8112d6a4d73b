// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.common.util.EList;

public interface TriggerOperation extends NamedElement {

	default EList<TriggerOperationParameter> getParameter() { return Reflective.get(this, "parameter"); }
}
