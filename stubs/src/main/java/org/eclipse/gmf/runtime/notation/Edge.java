// Stand-in for org.eclipse.gmf.runtime.notation.Edge (GMF notation model): a line from a source view to a target view.
package org.eclipse.gmf.runtime.notation;

public interface Edge extends View {

	default View getSource() {
		return (View) eGet(eClass().getEStructuralFeature("source")); //$NON-NLS-1$
	}

	default View getTarget() {
		return (View) eGet(eClass().getEStructuralFeature("target")); //$NON-NLS-1$
	}

	default Bendpoints getBendpoints() {
		return (Bendpoints) eGet(eClass().getEStructuralFeature("bendpoints")); //$NON-NLS-1$
	}

	default Anchor getSourceAnchor() {
		return (Anchor) eGet(eClass().getEStructuralFeature("sourceAnchor")); //$NON-NLS-1$
	}

	default Anchor getTargetAnchor() {
		return (Anchor) eGet(eClass().getEStructuralFeature("targetAnchor")); //$NON-NLS-1$
	}
}
