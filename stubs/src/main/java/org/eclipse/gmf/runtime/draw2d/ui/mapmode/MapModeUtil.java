// Stand-in for org.eclipse.gmf.runtime.draw2d.ui.mapmode.MapModeUtil (GMF runtime). The default map mode
// is HiMetric (1/100 mm, the unit RSA diagrams store), shown at 96 dots per inch.
package org.eclipse.gmf.runtime.draw2d.ui.mapmode;

public class MapModeUtil {

	private static final double HIMETRIC_PER_INCH = 2540;
	/**
	 * Fixed here; GMF reads the display's DPI.
	 */
	private static final double DPI = 96;

	private static final IMapMode HIMETRIC = lp -> (int) Math.round(lp * DPI / HIMETRIC_PER_INCH);

	public static IMapMode getMapMode() {
		return HIMETRIC;
	}
}
