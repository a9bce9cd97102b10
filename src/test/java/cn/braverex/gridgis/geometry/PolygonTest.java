/*
 * Checks ring orientation, polygon containment with a hole, Polygon.check closing and reorienting
 * an open ring, and point insertion and removal on a LineString.
 */
package cn.braverex.gridgis.geometry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PolygonTest {
	/**
	 * 0,0 to 10,0 to 10,10 to 0,10 runs counter-clockwise with y up.
	 */
	private static final double[] CCW = { 0, 0, 10, 0, 10, 10, 0, 10, 0, 0 };

	@Test
	public void ringOrientation() {
		assertTrue(new LinearRing(CCW).isCCW());
		assertFalse(new LinearRing(new double[] { 0, 0, 0, 10, 10, 10, 10, 0, 0, 0 }).isCCW());
	}

	@Test
	public void containsIsInsideTheExteriorAndOutsideTheHoles() {
		Polygon p = new Polygon(new LinearRing(CCW), new LinearRing[] { new LinearRing(new double[] { 4, 4, 6, 4, 6, 6, 4, 6, 4, 4 }) });
		assertTrue(p.contains(new Point(2, 2)));
		// 5,5 is inside the hole 4..6, so it is not contained.
		assertFalse(p.contains(new Point(5, 5)));
		assertFalse(p.contains(new Point(12, 2)));
	}

	@Test
	public void checkClosesTheRingsAndTurnsTheExteriorClockwise() {
		// An open triangle: check appends the closing 0,0 and reverses the ring to clockwise.
		Polygon p = new Polygon(new LinearRing(new double[] { 0, 0, 10, 0, 10, 10 }));
		p.check();
		assertArrayEquals(new double[] { 0, 0, 10, 10, 10, 0, 0, 0 }, p.getExteriorRing().getPoints(), 0);
	}

	@Test
	public void addPointInsertsAtTheIndexAndRemovePointDeletes() {
		LineString l = new LineString(new double[] { 0, 0, 10, 0 });
		// Inserts 5,1 at point index 1, between the two ends.
		l.addPoint(1, 5, 1);
		assertArrayEquals(new double[] { 0, 0, 5, 1, 10, 0 }, l.getPoints(), 0);
		assertTrue(l.removePoint(0));
		// Only two points remain, so index 2 is out of range and false is returned.
		assertFalse(l.removePoint(2));
		assertArrayEquals(new double[] { 5, 1, 10, 0 }, l.getPoints(), 0);
	}
}
