/*
 * Wraps a JTS polygon and hands out its rings as new RingShapes: the exterior one, and the
 * interior ones (holes) by zero-based index below interiorRingCount().
 */
package cn.braverex.so;

import org.locationtech.jts.geom.Polygon;

public class PolygonShape extends Shape {
	PolygonShape(Polygon polygon) {
		super(polygon);
	}

	public RingShape exteriorRing() { return new RingShape(((Polygon) geometry).getExteriorRing()); }
	public int interiorRingCount() { return ((Polygon) geometry).getNumInteriorRing(); }
	public RingShape interiorRing(int i) { return new RingShape(((Polygon) geometry).getInteriorRingN(i)); }
}
