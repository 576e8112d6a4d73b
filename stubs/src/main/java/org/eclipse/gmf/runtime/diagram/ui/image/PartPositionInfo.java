// Stand-in for org.eclipse.gmf.runtime.diagram.ui.image.PartPositionInfo (GMF diagram UI): where a shape or a
// connection is drawn in the image of a diagram, in pixels; a connection also has the polygon around its line.
package org.eclipse.gmf.runtime.diagram.ui.image;

import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;

public class PartPositionInfo {

	private int partX;
	private int partY;
	private int partWidth;
	private int partHeight;
	private List<Point> polyline;
	private EObject semanticElement;
	private View view;

	public int getPartX() {
		return partX;
	}

	public void setPartX(int partX) {
		this.partX = partX;
	}

	public int getPartY() {
		return partY;
	}

	public void setPartY(int partY) {
		this.partY = partY;
	}

	public int getPartWidth() {
		return partWidth;
	}

	public void setPartWidth(int partWidth) {
		this.partWidth = partWidth;
	}

	public int getPartHeight() {
		return partHeight;
	}

	public void setPartHeight(int partHeight) {
		this.partHeight = partHeight;
	}

	/** @return the closed polygon enveloping a connection's line, or null for a shape */
	public List<Point> getPolyline() {
		return polyline;
	}

	public void setPolyline(List<Point> polyline) {
		this.polyline = polyline;
	}

	public EObject getSemanticElement() {
		return semanticElement;
	}

	public void setSemanticElement(EObject semanticElement) {
		this.semanticElement = semanticElement;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}
}
