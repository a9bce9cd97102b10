/*
 * A LineShape over a closed JTS linear ring, the form createPolygon takes for its boundaries.
 */
package cn.braverex.so;

import org.locationtech.jts.geom.LinearRing;

public class RingShape extends LineShape {
	RingShape(LinearRing ring) {
		super(ring);
	}
}
