// Stand-in for org.eclipse.draw2d.geometry.PrecisionPoint (GEF draw2d 3.7+): a point with double coordinates;
// the int fields hold the floored values (see floor).
package org.eclipse.draw2d.geometry;

public class PrecisionPoint extends Point {

	private final double preciseX;
	private final double preciseY;

	public PrecisionPoint(double x, double y) {
		super(floor(x), floor(y));
		preciseX = x;
		preciseY = y;
	}

	/** @return d rounded down, or up when a rounding error puts it just below an integer */
	static int floor(double d) {
		return (int) Math.floor(d + 0.000000001);
	}

	@Override
	public double preciseX() {
		return preciseX;
	}

	@Override
	public double preciseY() {
		return preciseY;
	}
}
