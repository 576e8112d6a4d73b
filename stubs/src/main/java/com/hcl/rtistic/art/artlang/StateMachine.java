// Stand-in for the Art language model of HCL RTist (com.hcl.rtistic.art.artlang), which is not available.

package com.hcl.rtistic.art.artlang;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

public interface StateMachine extends EObject {

	default EList<Vertex> getSubvertex() { return Reflective.get(this, "subvertex"); }
	default EList<Transition> getTransition() { return Reflective.get(this, "transition"); }
}
