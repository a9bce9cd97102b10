/*
 * Wraps a JTS line string; point(i) builds a new PointShape over its zero-based i-th vertex on
 * each call.
 */
package cn.braverex.so;

import org.locationtech.jts.geom.LineString;

public class LineShape extends Shape {
	LineShape(LineString line) {
		super(line);
	}

	public int pointCount() { return ((LineString) geometry).getNumPoints(); }
	public PointShape point(int i) { return new PointShape(((LineString) geometry).getPointN(i)); }
}
