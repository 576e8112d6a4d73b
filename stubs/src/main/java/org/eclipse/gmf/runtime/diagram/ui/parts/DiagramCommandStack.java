// Stand-in for org.eclipse.gmf.runtime.diagram.ui.parts.DiagramCommandStack (GMF diagram UI): the command stack
// of an edit domain; the offscreen export executes no commands.
package org.eclipse.gmf.runtime.diagram.ui.parts;

public class DiagramCommandStack {

	public DiagramCommandStack(DiagramEditDomain editDomain) {
	}
}
