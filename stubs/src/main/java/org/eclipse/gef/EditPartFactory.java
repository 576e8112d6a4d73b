// Stand-in for org.eclipse.gef.EditPartFactory (GEF 3.x).
package org.eclipse.gef;

public interface EditPartFactory {

	EditPart createEditPart(EditPart context, Object model);
}
