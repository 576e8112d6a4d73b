// Stand-in for org.eclipse.draw2d.geometry.PrecisionRectangle (GEF draw2d 3.7+): a rectangle with double
// coordinates; the int fields hold the values floored as PrecisionPoint does.
package org.eclipse.draw2d.geometry;

public class PrecisionRectangle extends Rectangle {

	private final double preciseX;
	private final double preciseY;
	private final double preciseWidth;
	private final double preciseHeight;

	public PrecisionRectangle(double x, double y, double width, double height) {
		super(PrecisionPoint.floor(x), PrecisionPoint.floor(y), PrecisionPoint.floor(width), PrecisionPoint.floor(height));
		preciseX = x;
		preciseY = y;
		preciseWidth = width;
		preciseHeight = height;
	}

	@Override
	public double preciseX() {
		return preciseX;
	}

	@Override
	public double preciseY() {
		return preciseY;
	}

	@Override
	public double preciseWidth() {
		return preciseWidth;
	}

	@Override
	public double preciseHeight() {
		return preciseHeight;
	}
}
