// Stand-in for org.eclipse.gmf.runtime.notation.Diagram (GMF notation model): the root view; it holds the edges.
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.common.util.EList;

/**
 * GMF's Diagram also has getName; here the name is only reachable through eGet.
 */
public interface Diagram extends View {

	default MeasurementUnit getMeasurementUnit() {
		return (MeasurementUnit) eGet(eClass().getEStructuralFeature("measurementUnit")); //$NON-NLS-1$
	}

	@SuppressWarnings("unchecked")
	default EList<Edge> getEdges() {
		return (EList<Edge>) eGet(eClass().getEStructuralFeature("edges")); //$NON-NLS-1$
	}
}
