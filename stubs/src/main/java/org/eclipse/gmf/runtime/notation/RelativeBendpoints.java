// Stand-in for org.eclipse.gmf.runtime.notation.RelativeBendpoints (GMF notation model): the points of an edge, its ends included, each as offsets
// from the source and the target anchor.
package org.eclipse.gmf.runtime.notation;

import java.util.List;

import org.eclipse.gmf.runtime.notation.datatype.RelativeBendpoint;

public interface RelativeBendpoints extends Bendpoints {

	@SuppressWarnings("unchecked")
	default List<RelativeBendpoint> getPoints() {
		return (List<RelativeBendpoint>) eGet(eClass().getEStructuralFeature("points")); //$NON-NLS-1$
	}
}
