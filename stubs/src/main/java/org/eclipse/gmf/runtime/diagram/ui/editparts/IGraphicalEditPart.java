// Stand-in for org.eclipse.gmf.runtime.diagram.ui.editparts.IGraphicalEditPart (GMF diagram UI): the edit part
// of a view, with its figure.
package org.eclipse.gmf.runtime.diagram.ui.editparts;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.notation.View;

public interface IGraphicalEditPart extends EditPart {

	View getNotationView();

	IFigure getFigure();
}
