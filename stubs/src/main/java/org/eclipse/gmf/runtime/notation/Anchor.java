// Stand-in for org.eclipse.gmf.runtime.notation.Anchor (GMF notation model): where an edge ends on its view; plain anchors aim at the centre.
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.ecore.EObject;

public interface Anchor extends EObject {
}
