/*
 * Wraps a JTS multi line string; line(i) wraps its i-th member in a new LineShape on each call,
 * and count() gives how many members there are.
 */
package cn.braverex.so;

import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;

public class MultiLineShape extends Shape {
	MultiLineShape(MultiLineString lines) {
		super(lines);
	}

	public int count() { return geometry.getNumGeometries(); }
	public LineShape line(int i) { return new LineShape((LineString) geometry.getGeometryN(i)); }
}
