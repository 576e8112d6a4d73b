// Stand-in for org.eclipse.gmf.runtime.diagram.ui.services.editpart.EditPartService (GMF diagram UI): makes the
// root edit part of a diagram viewer and the edit part of a diagram, as the offscreen rendering needs them.
package org.eclipse.gmf.runtime.diagram.ui.services.editpart;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gmf.runtime.diagram.core.preferences.PreferencesHint;
import org.eclipse.gmf.runtime.diagram.ui.editparts.DiagramEditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.DiagramRootEditPart;
import org.eclipse.gmf.runtime.notation.Diagram;

public class EditPartService implements EditPartFactory {

	private static final EditPartService INSTANCE = new EditPartService();

	public static EditPartService getInstance() {
		return INSTANCE;
	}

	public RootEditPart createRootEditPart(Diagram diagram) {
		// The diagram is ignored; GMF asks its edit part providers for the root.
		return new DiagramRootEditPart(PreferencesHint.USE_DEFAULTS);
	}

	@Override
	public EditPart createEditPart(EditPart context, Object model) {
		if (model instanceof Diagram) {
			return new DiagramEditPart((Diagram) model);
		}
		throw new IllegalArgumentException("No edit part for " + model); //$NON-NLS-1$
	}
}
