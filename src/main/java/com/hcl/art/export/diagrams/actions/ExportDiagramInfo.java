/*
 * Builds one LayoutSettings record for a diagram from GMF PartPositionInfo data, holding node
 * positions, sizes and border positions plus connector routes. Subclasses make the
 * diagram-specific choices through the abstract hooks. getLayoutSettings runs a fixed pipeline:
 * collect shapes and connectors, recursing into composite elements; create node layouts; create
 * connector layouts; resolve border positions; clear x/y on border points; grow composite parents;
 * then let the subclass prune unconnected elements. Layouts, shapes and names are cached per
 * semantic element, meaning the value getElement returns, and these caches outlive a single
 * getLayoutSettings call until clearCache runs. A Layout created once for an element is therefore
 * reused on later calls.
 */
package com.hcl.art.export.diagrams.actions;

import com.hcl.art.export.diagrams.convertor.ExportDiagramUtils;
import com.hcl.art.export.diagrams.util.BorderPositionUtil;
import com.hcl.art.export.diagrams.util.LineUtils;
import com.hcl.art.export.diagrams.util.RedefinitionTreeCache;
import com.hcl.art.integration.core.exporter.ArtGenerator;
import com.hcl.rtistic.art.AllRTMiscUtils;
import com.hcl.rtistic.art.artlang.InitialTransition;
import com.hcl.rtistic.art.artlang.NamedElement;
import com.hcl.rtistic.art.artlang.Transition;
import com.hcl.rtistic.art.diagrams.ArtDiagramType;
import com.hcl.rtistic.art.diagrams.Layout;
import com.hcl.rtistic.art.diagrams.LayoutSettings;
import com.ibm.xtools.umlnotation.UMLConnector;
import com.ibm.xtools.umlnotation.UMLShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.diagram.ui.image.PartPositionInfo;
import org.eclipse.gmf.runtime.notation.BasicDecorationNode;
import org.eclipse.gmf.runtime.notation.DecorationNode;
import org.eclipse.gmf.runtime.notation.View;

public abstract class ExportDiagramInfo {

	/**
	 * The key is always the element after getElement normalization. Both shape and connector
	 * processing look layouts up here, so each element has at most one Layout.
	 */
	protected Map<EObject, Layout> elementLayoutMap;
	protected Map<EObject, Layout.ElementIdentifier> connectorElementIdentifierMap;
	// element and shape map
	protected Map<EObject, UMLShape> elementToUMLShapeMap;
	// stores the list of diagram element (element shape and connectors)
	protected Set<PartPositionInfo> shapeElements;
	/**
	 * LinkedHashSet keeps diagram infos in discovery order, so layouts are appended to
	 * LayoutSettings in a stable order.
	 */
	protected Set<PartPositionInfo> connectorElements;
	// used to indicate current diagram source element (block, component, state sm
	// region)
	protected EObject sourceElement;
	// indicates the element which in border position, whose x,y has to be removed
	// if added
	protected Set<Layout> layoutToBeReset;
	// stores the composite element which will have additional children layout
	// (expanded_w and expanded_h)
	protected Map<EObject, Layout> compositeLayoutsMap;
	// cache ARTName
	protected final Map<EObject, String> artElementNameCache;
	protected ExportDiagramUtils exportDiagramUtils;
	protected final RedefinitionTreeCache redefinitionTreeCache;

	public ExportDiagramInfo(final ExportDiagramUtils exportDiagramUtils) {
		this.exportDiagramUtils = exportDiagramUtils;
		this.redefinitionTreeCache = exportDiagramUtils.getRedefinitionTreeCache();
		elementLayoutMap = new HashMap<>();
		connectorElementIdentifierMap = new HashMap<>();
		elementToUMLShapeMap = new HashMap<>();
		shapeElements = new LinkedHashSet<>();
		connectorElements = new LinkedHashSet<>();
		layoutToBeReset = new HashSet<>();
		compositeLayoutsMap = new HashMap<>();
		artElementNameCache = new HashMap<>();
	}

	/**
	 * The sourceElement field is overwritten on each call. The settings are named after the root
	 * element's fully qualified name, not the source element's, and the element caches are not
	 * cleared here.
	 */
	public LayoutSettings getLayoutSettings(final EObject sourceElement, EObject rootElement) {
		this.sourceElement = sourceElement;
		LayoutSettings layoutSettings = new LayoutSettings(AllRTMiscUtils.getFullyQualifiedName(rootElement),
				getDiagramType());
		updateLayoutSettings(sourceElement, layoutSettings);
		return layoutSettings;
	}

	/**
	 * Order matters. Connector processing fills layoutToBeReset, and updateBorderPosition reads
	 * layout.x and layout.y as ints, so border positions must be resolved before
	 * removeXYForBorderPoints nulls those coordinates. Parent growth runs after all expanded sizes
	 * are set.
	 */
	private void updateLayoutSettings(EObject sourceElement, LayoutSettings layoutSettings) {
		// Only these two sets are rebuilt per call; the maps keep their contents.
		shapeElements = new LinkedHashSet<>();
		connectorElements = new LinkedHashSet<>();
		// extract layout info from source element
		extractDiagramData(sourceElement);
		addShapeElementsLayoutData(layoutSettings);
		addConnectorsLayoutData(layoutSettings);
		updateBorderPosition();
		removeXYForBorderPoints();
		adjustParentLayoutSizes();
		removeUnconnectedElements(layoutSettings);
	}

	protected abstract void removeUnconnectedElements(LayoutSettings settings);

	private void adjustParentLayoutSizes() {
		for (Map.Entry<EObject, Layout> compositeLayoutEntry : compositeLayoutsMap.entrySet()) {
			adjustParentSize(compositeLayoutEntry.getValue(), compositeLayoutEntry.getKey());
		}
	}

	/**
	 *
	 * @param preComputedLayout : previously computed layout
	 * @param umlElement
	 */
	private void adjustParentSize(Layout preComputedLayout, EObject umlElement) {
		// Grows the parent's expanded box so it encloses the child's. For example, a child at x=40
		// with expanded_w=200 raises a parent expanded_w of 180 to 240. The parent is found by
		// getParentElement followed by getElement, and it is changed only when all four of its w,
		// h, expanded_w and expanded_h are already set.
		if (preComputedLayout == null) {
			return;
		}
		EObject parentState = getParentElement(umlElement);
		final Layout parentLayout = elementLayoutMap.get(getElement(parentState));
		if (parentLayout != null && parentLayout.w != null && parentLayout.h != null && parentLayout.expanded_w != null
				&& parentLayout.expanded_h != null) {
			// The child's x and expanded_w are unboxed here, so both must be non-null for any
			// child in compositeLayoutsMap.
			if (parentLayout.expanded_w < (preComputedLayout.x + preComputedLayout.expanded_w)) {
				parentLayout.expanded_w = preComputedLayout.x + preComputedLayout.expanded_w;
			}
			if (parentLayout.expanded_h < (preComputedLayout.y + preComputedLayout.expanded_h)) {
				parentLayout.expanded_h = preComputedLayout.y + preComputedLayout.expanded_h;
			}
		}
	}

	protected abstract EObject getParentElement(EObject umlElement);

	private void removeXYForBorderPoints() {
		for (final Layout layout : layoutToBeReset) {
			resetXY(layout);
		}
	}

	/**
	 * Every UMLShape of a node element is added to shapeElements, even repeats. Only the first
	 * shape per element is recorded in elementToUMLShapeMap, and only that first sighting triggers
	 * recursion into a composite. This guard also stops endless recursion when composites refer
	 * back to each other.
	 */
	protected void extractDiagramData(EObject sourceElement) {
		final EObject element = getElement(sourceElement);
		Set<PartPositionInfo> diagramInfos = getDiagramInfo(element);
		for (PartPositionInfo diagramInfo : diagramInfos) {
			final View view = diagramInfo.getView();
			final EObject semanticElement = getElement(diagramInfo.getSemanticElement());
			if (view instanceof UMLShape && isNodeElement(semanticElement)) {
				shapeElements.add(diagramInfo);
				if (elementToUMLShapeMap.containsKey(semanticElement)) {
					continue;
				}
				elementToUMLShapeMap.put(semanticElement, (UMLShape) view);
				// recursively add all element if there is information stored in composite
				// element
				if (isCompositeDiagramStructureElement(semanticElement)) {
					extractDiagramData(semanticElement);
				}
			} else if (view instanceof UMLConnector) {
				connectorElements.add(diagramInfo);
			}
		}
	}

	protected abstract EObject getElement(EObject element);

	protected abstract boolean isCompositeDiagramStructureElement(EObject semanticElement);

	protected abstract Set<PartPositionInfo> getDiagramInfo(EObject element);

	/**
	 * Creates a Layout only on the first request for an element, registers it in the settings
	 * once, and seeds it with the part's x/y. Later calls return the cached Layout unchanged. The
	 * result is null when the element is null and has no cached entry.
	 */
	protected Layout getLayout(LayoutSettings layoutSettings, EObject element, PartPositionInfo diagramInfo,
			String elementName) {
		Layout layout = elementLayoutMap.get(element);
		if (layout == null && element != null) {
			layout = new Layout(elementName, Double.valueOf(diagramInfo.getPartX()),
					Double.valueOf(diagramInfo.getPartY()));
			addLayout(layoutSettings, layout);
			elementLayoutMap.put(element, layout);
		}
		return layout;
	}

	/**
	 * A part whose x, y, width and height are all zero is treated as having no stored layout.
	 */
	protected boolean isLayoutInfoPresent(PartPositionInfo diagramInfo) {
		// if no layout info present skip it
		if (diagramInfo.getPartX() == 0 && diagramInfo.getPartY() == 0 && diagramInfo.getPartHeight() == 0
				&& diagramInfo.getPartWidth() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Only non-null names are cached, so an element whose name resolves to null is recomputed on
	 * every call. artElement must be a NamedElement because of the cast below.
	 */
	protected String getArtElementName(EObject element, EObject artElement) {
		if (element == null) {
			return null;
		}
		// check in cache
		String cached = artElementNameCache.get(element);
		if (cached != null) {
			return cached;
		}
		String elementName = AllRTMiscUtils.getQualifiedNameWithinRootContainer((NamedElement) artElement);
		elementName = processElementName(element, elementName);
		if (elementName != null) {
			artElementNameCache.put(element, elementName);
		}
		return elementName;
	}

	protected abstract String processElementName(EObject element, String name);

	/**
	 * Searches one level below each DecorationNode child for a BasicDecorationNode whose type
	 * equals getParentTypeName(). The raw lists are checked with instanceof, so other node kinds
	 * are skipped.
	 */
	protected boolean isParentTypePresent(List children) {
		for (Object object : children) {
			if (object instanceof DecorationNode) {
				DecorationNode deco = (DecorationNode) object;
				List basicDecorationNodes = deco.getChildren();
				for (Object childNodeObj : basicDecorationNodes) {
					if (childNodeObj instanceof BasicDecorationNode
							&& (getParentTypeName()
									.equals(((BasicDecorationNode) childNodeObj).getType()))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	protected abstract String getParentTypeName();

	/**
	 * Sets borderPosition for border elements that lack one, measured against the shape and layout
	 * of the element's eContainer. Elements without a layout, or whose parent has no shape or
	 * layout, are skipped.
	 */
	protected void updateBorderPosition() {
		for (PartPositionInfo shapeElement : shapeElements) {
			final EObject umlElement = getElement(shapeElement.getSemanticElement());
			final Layout layout = elementLayoutMap.get(umlElement);
			if (layout == null) {
				continue;
			}
			if (!isBorderElement(umlElement)) {
				continue;
			}
			if (layout.borderPosition != null) {
				continue;
			}
			final EObject parent = getElement(umlElement.eContainer());
			UMLShape parentContainer = getParentElementShape(parent);
			if (parentContainer == null) {
				continue;
			}
			Layout parentLayout = elementLayoutMap.get(parent);
			if (parentLayout == null) {
				continue;
			}
			// Requires layout.x and layout.y to be non-null, which is why this runs before
			// resetXY.
			Rectangle referenceRect = getReferenceRect(new Point(layout.x.intValue(), layout.y.intValue()), umlElement,
					layout);
			String borderPos = BorderPositionUtil.getBorderPosition(parentContainer, referenceRect, parentLayout);
			// A null result leaves borderPosition unset, so the later resetXY clears x/y only if
			// the layout sits at (0,0).
			if (borderPos != null) {
				layout.borderPosition = borderPos;
			}
		}
	}

	/**
	 * A border element uses its own shape's computed width and height. Anything else becomes a 1x1
	 * probe at the point; for example, a connector end at (30,50) gives Rectangle(30,50,1,1).
	 */
	private Rectangle getReferenceRect(Point point, EObject umlElement, Layout layout) {
		if (isBorderElement(umlElement)) {
			final double[] computeWidthAndHeight = BorderPositionUtil
					.computeWidthAndHeight(elementToUMLShapeMap.get(umlElement));
			return new Rectangle(point.x, point.y, (int) computeWidthAndHeight[0], (int) computeWidthAndHeight[1]);
		}
		return new Rectangle(point.x, point.y, 1, 1);
	}

	protected void addLayout(LayoutSettings layoutSettings, Layout layout) {
		if (layout != null) {
			layoutSettings.layouts.add(layout);
		}
	}

	/**
	 * Only node elements with non-empty part geometry get layouts.
	 */
	protected void addShapeElementsLayoutData(LayoutSettings layoutSettings) {
		for (PartPositionInfo diagramInfo : shapeElements) {
			final EObject umlElement = getElement(diagramInfo.getSemanticElement());
			final View view = diagramInfo.getView();
			final EObject artElement = ArtGenerator.getInstance().getArtElementsCache().getArtElement(umlElement);
			String elementName = getElementName(view, umlElement, artElement);
			Layout preComputedLayout = null;
			Layout layout = null;
			if (isNodeElement(umlElement) && isLayoutInfoPresent(diagramInfo)) {
				// A layout already present, from an earlier occurrence or an earlier call, marks
				// this element as a composite shown again. Its computed size goes to expanded_w/h,
				// and it is queued for parent growth instead of overwriting w/h.
				preComputedLayout = elementLayoutMap.get(umlElement);
				layout = getLayout(layoutSettings, umlElement, diagramInfo, elementName);
				updateElementsToBePostProcessed(umlElement, elementName, layout);
				if (!isNonResizableElement(umlElement)) {
					// compute the width and height for resizable elements
					final Dimension computedARDDimension = BorderPositionUtil.getComputedDimension(view,
							diagramInfo.getPartWidth(), diagramInfo.getPartHeight());
					if (preComputedLayout != null) {
						preComputedLayout.expanded_w = (double) computedARDDimension.width;
						preComputedLayout.expanded_h = (double) computedARDDimension.height;
						compositeLayoutsMap.put(umlElement, preComputedLayout);
					} else {
						// First sighting: the computed dimension becomes the plain width and
						// height.
						layout.w = (double) computedARDDimension.width;
						layout.h = (double) computedARDDimension.height;
					}

				}
			}
		}
	}

	protected abstract void updateElementsToBePostProcessed(EObject umlElement, String elementName, Layout layout);

	protected abstract boolean isNonResizableElement(EObject umlElement);

	protected String getElementName(final View viewObj, final EObject umlElement, final EObject artElement) {
		return getArtElementName(umlElement, artElement);
	}

	/**
	 * Builds one connector Layout per UML connector whose ART counterpart is a Transition. Source
	 * and target are mapped back from ART to UML elements and named with the same name cache as
	 * shapes, and the connector is skipped when either name is null.
	 */
	protected void addConnectorsLayoutData(LayoutSettings layoutSettings) {
		for (PartPositionInfo diagramInfo : connectorElements) {
			final EObject umlElement = getElement(diagramInfo.getSemanticElement());
			Layout layout = null;
			if (!isConnectorElement(diagramInfo, umlElement)) {
				continue;
			}
			EObject connectorArtElement = ArtGenerator.getInstance().getArtElementsCache().getArtElement(umlElement);
			if (!(connectorArtElement instanceof Transition)) {
				continue;
			}
			EObject sourceArtElement = ((Transition) connectorArtElement).getSource();
			EObject targetArtElement = ((Transition) connectorArtElement).getTarget();

			EObject source = ArtGenerator.getInstance().getArtElementsCache().getUmlElement(sourceArtElement);
			source = getElement(source);
			EObject target = ArtGenerator.getInstance().getArtElementsCache().getUmlElement(targetArtElement);
			target = getElement(target);
			// For an initial transition, the source comes from the UML transition itself and its
			// ART element is looked up from that.
			if (connectorArtElement instanceof InitialTransition) {
				source = ((org.eclipse.uml2.uml.Transition) umlElement).getSource();
				sourceArtElement = ArtGenerator.getInstance().getArtElementsCache().getArtElement(source);
			}

			String sourceElementName = getArtElementName(source, sourceArtElement);
			String targetElementName = getArtElementName(target, targetArtElement);
			if (sourceElementName == null || targetElementName == null) {
				continue;
			}
			Layout sourceLayout = elementLayoutMap.get(source);
			Layout targetLayout = elementLayoutMap.get(target);
			List<Point> polyLinePoints = diagramInfo.getPolyline();
			List<Layout.Bendpoint> bendPoints = new ArrayList<>();
			Point startPoint = null;
			Point endPoint = null;
			String sourcePosition = null;
			String targetPosition = null;
			// convert back envelope
			PointList pointList = LineUtils.toPointList(polyLinePoints);
			// The recovered polyline's first point is the start and its last point is the end; all
			// points between become bendpoints. For example, 4 points give 2 bendpoints, and a
			// single point gives a start but no end.
			PointList polylineFromEnvelope = LineUtils.calculateOriginalPolylineFromEnvelope(pointList);
			for (int i = 0; i < polylineFromEnvelope.size(); i++) {
				Point p = polylineFromEnvelope.getPoint(i);
				if (i == 0) {
					startPoint = p;
					continue;
				}
				if (i == (polylineFromEnvelope.size() - 1)) {
					endPoint = p;
					continue;
				}
				bendPoints.add(new Layout.Bendpoint(Double.valueOf(p.x()), Double.valueOf(p.y())));
			}
			// Positions stay null when the point or the endpoint's layout is missing, and the
			// connector is still added with them.
			if (startPoint != null && sourceLayout != null) {
				sourcePosition = getPositionInfo(source, sourceLayout, startPoint);
			}
			if (endPoint != null && targetLayout != null) {
				targetPosition = getPositionInfo(target, targetLayout, endPoint);
			}
			// Border endpoints are queued so their absolute x/y can be dropped after border
			// positions are resolved.
			if (sourceLayout != null) {
				if (isBorderElement(source)) {
					layoutToBeReset.add(sourceLayout);
				}
			}
			if (targetLayout != null) {
				if (isBorderElement(target)) {
					layoutToBeReset.add(targetLayout);
				}
			}
			// the order should be : source, target
			Layout.ElementIdentifier elementIdentifier = new Layout.ElementIdentifier(sourceElementName,
					targetElementName);
			layout = new Layout(elementIdentifier, sourcePosition, targetPosition, bendPoints);
			// Keeps the source/target identifier per connector element.
			connectorElementIdentifierMap.put(umlElement, elementIdentifier);
			addLayout(layoutSettings, layout);
		}
	}

	/**
	 * For a border element, both the reference shape and the layout are its parent's, so the
	 * position is computed on the parent's edge.
	 */
	private String getPositionInfo(EObject element, Layout elementLayout, Point point) {
		UMLShape sourceParentElementShape = getParentElementShape(element);
		Layout layoutInfo = getLayoutElement(element, elementLayout);
		Rectangle referenceRect = getReferenceRect(point, element, layoutInfo);
		String position = BorderPositionUtil.getBorderPosition(sourceParentElementShape, referenceRect, layoutInfo);
		return position;
	}

	// For border element, return the parent for elementLayout
	private Layout getLayoutElement(EObject element, Layout layout) {
		if (isBorderElement(element)) {
			return elementLayoutMap.get(getElement(getBorderElementParent(element)));
		}
		return layout;
	}

	protected abstract EObject getBorderElementParent(EObject element);

	private UMLShape getParentElementShape(EObject element) {
		if (isBorderElement(element)) {
			return elementToUMLShapeMap.get(getElement(getBorderElementParent(element)));
		}
		return elementToUMLShapeMap.get(element);
	}

	/**
	 * Clears x/y when a border position exists, or when the layout sits exactly at (0,0), which is
	 * treated as unplaced. Any other coordinates are kept.
	 */
	private void resetXY(final Layout layout) {
		if (layout == null) {
			return;
		}
		// if border position is previously set then remove the x, y
		if (layout.borderPosition != null || (layout.x != null && layout.y != null && layout.x.doubleValue() == 0.0
				&& layout.y.doubleValue() == 0.0)) {
			layout.x = null;
			layout.y = null;
		}
	}

	protected abstract ArtDiagramType getDiagramType();

	protected abstract boolean isBorderElement(EObject umlElement);

	protected abstract boolean isConnectorElement(PartPositionInfo diagramInfo, EObject umlElement);

	protected abstract boolean isNodeElement(EObject semanticElement);

	/**
	 * Empties the element-keyed maps, the shape and connector sets, the name cache and
	 * BorderPositionUtil's dimension cache. Layouts and names from one diagram are therefore not
	 * reused by the next getLayoutSettings call.
	 */
	public void clearCache() {
		elementLayoutMap.clear();
		connectorElementIdentifierMap.clear();
		connectorElements.clear();
		elementToUMLShapeMap.clear();
		shapeElements.clear();
		artElementNameCache.clear();
		compositeLayoutsMap.clear();
		BorderPositionUtil.clearDimensionCache();
	}
}
