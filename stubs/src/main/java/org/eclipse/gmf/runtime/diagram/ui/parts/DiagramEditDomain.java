// Stand-in for org.eclipse.gmf.runtime.diagram.ui.parts.DiagramEditDomain (GMF diagram UI): the edit domain of
// a diagram viewer. Offscreen there is no editor part (the real parameter is an org.eclipse.ui.IEditorPart).
package org.eclipse.gmf.runtime.diagram.ui.parts;

public class DiagramEditDomain {

	public DiagramEditDomain(Object editorPart) {
	}

	/**
	 * Offscreen nothing is edited, so the command stack is not kept.
	 */
	public void setCommandStack(DiagramCommandStack commandStack) {
	}
}
