// Stand-in for org.eclipse.gmf.runtime.notation.Bendpoints (GMF notation model).
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.ecore.EObject;

public interface Bendpoints extends EObject {
}
