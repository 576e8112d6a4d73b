// Stand-in for org.eclipse.gmf.runtime.diagram.ui.render.clipboard.DiagramSVGGenerator (GMF diagram UI render,
// which draws through Batik's SVG graphics): here it works like its base class.
package org.eclipse.gmf.runtime.diagram.ui.render.clipboard;

import org.eclipse.gmf.runtime.diagram.ui.editparts.DiagramEditPart;

public class DiagramSVGGenerator extends DiagramGenerator {

	public DiagramSVGGenerator(DiagramEditPart diagramEditPart) {
		super(diagramEditPart);
	}
}
