// Stand-in for org.eclipse.gmf.runtime.notation.Size (GMF notation model): a size in the diagram's unit; -1 leaves it to the figure.
package org.eclipse.gmf.runtime.notation;

public interface Size extends LayoutConstraint {

	default int getWidth() {
		return (Integer) eGet(eClass().getEStructuralFeature("width")); //$NON-NLS-1$
	}

	default int getHeight() {
		return (Integer) eGet(eClass().getEStructuralFeature("height")); //$NON-NLS-1$
	}
}
