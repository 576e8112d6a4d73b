// Stand-in for com.hcl.rtistic.art.diagrams.Layout (HCL RTist Art diagrams): the layout of one shape (its
// position, size, the size it takes when expanded, the side of its parent it sits on, e.g. "W25" for 25% down
// the west side) or of one line (the elements it joins, the sides it leaves and enters them on, its bendpoints),
// in pixels. A null value is not written.
package com.hcl.rtistic.art.diagrams;

import java.util.List;

public class Layout {

	public String name;
	public Double x;
	public Double y;
	public Double w;
	public Double h;
	public Double expanded_w;
	public Double expanded_h;
	public String borderPosition;

	public ElementIdentifier connection;
	public String sourcePosition;
	public String targetPosition;
	public List<Bendpoint> bendpoints;

	public Layout(String name, Double x, Double y) {
		this.name = name;
		this.x = x;
		this.y = y;
	}

	public Layout(ElementIdentifier connection, String sourcePosition, String targetPosition, List<Bendpoint> bendpoints) {
		this.connection = connection;
		this.sourcePosition = sourcePosition;
		this.targetPosition = targetPosition;
		this.bendpoints = bendpoints;
	}

	public static class Bendpoint {

		public Double x;
		public Double y;

		public Bendpoint(Double x, Double y) {
			this.x = x;
			this.y = y;
		}
	}

	/** Names a line by the names of the elements it joins. */
	public static class ElementIdentifier {

		public String source;
		public String target;

		public ElementIdentifier(String source, String target) {
			this.source = source;
			this.target = target;
		}
	}
}
