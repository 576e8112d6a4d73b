// Stand-in for org.eclipse.gmf.runtime.notation.RoutingStyle (GMF notation model).
package org.eclipse.gmf.runtime.notation;

public interface RoutingStyle extends Style {

	default Routing getRouting() {
		return (Routing) eGet(eClass().getEStructuralFeature("routing")); //$NON-NLS-1$
	}
}
