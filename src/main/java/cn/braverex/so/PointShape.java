/*
 * Wraps a JTS point; coord() copies its x and y into a new Coord, so changing that Coord leaves
 * the point as it was.
 */
package cn.braverex.so;

import org.locationtech.jts.geom.Point;

public class PointShape extends Shape {
	PointShape(Point p) {
		super(p);
	}

	public double getX() { return ((Point) geometry).getX(); }
	public double getY() { return ((Point) geometry).getY(); }
	public Coord coord() { return new Coord(getX(), getY()); }
}
