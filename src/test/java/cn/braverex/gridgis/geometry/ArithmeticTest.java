/*
 * Checks the static helpers of Arithmetic on an L-shaped line from 0,0 to 10,0 to 10,10. They
 * cover the nearest point, with the start index of its segment kept for getLastPos, the foot of a
 * perpendicular, planar and degree distances, the angle at a vertex and segment crossing. It also
 * checks the touch tolerance of LineString and Point.
 */
package cn.braverex.gridgis.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArithmeticTest {
	private static final LineString L = new LineString(new double[] { 0, 0, 10, 0, 10, 10 });

	@Test
	public void nearestPointProjectsOntoTheNearestSegmentAndRecordsItsStart() {
		// 12,4 is nearest the segment from 10,0 to 10,10, at 10,4, whose start index is 1.
		IPoint p = Arithmetic.GetNearestPoint(12, 4, L);
		assertEquals(new Point(10, 4), p);
		assertEquals(1, Arithmetic.getLastPos());
		// 4,3 is 3 from the first segment and 6 from the second, so index 0.
		assertEquals(3, Arithmetic.GetNearest(new Point(4, 3), L), 1e-9);
		assertEquals(0, Arithmetic.getLastPos());
	}

	@Test
	public void footIsNullOutsideTheSegment() {
		assertEquals(new Point(3, 0), Arithmetic.GetFoot(new Point(3, 5), new Point(0, 0), new Point(10, 0)));
		// The foot of -1,5 would be -1,0, before the segment's start.
		assertNull(Arithmetic.GetFoot(new Point(-1, 5), new Point(0, 0), new Point(10, 0)));
	}

	@Test
	public void distanceInDegreesIsGroundMetres() {
		// A 3-4-5 triangle.
		assertEquals(5, Arithmetic.Distance(100, 100, 103, 104), 1e-9);
		assertEquals(5, Arithmetic.Distance(new Point(0, 0), new Point(3, 4), (byte) 0), 1e-9);
		// one degree of latitude is about 111 km
		assertEquals(111319, Arithmetic.Distance(new Point(116, 39), new Point(116, 40), (byte) 1), 1);
	}

	@Test
	public void angleAtTheMiddlePointInRadians() {
		assertEquals(Math.PI, Arithmetic.GetAngle(new Point(0, 0), new Point(1, 0), new Point(2, 0)), 1e-9);
	}

	@Test
	public void segmentsIntersect() {
		assertTrue(Arithmetic.Intersect(new Point(0, 0), new Point(4, 4), new Point(0, 4), new Point(4, 0)));
		assertFalse(Arithmetic.Intersect(new Point(0, 0), new Point(1, 1), new Point(0, 4), new Point(4, 0)));
	}

	@Test
	public void touchesWithinThePixelTolerance() {
		LineString screen = new LineString(new double[] { 0, 0, 100, 0 });
		// 5 px off the line or a point counts as touching; 30 or 50 px does not.
		assertTrue(screen.touches(new Point(50, 5)));
		assertFalse(screen.touches(new Point(50, 30)));
		assertTrue(new Point(0, 0).touches(new Point(3, 4)));
		assertFalse(new Point(0, 0).touches(new Point(30, 40)));
	}
}
