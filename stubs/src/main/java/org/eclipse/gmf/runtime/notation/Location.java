// Stand-in for org.eclipse.gmf.runtime.notation.Location (GMF notation model): a position relative to the parent, in the diagram's unit.
package org.eclipse.gmf.runtime.notation;

public interface Location extends LayoutConstraint {

	default int getX() {
		return (Integer) eGet(eClass().getEStructuralFeature("x")); //$NON-NLS-1$
	}

	default int getY() {
		return (Integer) eGet(eClass().getEStructuralFeature("y")); //$NON-NLS-1$
	}
}
