package com.hcl.art.export.diagrams.actions;

import com.hcl.art.export.diagrams.util.ArtExporterDiagramUtil;
import com.hcl.art.export.diagrams.util.BorderPositionUtil;
import com.hcl.art.export.diagrams.util.DiagramData;
import com.hcl.art.integration.core.exporter.ArtGenerator;
import com.hcl.rtistic.art.AllRTMiscUtils;
import com.hcl.rtistic.art.artlang.NamedElement;
import com.hcl.rtistic.art.diagrams.ArtDiagramType;
import com.hcl.rtistic.art.diagrams.Layout;
import com.hcl.rtistic.art.diagrams.LayoutSettings;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.umlnotation.UMLConnector;
import com.ibm.xtools.umlnotation.UMLShape;
import com.ibm.xtools.umlnotation.UMLShapeCompartment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.LayoutConstraint;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Port;

/**
 * 
 * Exports layout information from structure diagram of the actor.
 *
 */
public class ExportStructureDiagramData extends ExportDiagramDataBase {

	/**
	 * Added to both the bounding-box width and height of a frame.
	 */
	private static final int FRAME_PADDING = 10;
	/**
	 * Compared by identity in isValidLayoutElement.
	 */
	private EObject sourceElement;

	/**
	 * Get layout settings for structure diagram.
	 *
	 * It has three steps. First, collect all required diagram elements from all
	 * related diagrams. Then get all the layout information. Finally, update width
	 * and height for frame elements.
	 */
	public LayoutSettings getLayoutSettings(EObject sourceElement, EObject artElement) {
		// updateElementShapeMap must run before addLayouts, because the lookups for ports and
		// border parents read elementShapeMap.
		this.sourceElement = sourceElement;
		LayoutSettings layoutSettings = new LayoutSettings(AllRTMiscUtils.getFullyQualifiedName(artElement),
				ArtDiagramType.STRUCTURE_DIAGRAM);
		List<DiagramData> allDiagrams = ArtExporterDiagramUtil.getStructureDiagramData(sourceElement);
		updateElementShapeMap(allDiagrams);
		List<UMLShape> shapeElements = new ArrayList<>();
		// Connectors seen in several diagrams collapse into one; shapes keep duplicates and visit
		// order.
		Set<UMLConnector> edgeConnectors = new HashSet<>();
		collectDiagramElements(allDiagrams, shapeElements, edgeConnectors);
		addLayouts(layoutSettings, shapeElements, edgeConnectors);
		return layoutSettings;
	}

	/*
	 * Collect all the UMLShapes, UMLConnectors from all the diagrams. It will
	 * process the UMLShape children as well to get all the inner diagram elements
	 * to be processed.
	 */
	private void collectDiagramElements(List<DiagramData> allDiagrams, List<UMLShape> shapeElements,
			Set<UMLConnector> edgeConnectors) {
		// Depth-first and parent before children, so a shape is always listed before the shapes
		// nested in it.
		for (DiagramData diagram : allDiagrams) {
			View diagramObj = diagram.getDiagram();

			if (diagramObj instanceof UMLShape) {
				shapeElements.add((UMLShape) diagramObj);
			} else if (diagramObj instanceof UMLConnector) {
				edgeConnectors.add((UMLConnector) diagramObj);
			}

			// Any Node is descended into, including compartments, so shapes inside compartments
			// are reached.
			if (diagramObj instanceof Node) {
				Node node = (Node) diagramObj;

				List<DiagramData> children = new ArrayList<>();
				node.getChildren()
						.forEach(child -> ArtExporterDiagramUtil.addViewToList(children, child, false));

				collectDiagramElements(children, shapeElements, edgeConnectors);
			}
		}
	}

	/*
	 * Add all the layout information into layout settings and also it will override
	 * and adjust the position of the border elements, associate those elements with
	 * the parent boundaries etc
	 */
	private void addLayouts(LayoutSettings layoutSettings, List<UMLShape> shapeElements,
			Set<UMLConnector> edgeConnectors) {
		// Shapes without a resolvable name, or without Bounds, produce no layout.
		for (UMLShape shape : shapeElements) {
			String elementName = getElementName(shape);

			if (elementName == null)
				continue;

			LayoutConstraint layoutConstraint = shape.getLayoutConstraint();
			if (layoutConstraint instanceof Bounds) {
				Bounds bounds = (Bounds) layoutConstraint;
				Layout layout = createLayout(elementName, bounds);

				double[] size = BorderPositionUtil.computeWidthAndHeight(shape);
				double containerW = size[0];
				double containerH = size[1];

				EObject element = shape.getElement();

				// A port gets only a border position, derived from its parent's size and its own
				// x/y; w/h are never set for ports.
				if (element instanceof Port) {
					/*
					 * computing the border position of the port relative to its parent shape.
					 */
					EObject parent = getParent(shape);
					UMLShape parentShape = elementShapeMap.get(parent);

					if (parentShape != null) {
						double[] parentSize = BorderPositionUtil.computeWidthAndHeight(parentShape);
						// The parent's layout exists because parents are visited before their
						// nested shapes.
						Layout parentLayout = umlElementsLayoutMap.get(parent);

						if (parentShape != null && parentLayout != null) {
							layout.borderPosition = BorderPositionUtil.computeBorderPositionWithFrame(parentSize[0],
									parentSize[1], layout.x, layout.y);
						}
					}
				} else {
					// A non-positive computed size leaves w/h unset.
					if (containerW > 0) {
						layout.w = containerW;
					}
					if (containerH > 0) {
						layout.h = containerH;
					}
				}

				EObject artElement = ArtGenerator.getInstance().getArtElementsCache().getArtElement(element);

				// Every layout is mapped, including ones not exported, because frame sizing and
				// connectors read these maps.
				artElementsLayoutMap.put(artElement, layout);
				umlElementsLayoutMap.put(element, layout);

				// Only ports, capsule parts and the exported class with a position reach the
				// settings.
				if (layout.x != null && layout.y != null && isValidLayoutElement(element)) {
					layoutSettings.layouts.add(layout);
				}
			}
		}

		// Connectors are handled after all shapes so that both ends have layouts. Frame sizing
		// comes last because it reads child sizes and connector bendpoints.
		computeLineRoutingData(layoutSettings, edgeConnectors);
		// Remove X and Y from border points as they have border position as they are
		// border elements.
		removeXYForBorderPoints();
		updateWidthAndHeightForFrame(shapeElements);
	}

	/*
	 * If the UML element is Port or CapsulePart or the class being exported, only
	 * then the layout information will be exported. Other information like
	 * associations showing links with the other elements etc won't have layout
	 * information.
	 */
	private boolean isValidLayoutElement(EObject element) {
		// element must be a UML Element.
		if (element instanceof Port || RTUtils.isCapsulePart((Element) element))
			return true;

		if (element instanceof org.eclipse.uml2.uml.Class && sourceElement == element)
			return true;

		return false;
	}

	/*
	 * Update the width and height for frame elements.
	 */
	private void updateWidthAndHeightForFrame(List<UMLShape> shapeElements) {
		for (UMLShape shape : shapeElements) {
			updateWidthAndHeight(shape);
		}
	}

	/**
	 * Sizes a class frame only when its w/h are missing or equal to the defaults. The size is the
	 * bounding box of child corners and connector bendpoints plus FRAME_PADDING, never below the
	 * defaults. For example, children spanning 300 by 150 give 310 by 160.
	 */
	private void updateWidthAndHeight(UMLShape shape) {
		EObject element = shape.getElement();

		Layout layout = umlElementsLayoutMap.get(element);

		if (element instanceof org.eclipse.uml2.uml.Class && layout != null && (layout.w == null || layout.h == null
				|| (layout.w == BorderPositionUtil.FRAME_DEFAULT_WIDTH && layout.h == BorderPositionUtil.FRAME_DEFAULT_HEIGHT))) {

			// Shared by all compartments, so each compartment's box also covers the points of
			// earlier compartments, and the last compartment's box wins.
			List<PrecisionPoint> points = new ArrayList<>();

			shape.getChildren().forEach(child -> {
				if (child instanceof UMLShapeCompartment) {
					((View) child).getChildren().forEach(childObject -> {
						if (childObject instanceof UMLShape) {
							UMLShape childShape = (UMLShape) childObject;
							EObject childElement = childShape.getElement();
							addPartCoordinates(points, childShape);
							addConnectorCoordinates(points, childShape);
						}
					});

					Rectangle computeboundingbox = computeboundingbox(points);
					double width = BorderPositionUtil.FRAME_DEFAULT_WIDTH;
					double height = BorderPositionUtil.FRAME_DEFAULT_HEIGHT;
					// A null box keeps the default size.
					if (computeboundingbox != null) {
						width = computeboundingbox.width + FRAME_PADDING;
						height = computeboundingbox.height + FRAME_PADDING;
					}

					layout.w = width < BorderPositionUtil.FRAME_DEFAULT_WIDTH ? BorderPositionUtil.FRAME_DEFAULT_WIDTH : width;
					layout.h = height < BorderPositionUtil.FRAME_DEFAULT_HEIGHT ? BorderPositionUtil.FRAME_DEFAULT_HEIGHT : height;
				}
			});
		}
	}

	/**
	 * Add the coordinates for all the children connectors that is collected from
	 * the inner diagrams of the UMLShape
	 */
	private void addConnectorCoordinates(List<PrecisionPoint> points, UMLShape shape) {
		EObject element = shape.getElement();

		Set<EObject> elements = elementToConnectorsMap.get(element);
		if (elements != null) {
			elements.forEach(connector -> {
				List<Layout.Bendpoint> bendpoints = connectorBendpointsMap.get(connector);
				if (bendpoints != null && !bendpoints.isEmpty()) {
					bendpoints.forEach(bendpoint -> {
						if (bendpoint.x != null && bendpoint.y != null)
							points.add(new PrecisionPoint(bendpoint.x, bendpoint.y));
					});
				}
			});
		}
	}

	/**
	 * Add the coordinates for all the child elements of UMLShape.
	 */
	private void addPartCoordinates(List<PrecisionPoint> points, UMLShape shape) {
		// A child adds its four corners only when x, y, w and h are all set.
		Layout childLayout = umlElementsLayoutMap.get(shape.getElement());
		if (childLayout != null && childLayout.x != null && childLayout.y != null) {
			// w&h may not present when basic diagrams are created.
			double x = childLayout.x;
			double y = childLayout.y;
			if (childLayout.w != null && childLayout.h != null) {
				double w = childLayout.w;
				double h = childLayout.h;
				points.add(new PrecisionPoint(x, y));
				points.add(new PrecisionPoint(x + w, y));
				points.add(new PrecisionPoint(x, y + h));
				points.add(new PrecisionPoint(x + w, y + h));
			}
		}
	}

	/*
	 * If the UML element is Port, it will be a part of the Frame element and needs
	 * to be set as border element.
	 */
	@Override
	protected boolean isBorderElement(EObject sourceElement) {
		return sourceElement instanceof Port;
	}

	@Override
	protected EObject getParent(View sourceElement) {
		if (sourceElement instanceof UMLShape) {
			EObject parent = ((UMLShape) sourceElement).eContainer();

			if (parent instanceof UMLShape) {
				return ((UMLShape) parent).getElement();
			}
		}
		return null;
	}

	/**
	 * Unlike the base class, nothing is cached here.
	 */
	private String getArtElementName(EObject element, EObject artElement) {
		return element != null ? AllRTMiscUtils.getQualifiedNameWithinRootContainer((NamedElement) artElement) : null;
	}

	/**
	 * Get ART element name from the view object. To compute the art element which
	 * represent the ViewObject the parent hierarchy has to be considered. For ex ,
	 * for a Port shown on a part, the name is prefixed with the part name:
	 * "part name"."port name"
	 */
	@Override
	protected String getElementName(View viewObj) {
		if (viewObj instanceof UMLShape) {
			EObject element = viewObj.getElement();
			EObject artElement = ArtGenerator.getInstance().getArtElementsCache().getArtElement(element);

			String elementName = getArtElementName(element, artElement);
			EObject parent = viewObj.eContainer();
			while (!(parent instanceof org.eclipse.uml2.uml.Class) && parent != null && elementName != null) {
				if (parent instanceof UMLShape) {
					EObject parentElement = ((UMLShape) parent).getElement();

					if (parentElement instanceof org.eclipse.uml2.uml.Class)
						return elementName;

					artElement = ArtGenerator.getInstance().getArtElementsCache().getArtElement(parentElement);
					String parentElementName = getArtElementName(parentElement, artElement);

					if (parentElementName != null) {
						StringBuilder elementNameSb = new StringBuilder();
						elementNameSb.append(parentElementName);
						elementNameSb.append(".");
						elementNameSb.append(elementName);
						elementName = elementNameSb.toString();
					}
				}
				parent = parent.eContainer();
			}

			return elementName;
		}

		return null;
	}

	@Override
	protected PrecisionPoint createReferencePoint(Layout sourceLayout, PrecisionPoint anchorPoint,
			Rectangle sourceReferenceRect, boolean isSource, boolean isDefaultSourceAnchor) {

		// The default anchor is the middle of the right edge for a source and the left edge for a
		// target. A rectangle at x=0 with width 100 gives 100 and 0.
		if (isDefaultSourceAnchor) { // create source data bendpoint based on element bound right or left
			PrecisionRectangle referenceRect = createReferenceRectangle(sourceLayout);
			Point center = referenceRect.getCenter();
			if (isSource) {
				return new PrecisionPoint(center.x + referenceRect.width / 2, center.y);
			} else {
				return new PrecisionPoint(center.x - referenceRect.width / 2, center.y);
			}
		}

		// The anchor is a fraction of the rectangle. Anchor (0.5,1) on (10,20,100,40) gives
		// (60,60). Both branches use the same formula.
		if (isSource) // create source data bendpoint based on connection anchor position
		{
			return new PrecisionPoint(
					anchorPoint.preciseX() * sourceReferenceRect.preciseWidth() + sourceReferenceRect.preciseX(),
					anchorPoint.preciseY() * sourceReferenceRect.preciseHeight() + sourceReferenceRect.preciseY());
		} else {
			return new PrecisionPoint(
					anchorPoint.preciseX() * sourceReferenceRect.preciseWidth() + sourceReferenceRect.preciseX(),
					anchorPoint.preciseY() * (sourceReferenceRect.preciseHeight()) + sourceReferenceRect.preciseY());
		}
	}

	/*
	 * For ArtElements which needs border position, get the parent element.
	 */
	@Override
	protected EObject getBorderElementParent(EObject sourceElement) {
		if (sourceElement instanceof Port) {
			UMLShape umlShape = elementShapeMap.get(sourceElement);
			EObject parent = getParent(umlShape);
			if (parent != null)
				return parent;
		}
		return super.getBorderElementParent(sourceElement);
	}
}
