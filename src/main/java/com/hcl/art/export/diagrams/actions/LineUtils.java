package com.hcl.art.export.diagrams.actions;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Utility class for geometry of lines.
 *
 */
public class LineUtils {
    private LineUtils() {
    }

    /**
     * Remove any duplicates points in the line that are multiple point along
     * the same vertical or horizontal line.
     * 
     * @return true if the line was changed.
     */
    public static boolean removeRedundantPoints(PointList pointsOfLine) {
        // The count taken before any edit is what decides the return value, because the list is
        // rebuilt in place.
        int initialNumberOfPoints = pointsOfLine.size();

        if (pointsOfLine.size() > 2) {
            PointList newLine = new PointList(pointsOfLine.size());
            // Retain first point
            newLine.addPoint(pointsOfLine.removePoint(0));

            // Check first segment. Then when one remains - retain and add
            // others to newLine.
            while (pointsOfLine.size() >= 2) {
                // Each candidate is compared with the last kept point, not the last examined one,
                // so a whole collinear run shrinks to its two ends. For example,
                // (0,0),(0,5),(0,10),(5,10) becomes (0,0),(0,10),(5,10).
                Point lastPoint = newLine.getLastPoint();
                Point firstPoint = pointsOfLine.getPoint(0);
                Point secondPoint = pointsOfLine.getPoint(1);
                if (lastPoint.x == firstPoint.x &&
                        lastPoint.x == secondPoint.x) {
                    // Three points on the same vertical line.
                    pointsOfLine.removePoint(0);
                } else if (lastPoint.y == firstPoint.y &&
                        lastPoint.y == secondPoint.y) {
                    // Three points on the same horizontal line.
                    pointsOfLine.removePoint(0);
                } else {
                    // It's not redundant - Use.
                    newLine.addPoint(pointsOfLine.removePoint(0));
                }
                // drop points until less than two left.
            }

            // Retain any additional. Should just be one.
            while (pointsOfLine.size() > 0) {
                // The first and last points are always kept, and lines of two points or fewer are
                // left unchanged.
                newLine.addPoint(pointsOfLine.removePoint(0));
            }

            // Replace pointsOfLine with newLine
            pointsOfLine.removeAllPoints();
            pointsOfLine.addAll(newLine);
        }

        // Determine if any changes happened
        if (pointsOfLine.size() != initialNumberOfPoints) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Remove any point that lies within the given area, borders included.
     */
    public static void removePointsWithinView(PointList points, Double x, Double y, Double w, Double h) {
        int initialSize = points.size();
        if (initialSize == 0) {
            return;
        }
        // If the width or height is missing, the list is left as it is.
        if (w == null || h == null) {
            return; // Abort!
        }
        PointList filtered = new PointList(initialSize);
        for (int i = 0; i < points.size(); i++) {
            Point p = points.getPoint(i);
            // The test is inclusive, so a point exactly on the border is removed. With x=0 and
            // w=10, a point at x=10 is dropped and one at x=11 is kept.
            if (p.x < x || p.x > x + w || p.y < y || p.y > y + h) {
                filtered.addPoint(p);
            }
        }
        // The list is only rewritten when at least one point was dropped.
        if (filtered.size() != initialSize) {
            points.removeAllPoints();
            points.addAll(filtered);
        }
    }
}
