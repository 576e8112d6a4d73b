// Stand-in for com.hcl.rtistic.art.diagrams.LayoutSettings (HCL RTist Art diagrams): the layout of one diagram
// of an Art element, as written to its JSON layout file.
package com.hcl.rtistic.art.diagrams;

import java.util.ArrayList;
import java.util.List;

public class LayoutSettings {

	/** the fully qualified name of the Art element that owns the diagram */
	public final String element;
	/** the short name of the diagram's ArtDiagramType */
	public final String diagram;
	public List<Layout> layouts = new ArrayList<>();

	public LayoutSettings(String element, ArtDiagramType diagramType) {
		this.element = element;
		this.diagram = diagramType.getShortDiagramName();
	}
}
