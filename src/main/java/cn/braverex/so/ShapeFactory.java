/*
 * Turns Coord arrays and existing shapes into new shapes through one JTS GeometryFactory.
 * coordinates converts each Coord, and the composite builders unwrap the JTS geometry held by the
 * shapes passed in.
 */
package cn.braverex.so;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

/**
 * Builds the shapes of the shape model from coords.
 */
public class ShapeFactory {
	private GeometryFactory factory = new GeometryFactory();

	private static Coordinate[] coordinates(Coord[] coords, boolean closed) {
		// A ring whose last coord differs from its first is closed by repeating the first.
		boolean close = closed && coords.length > 0
				&& (coords[0].x != coords[coords.length - 1].x || coords[0].y != coords[coords.length - 1].y);
		// Example: the square (0,0),(1,0),(1,1),(0,1) gives five coordinates, the last a copy of
		// (0,0); input that is already closed, or empty, gains nothing.
		Coordinate[] c = new Coordinate[coords.length + (close ? 1 : 0)];
		for (int i = 0; i < coords.length; i++)
			c[i] = new Coordinate(coords[i].x, coords[i].y);
		if (close)
			c[coords.length] = c[0].copy();
		return c;
	}

	public PointShape createPoint(Coord c) {
		return new PointShape(factory.createPoint(new Coordinate(c.x, c.y)));
	}

	public LineShape createLine(Coord[] coords) {
		return new LineShape(factory.createLineString(coordinates(coords, false)));
	}

	public RingShape createRing(Coord[] coords) {
		return new RingShape(factory.createLinearRing(coordinates(coords, true)));
	}

	public PolygonShape createPolygon(RingShape exterior, RingShape[] interiors) {
		// A null interiors array gives a polygon without holes.
		LinearRing[] holes = new LinearRing[interiors == null ? 0 : interiors.length];
		for (int i = 0; i < holes.length; i++)
			holes[i] = (LinearRing) interiors[i].geometry;
		return new PolygonShape(factory.createPolygon((LinearRing) exterior.geometry, holes));
	}

	public MultiPointShape createMultiPoint(Coord[] coords) {
		// Points are never closed here, even when the first and last coincide.
		return new MultiPointShape(factory.createMultiPointFromCoords(coordinates(coords, false)));
	}

	public MultiLineShape createMultiLine(LineShape[] lines) {
		// Unlike createPolygon, this builder and createMultiPolygon need a non-null array.
		LineString[] l = new LineString[lines.length];
		for (int i = 0; i < l.length; i++)
			l[i] = (LineString) lines[i].geometry;
		return new MultiLineShape(factory.createMultiLineString(l));
	}

	public MultiPolygonShape createMultiPolygon(PolygonShape[] polygons) {
		Polygon[] p = new Polygon[polygons.length];
		for (int i = 0; i < p.length; i++)
			p[i] = (Polygon) polygons[i].geometry;
		return new MultiPolygonShape(factory.createMultiPolygon(p));
	}
}
