// Stand-in for org.eclipse.draw2d.geometry.Rectangle (GEF draw2d 3.7+).
package org.eclipse.draw2d.geometry;

/**
 * Unlike draw2d, getCenter here returns a PrecisionPoint that keeps the half pixel, and union has
 * no null check.
 */
public class Rectangle {

	public int x;
	public int y;
	public int width;
	public int height;

	public Rectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public double preciseX() {
		return x;
	}

	public double preciseY() {
		return y;
	}

	public double preciseWidth() {
		return width;
	}

	public double preciseHeight() {
		return height;
	}

	public Point getCenter() {
		return new PrecisionPoint(preciseX() + preciseWidth() / 2, preciseY() + preciseHeight() / 2);
	}

	/** Grows this rectangle to enclose the given one and returns it. */
	public Rectangle union(Rectangle r) {
		int right = Math.max(x + width, r.x + r.width);
		int bottom = Math.max(y + height, r.y + r.height);
		x = Math.min(x, r.x);
		y = Math.min(y, r.y);
		width = right - x;
		height = bottom - y;
		return this;
	}
}
