// Stand-in for org.eclipse.draw2d.FigureUtilities (GEF draw2d 3.x): text extents measured with an SWT GC
// (served SWT). Call it on the UI thread.
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public class FigureUtilities {

	private static GC gc;

	public static Dimension getTextExtents(String s, Font f) {
		if (gc == null || gc.isDisposed()) {
			gc = new GC(new Image(Display.getCurrent(), 1, 1));
		}
		gc.setFont(f);
		Point extent = gc.textExtent(s);
		return new Dimension(extent.x, extent.y);
	}
}
