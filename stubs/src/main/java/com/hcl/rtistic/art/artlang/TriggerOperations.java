// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface TriggerOperations extends EObject {

	default EList<TriggerOperation> getTriggerOperation() { return Reflective.get(this, "triggerOperation"); }
}
