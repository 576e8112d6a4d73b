package com.hcl.art.export.diagrams.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.junit.jupiter.api.Test;

class BorderPositionUtilTest {

	private final PrecisionRectangle frame = new PrecisionRectangle(100, 100, 200, 100);

	@Test
	void computeBorderPointNamesTheSideTheLineEntersAndHowFarAlongIt() {
		// from the right, level with a quarter of the height
		assertEquals("E25", BorderPositionUtil.computeBorderPoint(frame, new PrecisionPoint(400, 125), new PrecisionPoint(200, 125)));
		// from above, at three quarters of the width
		assertEquals("N75", BorderPositionUtil.computeBorderPoint(frame, new PrecisionPoint(250, 0), new PrecisionPoint(250, 150)));
		// the percentage stays within 10..90
		assertEquals("W90", BorderPositionUtil.computeBorderPoint(frame, new PrecisionPoint(0, 199), new PrecisionPoint(150, 199)));
	}

	@Test
	void computeBorderPointIsNullForALineThatDoesNotReachTheFrame() {
		assertNull(BorderPositionUtil.computeBorderPoint(frame, new PrecisionPoint(0, 0), new PrecisionPoint(50, 50)));
	}
}
