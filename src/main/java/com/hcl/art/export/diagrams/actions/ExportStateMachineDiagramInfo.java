/*
 * Supplies the state-diagram rules for the shared export in ExportDiagramInfo: which UML elements
 * are nodes, connectors or border shapes, where a class's state machine or a state keeps its
 * diagrams, and how local pseudostates are named. For an element inherited through redefinition,
 * getElement picks the redefinition owned by the class being exported, or else by the nearest
 * context in its chain. Each initial pseudostate is recorded with its layout while shapes are
 * collected. Once all connectors are known, removeUnconnectedElements drops the layouts of those
 * that no connector touches, so the recording has to happen before that call.
 */
package com.hcl.art.export.diagrams.actions;

import com.hcl.art.export.diagrams.convertor.ExportDiagramUtils;
import com.hcl.art.integration.core.exporter.ArtGenerator;
import com.hcl.rtistic.art.AllRTMiscUtils;
import com.hcl.rtistic.art.artlang.NamedElement;
import com.hcl.rtistic.art.diagrams.ArtDiagramType;
import com.hcl.rtistic.art.diagrams.Layout;
import com.hcl.rtistic.art.diagrams.LayoutSettings;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.uml.msl.internal.operations.NamespaceOperations;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.diagram.ui.image.PartPositionInfo;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.uml2.uml.Classifier;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.PseudostateKind;
import org.eclipse.uml2.uml.RedefinableElement;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;
import org.eclipse.uml2.uml.Transition;
import org.eclipse.uml2.uml.Vertex;

public class ExportStateMachineDiagramInfo extends ExportDiagramInfo {

	// cache used to hold INITIAL pseudostates: the element name, and layout
	// info. These will be post processed
	// to remove any initial states that are no longer used. we can not post
	// process now because the transitions
	// may not have been processed yet. unconnected layouts from this map are
	// removed at the end of processing
	private Map<String,Layout> initialPseduostatesMap = new HashMap<String,Layout>();
	
	public ExportStateMachineDiagramInfo(ExportDiagramUtils exportDiagramUtils) {
		super(exportDiagramUtils);
	}

	@Override
	protected ArtDiagramType getDiagramType() {
		return ArtDiagramType.STATE_DIAGRAM;
	}

	@Override
	protected boolean isConnectorElement(PartPositionInfo diagramInfo, EObject umlElement) {
		// Only a transition that was drawn with a polyline is a connector; a transition without
		// one is not treated as an edge.
		if (umlElement instanceof Transition) {
			if (diagramInfo.getPolyline() != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isNodeElement(EObject umlElement) {
		// Any vertex is a node, so both states and every kind of pseudostate get a node layout.
		return (umlElement instanceof Vertex) ? true : false;
	}

	@Override
	protected boolean isBorderElement(EObject sourceElement) {
		return isEntryExitPoint(sourceElement);
	}
	
	private boolean isEntryExitPoint(EObject element) {
		// Entry and exit points sit on a state's border, so only these two pseudostate kinds count
		// as border shapes.
		if (element instanceof Pseudostate) {
			if (PseudostateKind.EXIT_POINT_LITERAL.equals(((Pseudostate) element).getKind())
					|| PseudostateKind.ENTRY_POINT_LITERAL.equals(((Pseudostate) element).getKind())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected Set<PartPositionInfo> getDiagramInfo(EObject sourceElement) {
		Set<PartPositionInfo> diagramInfos = new LinkedHashSet<PartPositionInfo>();
		List<Diagram> ownedDiagrams = new LinkedList<Diagram>();
		// A class contributes the diagrams of its state machine and a state contributes its own
		// diagrams; any other element, or a class with no state machine, leaves the list empty.
		if (sourceElement instanceof org.eclipse.uml2.uml.Class) {
			StateMachine stateMachine = RTUtils.getStateMachine((org.eclipse.uml2.uml.Class) sourceElement);
			if (stateMachine != null) {
				ownedDiagrams.addAll(NamespaceOperations.getOwnedDiagrams(stateMachine, false));
			}
		} else if (sourceElement instanceof State) {
			ownedDiagrams.addAll(NamespaceOperations.getOwnedDiagrams((Namespace) sourceElement, false));
		}
		diagramInfos.addAll(exportDiagramUtils.extractDiagramData(ownedDiagrams));
		return diagramInfos;

	}

	@Override
	protected String getParentTypeName() {
		return "Parent";
	}
	
	@Override
	protected boolean isCompositeDiagramStructureElement(EObject semanticElement) {
		if (semanticElement instanceof State && isCompositeState((State) semanticElement)) {
			return true;
		}
		return false;
	}

	/**
	 * A state with no regions of its own still counts as composite when it redefines a state and
	 * some other state in that redefinition tree has regions. For example, a state that inherits a
	 * composite state without adding regions is drawn as composite.
	 */
	private boolean isCompositeState(State state) {
		boolean containsRegions = !state.getRegions().isEmpty();
		if (!containsRegions && state.getRedefinedState() != null) {
			List<RedefinableElement> redefinitions = redefinitionTreeCache.getRedefinitionTree(state.getRedefinedState());
			// Drops the state itself so that only the other members of the tree are checked.
			redefinitions.remove(state);
			for (RedefinableElement element : redefinitions) {
				if (element instanceof State && !((State)element).getRegions().isEmpty()) {
					return true;
				}
			}
		}
		return containsRegions;
	}

	@Override
	protected EObject getElement(EObject element) {
		if (!(element instanceof RedefinableElement)) {
			return element;
		}
		RedefinableElement redefinableElement = (RedefinableElement) element;
		// An element owned by the class being exported is already the right one.
		if (sourceElement.equals(RTUtils.getOwningCapsule(element))) {
			return element;
		}
		List<RedefinableElement> redefinitions = redefinitionTreeCache.getRedefinitionTree(redefinableElement);
		// Maps each owning class to a redefinition in the tree; putIfAbsent keeps the first one
		// met when one class owns several.
		Map<EObject, RedefinableElement> capsuleToElement = new HashMap<EObject, RedefinableElement>(redefinitions.size());
		for (RedefinableElement redefElement : redefinitions) {
			capsuleToElement.putIfAbsent(RTUtils.getOwningCapsule(redefElement), redefElement);
		}
		RedefinableElement match = capsuleToElement.get(sourceElement);
		if (match != null) {
			return match;
		}
		// Skips the last entry of the context chain and walks back toward index 0, returning the
		// first redefinition owned by one of those contexts.
		List<Classifier> contextChain = redefinitionTreeCache.getContextChain(sourceElement);
		// No exact match for the source element context; try the nearest enclosing context
		for (int i = contextChain.size() - 2; i >= 0; i--) {
			RedefinableElement redefElement = capsuleToElement.get(contextChain.get(i));
			if (redefElement != null) {
				return redefElement;
			}
		}
		// If no context in the chain owns a redefinition, the element passed in is used.
		return element;
	}

	@Override
	protected void removeUnconnectedElements(LayoutSettings layoutSettings) {
		// Remove all of the INITIAL pseudo states that it not connected to
		// another shape or border shape
		// e.g. and INITIAL shape on a state diagram with no transitions to it.
				
		// initialPseduostatesMap holds the Vertex name for the INITIAL pseudostate elements
		for (Map.Entry<String, Layout> entry : initialPseduostatesMap.entrySet()) {
			// The key is the name that updateElementsToBePostProcessed stored, so it is compared
			// with the source and target names of the connectors.
			String elementName = entry.getKey();
			Layout layout = entry.getValue();
						
			boolean isInitialStateConnectedToOtherElements = false;
		
			// connectorElementIdentifierMap holds the UML transition elements that are connected to any shapes or
			// border shapes
			for (Map.Entry<EObject, Layout.ElementIdentifier> connectorMap : connectorElementIdentifierMap.entrySet()) {
				Layout.ElementIdentifier elementIdentifier = connectorMap.getValue();
				
				if (elementName.equals(elementIdentifier.source) ||
						elementName.equals(elementIdentifier.target)) {
					isInitialStateConnectedToOtherElements = true;
					break;
				}				
			}

			if (!isInitialStateConnectedToOtherElements) {
				// An initial pseudostate with no connector on either end loses its layout from the
				// exported settings.
				layoutSettings.layouts.remove(layout);
			}
		}
	}

	@Override
	protected boolean isNonResizableElement(EObject umlElement) {
		if (umlElement instanceof Pseudostate) {
			// Every pseudostate except a choice keeps a fixed size; choices and states can be
			// resized.
			if (!PseudostateKind.CHOICE_LITERAL.equals(((Pseudostate) umlElement).getKind())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void updateElementsToBePostProcessed(EObject umlElement, String elementName, Layout layout) {
		// Save the INITIAL Vertex elements, we will post process
		if (umlElement instanceof Pseudostate) {
			// Only initial pseudostates are recorded. Because they are keyed by name, a second one
			// with the same name replaces the first one's layout in the map.
			if (PseudostateKind.INITIAL_LITERAL.equals(((Pseudostate) umlElement).getKind())) {
				initialPseduostatesMap.put(elementName, layout);
			}
		}
	}

	@Override
	protected EObject getBorderElementParent(EObject sourceElement) {
		if (sourceElement instanceof Pseudostate) {
			Pseudostate pseudostate = (Pseudostate) sourceElement;
			// Entry and exit points are parented by their enclosing state; any other element is
			// its own parent.
			if (PseudostateKind.EXIT_POINT_LITERAL.equals(pseudostate.getKind())
					|| PseudostateKind.ENTRY_POINT_LITERAL.equals(pseudostate.getKind())) {
				return getParentElement(sourceElement);
			}
		}
		return sourceElement;
	}
	
	@Override
	protected EObject getParentElement(EObject umlElement) {
		EObject container;

		// Starts from the element's container, so the element itself is never returned, and gives
		// back the nearest enclosing State, or null when there is none.
		container = umlElement.eContainer();
		while (container != null) {
			if (container instanceof State) {
				return container;
			}
			container = container.eContainer();
		}
		
		return container;		
	}

	@Override
	protected String processElementName(EObject element, String elementName) {
		// handle local vertexes here, they will be qualified name with the
		// state's art element name
		if (element instanceof Pseudostate) {
			// Initial and history pseudostates are local to a state, so their names are qualified
			// by that state.
			if (PseudostateKind.INITIAL_LITERAL.equals(((Pseudostate) element).getKind())
					|| PseudostateKind.DEEP_HISTORY_LITERAL.equals(((Pseudostate) element).getKind())
					|| PseudostateKind.SHALLOW_HISTORY_LITERAL.equals(((Pseudostate) element).getKind())) {

				// An unnamed initial pseudostate is given "initial-state"; an unnamed history
				// pseudostate keeps its null or empty name.
				if ((elementName == null || elementName.isEmpty())
						&& PseudostateKind.INITIAL_LITERAL.equals(((Pseudostate) element).getKind())) {
					elementName = "initial-state";
				}

				// state is a container for the pseudostate
				if (element.eContainer() != null && element.eContainer().eContainer() instanceof State) {
					EObject parentArtElement = ArtGenerator.getInstance().getArtElementsCache().getArtElement(element.eContainer().eContainer());
					elementName = AllRTMiscUtils.getQualifiedNameWithinRootContainer((NamedElement) parentArtElement) + "::" + elementName;
				}
			}
		}

		return elementName;
	}
}
