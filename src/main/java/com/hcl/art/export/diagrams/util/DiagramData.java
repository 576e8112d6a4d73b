package com.hcl.art.export.diagrams.util;

import org.eclipse.gmf.runtime.notation.View;

/**
 * Helper class that holds the diagram and a flag on whether it was created specifically for an element.
 *
 */
public class DiagramData {

    /**
     * Both values are fixed by the constructor and have no setters.
     */
    private View diagram;
    private boolean isFromIndividualElement;

    public DiagramData(View diagram, boolean isFromIndividualElement) {
        this.diagram = diagram;
        this.isFromIndividualElement = isFromIndividualElement;
    }

    public View getDiagram() {
        return diagram;
    }

    public boolean isFromIndividualElement() {
        return isFromIndividualElement;
    }
}
