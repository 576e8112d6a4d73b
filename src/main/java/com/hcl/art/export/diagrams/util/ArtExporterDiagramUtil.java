package com.hcl.art.export.diagrams.util;

import com.hcl.art.integration.core.util.ArtExportUtil;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.uml.core.internal.util.UMLElementUtil;
import com.ibm.xtools.uml.msl.internal.operations.NamespaceOperations;
import com.ibm.xtools.umlnotation.UMLDiagramKind;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.uml2.uml.Namespace;
import org.eclipse.uml2.uml.Region;
import org.eclipse.uml2.uml.State;
import org.eclipse.uml2.uml.StateMachine;

public class ArtExporterDiagramUtil {

	/**
	 * Returns all diagrams from the model elements (own & inherited).
	 *
	 * @param modelElement UML model element
	 * 
	 * @return the list of all diagrams from the model element
	 */
	public static List<DiagramData> getAllDiagrams(EObject modelElement) {
		List<DiagramData> diagrams = new ArrayList<>();
		// Any element that is neither a capsule nor a class with a state machine gives an empty
		// list.
		if (RTUtils.isCapsule(modelElement) || ArtExportUtil.isClassWithStatemachine(modelElement)) {
			List<EObject> extendedElements = computeInheritanceDetails(modelElement);
			extendedElements.forEach(element -> {
				if (element instanceof org.eclipse.uml2.uml.Class) {
					extractDiagramData(diagrams, element);
				}
			});
		}
		return diagrams;
	}

	/**
	 * Computes inheritance details for the model element.
	 *
	 * @param modelElement UML model element
	 * 
	 * @return all inherited elements from the model element
	 */
   private static List<EObject> computeInheritanceDetails(EObject modelElement) {
	List<EObject> extendedElements = new ArrayList<>();
	extendedElements.add(modelElement);
	// Only capsules add inherited elements, so a passive class contributes just itself.
	if(RTUtils.isCapsule(modelElement)){
		extendedElements.addAll(UMLElementUtil.getExtendedElements(modelElement));
	}	
	// The last entry of the extended list is dropped. When the list holds only the element itself,
	// nothing is removed.
	if (extendedElements.size() > 1) {
		// Remove the last extended element
		extendedElements.remove(extendedElements.size() - 1);
	}
	return extendedElements;
   }

   /**
    * Extracts diagram data from a model element.
    *
    * @param diagrams      the list of diagrams to be populated
    * @param element       the model element
    */
	private static void extractDiagramData(List<DiagramData> diagrams, EObject element) {
		
		StateMachine stateMachine = RTUtils.getStateMachine((org.eclipse.uml2.uml.Class) element);
		if(stateMachine == null) {
			return;
		}
		List<Diagram> ownedDiagrams = NamespaceOperations.getOwnedDiagrams(stateMachine, false);
		for (Diagram diagram : ownedDiagrams) {
			// Null diagrams and diagrams of any kind other than statechart are skipped.
			if (diagram == null
					|| !(UMLDiagramKind.STATECHART_LITERAL.getLiteral().equals(diagram.getType()))) {
				continue;
			}
			EList<?> children = diagram.getChildren();
			if (children != null) {
				// Top-level views are flagged false, while views from nested state diagrams are
				// flagged true.
				children.forEach(child -> addViewToList(diagrams, child, false));
				List<DiagramData> childDiagramData = getDiagramChildren(element);
				diagrams.addAll(childDiagramData);
			}
		}
  }

	/**
	 * Get the children of a composite diagram.
	 * 
	 * @return the diagram children of the nested states in the state machine
	 *         of the source element (a capsule or a passive class)
	 */
  public static List<DiagramData> getDiagramChildren(EObject sourceElement) {
	List<DiagramData> children = new ArrayList<>();
   if(RTUtils.isPassiveClass(sourceElement) || RTUtils.isCapsule(sourceElement)) {
	   StateMachine stateMachine = RTUtils.getStateMachine((org.eclipse.uml2.uml.Class) sourceElement);
	   if (stateMachine == null || stateMachine.getRegions().isEmpty()) {
		return children;
	}

	// Only the first region of the state machine is searched.
	Region rootRegion = stateMachine.getRegions().get(0);
   collectDiagrams(children, rootRegion);

   }
	return children;
  }

  /**
   * Walks the states depth first and appends each view of their statechart diagrams, flagged as
   * coming from an individual element.
   */
  public static void collectDiagrams(List<DiagramData> children, Region region) {
	  region.getSubvertices().forEach(subvertex -> {
		  if (subvertex instanceof State) {
			  State state = (State) subvertex;
			  List<Diagram> ownedDiagrams = NamespaceOperations.getOwnedDiagrams(state, false);
			  for (Diagram diagram : ownedDiagrams) {
				  if (diagram == null || !(UMLDiagramKind.STATECHART_LITERAL.getLiteral().equals(diagram.getType()))) {
					  continue;
				  }
				  diagram.getChildren().forEach(child -> addViewToList(children, child, true));
			  }
			  // Recursion follows only the first region of a composite state.
			  if (state instanceof State && !state.getRegions().isEmpty()) {
				  collectDiagrams(children, state.getRegions().get(0));
			  }
		  }
	  });
  }

	/**
	 * Returns the structure diagram data for a model element
	 * 
	 * @param sourceElement the source model element.
	 * @return list of structure diagram data
	 */
  public static List<DiagramData> getStructureDiagramData(EObject sourceElement) {
	List<DiagramData> diagrams =new ArrayList<>();
	
    if(sourceElement instanceof org.eclipse.uml2.uml.Class) {
    	List<EObject> classes = computeInheritanceDetails(sourceElement);
    	classes.forEach(element -> {
    		if (element instanceof org.eclipse.uml2.uml.Class) {
				List<Diagram> ownedDiagrams = NamespaceOperations.getOwnedDiagrams((Namespace) element, false);
				ownedDiagrams.forEach(diagram -> {
					if (diagram == null) {
						return;
					}
					// Structure diagrams contribute both their node views and their edge views.
					if (UMLDiagramKind.STRUCTURE_LITERAL.getLiteral().equals(diagram.getType())) {
						diagram.getChildren().forEach(child -> addViewToList(diagrams, child, false));
						diagram.getEdges().forEach(edge -> addViewToList(diagrams, edge, false));
					}
				});
			}
		});
    }

	return diagrams;
  }

  /**
   * Anything that is not a View is ignored without error.
   */
  public static void addViewToList(List<DiagramData> diagrams, Object edge, boolean isFromIndividualElement) {
	if (edge instanceof View) {
		diagrams.add(new DiagramData((View) edge, isFromIndividualElement));
	}
  }
}
