// Stand-in for org.eclipse.gmf.runtime.draw2d.ui.geometry.PrecisionPointList (GMF runtime).
package org.eclipse.gmf.runtime.draw2d.ui.geometry;

import org.eclipse.draw2d.geometry.PointList;

public class PrecisionPointList extends PointList {

	/**
	 * This stub keeps only PointList's int points; GMF's PrecisionPointList also keeps double
	 * coordinates.
	 */
	public PrecisionPointList(int size) {
		super(size);
	}
}
