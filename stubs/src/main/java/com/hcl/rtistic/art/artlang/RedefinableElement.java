// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.ecore.EObject;

public interface RedefinableElement extends EObject {

	/** The element this one redefines (derived), or null. */
	default RedefinableElement getRedefinedElement() {
		return null;
	}
}
