// Stand-in for org.eclipse.gmf.runtime.notation.LayoutConstraint (GMF notation model).
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.ecore.EObject;

public interface LayoutConstraint extends EObject {
}
