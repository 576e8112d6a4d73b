// Stand-in for org.eclipse.draw2d.IFigure (GEF draw2d 3.x): the members the offscreen diagram rendering uses.
package org.eclipse.draw2d;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;

public interface IFigure {

	Rectangle getBounds();

	Dimension getPreferredSize();

	UpdateManager getUpdateManager();
}
