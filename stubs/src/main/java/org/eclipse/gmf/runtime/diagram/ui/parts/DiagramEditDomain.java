// Stand-in for org.eclipse.gmf.runtime.diagram.ui.parts.DiagramEditDomain (GMF diagram UI): the edit domain of
// a diagram viewer. Offscreen there is no editor part (the real parameter is an org.eclipse.ui.IEditorPart).
package org.eclipse.gmf.runtime.diagram.ui.parts;

public class DiagramEditDomain {

	private DiagramCommandStack commandStack;

	public DiagramEditDomain(Object editorPart) {
	}

	public DiagramCommandStack getCommandStack() {
		return commandStack;
	}

	public void setCommandStack(DiagramCommandStack commandStack) {
		this.commandStack = commandStack;
	}
}
