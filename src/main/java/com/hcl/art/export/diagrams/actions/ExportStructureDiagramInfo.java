/*
 * Supplies the structure-diagram rules for the shared export: capsule parts, the exported class
 * itself and ports are nodes, ports are border shapes of fixed size, and connectors drawn with a
 * polyline are edges. A shape nested inside part shapes is named after those parts, joined by ".",
 * up to the first class. Redefinition lookup, parent lookup, name processing, post-processing and
 * removal of unconnected elements all return their input unchanged or do nothing.
 */
package com.hcl.art.export.diagrams.actions;

import com.hcl.art.export.diagrams.convertor.ExportDiagramUtils;
import com.hcl.art.integration.core.exporter.ArtGenerator;
import com.hcl.rtistic.art.diagrams.ArtDiagramType;
import com.hcl.rtistic.art.diagrams.Layout;
import com.hcl.rtistic.art.diagrams.LayoutSettings;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.uml.msl.internal.operations.NamespaceOperations;
import com.ibm.xtools.umlnotation.UMLConnector;
import com.ibm.xtools.umlnotation.UMLShape;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.diagram.ui.image.PartPositionInfo;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Port;

public class ExportStructureDiagramInfo extends ExportDiagramInfo {

	public ExportStructureDiagramInfo(ExportDiagramUtils exportDiagramUtils) {
		super(exportDiagramUtils);
	}

	@Override
	protected ArtDiagramType getDiagramType() {
		return ArtDiagramType.STRUCTURE_DIAGRAM;
	}

	@Override
	protected boolean isBorderElement(EObject sourceElement) {
		// Ports are drawn on the border of the part or class they belong to.
		return sourceElement instanceof Port;
	}

	@Override
	protected boolean isConnectorElement(PartPositionInfo diagramInfo, EObject umlElement) {
		// An edge counts only if its diagram info carries a polyline.
		if (umlElement instanceof UMLConnector) {
			if (diagramInfo.getPolyline() != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean isNodeElement(EObject umlElement) {
		// The element is cast to Element, so a non-UML object here throws. A class counts as a
		// node only when it is the one being exported, not when it merely types something on the
		// diagram.
		if (RTUtils.isCapsulePart((Element) umlElement)
				|| (umlElement instanceof org.eclipse.uml2.uml.Class && sourceElement == umlElement) || umlElement instanceof Port) {
			return true;
		}
		return false;
	}

	@Override
	protected String getElementName(View viewObj, EObject umlElement, EObject artElement) {
		// prefix the art element name with the names of the enclosing parts,
		// separated by "."
		if (viewObj instanceof UMLShape) {
			// Walks outward through the containing views, prepending each enclosing shape's name.
			// For example, port p on part b inside part a of class C becomes "a.b.p". The walk
			// stops at a class or a shape for one, or when the name is null; a parent whose name
			// is null is skipped, but the walk goes on.
			String elementName = getArtElementName(umlElement, artElement);
			EObject parent = viewObj.eContainer();
			while (parent != null && elementName != null) {
				if (parent instanceof org.eclipse.uml2.uml.Class) {
					break;
				}
				if (parent instanceof UMLShape) {
					EObject parentElement = ((UMLShape) parent).getElement();
					if (parentElement instanceof org.eclipse.uml2.uml.Class) {
						break;
					}
					String parentElementName = getArtElementName(parentElement,
							ArtGenerator.getInstance().getArtElementsCache().getArtElement(parentElement));
					if (parentElementName != null) {
						StringBuilder elementNameSb = new StringBuilder();
						elementNameSb.append(parentElementName).append(".").append(elementName);
						elementName = elementNameSb.toString();
					}
				}
				parent = parent.eContainer();
			}
			return elementName;
		}
		// Any view that is not a UMLShape gets no name.
		return null;
	}

	@Override
	protected Set<PartPositionInfo> getDiagramInfo(EObject sourceElement) {
		Set<PartPositionInfo> diagramInfos = new LinkedHashSet<>();
		// Only a class owns structure diagrams here; any other source gives an empty set.
		if (sourceElement instanceof org.eclipse.uml2.uml.Class) {
			List<Diagram> ownedDiagrams = NamespaceOperations.getOwnedDiagrams((Namespace) sourceElement, false);
			diagramInfos.addAll(exportDiagramUtils.extractDiagramData(ownedDiagrams));
		}
		return diagramInfos;
	}

	@Override
	protected String getParentTypeName() {
		return "PartTextCompartment";
	}

	@Override
	protected boolean isCompositeDiagramStructureElement(EObject semanticElement) {
		// Capsule parts are the only composite structure elements.
		return RTUtils.isCapsulePart((Element) semanticElement);
	}

	@Override
	protected EObject getElement(EObject element) {
		// Structure elements are used as they are, with no redefinition lookup.
		return element;
	}

	@Override
	protected void removeUnconnectedElements(LayoutSettings layoutSettings) {
		// do nothing
	}

	@Override
	protected boolean isNonResizableElement(EObject umlElement) {
		if (umlElement instanceof Port) {
			return true;
		}
		return false;
	}

	@Override
	protected void updateElementsToBePostProcessed(EObject umlElement, String elementName, Layout layout) {
		// do nothing
	}

	@Override
	protected EObject getBorderElementParent(EObject sourceElement) {
		// A port's parent is taken to be the port itself, and getParentElement below likewise
		// returns its input.
		return sourceElement;
	}

	@Override
	protected EObject getParentElement(EObject umlElement) {
		return umlElement;
	}

	@Override
	protected String processElementName(EObject element, String elementName) {
		return elementName;
	}
}
