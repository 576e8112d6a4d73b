// Stand-in for org.eclipse.draw2d.geometry.PrecisionPoint (GEF draw2d 3.7+): a point with double coordinates;
// the int fields hold the floored values.
package org.eclipse.draw2d.geometry;

public class PrecisionPoint extends Point {

	private final double preciseX;
	private final double preciseY;

	public PrecisionPoint(double x, double y) {
		super((int) Math.floor(x + 0.000000001), (int) Math.floor(y + 0.000000001));
		preciseX = x;
		preciseY = y;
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
