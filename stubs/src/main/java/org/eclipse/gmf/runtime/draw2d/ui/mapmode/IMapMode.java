// Stand-in for org.eclipse.gmf.runtime.draw2d.ui.mapmode.IMapMode (GMF runtime): converts logical (model)
// units to device pixels.
package org.eclipse.gmf.runtime.draw2d.ui.mapmode;

public interface IMapMode {

	int LPtoDP(int logicalUnit);
}
