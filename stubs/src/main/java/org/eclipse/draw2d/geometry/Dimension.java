// Stand-in for org.eclipse.draw2d.geometry.Dimension (GEF draw2d 3.7+).
package org.eclipse.draw2d.geometry;

public class Dimension {

	public int width;
	public int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public double preciseWidth() {
		return width;
	}

	public double preciseHeight() {
		return height;
	}

	/** Grows this dimension by the given amounts and returns it. */
	public Dimension expand(int w, int h) {
		width += w;
		height += h;
		return this;
	}
}
