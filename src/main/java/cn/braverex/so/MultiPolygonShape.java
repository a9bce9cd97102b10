/*
 * Wraps a JTS multi polygon; polygon(i) wraps its i-th member in a new PolygonShape on each call,
 * and count() gives how many members there are.
 */
package cn.braverex.so;

import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;

public class MultiPolygonShape extends Shape {
	MultiPolygonShape(MultiPolygon polygons) {
		super(polygons);
	}

	public int count() { return geometry.getNumGeometries(); }
	public PolygonShape polygon(int i) { return new PolygonShape((Polygon) geometry.getGeometryN(i)); }
}
