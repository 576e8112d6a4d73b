/*
 * Builds exporter layout data from GMF notation views. updateElementShapeMap walks diagram views
 * depth-first and indexes the first shape seen for each element. computeLineRoutingData turns each
 * connector's relative bendpoints into absolute points, works out on which border side each end
 * leaves its shape, and adds a connector Layout to the settings. Element layouts are read from
 * umlElementsLayoutMap, so a connector whose ends have no entry there is skipped. The routed
 * points then feed computeDiagramBoundingBox, and clearCache empties every map for the next
 * export. Subclasses give element names and may override the border-element hooks, which by
 * default treat nothing as a border element.
 */
package com.hcl.art.export.diagrams.actions;

import com.hcl.art.export.diagrams.util.BorderPositionUtil;
import com.hcl.art.export.diagrams.util.DiagramData;
import com.hcl.art.integration.core.exporter.ArtGenerator;
import com.hcl.rtistic.art.diagrams.Layout;
import com.hcl.rtistic.art.diagrams.Layout.Bendpoint;
import com.hcl.rtistic.art.diagrams.Layout.ElementIdentifier;
import com.hcl.rtistic.art.diagrams.LayoutSettings;
import com.ibm.xtools.umlnotation.UMLConnector;
import com.ibm.xtools.umlnotation.UMLShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.draw2d.ui.internal.routers.OrthogonalRouterUtilities;
import org.eclipse.gmf.runtime.draw2d.ui.mapmode.MapModeUtil;
import org.eclipse.gmf.runtime.notation.Anchor;
import org.eclipse.gmf.runtime.notation.Bendpoints;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.IdentityAnchor;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.RelativeBendpoints;
import org.eclipse.gmf.runtime.notation.Routing;
import org.eclipse.gmf.runtime.notation.RoutingStyle;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.gmf.runtime.notation.datatype.RelativeBendpoint;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.Vertex;

public abstract class ExportDiagramDataBase {

	/**
	 * First shape found for each semantic element; later views of the same element never replace
	 * it.
	 */
	protected Map<EObject, UMLShape> elementShapeMap = new HashMap<EObject, UMLShape>();
	/**
	 * Layouts keyed by exporter element from the ART elements cache; routing writes border
	 * positions into these entries.
	 */
	protected Map<EObject, Layout> artElementsLayoutMap = new HashMap<>();
	/**
	 * Layouts keyed by UML element; routing reads connector end geometry from these entries.
	 */
	protected Map<EObject, Layout> umlElementsLayoutMap = new HashMap<>();
	/**
	 * A connector element present here counts as already routed, so any further view of the same
	 * connector element is skipped.
	 */
	protected Map<EObject, ElementIdentifier> connectorElementIdentifierMap = new HashMap<EObject, Layout.ElementIdentifier>();
	/**
	 * Full absolute point list of each routed connector, including both end points, kept for
	 * bounding box computation.
	 */
	protected Map<EObject, List<Bendpoint>> connectorBendpointsMap = new HashMap<EObject, List<Layout.Bendpoint>>();
	/**
	 * Elements whose layout removeXYForBorderPoints may reset when no sibling vertex in the same
	 * region has coordinates.
	 */
	protected Set<EObject> onlyExpandedDiagramAvailable = new HashSet<EObject>();
	protected Set<UMLShape> expandedShapes = new HashSet<UMLShape>();
	/**
	 * Connector elements grouped under each end element, after mapping that end through
	 * getBorderElementParent.
	 */
	protected Map<EObject, Set<EObject>> elementToConnectorsMap = new HashMap<EObject, Set<EObject>>();

	protected void updateElementShapeMap(List<DiagramData> allDiagrams) {
		for (DiagramData diagram : allDiagrams) {
			View diagramObj = diagram.getDiagram();
			if (diagramObj instanceof UMLShape) {
				UMLShape umlShape = (UMLShape) diagramObj;
				EObject element = umlShape.getElement();
				if (element != null) {
					// Order of allDiagrams decides which shape wins when an element appears more
					// than once.
					if (elementShapeMap.get(element) == null) {
						elementShapeMap.put(element, umlShape);
					}
				}
			}
			if (diagramObj instanceof Node) {
				Node node = (Node) diagramObj;
				List<DiagramData> children = new ArrayList<DiagramData>();
				// Non-View children are ignored, and each child inherits the parent's
				// isFromIndividualElement flag.
				node.getChildren().forEach((child) -> {
					if (child instanceof View)
						children.add(new DiagramData((View) child, diagram.isFromIndividualElement()));
				});
				updateElementShapeMap(children);
			}
		}

	}

	/*
	 * create Layout instance here from bounds of element
	 */
	protected Layout createLayout(String elementName, Bounds bounds) {
		// Only the position is converted from logical to device units; width and height stay unset
		// on the new Layout.
		double x = MapModeUtil.getMapMode().LPtoDP(bounds.getX());
		double y = MapModeUtil.getMapMode().LPtoDP(bounds.getY());
		return new Layout(elementName, Double.valueOf(x), Double.valueOf(y));
	}

	/*
	 * compute routing lines between elements here - update border position and
	 * bendpoints
	 */
	protected void computeLineRoutingData(LayoutSettings layoutSettings, Set<UMLConnector> edgeConnectors) {
		Map<Bendpoint, RelativeBendpoint> bendpointMap = new HashMap<>();
		for (UMLConnector umlConnector : edgeConnectors) {
			List<Bendpoint> bendpoints = new ArrayList<>();
			Bendpoints relativeBendPoints = umlConnector.getBendpoints();
			View source = (View) umlConnector.getSource();
			View target = (View) umlConnector.getTarget();
			// Connectors missing either end or already routed are not processed again.
			if (connectorElementIdentifierMap.get(umlConnector.getElement()) == null && source != null && target != null) {
				String sourceElementName = getElementName(source);
				String targetElementName = getElementName(target);
				EObject sourceElement = source.getElement();
				EObject targetElement = target.getElement();
				EObject sourceArtElement = ArtGenerator.getInstance().getArtElementsCache().getArtElement(sourceElement);
				EObject targetArtElement = ArtGenerator.getInstance().getArtElementsCache().getArtElement(targetElement);
				Layout sourceLayout = null;
				Layout targetLayout = null;
				// A border element takes its geometry from the layout of its shape element's
				// container, so its connector is measured against the owning shape.
				if (isBorderElement(sourceElement)) {
					sourceLayout = umlElementsLayoutMap.get(getParent(source));
				} else {
					sourceLayout = umlElementsLayoutMap.get(sourceElement);
				}
				if (isBorderElement(targetElement)) {
					targetLayout = umlElementsLayoutMap.get(getParent(target));
				} else {
					targetLayout = umlElementsLayoutMap.get(targetElement);
				}
				// Both end layouts are needed for the reference rectangles, and at least one end
				// name is needed for the identifier.
				if ((sourceElementName == null && targetElementName == null) || sourceLayout == null || targetLayout == null)
					continue;
				Anchor sourceAnchor = umlConnector.getSourceAnchor();
				Anchor targetAnchor = umlConnector.getTargetAnchor();
				PrecisionPoint sourceAnchorPoint = null;
				PrecisionPoint targetAnchorPoint = null;
				// Only identity anchors give a relative point; any other anchor stays null and its
				// end falls back to the shape centre.
				if (sourceAnchor instanceof IdentityAnchor) {
					sourceAnchorPoint = getAnchorPoint(((IdentityAnchor) sourceAnchor).getId());
				}
				if (targetAnchor instanceof IdentityAnchor) {
					targetAnchorPoint = getAnchorPoint(((IdentityAnchor) targetAnchor).getId());
				}
				if (relativeBendPoints instanceof RelativeBendpoints) {
					RelativeBendpoints relBendpoints = (RelativeBendpoints) relativeBendPoints;
					List<?> points = relBendpoints.getPoints();
					// At least two points are needed, because the border positions below read the
					// first two and last two points.
					if (points.isEmpty() || points.size() == 1)
						continue;
					updateBendPoints(bendpointMap, bendpoints, sourceLayout, targetLayout, points, sourceAnchorPoint,
							targetAnchorPoint, source, target);
				}
				if (!bendpoints.isEmpty()) {
					// Each side comes from the end segment: the source uses the segment from the
					// second point to the first, the target the segment from the second-last to
					// the last.
					String sourcePosition = BorderPositionUtil.computeBorderPoint(createReferenceRectangle(sourceLayout),
							new PrecisionPoint(bendpoints.get(1).x.doubleValue(), bendpoints.get(1).y.doubleValue()),
							new PrecisionPoint(bendpoints.get(0).x.doubleValue(), bendpoints.get(0).y.doubleValue()));
					String targetPosition = BorderPositionUtil.computeBorderPoint(createReferenceRectangle(targetLayout),
							new PrecisionPoint(bendpoints.get(bendpoints.size() - 2).x.doubleValue(),
									bendpoints.get(bendpoints.size() - 2).y.doubleValue()),
							new PrecisionPoint(bendpoints.get(bendpoints.size() - 1).x.doubleValue(),
									bendpoints.get(bendpoints.size() - 1).y.doubleValue()));
					// When neither side can be found, nothing is recorded for this connector and
					// it stays unrouted.
					if (sourcePosition == null && targetPosition == null) {
						continue;
					}
					// A border position is written only once, and only when the container's
					// exporter layout also exists.
					if (isBorderElement(sourceElement) && !isBorderPositionPresent(sourceElement)) {
						EObject parent = getParent(source);
						if (parent != null) {
							EObject container = parent.eContainer();
							Layout parentLayout = artElementsLayoutMap
									.get(ArtGenerator.getInstance().getArtElementsCache().getArtElement(container));
							Layout layout = artElementsLayoutMap.get(sourceArtElement);
							if (layout != null && parentLayout != null) {
								layout.borderPosition = sourcePosition;
							}
						}
					}
					if (isBorderElement(targetElement) && !isBorderPositionPresent(targetElement)) {
						EObject parent = getParent(target);
						if (parent != null) {
							EObject container = parent.eContainer();
							Layout parentLayout = artElementsLayoutMap
									.get(ArtGenerator.getInstance().getArtElementsCache().getArtElement(container));
							Layout layout = artElementsLayoutMap.get(targetArtElement);
							if (layout != null && parentLayout != null) {
								layout.borderPosition = targetPosition;
							}
						}
					}
					// A copy is stored before trimming so the bounding box still includes the end
					// points.
					connectorBendpointsMap.put(umlConnector.getElement(), new ArrayList<Bendpoint>(bendpoints));
					// The end points are dropped because the ends are described by the border
					// positions; only interior points are emitted.
					bendpoints.remove(0);
					bendpoints.remove(bendpoints.size() - 1);
					PointList pointList = new PointList();
					bendpoints.forEach(b -> {
						// PointList holds integers, so each coordinate is rounded, for example
						// 12.5 becomes 13.
						pointList.addPoint((int) Math.round(b.x.doubleValue()), (int) Math.round(b.y.doubleValue()));
					});
					RoutingStyle style = (RoutingStyle) ((View) umlConnector).getStyle(NotationPackage.Literals.ROUTING_STYLE);
					// Only rectilinear connectors are straightened; after transforming, redundant
					// points and points lying inside either end shape are removed.
					if (Routing.RECTILINEAR_LITERAL == style.getRouting()) {
						if (!OrthogonalRouterUtilities.isRectilinear(pointList)) {
							OrthogonalRouterUtilities.transformToOrthogonalPointList(pointList, 0, 0);
							LineUtils.removeRedundantPoints(pointList);
							LineUtils.removePointsWithinView(pointList, sourceLayout.x, sourceLayout.y, sourceLayout.w,
									sourceLayout.h);
							LineUtils.removePointsWithinView(pointList, targetLayout.x, targetLayout.y, targetLayout.w,
									targetLayout.h);
						}
					}
					// The output is rebuilt from pointList, so the emitted bendpoints carry the
					// rounding even when no straightening happened.
					bendpoints.clear();
					for (int i = 0; i < pointList.size(); i++) {
						org.eclipse.draw2d.geometry.Point p = pointList.getPoint(i);
						bendpoints.add(new Layout.Bendpoint(Double.valueOf(p.preciseX()), Double.valueOf(p.preciseY())));
					}
					ElementIdentifier elementIdentifier = new ElementIdentifier(sourceElementName, targetElementName);
					connectorElementIdentifierMap.put(umlConnector.getElement(), elementIdentifier);
					// The connector is registered under both ends so each end element can find all
					// connectors touching it.
					elementToConnectorsMap.computeIfAbsent(getBorderElementParent(sourceElement), k -> new HashSet<EObject>())
							.add(umlConnector.getElement());
					elementToConnectorsMap.computeIfAbsent(getBorderElementParent(targetElement), k -> new HashSet<EObject>())
							.add(umlConnector.getElement());
					Layout layout = new Layout(elementIdentifier, sourcePosition, targetPosition, bendpoints);
					layoutSettings.layouts.add(layout);
				}
			}
		}
	}

	/**
	 * Identity by default; subclasses may map a border element to the element whose layout
	 * represents it.
	 */
	protected EObject getBorderElementParent(EObject sourceElement) {
		return sourceElement;
	}

	/**
	 * First clears coordinates of border element layouts, then those of expanded-only elements
	 * whose region has no positioned sibling vertex.
	 */
	protected void removeXYForBorderPoints() {
		umlElementsLayoutMap.entrySet().stream().filter(entry -> isBorderElement(entry.getKey())).forEach(entry -> {
			Layout layout = entry.getValue();
			resetXY(layout);
		});
		onlyExpandedDiagramAvailable.forEach(element -> {
			EObject parent = element.eContainer();
			// Single-slot array so the lambda can write the flag; returning from the lambda ends
			// only the current element, not the iteration.
			boolean[] noLayoutInfo = { true };
			if (parent instanceof Region) {
				((Region) parent).getSubvertices().forEach(subvertex -> {
					if ((subvertex instanceof Vertex) && subvertex != element) {
						Layout layout = umlElementsLayoutMap.get(subvertex);
						if (layout != null && (layout.x != null && layout.y != null)) {
							noLayoutInfo[0] = false;
							return;
						}
					}
				});
			}
			if (noLayoutInfo[0]) {
				Layout layout = umlElementsLayoutMap.get(element);
				resetXY(layout);
			}
		});
	}

	/**
	 * Coordinates are cleared only when a border position exists or the layout sits at the origin,
	 * for example (0,0) is cleared while (10,0) is kept.
	 */
	private void resetXY(Layout layout) {
		if (layout != null && (layout.borderPosition != null
				|| (layout.x.doubleValue() == 0 && layout.y.doubleValue() == 0))) {
			layout.x = null;
			layout.y = null;
		}
	}

	/**
	 * Returns the container of the shape's element, or null for a non-shape view or a shape
	 * without an element.
	 */
	protected EObject getParent(View sourceElement) {
		if (sourceElement instanceof UMLShape) {
			EObject element = ((UMLShape) sourceElement).getElement();
			if (element != null)
				return element.eContainer();
		}
		return null;
	}

	protected abstract String getElementName(View view);

	/**
	 * With this default every border branch in the routing code is skipped unless a subclass
	 * overrides it.
	 */
	protected boolean isBorderElement(EObject sourceElement) {
		return false;
	}

	/**
	 * Reads the two numbers between "(" and "," and between "," and ")", for example "(0.5,1.0)"
	 * gives (0.5, 1.0), a position relative to the shape's size.
	 */
	private PrecisionPoint getAnchorPoint(String id) {
		return new PrecisionPoint(Double.parseDouble(id.substring(id.indexOf("(") + 1, id.indexOf(","))),
				Double.parseDouble(id.substring(id.indexOf(",") + 1, id.indexOf(")"))));
	}

	/**
	 * Entries that are not RelativeBendpoint are skipped, yet n still counts them, so the weights
	 * use the full list size.
	 */
	private void updateBendPoints(Map<Bendpoint, RelativeBendpoint> bendpointMap, List<Bendpoint> bendpoints, Layout sourceLayout,
			Layout targetLayout, List<?> points, PrecisionPoint sourceAnchorPoint, PrecisionPoint targetAnchorPoint, View source,
			View target) {
		int n = points.size();
		for (int i = 0; i < n; i++) {
			Object pointObj = points.get(i);
			if (pointObj instanceof RelativeBendpoint) {
				RelativeBendpoint relBendpoint = (RelativeBendpoint) pointObj;
				Bendpoint sbendpoint = createBendPoint(sourceLayout, targetLayout, sourceAnchorPoint, targetAnchorPoint, source,
						target, n, i, relBendpoint);
				bendpoints.add(sbendpoint);
				bendpointMap.put(sbendpoint, relBendpoint);
			}
		}
	}

	private Bendpoint createBendPoint(Layout sourceLayout, Layout targetLayout, PrecisionPoint sourceAnchorPoint,
			PrecisionPoint targetAnchorPoint, View source, View target, int n, int i, RelativeBendpoint relBendpoint) {
		int sx = MapModeUtil.getMapMode().LPtoDP(relBendpoint.getSourceX());
		int sy = MapModeUtil.getMapMode().LPtoDP(relBendpoint.getSourceY());

		int tx = MapModeUtil.getMapMode().LPtoDP(relBendpoint.getTargetX());
		int ty = MapModeUtil.getMapMode().LPtoDP(relBendpoint.getTargetY());
		Dimension sourceDistanceDimension = new Dimension(sx, sy);
		Dimension targetDistanceDimension = new Dimension(tx, ty);
		// Each point blends the source reference point plus its source offset with the target
		// reference point plus its target offset, weighted from 0 at the first point to 1 at the
		// last. For example, with n=3 and i=1 the weight is 0.5, so source (10,10)+(20,0) and
		// target (100,50)+(-70,-40) both give (30,10).
		double weight = i / (n - 1.0);
		Rectangle sourceReferenceRect = createReferenceRectangle(sourceLayout);
		Rectangle targetReferenceRect = createReferenceRectangle(targetLayout);
		boolean isDefaultSourceAnchor = (sourceAnchorPoint == null || targetAnchorPoint == null);
		PrecisionPoint sourceReferencePoint = createReferencePoint(sourceLayout, sourceAnchorPoint, sourceReferenceRect, true,
				isDefaultSourceAnchor);
		PrecisionPoint targetReferencePoint = createReferencePoint(targetLayout, targetAnchorPoint, targetReferenceRect, false,
				isDefaultSourceAnchor);
		PrecisionPoint precisionPoint = new PrecisionPoint(
				((sourceReferencePoint.preciseX() + sourceDistanceDimension.preciseWidth()) * (1 - weight))
						+ (weight * (targetReferencePoint.preciseX() + targetDistanceDimension.preciseWidth())),
				((sourceReferencePoint.preciseY() + sourceDistanceDimension.preciseHeight()) * (1 - weight))
						+ (weight * (targetReferencePoint.preciseY() + targetDistanceDimension.preciseHeight())));
		// Both coordinates are shifted by one unit, so the example yields (31,11).
		return new Bendpoint(precisionPoint.x + 1.0, precisionPoint.y + 1.0);
	}

	/**
	 * Without an anchor the rectangle centre is used; otherwise the fractional anchor is scaled
	 * into the rectangle, for example (0.5,1.0) in (100,40,60,20) gives (130,60).
	 */
	protected PrecisionPoint createReferencePoint(Layout sourceLayout, PrecisionPoint anchorPoint, Rectangle sourceReferenceRect,
			boolean isSource, boolean isDefaultSourceAnchor) {
		if (anchorPoint == null) {
			PrecisionRectangle referenceRect = createReferenceRectangle(sourceLayout);
			Point center = referenceRect.getCenter();
			return new PrecisionPoint(center.x, center.y);
		}
		return new PrecisionPoint(anchorPoint.preciseX() * sourceReferenceRect.preciseWidth() + sourceReferenceRect.preciseX(),
				anchorPoint.preciseY() * sourceReferenceRect.preciseHeight() + sourceReferenceRect.preciseY());
	}

	/**
	 * Missing width or height defaults to 8 and missing x or y to 0, so x=5 with nothing else set
	 * gives (5,0,8,8).
	 */
	protected PrecisionRectangle createReferenceRectangle(Layout layout) {
		double[] widthAndHeight = new double[] { layout.w == null ? 8 : layout.w.doubleValue(),
				layout.h == null ? 8 : layout.h.doubleValue() };
		return new PrecisionRectangle(layout.x == null ? 0 : layout.x.doubleValue(), layout.y == null ? 0 : layout.y.doubleValue(),
				widthAndHeight[0], widthAndHeight[1]);
	}

	/**
	 * True only when an exporter layout stored under this exact key already has a border position.
	 */
	private boolean isBorderPositionPresent(EObject sourceElement) {
		Layout layout = artElementsLayoutMap.get(sourceElement);
		if (layout != null && layout.borderPosition != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null for a null or empty list; a single point gives a zero-size rectangle. The
	 * maximums start at the most negative double so negative coordinates still count.
	 */
	protected Rectangle computeboundingbox(List<PrecisionPoint> points) {
		if (points != null && !points.isEmpty()) {
			double minX = Double.MAX_VALUE;
			double minY = Double.MAX_VALUE;
			double maxX = -Double.MAX_VALUE;
			double maxY = -Double.MAX_VALUE;

			for (PrecisionPoint p : points) {
				if (p.preciseX() < minX)
					minX = p.preciseX();
				if (p.preciseY() < minY)
					minY = p.preciseY();
				if (p.preciseX() > maxX)
					maxX = p.preciseX();
				if (p.preciseY() > maxY)
					maxY = p.preciseY();
			}
			double width = maxX - minX;
			double height = maxY - minY;
			return new PrecisionRectangle(minX, minY, width, height);
		}
		return null;
	}

	/**
	 * Adds the four corners of each shape whose layout has position and size, plus every stored
	 * connector point including the ends; returns null when nothing contributes.
	 */
	protected Rectangle computeDiagramBoundingBox(Set<UMLShape> shapes, Set<UMLConnector> connectors) {
		List<PrecisionPoint> allPoints = new ArrayList<>();
		if (shapes != null) {
			for (UMLShape shape : shapes) {
				EObject element = shape.getElement();
				Layout layout = umlElementsLayoutMap.get(getBorderElementParent(element));
				if (layout != null && (layout.x != null && layout.y != null) && (layout.w != null && layout.h != null)) {
					double x = layout.x.doubleValue();
					double y = layout.y.doubleValue();
					double w = layout.w.doubleValue();
					double h = layout.h.doubleValue();
					allPoints.add(new PrecisionPoint(x, y));
					allPoints.add(new PrecisionPoint(x + w, y));
					allPoints.add(new PrecisionPoint(x, y + h));
					allPoints.add(new PrecisionPoint(x + w, y + h));
				}
			}
		}
		if (connectors != null) {
			for (UMLConnector connector : connectors) {
				List<Bendpoint> bendpoints = connectorBendpointsMap.get(connector.getElement());
				if (bendpoints != null) {
					for (Bendpoint bp : bendpoints) {
						allPoints.add(new PrecisionPoint(bp.x.doubleValue(), bp.y.doubleValue()));
					}
				}
			}
		}
		return computeboundingbox(allPoints);
	}

	/**
	 * Empties every shared map and set so state from one export does not leak into the next.
	 */
	public void clearCache() {
		elementShapeMap.clear();
		artElementsLayoutMap.clear();
		umlElementsLayoutMap.clear();
		connectorElementIdentifierMap.clear();
		connectorBendpointsMap.clear();
		onlyExpandedDiagramAvailable.clear();
		expandedShapes.clear();
		elementToConnectorsMap.clear();
	}
}
