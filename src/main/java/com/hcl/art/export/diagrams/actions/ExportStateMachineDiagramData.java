/*
 * Builds the state-diagram LayoutSettings for one ART element from every UML notation diagram
 * related to the source element. getLayoutSettings first fills the inherited element-to-shape map.
 * It then walks each diagram view recursively to gather state and pseudostate shapes and their
 * connectors, and turns each shape's Bounds into a Layout stored in the inherited maps keyed by
 * UML and by ART element. After the shapes, connector routing is computed, border points lose
 * their x and y, and initial pseudostates that no connector names are removed. The inherited maps
 * and initialPseduostatesMap are instance state shared by these steps, so the order inside
 * addLayouts matters.
 */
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
import com.ibm.xtools.umlnotation.UMLConnector;
import com.ibm.xtools.umlnotation.UMLShape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.BasicDecorationNode;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.DecorationNode;
import org.eclipse.gmf.runtime.notation.LayoutConstraint;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.PseudostateKind;
import org.eclipse.uml2.uml.State;

/**
 * Export state machine diagram data from UML source model to ART model.
 */
public class ExportStateMachineDiagramData extends ExportDiagramDataBase {

	/**
	 * Layouts of initial pseudostates keyed by their ART name, filled in addLayouts and read at
	 * the end of it; nothing here clears it, so entries persist across calls on one instance.
	 */
	private Map<String, Layout> initialPseduostatesMap = new HashMap<String, Layout>();

	/**
	 * Get layout settings for state machine diagram.
	 */
	public LayoutSettings getLayoutSettings(EObject sourceElement, EObject artElement) {
		LayoutSettings layoutSettings = new LayoutSettings(AllRTMiscUtils.getFullyQualifiedName(artElement),
				ArtDiagramType.STATE_DIAGRAM);

		List<DiagramData> allDiagrams = ArtExporterDiagramUtil.getAllDiagrams(sourceElement);

		// Must run before the shape loop, because getLayout looks up the container shape of entry
		// and exit points in elementShapeMap.
		updateElementShapeMap(allDiagrams);
		List<UMLShape> shapeElements = new ArrayList<>();
		List<UMLConnector> edgeConnectors = new ArrayList<>();
		// The same connector can be collected more than once, from source and target edge lists or
		// from several diagrams; addLayouts removes duplicates through a HashSet.
		collectDiagramElements(allDiagrams, shapeElements, edgeConnectors);
		addLayouts(layoutSettings, shapeElements, edgeConnectors);
		return layoutSettings;
	}

	private void addLayouts(LayoutSettings layoutSettings, List<UMLShape> shapeElements,
			List<UMLConnector> edgeConnectors) {
		for (UMLShape umlShape : shapeElements) {
			EObject element = umlShape.getElement();
			EObject artElement = ArtGenerator.getInstance().getArtElementsCache().getArtElement(element);
			String elementName = getArtElementName(element, artElement);

			// When an element is shown in several diagrams, only the first collected shape gets a
			// layout; elements without an ART name are skipped entirely.
			if (umlElementsLayoutMap.get(element) != null || elementName == null)
				continue;

			// Entry and exit points get a layout only when their shape carries a decoration child
			// of type "Parent".
			if (isBorderElement(element) && !isParentTypePresent(umlShape.getChildren()))
				continue;

			Layout layout = getLayout(umlShape, element, elementName);
			if (layout != null) {
				layoutSettings.layouts.add(layout);
				artElementsLayoutMap.put(artElement, layout);
				umlElementsLayoutMap.put(element, layout);
				// Only initial pseudostates that actually produced a layout are tracked, so the
				// later removal always targets a layout present in the list.
				if (element instanceof Pseudostate
						&& PseudostateKind.INITIAL_LITERAL.equals(((Pseudostate) element).getKind())) {
					initialPseduostatesMap.put(elementName, layout);
				}
			}
		}
		// Runs after every shape layout is recorded, since routing works from those layouts.
		computeLineRoutingData(layoutSettings, new HashSet<>(edgeConnectors));
		// Remove X and Y from border points as they have border position as they are
		// border elements.
		removeXYForBorderPoints();
		removeUnnecessaryInitialPseudostateLayout(layoutSettings);
	}

	/*
	 * Remove the initial pseudo state layout settings if it does not have any other
	 * edges connected.
	 */
	private void removeUnnecessaryInitialPseudostateLayout(LayoutSettings layoutSettings) {
		for (Map.Entry<String, Layout> entry : initialPseduostatesMap.entrySet()) {
			String elementName = entry.getKey();
			Layout layout = entry.getValue();

			boolean isInitialStateConnectedToOtherElements = false;

			// An initial pseudostate is kept when any connector identifier names it as source or
			// target; the match is by name string, not by element.
			for (Map.Entry<EObject, Layout.ElementIdentifier> connectorMap : connectorElementIdentifierMap.entrySet()) {
				Layout.ElementIdentifier elementIdentifier = connectorMap.getValue();
				if (elementName.equals(elementIdentifier.source) || elementName.equals(elementIdentifier.target)) {
					isInitialStateConnectedToOtherElements = true;
					break;
				}
			}

			// Only the entry in the layouts list is removed; the layout stays in
			// artElementsLayoutMap and umlElementsLayoutMap.
			if (!isInitialStateConnectedToOtherElements)
				layoutSettings.layouts.remove(layout);
		}
	}

	/**
	 * Recursively collects connectors attached to any view, and shapes whose element is a State or
	 * Pseudostate, from the given diagrams and all nested child views.
	 */
	private void collectDiagramElements(List<DiagramData> allDiagrams, List<UMLShape> shapeElements,
			List<UMLConnector> edgeConnectors) {
		for (DiagramData diagram : allDiagrams) {
			View diagramObj = diagram.getDiagram();

			if (diagramObj != null) {
				// Edges are gathered for every view, whether or not it is a state shape.
				List<?> sourceEdges = diagramObj.getSourceEdges();
				for (Object sourceEdgeObj : sourceEdges) {
					if (sourceEdgeObj instanceof UMLConnector)
						edgeConnectors.add((UMLConnector) sourceEdgeObj);
				}

				List<?> targetEdges = diagramObj.getTargetEdges();
				for (Object targetEdgeObj : targetEdges) {
					if (targetEdgeObj instanceof UMLConnector)
						edgeConnectors.add((UMLConnector) targetEdgeObj);
				}
			}

			if (diagramObj instanceof UMLShape) {
				UMLShape umlShape = (UMLShape) diagramObj;
				EObject element = umlShape.getElement();

				if (element instanceof State || element instanceof Pseudostate) {
					// For a composite state, membership in onlyExpandedDiagramAvailable follows
					// the last diagram processed for that element, while expandedShapes keeps
					// every shape reached from an individually opened diagram.
					if (element instanceof State && !((State) element).getRegions().isEmpty()) {
						if (diagram.isFromIndividualElement()) {
							onlyExpandedDiagramAvailable.add(element);
							expandedShapes.add(umlShape);
						} else {
							onlyExpandedDiagramAvailable.remove(element);
						}
					}
					shapeElements.add(umlShape);
				}
			}

			if (diagramObj instanceof Node) {
				Node node = (Node) diagramObj;

				List<DiagramData> children = new ArrayList<>();

				node.getChildren().forEach(child -> {
					if (child instanceof View) {
						// Nested views are wrapped with false, so only top-level DiagramData can
						// be marked as coming from an individual element.
						children.add(new DiagramData((View) child, false));
					}
				});

				collectDiagramElements(children, shapeElements, edgeConnectors);
			}
		}
	}

	/*
	 * If the UML element is an entry point or exit point element, it will be a part
	 * of the composite state element and needs to be set as border element.
	 */
	@Override
	protected boolean isBorderElement(EObject sourceElement) {
		return isEntryExitPoint(sourceElement);
	}

	/**
	 * Returns null when the shape has no Bounds constraint; only states and choice pseudostates
	 * get a size, other pseudostates keep what createLayout set.
	 */
	private Layout getLayout(UMLShape umlShape, EObject element, String elementName) {
		LayoutConstraint layoutConstraint = umlShape.getLayoutConstraint();
		if (layoutConstraint instanceof Bounds) {
			Bounds bounds = (Bounds) layoutConstraint;
			Layout layout = createLayout(elementName, bounds);
			double[] widthAndHeight = BorderPositionUtil.computeWidthAndHeight(umlShape);
			boolean setSize = true;
			if (element instanceof Pseudostate) {
				PseudostateKind kind = ((Pseudostate) element).getKind();
				if (!PseudostateKind.CHOICE_LITERAL.equals(kind)) {
					setSize = false;
				}
			}
			if (setSize) {
				// Example: a composite state seen only in its expanded diagram, measuring 300 by
				// 200, gets w 80, h 50, expanded_w 300 and expanded_h 200; if it measures exactly
				// 80 by 50, no expanded size is set.
				if (onlyExpandedDiagramAvailable.contains(element) || expandedShapes.contains(umlShape)) {
					if (onlyExpandedDiagramAvailable.contains(element)) // for expanded shape with no collapsed
																		// diagram, set default width and height
					{
						layout.w = 80.0;
						layout.h = 50.0;
					}
					if (80d != widthAndHeight[0])
						layout.expanded_w = widthAndHeight[0];
					if (50d != widthAndHeight[1])
						layout.expanded_h = widthAndHeight[1];
				} else {
					// A measured width or height of zero or less is ignored, keeping the
					// createLayout value.
					if (widthAndHeight[0] > 0)
						layout.w = widthAndHeight[0];
					if (widthAndHeight[1] > 0)
						layout.h = widthAndHeight[1];
				}
			}

			if (isBorderElement(element)) {
				// The border position is computed against the measured size of the direct
				// container's shape; if that container has no shape or the computation returns
				// null, no border position is set.
				UMLShape parentContainer = elementShapeMap.get(element.eContainer());
				if (parentContainer != null) {
					double[] container = BorderPositionUtil.computeWidthAndHeight(parentContainer);
					double containerW = container[0];
					double containerH = container[1];
					String borderPos = BorderPositionUtil.computeBorderPositionCenterRelative(containerW, containerH,
							layout.x, layout.y);
					if (borderPos != null)
						layout.borderPosition = borderPos;
				}
			}

			return layout;
		}
		return null;
	}

	/**
	 * Returns null for a null element; for initial and history pseudostates whose container is
	 * owned by a State, the name is prefixed with that state's qualified name, so an unnamed
	 * initial pseudostate in a state resolving to S becomes "S::initial-state".
	 */
	private String getArtElementName(EObject element, EObject artElement) {
		String elementName = element != null
				? AllRTMiscUtils.getQualifiedNameWithinRootContainer((NamedElement) artElement)
				: null;

		if (element instanceof Pseudostate) {
			if (PseudostateKind.INITIAL_LITERAL.equals(((Pseudostate) element).getKind())
					|| PseudostateKind.DEEP_HISTORY_LITERAL.equals(((Pseudostate) element).getKind())
					|| PseudostateKind.SHALLOW_HISTORY_LITERAL.equals(((Pseudostate) element).getKind())) {
				if ((elementName == null || elementName.isEmpty())
						&& PseudostateKind.INITIAL_LITERAL.equals(((Pseudostate) element).getKind())) {
					elementName = "initial-state";
				}
				if (element.eContainer() != null && element.eContainer().eContainer() instanceof State) {
					EObject parentArtElement = ArtGenerator.getInstance().getArtElementsCache()
							.getArtElement(element.eContainer().eContainer());
					elementName = AllRTMiscUtils.getQualifiedNameWithinRootContainer((NamedElement) parentArtElement)
							+ "::" + elementName;
				}
			}
		}
		return elementName;
	}

	/**
	 * Get ART element name from the view object.
	 */
	@Override
	protected String getElementName(View viewObj) {
		// Uses the same naming as addLayouts, so connector ends resolve to the same names as the
		// shape layouts.
		EObject sourceElement = viewObj.getElement();
		EObject sourceArtElement = ArtGenerator.getInstance().getArtElementsCache().getArtElement(sourceElement);
		return getArtElementName(sourceElement, sourceArtElement);
	}

	/**
	 * Looks one level into DecorationNode children for a BasicDecorationNode of type "Parent"; an
	 * empty list yields false.
	 */
	private boolean isParentTypePresent(List children) {
		for (Object object : children) {
			if (object instanceof DecorationNode) {
				DecorationNode node = (DecorationNode) object;
				List basicDecorationNodes = node.getChildren();
				for (Object childNodeObj : basicDecorationNodes) {
					if (childNodeObj instanceof BasicDecorationNode) {
						if ("Parent".equals(((BasicDecorationNode) childNodeObj).getType())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/*
	 * If the UML element is an entry point or exit point element, it will be a part
	 * of the composite state element and needs to be set as border element.
	 */
	private boolean isEntryExitPoint(EObject element) {
		if (element instanceof Pseudostate
				&& (PseudostateKind.EXIT_POINT_LITERAL.equals(((Pseudostate) element).getKind())
						|| PseudostateKind.ENTRY_POINT_LITERAL.equals(((Pseudostate) element).getKind()))) {
			return true;
		}

		return false;
	}

	/*
	 * For ArtElements which needs border position, get the parent element.
	 */
	@Override
	protected EObject getBorderElementParent(EObject sourceElement) {
		// For entry and exit points, climbs the containment chain to the nearest State; when none
		// is found, or for any other element, the superclass decides.
		if (sourceElement instanceof Pseudostate
				&& (PseudostateKind.EXIT_POINT_LITERAL.equals(((Pseudostate) sourceElement).getKind())
						|| PseudostateKind.ENTRY_POINT_LITERAL.equals(((Pseudostate) sourceElement).getKind()))) {
			EObject container = sourceElement.eContainer();
			while (container != null) {
				if (container instanceof State)
					return container;
				container = container.eContainer();
			}
		}

		return super.getBorderElementParent(sourceElement);
	}
}
