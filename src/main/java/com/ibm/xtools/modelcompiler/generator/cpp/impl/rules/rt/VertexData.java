package com.ibm.xtools.modelcompiler.generator.cpp.impl.rules.rt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.uml2.uml.Vertex;

/**
 * data for pseudo states and vertex base class for state data
 * 
 */
public abstract class VertexData<V extends Vertex, TD extends TransitionData<?>> extends ElementData<V> {

	private List<TD> outgoing = null;

	VertexData(V vertex) {
		super(vertex);
	}

	/**
	 * The list is created lazily, and a transition already present is not added twice.
	 */
	final void addOutgoing(TD td) {
		if (outgoing == null)
			outgoing = new ArrayList<TD>();
		else if (outgoing.contains(td))
			return;
		outgoing.add(td);
	}

	/**
	 * if this vertex is a state then return this state, otherwise
	 * return a null value
	 * 
	 * @return a state data instance
	 */
	StateData<TD> getActiveState() {
		// StateData overrides this and returns itself.
		return null;
	}

	public final List<TD> getOutgoing() {
		// Returns null, not an empty list, when no outgoing transition was ever added.
		if (outgoing == null)
			return null;
		// A read-only view that reflects later addOutgoing calls.
		return Collections.unmodifiableList(outgoing);
	}

	/**
	 * @return true, if this vertex can be reached by a history transition
	 */
	public boolean hasHistory() {
		return hasSubstates();
	}

	/**
	 * @return true, if this vertex represents a composite state
	 */
	public boolean hasSubstates() {
		return false;
	}
}
