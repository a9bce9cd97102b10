/*
 * Robolectric test of ArrowGeometry shapes. Each style from 0 to 3 must give an outline of more
 * than six points. Dragging handle 2 must land it on the tip-base axis. Rebuilding a two-point
 * arrow after a tip move must not be affected by a three-point arrow created in between.
 */
package cn.braverex.arrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArrowShapeTest {

	@Test
	public void everyStyleBuildsAnOutlineAndTheBendHandleDragsAlongTheAxis() {
		// Loads the native UCMAP library before any arrow class is used.
		System.loadLibrary("UCMAP");
		ArrowPoint tip = new ArrowPoint(0, 100), mid = new ArrowPoint(20, 50), base = new ArrowPoint(0, 0);
		for (int style = 0; style <= 3; style++) {
			ArrowShape s = ArrowGeometry.createShape(style, tip, mid, base);
			s.isFinished();
			assertTrue(s.buildPoints().size() > 6);
		}
		// the bend handle is projected onto the axis tip-base, here straight up
		ArrowShape s = ArrowGeometry.createShape(ARROW_STYLE.SINGLE_HEAD_OPEN_TAIL, tip, base);
		s.isFinished();
		// (5,60) projects onto the vertical axis x=0 at (0,60), which the sampled handle 2 must
		// then equal within 1e-3.
		assertTrue(s.moveHandle(2, new ArrowPoint(5, 60)));
		List handles = s.buildSampledPoints();
		ArrowPoint bend = (ArrowPoint) handles.get(2);
		assertEquals(0, bend.x, 1e-3);
		assertEquals(60, bend.y, 1e-3);
		for (Object o : s.buildPoints())
			assertFalse(Double.isNaN(((ArrowPoint) o).x) || Double.isNaN(((ArrowPoint) o).y));

		// each arrow keeps its own form: a three-point arrow built since does not change how a
		// two-point one is rebuilt when its tip moves
		ArrowPoint base2 = new ArrowPoint(10, 0), tip2 = new ArrowPoint(10, 100), moved = new ArrowPoint(30, 120);
		ArrowShape earlier = ArrowGeometry.createShape(ARROW_STYLE.SINGLE_HEAD_OPEN_TAIL, tip2, base2);
		// This arrow is built and dropped; it only has to exist between the creation of earlier
		// and fresh.
		ArrowGeometry.createShape(ARROW_STYLE.SINGLE_HEAD_OPEN_TAIL, tip2, mid, base2);
		earlier.moveHandle(0, moved);
		// A freshly built copy given the same tip move provides the reference outline, compared
		// point by point within 1e-9.
		ArrowShape fresh = ArrowGeometry.createShape(ARROW_STYLE.SINGLE_HEAD_OPEN_TAIL, tip2, base2);
		fresh.moveHandle(0, moved);
		List a = earlier.buildPoints(), b = fresh.buildPoints();
		assertEquals(b.size(), a.size());
		for (int i = 0; i < a.size(); i++) {
			assertEquals(((ArrowPoint) b.get(i)).x, ((ArrowPoint) a.get(i)).x, 1e-9);
			assertEquals(((ArrowPoint) b.get(i)).y, ((ArrowPoint) a.get(i)).y, 1e-9);
		}
	}
}
