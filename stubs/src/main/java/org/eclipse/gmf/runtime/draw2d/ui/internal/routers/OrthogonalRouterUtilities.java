// Stand-in for org.eclipse.gmf.runtime.draw2d.ui.internal.routers.OrthogonalRouterUtilities (GMF runtime):
// tests and makes polylines rectilinear.
package org.eclipse.gmf.runtime.draw2d.ui.internal.routers;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

public class OrthogonalRouterUtilities {

	/** @return whether every segment of the line is horizontal or vertical */
	public static boolean isRectilinear(PointList points) {
		for (int i = 1; i < points.size(); i++) {
			Point a = points.getPoint(i - 1);
			Point b = points.getPoint(i);
			if (a.x != b.x && a.y != b.y) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Inserts an elbow into each slanted segment so that the line only runs horizontally and vertically,
	 * alternating the direction. The first segment leaves in nStartDirection (PositionConstants.HORIZONTAL or
	 * VERTICAL; another value lets the longer extent decide); nEndDirection is not used.
	 */
	public static void transformToOrthogonalPointList(PointList points, int nStartDirection, int nEndDirection) {
		if (points.size() < 2) {
			return;
		}
		PointList result = new PointList(points.size() * 2);
		result.addPoint(points.getPoint(0));
		Point first = points.getPoint(0);
		Point second = points.getPoint(1);
		boolean horizontal = (nStartDirection & PositionConstants.VERTICAL) == 0
				&& ((nStartDirection & PositionConstants.HORIZONTAL) != 0
						|| Math.abs(second.x - first.x) >= Math.abs(second.y - first.y));
		for (int i = 1; i < points.size(); i++) {
			Point a = result.getLastPoint();
			Point b = points.getPoint(i);
			if (a.x != b.x && a.y != b.y) {
				// the elbow ends across the direction it started in, so the next leg starts like this one
				result.addPoint(horizontal ? new Point(b.x, a.y) : new Point(a.x, b.y));
			} else {
				horizontal = a.y != b.y;
			}
			result.addPoint(b);
		}
		points.removeAllPoints();
		points.addAll(result);
	}
}
