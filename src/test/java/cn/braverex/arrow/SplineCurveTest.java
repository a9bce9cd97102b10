/*
 * Checks that SplineCurve through four vertices gives more than eight points that hit every vertex
 * in order. The curve must end exactly on the last vertex and must bend away from a straight line.
 */
package cn.braverex.arrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplineCurveTest {

	@Test
	public void curvePassesThroughItsControlPointsInOrder() {
		System.loadLibrary("UCMAP");
		Vertex[] v = { new Vertex(0, 0), new Vertex(10, 5), new Vertex(20, -5), new Vertex(30, 1) };
		List pts = new SplineCurve(v[0], v[1], v[2], v[3]).getPoints();
		assertTrue(pts.size() > 8);
		int k = 0;
		for (Object o : pts) {
			ArrowPoint p = (ArrowPoint) o;
			if (k < v.length && Math.abs(p.x - v[k].x) < 1e-9 && Math.abs(p.y - v[k].y) < 1e-9) k++;
		}
		assertEquals(4, k);
		ArrowPoint last = (ArrowPoint) pts.get(pts.size() - 1);
		assertEquals(30, last.x, 1e-9);
		assertEquals(1, last.y, 1e-9);
		// between two control points the curve leaves the straight chord (a spline, not a polyline)
		ArrowPoint mid = (ArrowPoint) pts.get(pts.size() / 6);
		// y = x/2 is the line through (0,0) and (10,5); the sampled point must lie more than 1e-3
		// off it.
		assertTrue(Math.abs(mid.y - mid.x / 2) > 1e-3);
	}
}
