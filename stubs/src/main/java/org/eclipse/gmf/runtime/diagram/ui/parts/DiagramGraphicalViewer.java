// Stand-in for org.eclipse.gmf.runtime.diagram.ui.parts.DiagramGraphicalViewer (GMF diagram UI): a viewer whose
// control is an SWT canvas (served SWT) and whose contents are the edit parts that its factory makes for a diagram.
package org.eclipse.gmf.runtime.diagram.ui.parts;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.DiagramEditPart;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DiagramGraphicalViewer {

	private Control control;
	private EditPartFactory editPartFactory;
	private RootEditPart rootEditPart;

	public Control createControl(Composite parent) {
		// A plain canvas with nothing drawn on it, whereas GEF's viewer creates a FigureCanvas
		// that shows the root figure.
		control = new Canvas(parent, SWT.NONE);
		return control;
	}

	public Control getControl() {
		return control;
	}

	/**
	 * Offscreen nothing is edited, so the edit domain is not kept.
	 */
	public void setEditDomain(DiagramEditDomain editDomain) {
	}

	public void setEditPartFactory(EditPartFactory editPartFactory) {
		this.editPartFactory = editPartFactory;
	}

	/**
	 * The viewer preferences (grid, rulers, page breaks) do not change where the offscreen figures are placed.
	 */
	public void hookWorkspacePreferenceStore(IPreferenceStore store) {
	}

	public RootEditPart getRootEditPart() {
		return rootEditPart;
	}

	public void setRootEditPart(RootEditPart rootEditPart) {
		this.rootEditPart = rootEditPart;
	}

	/**
	 * Makes the edit part of the model (null: none) the contents of the root edit part.
	 */
	public void setContents(Object contents) {
		rootEditPart.setContents(contents == null ? null : editPartFactory.createEditPart(rootEditPart, contents));
	}

	public EditPart getContents() {
		return rootEditPart == null ? null : rootEditPart.getContents();
	}

	/**
	 * Carries out the pending layout of the contents.
	 */
	public void flush() {
		if (getContents() instanceof DiagramEditPart) {
			((DiagramEditPart) getContents()).getFigure().getUpdateManager().performUpdate();
		}
	}
}
