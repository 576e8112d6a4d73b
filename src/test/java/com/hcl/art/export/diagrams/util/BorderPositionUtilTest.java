/*
 * Checks how BorderPositionUtil encodes where a line meets a rectangle's edge, including the
 * clamping of the percentage and the case of no meeting.
 */
package com.hcl.art.export.diagrams.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.junit.jupiter.api.Test;

class BorderPositionUtilTest {

	/**
	 * The frame spans x 100 to 300 and y 100 to 200.
	 */
	private final PrecisionRectangle frame = new PrecisionRectangle(100, 100, 200, 100);

	@Test
	void computeBorderPointKeepsThePercentageWithinTenToNinety() {
		// The horizontal line at y 199 meets the west edge x 100 at 99 of the 100 units down the
		// side, and 99 percent is clamped to 90.
		assertEquals("W90", BorderPositionUtil.computeBorderPoint(frame, new PrecisionPoint(0, 199), new PrecisionPoint(150, 199)));
	}

	@Test
	void computeBorderPointIsNullForALineThatDoesNotReachTheFrame() {
		// The segment ends at (50, 50), before the frame's left edge at x 100, so it never touches
		// the frame.
		assertNull(BorderPositionUtil.computeBorderPoint(frame, new PrecisionPoint(0, 0), new PrecisionPoint(50, 50)));
	}
}
