/*
 * Wraps a JTS multi point; point(i) wraps its i-th member in a new PointShape on each call, and
 * count() gives how many members there are.
 */
package cn.braverex.so;

import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.Point;

public class MultiPointShape extends Shape {
	MultiPointShape(MultiPoint points) {
		super(points);
	}

	public int count() { return geometry.getNumGeometries(); }
	public PointShape point(int i) { return new PointShape((Point) geometry.getGeometryN(i)); }
}
