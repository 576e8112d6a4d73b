package com.hcl.art.export.diagrams.util;

import java.util.List;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gmf.runtime.draw2d.ui.geometry.PrecisionPointList;

public class LineUtils {

  private LineUtils() {
  }

  public static PointList toPointList(List<Point> points) {
    PointList pointList = new PointList();
    if (points == null) {
      return pointList;
    }
    for (Point p : points) {
      pointList.addPoint(p);
    }
    return pointList;
  }

  /**
   * Rebuilds the center line of a polyline from its enveloping outline by
   * averaging each point with the opposite point of the envelope.
   */
  public static PointList calculateOriginalPolylineFromEnvelope(
      PointList envelopingPts) {
    int total = envelopingPts.size();
    // With 9 envelope points n is 4 and the last point is left out. An empty list gives n 0, since
    // -1 / 2 truncates to 0.
    int n = (total - 1) / 2;
    PrecisionPointList list = new PrecisionPointList(n);
    for (int i = 0; i < n; i++) {
      Point pPlus = envelopingPts.getPoint(i);
      // Pairs point i with its mirror across the envelope; for n 4, 0 pairs with 7 and 3 with 4.
      Point pMinus = envelopingPts.getPoint(2 * n - 1 - i);
      Point mid = new Point((pPlus.x + pMinus.x) / 2, (pPlus.y + pMinus.y) / 2);
      list.addPoint(mid);
    }
    return list;
  }



}
