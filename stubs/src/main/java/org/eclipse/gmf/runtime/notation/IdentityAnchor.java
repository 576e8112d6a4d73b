// Stand-in for org.eclipse.gmf.runtime.notation.IdentityAnchor (GMF notation model): its id "(x,y)" gives the point as fractions of the view's size.
package org.eclipse.gmf.runtime.notation;

public interface IdentityAnchor extends Anchor {

	default String getId() {
		return (String) eGet(eClass().getEStructuralFeature("id")); //$NON-NLS-1$
	}
}
