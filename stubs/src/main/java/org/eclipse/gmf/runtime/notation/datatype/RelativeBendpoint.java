// Stand-in for org.eclipse.gmf.runtime.notation.datatype.RelativeBendpoint (GMF notation model): a point given by its offsets from the source
// and from the target anchor, written "[sourceX, sourceY, targetX, targetY]".
package org.eclipse.gmf.runtime.notation.datatype;

public class RelativeBendpoint {

	private final int sourceX;
	private final int sourceY;
	private final int targetX;
	private final int targetY;

	public RelativeBendpoint(String text) {
		String[] values = text.trim().replace("[", "").replace("]", "").split(","); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		if (values.length != 4) {
			throw new IllegalArgumentException("Not a relative bendpoint: " + text); //$NON-NLS-1$
		}
		sourceX = Integer.parseInt(values[0].trim());
		sourceY = Integer.parseInt(values[1].trim());
		targetX = Integer.parseInt(values[2].trim());
		targetY = Integer.parseInt(values[3].trim());
	}

	public int getSourceX() {
		return sourceX;
	}

	public int getSourceY() {
		return sourceY;
	}

	public int getTargetX() {
		return targetX;
	}

	public int getTargetY() {
		return targetY;
	}

	public String convertToString() {
		return "[" + sourceX + ", " + sourceY + ", " + targetX + ", " + targetY + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}
}
