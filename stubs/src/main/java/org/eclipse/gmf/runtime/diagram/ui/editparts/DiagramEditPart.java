// Stand-in for org.eclipse.gmf.runtime.diagram.ui.editparts.DiagramEditPart (GMF diagram UI) shown offscreen.
// Its figure places the views of the diagram the way GMF's default figures do, in pixels from the diagram's
// origin (the diagram's measurement unit converted by the map mode):
// - a node at its Location/Bounds relative to its parent; a node without one (a compartment) over its parent;
//   a width or height of -1 as the extent of the node's children;
// - an edge from its source through its relative bendpoints to its target: bendpoint i of n lies at the
//   weighted mean (weight i/(n-1)) of the source and target anchor points, each plus its offset; the anchor
//   point is the view's centre, or the "(x,y)" fraction of its bounds for an identity anchor; the line ends
//   where it leaves the source and the target figure.
// The primary edit parts are those of the shapes (nodes other than decoration nodes) and of the edges; hidden
// views are left out.
package org.eclipse.gmf.runtime.diagram.ui.editparts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.UpdateManager;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gmf.runtime.draw2d.ui.mapmode.IMapMode;
import org.eclipse.gmf.runtime.draw2d.ui.mapmode.MapModeUtil;
import org.eclipse.gmf.runtime.notation.Anchor;
import org.eclipse.gmf.runtime.notation.BasicDecorationNode;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.IdentityAnchor;
import org.eclipse.gmf.runtime.notation.LayoutConstraint;
import org.eclipse.gmf.runtime.notation.Location;
import org.eclipse.gmf.runtime.notation.MeasurementUnit;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.RelativeBendpoints;
import org.eclipse.gmf.runtime.notation.Size;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.gmf.runtime.notation.datatype.RelativeBendpoint;

public class DiagramEditPart implements EditPart {

	private static final Pattern ANCHOR_ID = Pattern.compile("\\(\\s*([-+0-9.eE]+)\\s*,\\s*([-+0-9.eE]+)\\s*\\)"); //$NON-NLS-1$

	private final Diagram diagram;
	private final List<IGraphicalEditPart> primaryEditParts = new ArrayList<>();
	private final Map<View, Rectangle> bounds = new HashMap<>();
	private final DiagramFigure figure = new DiagramFigure();
	private IMapMode mapMode;

	public DiagramEditPart(Diagram diagram) {
		this.diagram = diagram;
		layout();
	}

	public IFigure getFigure() {
		return figure;
	}

	/** @return the edit parts of the shapes, parents before children, then those of the edges */
	public List<IGraphicalEditPart> getPrimaryEditParts() {
		return Collections.unmodifiableList(primaryEditParts);
	}

	private void layout() {
		mapMode = diagram.getMeasurementUnit() == MeasurementUnit.PIXEL_LITERAL ? lp -> lp : MapModeUtil.getMapMode();
		primaryEditParts.clear();
		bounds.clear();
		layoutChildren(diagram, new Rectangle(0, 0, -1, -1));
		for (Edge edge : diagram.getEdges()) {
			if (edge.isVisible()) {
				layoutEdge(edge);
			}
		}
	}

	/** @return the extent of the children, from the parent's origin */
	private Dimension layoutChildren(View parent, Rectangle parentBounds) {
		Dimension extent = new Dimension(0, 0);
		for (View child : parent.getChildren()) {
			if (child instanceof Node && child.isVisible()) {
				Rectangle r = layoutNode((Node) child, parentBounds);
				extent.width = Math.max(extent.width, r.x - parentBounds.x + r.width);
				extent.height = Math.max(extent.height, r.y - parentBounds.y + r.height);
			}
		}
		return extent;
	}

	private Rectangle layoutNode(Node node, Rectangle parentBounds) {
		LayoutConstraint constraint = node.getLayoutConstraint();
		Rectangle r = new Rectangle(parentBounds.x, parentBounds.y, -1, -1);
		if (constraint instanceof Location) {
			r.x += mapMode.LPtoDP(((Location) constraint).getX());
			r.y += mapMode.LPtoDP(((Location) constraint).getY());
		}
		if (constraint instanceof Size) {
			int width = ((Size) constraint).getWidth();
			int height = ((Size) constraint).getHeight();
			r.width = width < 0 ? -1 : mapMode.LPtoDP(width);
			r.height = height < 0 ? -1 : mapMode.LPtoDP(height);
		} else if (!(constraint instanceof Location)) {
			r.width = parentBounds.width;
			r.height = parentBounds.height;
		}
		bounds.put(node, r);
		if (!(node instanceof BasicDecorationNode)) {
			primaryEditParts.add(new ViewEditPart(node, new NodeFigure(r)));
		}
		Dimension extent = layoutChildren(node, r);
		if (r.width < 0) {
			r.width = extent.width;
		}
		if (r.height < 0) {
			r.height = extent.height;
		}
		return r;
	}

	private void layoutEdge(Edge edge) {
		Rectangle source = bounds.get(edge.getSource());
		Rectangle target = bounds.get(edge.getTarget());
		if (source == null || target == null) {
			return;
		}
		PrecisionPoint sourceRef = referencePoint(source, edge.getSourceAnchor());
		PrecisionPoint targetRef = referencePoint(target, edge.getTargetAnchor());
		List<RelativeBendpoint> relative = edge.getBendpoints() instanceof RelativeBendpoints
				? ((RelativeBendpoints) edge.getBendpoints()).getPoints()
				: null;
		int n = relative == null ? 0 : relative.size();
		PointList points = new PointList(Math.max(2, n));
		for (int i = 1; i < n - 1; i++) {
			RelativeBendpoint bendpoint = relative.get(i);
			double weight = i / (n - 1.0);
			double x = (sourceRef.preciseX() + mapMode.LPtoDP(bendpoint.getSourceX())) * (1 - weight)
					+ (targetRef.preciseX() + mapMode.LPtoDP(bendpoint.getTargetX())) * weight;
			double y = (sourceRef.preciseY() + mapMode.LPtoDP(bendpoint.getSourceY())) * (1 - weight)
					+ (targetRef.preciseY() + mapMode.LPtoDP(bendpoint.getTargetY())) * weight;
			points.addPoint((int) Math.round(x), (int) Math.round(y));
		}
		Point towardsTarget = points.size() > 0 ? points.getFirstPoint() : targetRef;
		Point towardsSource = points.size() > 0 ? points.getLastPoint() : sourceRef;
		points.insertPoint(exitPoint(source, sourceRef, towardsTarget), 0);
		points.addPoint(exitPoint(target, targetRef, towardsSource));
		primaryEditParts.add(new ViewEditPart(edge, new ConnectionFigure(points)));
	}

	private static PrecisionPoint referencePoint(Rectangle r, Anchor anchor) {
		if (anchor instanceof IdentityAnchor && ((IdentityAnchor) anchor).getId() != null) {
			Matcher matcher = ANCHOR_ID.matcher(((IdentityAnchor) anchor).getId());
			if (matcher.matches()) {
				return new PrecisionPoint(r.x + Double.parseDouble(matcher.group(1)) * r.width,
						r.y + Double.parseDouble(matcher.group(2)) * r.height);
			}
		}
		return new PrecisionPoint(r.x + r.width / 2.0, r.y + r.height / 2.0);
	}

	/** @return where the ray from the reference point towards the other point crosses the border of r */
	private static Point exitPoint(Rectangle r, PrecisionPoint reference, Point towards) {
		double dx = towards.preciseX() - reference.preciseX();
		double dy = towards.preciseY() - reference.preciseY();
		double tx = dx > 0 ? (r.x + r.width - reference.preciseX()) / dx
				: dx < 0 ? (r.x - reference.preciseX()) / dx : Double.MAX_VALUE;
		double ty = dy > 0 ? (r.y + r.height - reference.preciseY()) / dy
				: dy < 0 ? (r.y - reference.preciseY()) / dy : Double.MAX_VALUE;
		double t = Math.max(0, Math.min(tx, ty));
		if (t == Double.MAX_VALUE) {
			t = 0;
		}
		return new Point((int) Math.round(reference.preciseX() + t * dx), (int) Math.round(reference.preciseY() + t * dy));
	}

	private static class ViewEditPart implements IGraphicalEditPart {

		private final View view;
		private final IFigure figure;

		ViewEditPart(View view, IFigure figure) {
			this.view = view;
			this.figure = figure;
		}

		@Override
		public View getNotationView() {
			return view;
		}

		@Override
		public IFigure getFigure() {
			return figure;
		}
	}

	private class NodeFigure implements IFigure {

		private final Rectangle bounds;

		NodeFigure(Rectangle bounds) {
			this.bounds = bounds;
		}

		@Override
		public Rectangle getBounds() {
			return bounds;
		}

		@Override
		public Dimension getPreferredSize() {
			// The bounds' size; a draw2d figure takes its preferred size from a set value or its
			// layout manager, not its bounds.
			return new Dimension(bounds.width, bounds.height);
		}

		@Override
		public UpdateManager getUpdateManager() {
			return figure.getUpdateManager();
		}
	}

	private class ConnectionFigure extends NodeFigure implements Connection {

		private final PointList points;

		ConnectionFigure(PointList points) {
			// The bounds enclose the points only, while a draw2d polyline also widens them by half
			// its line width.
			super(boundsOf(points));
			this.points = points;
		}

		@Override
		public PointList getPoints() {
			return points;
		}
	}

	private static Rectangle boundsOf(PointList points) {
		Point first = points.getFirstPoint();
		Rectangle r = new Rectangle(first.x, first.y, 0, 0);
		for (int i = 1; i < points.size(); i++) {
			r.union(new Rectangle(points.getPoint(i).x, points.getPoint(i).y, 0, 0));
		}
		return r;
	}

	/** The diagram's layer: it spans from the origin to the farthest figure. */
	private class DiagramFigure implements IFigure {

		private final UpdateManager updateManager = new UpdateManager() {
			@Override
			public void performUpdate() {
				// Lays out the whole diagram again from the model, whereas draw2d's update manager
				// validates only invalidated figures and repaints.
				layout();
			}
		};

		@Override
		public Rectangle getBounds() {
			Dimension size = getPreferredSize();
			return new Rectangle(0, 0, size.width, size.height);
		}

		@Override
		public Dimension getPreferredSize() {
			Dimension size = new Dimension(0, 0);
			for (IGraphicalEditPart part : primaryEditParts) {
				Rectangle r = part.getFigure().getBounds();
				size.width = Math.max(size.width, r.x + r.width);
				size.height = Math.max(size.height, r.y + r.height);
			}
			return size;
		}

		@Override
		public UpdateManager getUpdateManager() {
			return updateManager;
		}
	}
}
