// Stand-in for org.eclipse.gmf.runtime.notation.MeasurementUnit (GMF notation model): the unit of a diagram's coordinates,
// HiMetric (1/100 mm) or pixels.
package org.eclipse.gmf.runtime.notation;

import org.eclipse.emf.common.util.Enumerator;

public enum MeasurementUnit implements Enumerator {
	HIMETRIC_LITERAL("Himetric"), PIXEL_LITERAL("Pixel"); //$NON-NLS-1$ //$NON-NLS-2$

	private final String literal;

	MeasurementUnit(String literal) {
		this.literal = literal;
	}

	@Override
	public int getValue() {
		return ordinal();
	}

	@Override
	public String getName() {
		return literal;
	}

	@Override
	public String getLiteral() {
		return literal;
	}
}
