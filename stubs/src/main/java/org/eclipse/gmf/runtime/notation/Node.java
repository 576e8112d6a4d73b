// Stand-in for org.eclipse.gmf.runtime.notation.Node (GMF notation model): a view placed by its layout constraint.
package org.eclipse.gmf.runtime.notation;

public interface Node extends View {

	default LayoutConstraint getLayoutConstraint() {
		return (LayoutConstraint) eGet(eClass().getEStructuralFeature("layoutConstraint")); //$NON-NLS-1$
	}
}
