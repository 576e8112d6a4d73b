// Stand-in for com.hcl.rtistic.art.diagrams.ArtDiagramType (HCL RTist Art diagrams): the kinds of Art diagram
// whose layouts are exported; the short name ends the layout file name.
package com.hcl.rtistic.art.diagrams;

public enum ArtDiagramType {
	STATE_DIAGRAM("state"), STRUCTURE_DIAGRAM("structure"); //$NON-NLS-1$ //$NON-NLS-2$

	private final String shortDiagramName;

	ArtDiagramType(String shortDiagramName) {
		this.shortDiagramName = shortDiagramName;
	}

	public String getShortDiagramName() {
		return shortDiagramName;
	}
}
