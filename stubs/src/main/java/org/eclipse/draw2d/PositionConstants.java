// Stand-in for org.eclipse.draw2d.PositionConstants (GEF draw2d 3.x): the side constants used here.
package org.eclipse.draw2d;

public interface PositionConstants {
	int LEFT = 1;
	int RIGHT = 4;
	int TOP = 8;
	int BOTTOM = 32;
	/**
	 * Here LEFT | RIGHT (5), unlike draw2d, where HORIZONTAL is 64 and VERTICAL 128.
	 */
	int HORIZONTAL = LEFT | RIGHT;
	int VERTICAL = TOP | BOTTOM;
}
