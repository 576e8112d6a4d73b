// Stand-in for org.eclipse.gmf.runtime.diagram.ui.render.clipboard.DiagramGenerator (GMF diagram UI render):
// tells where each primary edit part of a diagram edit part is drawn; its image is left blank. The image spans
// the diagram from its origin, so image and diagram coordinates are the same.
package org.eclipse.gmf.runtime.diagram.ui.render.clipboard;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gmf.runtime.diagram.ui.editparts.DiagramEditPart;
import org.eclipse.gmf.runtime.diagram.ui.editparts.IGraphicalEditPart;
import org.eclipse.gmf.runtime.diagram.ui.image.PartPositionInfo;

public abstract class DiagramGenerator {

	/** how far the polygon around a connection lies from its line, in pixels */
	private static final int ENVELOPE_DISTANCE = 3;

	private final DiagramEditPart diagramEditPart;

	protected DiagramGenerator(DiagramEditPart diagramEditPart) {
		this.diagramEditPart = diagramEditPart;
	}

	/**
	 * @return a blank image the size of the diagram: nothing here looks at the pixels
	 */
	public Image createAWTImageForDiagram() {
		Dimension size = diagramEditPart.getFigure().getPreferredSize();
		return new BufferedImage(Math.max(1, size.width), Math.max(1, size.height), BufferedImage.TYPE_INT_ARGB);
	}

	/**
	 * @return for each primary edit part, its view, semantic element and bounds; for a connection also the
	 *         closed polygon around its line: the points of the line moved to one side, then the same points
	 *         backwards moved to the other side, then the first point again
	 */
	public List<PartPositionInfo> getDiagramPartInfo() {
		List<PartPositionInfo> infos = new ArrayList<>();
		for (IGraphicalEditPart part : diagramEditPart.getPrimaryEditParts()) {
			PartPositionInfo info = new PartPositionInfo();
			info.setView(part.getNotationView());
			info.setSemanticElement(part.getNotationView().getElement());
			Rectangle r = part.getFigure().getBounds();
			info.setPartX(r.x);
			info.setPartY(r.y);
			info.setPartWidth(r.width);
			info.setPartHeight(r.height);
			if (part.getFigure() instanceof Connection) {
				info.setPolyline(envelope(((Connection) part.getFigure()).getPoints()));
			}
			infos.add(info);
		}
		return infos;
	}

	private static List<Point> envelope(PointList line) {
		int n = line.size();
		Point[] offsets = new Point[n];
		for (int i = 0; i < n; i++) {
			Point a = line.getPoint(i < n - 1 ? i : i - 1);
			Point b = line.getPoint(i < n - 1 ? i + 1 : i);
			double length = Math.max(1, Math.hypot(b.x - a.x, b.y - a.y));
			offsets[i] = new Point((int) Math.round(-(b.y - a.y) * ENVELOPE_DISTANCE / length),
					(int) Math.round((b.x - a.x) * ENVELOPE_DISTANCE / length));
		}
		List<Point> polygon = new ArrayList<>(2 * n + 1);
		for (int i = 0; i < n; i++) {
			polygon.add(new Point(line.getPoint(i).x + offsets[i].x, line.getPoint(i).y + offsets[i].y));
		}
		for (int i = n - 1; i >= 0; i--) {
			polygon.add(new Point(line.getPoint(i).x - offsets[i].x, line.getPoint(i).y - offsets[i].y));
		}
		polygon.add(polygon.get(0));
		return polygon;
	}
}
