package com.hcl.art.export.diagrams.util;

/**
 * Utility class for computing text-based display widths for diagram elements.
 * Provides platform-aware pixel width calculation for state names and other
 * diagram labels on Windows, macOS, and Linux.
 *
 * Platform detection happens once at class initialization.
 * All fields and methods are static; no instantiation required.
 */
public final class DiagramTextUtil {

    // Platform-specific width calculation constants (pixels)
    private static final int DEFAULT_AVG_CHAR_WIDTH = 7;
    private static final int DEFAULT_PADDING = 20;

    private static final int AVG_CHAR_WIDTH_LINUX = 8;
    private static final int PADDING_WINDOWS = 18;
    private static final int PADDING_LINUX   = 22;
    private static final int PADDING_MAC     = 24;

    // Static platform detection - computed once at class load
    public static final String OS_NAME = System.getProperty("os.name").toLowerCase();
    public static final boolean  IS_WIN   = (OS_NAME.indexOf("windows") >= 0);
    public static final boolean  IS_MAC   = (OS_NAME.indexOf("mac") >= 0);
    public static final boolean  IS_LINUX = (OS_NAME.indexOf("linux") >= 0);

    /**
     * These initializers read the platform flags, so they must stay below them in the file; placed
     * earlier, they would see all flags false and fall back to the defaults.
     */
    private static int averageCharWidth = getAverageCharWidth();
    private static int platformPadding = getPlatformPadding();

    private DiagramTextUtil() {
        // Utility class - no instantiation
    }

    /**
     * Returns the average character width for text measurement on the current platform.
     * Linux uses 8 pixels/char; all other platforms use 7.
     *
     * @return average character width in pixels
     */
    private static int getAverageCharWidth() {
        if (IS_LINUX) {
            return AVG_CHAR_WIDTH_LINUX;
        }
        return DEFAULT_AVG_CHAR_WIDTH;
    }

    /**
     * Returns the platform-specific padding for diagram element widths.
     *
     * @return platform-specific padding in pixels
     */
    private static int getPlatformPadding() {
        // The first matching check wins, so an os.name matching several names gets the Windows
        // value.
        if (IS_WIN) {
            return PADDING_WINDOWS;
        }
        if (IS_MAC) {
            return PADDING_MAC;
        }
        if (IS_LINUX) {
            return PADDING_LINUX;
        }
        return DEFAULT_PADDING;
    }

    /**
     * Estimates the pixel width of a text string based on character count.
     *
     * @param text the text to measure
     * @return estimated width in pixels
     */
    public static int computeTextWidthPixels(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }

        // Width counts UTF-16 chars, not glyphs; for example, "Idle" on Linux gives 4 * 8 = 32.
        return (text.length() * averageCharWidth);
    }

    /**
     * Computes the display width for a diagram element based on its text content.
     * Applies platform-specific padding and ensures the minimum width is respected.
     *
     * @param stateName the text to measure
     * @param minWidth the minimum width to return
     * @return element width in pixels (at least minWidth or greater if text is longer)
     */
    public static double computeStateWidth(String stateName, double minWidth) {
        int textWidth = computeTextWidthPixels(stateName);
        // A null or empty name still gets padding, so its width equals the padding alone.
        double widthWithPadding = textWidth + platformPadding;

        // For example, "Idle" on Linux gives 32 + 22 = 54, so a minWidth of 80 returns 80. A NaN
        // minWidth yields NaN.
        return Math.max(minWidth, widthWithPadding);
    }
}
