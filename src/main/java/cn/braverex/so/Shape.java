/*
 * Wraps one JTS geometry so the shape model can test relations and derive new shapes, while the
 * subclasses add typed accessors. Every derived result except centroid passes through wrap, which
 * picks the subclass from the runtime JTS type.
 */
package cn.braverex.so;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

/**
 * A geometry of the shape model that SpatialOperator tests on. The relations and operations are
 * those of JTS; an operation whose result is empty, or a collection of mixed kinds, gives null.
 */
public abstract class Shape {
	/**
	 * Package-visible so that ShapeFactory can unwrap the rings, lines and polygons it combines
	 * into larger shapes.
	 */
	final Geometry geometry;

	Shape(Geometry geometry) {
		this.geometry = geometry;
	}

	static Shape wrap(Geometry g) {
		if (g == null || g.isEmpty())
			return null;
		if (g instanceof Point)
			return new PointShape((Point) g);
		// In JTS, LinearRing is a subclass of LineString, so it must be tested first or rings
		// would come back as plain LineShapes.
		if (g instanceof LinearRing)
			return new RingShape((LinearRing) g);
		if (g instanceof LineString)
			return new LineShape((LineString) g);
		if (g instanceof Polygon)
			return new PolygonShape((Polygon) g);
		if (g instanceof MultiPoint)
			return new MultiPointShape((MultiPoint) g);
		if (g instanceof MultiLineString)
			return new MultiLineShape((MultiLineString) g);
		if (g instanceof MultiPolygon)
			return new MultiPolygonShape((MultiPolygon) g);
		// A GeometryCollection, such as one mixing a point with a line, reaches this line.
		return null;
	}

	/**
	 * Each predicate answers false for a null argument. equal compares point sets, so the same
	 * ring started at another vertex is still equal.
	 */
	public boolean equal(Shape s) { return s != null && geometry.equalsTopo(s.geometry); }
	public boolean disjoint(Shape s) { return s != null && geometry.disjoint(s.geometry); }
	public boolean touches(Shape s) { return s != null && geometry.touches(s.geometry); }
	public boolean intersects(Shape s) { return s != null && geometry.intersects(s.geometry); }
	public boolean crosses(Shape s) { return s != null && geometry.crosses(s.geometry); }
	public boolean within(Shape s) { return s != null && geometry.within(s.geometry); }
	public boolean contains(Shape s) { return s != null && geometry.contains(s.geometry); }
	public boolean overlaps(Shape s) { return s != null && geometry.overlaps(s.geometry); }
	public boolean isSimple() { return geometry.isSimple(); }
	/**
	 * Unlike the predicates, distance and the operations below read s.geometry directly, so a null
	 * argument throws NullPointerException.
	 */
	public double distance(Shape s) { return geometry.distance(s.geometry); }
	public PointShape centroid() { return new PointShape(geometry.getCentroid()); }
	public Shape buffer(double distance) { return wrap(geometry.buffer(distance)); }
	public Shape convexHull() { return wrap(geometry.convexHull()); }
	public Shape intersection(Shape s) { return wrap(geometry.intersection(s.geometry)); }
	public Shape union(Shape s) { return wrap(geometry.union(s.geometry)); }
	public Shape difference(Shape s) { return wrap(geometry.difference(s.geometry)); }
	public Shape symDifference(Shape s) { return wrap(geometry.symDifference(s.geometry)); }
}
