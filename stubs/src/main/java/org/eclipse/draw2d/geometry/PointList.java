// Stand-in for org.eclipse.draw2d.geometry.PointList (GEF draw2d 3.x): an ordered list of points.
package org.eclipse.draw2d.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the Point objects themselves, so changing a point read from the list changes the list;
 * draw2d copies coordinates in and out.
 */
public class PointList {

	private final List<Point> points;

	public PointList() {
		points = new ArrayList<>();
	}

	public PointList(int size) {
		points = new ArrayList<>(size);
	}

	public void addPoint(Point p) {
		points.add(p);
	}

	public void addPoint(int x, int y) {
		points.add(new Point(x, y));
	}

	public void addAll(PointList source) {
		points.addAll(source.points);
	}

	public void insertPoint(Point p, int index) {
		points.add(index, p);
	}

	public Point getPoint(int index) {
		return points.get(index);
	}

	public Point getFirstPoint() {
		return points.get(0);
	}

	public Point getLastPoint() {
		return points.get(points.size() - 1);
	}

	public Point removePoint(int index) {
		return points.remove(index);
	}

	public void removeAllPoints() {
		points.clear();
	}

	public int size() {
		return points.size();
	}
}
