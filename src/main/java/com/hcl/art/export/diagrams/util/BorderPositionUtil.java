package com.hcl.art.export.diagrams.util;

import com.hcl.rtistic.art.diagrams.Layout;
import com.ibm.xtools.modelcompiler.common.utils.RTUtils;
import com.ibm.xtools.umlnotation.UMLShape;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.draw2d.ui.mapmode.MapModeUtil;
import org.eclipse.gmf.runtime.notation.Bounds;
import org.eclipse.gmf.runtime.notation.FontStyle;
import org.eclipse.gmf.runtime.notation.LayoutConstraint;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Property;
import org.eclipse.uml2.uml.Pseudostate;
import org.eclipse.uml2.uml.PseudostateKind;
import org.eclipse.uml2.uml.State;

/**
 * Utility class to calculate position of an element with respect to its parent
 * frame/class/part.
 *
 */
public final class BorderPositionUtil {

	private BorderPositionUtil() {
	}

	// Minimum and maximum percentage along a border edge for a symbol
	private static final int MAX_PERCENT_WIN = 90;
	private static final int MIN_PERCENT_WIN = 10;

	// Compass letters naming the side of the parent a symbol is placed on.
	private static final String S = "S"; //South side of border box
	private static final String E = "E"; //East side of border box
	private static final String W = "W"; //West side of border box
	private static final String N = "N"; //North side of border box

	// Symbol default sizes and terminal characters
	public static final int CHOICE_DEFAULT_HEIGHT = 30;
	public static final int CHOICE_DEFAULT_WIDTH = 35;
	public static final int DEFAULT_VALUE = 8;
	public static final int INITIAL_STATE_SIZE = 20;
	public static final int JUNCTION_DEFAULT_SIZE = 12;
	public static final int STATE_DEFAULT_WIDTH = 80;
	public static final int STATE_DEFAULT_HEIGHT = 50;
	public static final String TERMINAL_START_CHAR = "(";
	public static final String TERMINAL_DELIMITER_CHAR = ",";
	public static final String TERMINAL_END_CHAR = ")";

	// Cache of SWT Fonts created for text measurement, keyed by FontData so a
	// Font is only created once per distinct font.
	private static final Map<FontData, Font> fontCache = new HashMap<>();
	// Cache of the computed [width, height] for an already-processed shape
	// so repeated calls do not redo the font/text measurement work.
	private static final Map<UMLShape, double[]> dimensionCache = new HashMap<>();
	// Cache of the computed Dimension for an already-processed View.
	private static final Map<View, Dimension> computedDimensionCache = new HashMap<>();

	// Part
	public static final int PART_DEFAULT_HEIGHT = 40;
	public static final int PART_DEFAULT_WIDTH = 160;
	
	// Frame default values
	public static final int FRAME_DEFAULT_WIDTH = 600;
	public static final int FRAME_DEFAULT_HEIGHT = 400;

	/**
	 * Converts the raw distance-along-the-edge ratio t (0..1) into a whole-percent
	 * value clamped to the range [MIN_PERCENT_WIN, MAX_PERCENT_WIN].
	 */
	private static int toPercent(double t) {
		// Rounds to the nearest whole percent, then clamps. For example t=0.054 gives 5, clamped
		// to 10; t=0.5 gives 50; t=1.2 gives 120, clamped to 90. A negative t, for a point before
		// the start of the edge, also ends up at 10.
		int p = (int) Math.round(t * 100);
		if (p < MIN_PERCENT_WIN) {
			return MIN_PERCENT_WIN;
		}
		if (p > MAX_PERCENT_WIN) {
			return MAX_PERCENT_WIN;
		}
		return p;
	}

	// Returns the clamped percentage of the symbol position along the given
	// border edge of the parent frame.
	private static int computeOffsetPercent(final Rectangle frameBounds, final Point realPosition, final String side) {
		int x = frameBounds.x;
		int y = frameBounds.y;
		double realX = realPosition.preciseX();
		double realY = realPosition.preciseY();
		switch (side) {
		case N:
		case S:
			// Distance from the frame's left edge divided by its width, with a width of 0 treated
			// as 1 so there is no division by zero. For example frame x=100, width=200 and point
			// x=150 gives 0.25, so 25.
			return toPercent((realX - x) / Math.max(1d, frameBounds.width)); // t = px
		case W:
		case E:
			return toPercent((realY - y) / Math.max(1d, frameBounds.height)); // t = py
		default:
			// An unknown side letter yields the middle of the edge, 50.
			return toPercent(0.5d); // fallback
		}
	}

			/**
			 * Positions are taken relative to the frame's top-left corner. The result is the side
			 * letter plus a percent in [10, 90], e.g. width 200 and state (50, 10) gives "S25". It
			 * returns null when stateY is 0 and stateX is not negative.
			 */
			public static String computeBorderPositionWithFrame(double frameWidth, double frameHeight, double stateX, double stateY) {

				String borderPosition = null; // will get reset for all but inner
				// Above the frame goes to north, left of the frame to west.
				// Below the top edge, a state beyond 95% of the frame width goes
				// to east, anything else to south.
	
				// A state at the origin gets no border position
				if (stateX == 0 && stateY == 0) {
					return null;
				}
			
				// Get border position.
				if (stateY < 0d) { 
					borderPosition = N;
				} else if (stateX < 0d) {
					borderPosition = W;
				} else if (stateY > 0d) {
					if (stateX > frameWidth * .95) {
						borderPosition = E;
					} else {
						borderPosition = S;
					}
				}
			
				if (borderPosition == null) {
					return null;
				}
			
				// Used when the relevant frame size is not positive. 0.1 is below MIN_PERCENT_WIN,
				// so it always ends up as 10.
				double t = 0.1d;
			
			 // Calculate percentage along applicable axis
				if (frameWidth > 0 && (borderPosition.equals(N) || borderPosition.equals(S))) { // horizontal axis
					// Already a rounded percent, not a ratio. For example stateX 570 on a 600 wide
					// frame gives 95, which is then clamped to 90.
					t = Math.round((stateX / frameWidth) * 100);
				} else if (frameHeight > 0 && (borderPosition.equals(W) || borderPosition.equals(E))) { // vertical axis
					t = Math.round((stateY / frameHeight) * 100);
				}
			
		// Rounding may have pushed a computed value beyond [min,max]
		// constrain it.
				if (t < MIN_PERCENT_WIN) {
					t = MIN_PERCENT_WIN;
				} else if (t > MAX_PERCENT_WIN) {
					t = MAX_PERCENT_WIN;
				}
			
				return borderPosition + Math.round(t);
			
			}

	/**
	 * @return the border position of the diagram element w.r.t its parent (side
	 *         letter followed by the percentage along that side), or null if the
	 *         parent shape or layout is missing.
	 */
	public static String getBorderPosition(UMLShape parentElementShape, Rectangle referenceRect, Layout parentLayout) {
		if (parentLayout == null || parentElementShape == null) {
			return null;
		} else {
			String borderPosition = null;
			// The size is cached per shape, so the first call for a shape fixes the frame size
			// used by every later call.
			double[] computeWidthAndHeight = computeWidthAndHeight(parentElementShape);
			int w = (int) computeWidthAndHeight[0];
			int h = (int) computeWidthAndHeight[1];

			// Create a pseudo frame bounds with known values
			Rectangle keyFrameBounds = new Rectangle(parentLayout.x.intValue(), parentLayout.y.intValue(), w, h);

			// Determine which side the symbol is closest to
			int sideOfParent = findClosestSide(keyFrameBounds, referenceRect);

			switch (sideOfParent) {
			case PositionConstants.LEFT:
				borderPosition = W;
				break;
			case PositionConstants.RIGHT:
				borderPosition = E;
				break;
			case PositionConstants.TOP:
				borderPosition = N;
				break;
			case PositionConstants.BOTTOM:
				borderPosition = S;
				break;
			default:
				// findClosestSide only returns these four constants, so this branch is not
				// reached.
				borderPosition = E;
			}

			// Return the closest percentage along the border edge
			long offsetPercent = computeOffsetPercent(keyFrameBounds, new Point(referenceRect.x, referenceRect.y), borderPosition);
			// The side is chosen from the symbol's center, but the percentage is taken from its
			// top-left corner.
			return borderPosition + offsetPercent;
		}
	}

	/**
	 * @return the border position (side letter followed by the percentage along that side) where the line
	 *         from the given point to the end point first crosses the border of the frame, or null if it does
	 *         not cross it
	 */
	public static String computeBorderPoint(Rectangle frameBounds, PrecisionPoint from, PrecisionPoint end) {
		double left = frameBounds.preciseX();
		double top = frameBounds.preciseY();
		double right = left + frameBounds.preciseWidth();
		double bottom = top + frameBounds.preciseHeight();
		double[][] sides = { { left, top, right, top }, { left, bottom, right, bottom }, { left, top, left, bottom },
				{ right, top, right, bottom } };
		// Same order as the rows of sides above; index i links each edge to its letter.
		String[] sideNames = { N, S, W, E };
		double rx = end.preciseX() - from.preciseX();
		double ry = end.preciseY() - from.preciseY();
		double nearest = Double.MAX_VALUE;
		String borderPosition = null;
		for (int i = 0; i < sides.length; i++) {
			double sx = sides[i][2] - sides[i][0];
			double sy = sides[i][3] - sides[i][1];
			// Cross product of the line and side directions. Zero means they are parallel, which
			// includes a zero-length line where from equals end.
			double denominator = rx * sy - ry * sx;
			if (denominator == 0) {
				continue; // parallel to this side
			}
			double ax = sides[i][0] - from.preciseX();
			double ay = sides[i][1] - from.preciseY();
			// t and u are the crossing's fractions along the line and along the side. Both must
			// lie in [0,1] for the two segments to really meet.
			double t = (ax * sy - ay * sx) / denominator; // along the line
			double u = (ax * ry - ay * rx) / denominator; // along the side
			// Keeps the crossing nearest to from. Because t must be strictly smaller, a tie at a
			// corner goes to the earlier side in N, S, W, E order.
			if (t >= 0 && t <= 1 && u >= 0 && u <= 1 && t < nearest) {
				nearest = t;
				Point crossing = new PrecisionPoint(from.preciseX() + t * rx, from.preciseY() + t * ry);
				borderPosition = sideNames[i] + computeOffsetPercent(frameBounds, crossing, sideNames[i]);
			}
		}
		return borderPosition;
	}

	/* Determines the side of the parent/frame the symbol is closest to, by comparing
	 * the offset of the symbol center from the frame center normalized to the frame size. */
	private static int findClosestSide(final Rectangle frameBounds, final Rectangle symbolBounds) {
		double symX = symbolBounds.preciseX();
		double symY = symbolBounds.preciseY();
		
		// Calculate the center point of the symbol's bounds using double precision
		double symCenterX = symX + symbolBounds.preciseWidth() / 2;
		double symCenterY = symY + symbolBounds.preciseHeight() / 2;
		
		// Calculate the center point of the frame's bounds using double precision
		double frameCenterX = frameBounds.x + frameBounds.width / 2.0;
		double frameCenterY = frameBounds.y + frameBounds.height / 2.0;
		
		// Calculate the relative position of symbol center to frame center
		double relX = symCenterX - frameCenterX;
		double relY = symCenterY - frameCenterY;
		
		// Normalize using frame dimensions to handle non-square frames
		double halfWidth = Math.max(1.0, frameBounds.width / 2.0);
		double halfHeight = Math.max(1.0, frameBounds.height / 2.0);
		
		// Example: frame 200x100 at the origin and symbol center (190, 60) give relX=90 so 0.9,
		// and relY=10 so 0.2, so the result is RIGHT.
		double normRelX = relX / halfWidth;
		double normRelY = relY / halfHeight;
		
		// Determine which edge is closest based on relative position
		// If horizontal position dominates, symbol is on left or right
		// If vertical position dominates, symbol is on top or bottom
		// Use absolute values to compare the magnitude of our relative positions
		// This determines which axis has greater "pull" on the symbol
		if (Math.abs(normRelX) > Math.abs(normRelY)) {
			// Horizontal distance is greater, so symbol is closer to left or right edge
			// Negative normRelX means symbol center is left of frame center
			return normRelX < 0 ? PositionConstants.LEFT : PositionConstants.RIGHT;
		} else if (Math.abs(normRelY) > Math.abs(normRelX)) {
			// Vertical distance is greater, so symbol is closer to top or bottom edge
			// Negative normRelY means symbol center is above frame center
			return normRelY < 0 ? PositionConstants.TOP : PositionConstants.BOTTOM;
		} else {
			// Distances are equal, symbol is exactly on a corner or on the diagonal
			// Default to top if on upper half, bottom if on lower half
			return normRelY < 0 ? PositionConstants.TOP : PositionConstants.BOTTOM;
		}
	}

	/**
	 * @return the computed [width, height] of the given container shape, or
	 *         [0, 0] if it is null or has no bounds
	 */
	public static double[] computeWidthAndHeight(UMLShape parentContainer) {
		if (parentContainer == null) {
			return new double[] { 0, 0 };
		}

		// Return cached value if present
		double[] cached = dimensionCache.get(parentContainer);
		// The cached array itself is returned, so callers share it and must not modify it.
		if (cached != null) {
			return cached;
		}

		LayoutConstraint lc = parentContainer.getLayoutConstraint();
		if (lc instanceof Bounds) {
			Bounds b = (Bounds) lc;
			double w = b.getWidth();
			double h = b.getHeight();
			// Only positive sizes are converted from logical to device units. Unset sizes stay
			// non-positive so the element defaults apply further down.
			if (w > 0) {
				// LPtoDP takes an int, so any fractional part is dropped first.
				w = MapModeUtil.getMapMode().LPtoDP((int) w);
			}
			if (h > 0) {
				h = MapModeUtil.getMapMode().LPtoDP((int) h);
			}

			// If computedDimensionCache already holds this view, that stored size is returned and
			// w and h are ignored.
			Dimension dimension = getComputedDimension(parentContainer, w, h);
			double[] result = new double[] { dimension.width, dimension.height };
			dimensionCache.put(parentContainer, result);
			return result;
		}
		// Shapes whose constraint is not Bounds get [0, 0] and are not cached, so they are
		// rechecked on every call.
		return new double[] { 0, 0 };
	}

	/**
	 * @return the computed dimension for the provided view
	 */
	public static Dimension getComputedDimension(View source, double width, double height) {
		// Keyed by view only. Once an entry exists, the width and height passed by later calls
		// have no effect.
		Dimension cached = computedDimensionCache.get(source);
		if (cached != null) {
			return cached;
		}
		Dimension computed = doGetComputedDimension(source, width, height);
		computedDimensionCache.put(source, computed);
		return computed;
	}

	/**
	 * Performs the actual dimension computation for the provided view.
	 * Called via getComputedDimension(..) which caches the result per view.
	 */
	private static Dimension doGetComputedDimension(View parentContainer, double width, double height) {
		EObject element = parentContainer.getElement();
		// Starts from the given size with fractions truncated. An element matching none of the
		// branches below keeps this size, including 0 or negative values.
		Dimension dimension = new Dimension((int) width, (int) height);
		if (element instanceof State) {
			String name = RTUtils.getName(element);
			// Fall back to the state defaults when no positive width/height is set
			Dimension textExtents = new Dimension(width > 0 ? (int) width : STATE_DEFAULT_WIDTH ,
													height >0 ? (int) height : STATE_DEFAULT_HEIGHT);
			
			// The result is at least the given size, or the state default when that is not
			// positive, and grows to the measured extent of the name.
			dimension = getComputedWidthAndHeight(name, parentContainer, width, height, textExtents);
		} else if (element instanceof Pseudostate) {
			PseudostateKind kind = ((Pseudostate) element).getKind();
			switch (kind) {
			case INITIAL_LITERAL:
				// Pseudostates are only raised to a minimum size; larger stored sizes are kept.
				if (width < INITIAL_STATE_SIZE) {
					dimension.width = INITIAL_STATE_SIZE;
				}
				if (height < INITIAL_STATE_SIZE) {
					dimension.height = INITIAL_STATE_SIZE;
				}
				break;
			case JUNCTION_LITERAL:
				if (width < JUNCTION_DEFAULT_SIZE) 
					{
					dimension.width = JUNCTION_DEFAULT_SIZE;
					}
				if (height < JUNCTION_DEFAULT_SIZE) {
					dimension.height = JUNCTION_DEFAULT_SIZE;
				}
				break;
			case CHOICE_LITERAL:
				if (width < CHOICE_DEFAULT_WIDTH) {
					dimension.width = CHOICE_DEFAULT_WIDTH;
				}
				if (height < CHOICE_DEFAULT_HEIGHT) {
					dimension.height = CHOICE_DEFAULT_HEIGHT;
				}
				break;
			// All remaining kinds use the default size
			case DEEP_HISTORY_LITERAL:
			case ENTRY_POINT_LITERAL:
			case EXIT_POINT_LITERAL:
			case FORK_LITERAL:
			case JOIN_LITERAL:
			case SHALLOW_HISTORY_LITERAL:
			case TERMINATE_LITERAL:
			default:
				if (width < DEFAULT_VALUE) {
					dimension.width = DEFAULT_VALUE;
				}
				if (height < DEFAULT_VALUE) {
					dimension.height = DEFAULT_VALUE;
				}
				break;
			}
		} else if (RTUtils.isCapsulePart((Element) element)) {
			//Set default for width and height
			Dimension textExtents = new Dimension(width > 0 ? (int) width : PART_DEFAULT_WIDTH ,
													height > 0 ? (int) height : PART_DEFAULT_HEIGHT);
			String name = RTUtils.getName(element);
			if (name != null && element instanceof Property) {
				Property property = (Property) element;
				if (property.getType() != null) {
					// Builds a label such as "p : T[1..1]", which is measured for its size only.
					// An unlimited upper bound shows as -1 here.
					name += " : " + property.getType().getName() + "[" + property.getLower() + ".."
							+ property.getUpper() + "]";
				}
			}
			dimension = getComputedWidthAndHeight(name, parentContainer, width, height, textExtents);
		} else if (element instanceof org.eclipse.uml2.uml.Class) {
			// Classes are drawn as frames and are never smaller than the frame defaults.
			if (width < FRAME_DEFAULT_WIDTH) {
				dimension.width = FRAME_DEFAULT_WIDTH;
			}
			if (height < FRAME_DEFAULT_HEIGHT) {
				dimension.height = FRAME_DEFAULT_HEIGHT;
			}
		}
		
		return dimension;
	}

	/**
	 * Grows textExtents in place so each side is the larger of its current value and the measured
	 * name, then returns it. A null name or a non-UMLShape view returns it unchanged.
	 */
	private static Dimension getComputedWidthAndHeight(String name, View parentContainer, double width, double height, Dimension textExtents) {
		if (name != null && parentContainer instanceof UMLShape) {
			//Create  a composite font for text extents	
			FontStyle fontStyle = (FontStyle) ((UMLShape) parentContainer).getStyle(NotationPackage.Literals.FONT_STYLE);
			// FontData is the cache key, so equal name, height and style reuse one Font.
			FontData fontData = new FontData(
					fontStyle.getFontName(),
					fontStyle.getFontHeight(),
					(fontStyle.isBold() ? SWT.BOLD : 0) | (fontStyle.isItalic() ? SWT.ITALIC : 0));
			// getCurrent is null off the UI thread, so fall back to the default display.
			Display display = Display.getCurrent();
			if (display == null) {
				display = Display.getDefault();
			}
			final Display finalDisplay = display;
			final String nameStr = name;
			Runnable runnable = () -> {
				// fontCache is only touched inside runnables run on the display thread, which
				// keeps the plain HashMap on a single thread.
				Font font = fontCache.computeIfAbsent(fontData, fd -> new Font(finalDisplay, fd));
				Dimension textExtentVal = FigureUtilities.getTextExtents(nameStr, font);
				// Names of 8 or more characters get extra size
				if (nameStr.length() >= 8) {
					// Adds 80 to the width and 40 to the height. For example a name measuring
					// 60x15 becomes 140x55.
					textExtentVal.expand(80, 40);
				}
				textExtents.width = Math.max(textExtentVal.width, textExtents.width);
				textExtents.height = Math.max(textExtentVal.height, textExtents.height);
			};
			// Fonts and text measurement need the display thread. syncExec blocks the caller until
			// the measurement is done, so textExtents is filled in before it is returned.
			if (Display.getCurrent() == finalDisplay) {
				runnable.run();
			} else {
				finalDisplay.syncExec(runnable);
			}
		}
		return textExtents;
	}

	/**
	 * Computes the border position of a point (px, py) relative to a box of the
	 * given width and height: above the box is north, left of it is west, the
	 * upper right quarter is east and anything else below the top edge is south.
	 *
	 * @return the side letter followed by the clamped percentage along that side,
	 *         or null if no side applies
	 */
	public static String computeBorderPositionCenterRelative(double w, double h, double px, double py) {

		String edge = null; // undetermined, could be near a corner or have invalid coords
		
		// Unlike computeBorderPositionWithFrame, east here is the right half of the upper half of
		// the box, and stateY 0 with px not negative returns null.
		if (py < 0d) { 
			//At top above the frame
			edge = N;
		} else if (px < 0d) {
			//Near left of the frame
			edge = W;
		} else if (py > 0d) {
			//Bottom region to the right most edge
			if (px > (w / 2) && py < (h / 2)) {
				edge = E;
			} else {
				edge = S;
			}
		}
	
		if (edge == null) {
			return null;
		}

		// Decide position "t" percentage along the side
		// Width side percent uses px
		// Height sides percent uses py
		
		// Default used when the relevant dimension is 0
		long t = 10;
	
		// For example w=200 and px=30 give 15, so the result is "S15".
		if (w > 0 && (edge.equals(N) || edge.equals(S))) { // horizontal axis
			t = Math.round(((px / w) * 100));
		} else if (h > 0 && (edge.equals(W) || edge.equals(E))) { // vertical axis
			t = Math.round(((py / h) * 100));
		}

		// Rounding may have pushed a computed value beyond [min,max]
		// constrain it.
		if (t < MIN_PERCENT_WIN) {
			t = MIN_PERCENT_WIN;
		} else if (t > MAX_PERCENT_WIN) {
			t = MAX_PERCENT_WIN;
		}

		// The result is a side letter and an integer between 10 and 90, e.g. "E45".
		return edge + t;
	}

	// Coordinates are returned unchanged.
	public static double[] normalizeToPageCoordinates(double x, double y) {
		return new double[] { x, y };
	}

	/**
	 * Clears all cached fonts and disposes them. This should be invoked by the
	 * consuming flow once export (and all rendering) has finished.
	 */
	public static void clearFontCache() {
		// Fonts are disposed on the display thread, handed over the same way as during
		// measurement.
		Display display = Display.getCurrent();
		if (display == null) {
			display = Display.getDefault();
		}
		final Display finalDisplay = display;
		Runnable runnable = () -> {
			for (Font font : fontCache.values()) {
				if (font != null && !font.isDisposed()) {
					font.dispose();
				}
			}
			// Cleared after disposal so the next measurement creates new fonts rather than reusing
			// disposed ones.
			fontCache.clear();
		};
		if (Display.getCurrent() == finalDisplay) {
			runnable.run();
		} else {
			finalDisplay.syncExec(runnable);
		}
	}

	/**
	 * Clears the cached dimensions. This should be invoked once export (and all
	 * position/dimension computations) have finished so a subsequent export run on
	 * the same, single threaded flow does not reuse stale dimensions.
	 */
	public static void clearDimensionCache() {
		// Both caches are cleared together. Clearing only dimensionCache would still let
		// computedDimensionCache return the old sizes.
		dimensionCache.clear();
		computedDimensionCache.clear();
	}
	
}
