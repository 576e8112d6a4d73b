// Stand-in for org.eclipse.draw2d.geometry.Point (GEF draw2d 3.x; only the 2007 build 3.2 is served, without x()/preciseX()).
package org.eclipse.draw2d.geometry;

public class Point {

	public int x;
	public int y;

	public Point() {
	}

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

	@Override
	public boolean equals(Object o) {
		return o instanceof Point && ((Point) o).preciseX() == preciseX() && ((Point) o).preciseY() == preciseY();
	}

	@Override
	public int hashCode() {
		return Double.hashCode(preciseX()) * 31 + Double.hashCode(preciseY());
	}

	@Override
	public String toString() {
		return "Point(" + preciseX() + ", " + preciseY() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
