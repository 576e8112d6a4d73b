// Stand-in for org.eclipse.draw2d.geometry.Point (GEF draw2d 3.x; only the 2007 build 3.2 is served, without x()/preciseX()).
package org.eclipse.draw2d.geometry;

public class Point {

	public int x;
	public int y;

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int x() {
		return x;
	}

	public int y() {
		return y;
	}

	public double preciseX() {
		return x;
	}

	public double preciseY() {
		return y;
	}
}
