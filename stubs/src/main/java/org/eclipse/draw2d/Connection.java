// Stand-in for org.eclipse.draw2d.Connection (GEF draw2d 3.x): a figure that is a polyline.
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.PointList;

public interface Connection extends IFigure {

	PointList getPoints();
}
