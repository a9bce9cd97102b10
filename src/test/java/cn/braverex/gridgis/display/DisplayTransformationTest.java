/*
 * Checks DisplayTransformation between a 100x50 screen and a 200x100 map extent: 2 map units per
 * pixel, y flipped, rotation about the screen centre, stepping through zoom levels, and a filter
 * that takes over the mapping. The extent envelope is a field because the transformation resizes
 * that same object, which the tests check with assertSame and by reading extent directly. JUnit
 * builds fresh fields for every test, so angle and zoom changes do not leak between tests.
 */
package cn.braverex.gridgis.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;

public class DisplayTransformationTest {
	private final IEnvelope extent = new Envelope(0, 200, 0, 100);
	private final DisplayTransformation dt = new DisplayTransformation(new Envelope(0, 100, 0, 50), extent, null, 11, false);

	private static void assertPoint(double x, double y, IPoint p) {
		assertEquals(x, p.getX(), 1e-6);
		assertEquals(y, p.getY(), 1e-6);
	}

	@Test
	public void mapAndScreenBothWaysWithYFlipped() {
		// 200 map units over 100 px gives 2.
		assertEquals(2f, dt.getZoom(), 0);
		assertPoint(0, 0, dt.fromMapPoint(new Point(0, 100), new Point()));
		assertPoint(100, 50, dt.fromMapPoint(200, 0, new Point()));
		// Screen 25,10 gives map x 25*2 = 50 and y 100 - 10*2 = 80.
		assertPoint(50, 80, dt.toMapPoint(25, 10, new Point()));
		assertPoint(150, 20, dt.toMapPoint(new Point(75, 40), new Point()));
	}

	@Test
	public void rotationTurnsAboutTheScreenCentreAndInverts() {
		dt.setAngle((float) (Math.PI / 2));
		// 20 map units right of the centre is 10 px right unrotated, 10 px below after a quarter turn
		assertPoint(50, 35, dt.fromMapPoint(120, 50, new Point()));
		dt.setAngle(0.7f);
		IPoint s = dt.fromMapPoint(new Point(33, 81), new Point());
		// A round trip at an arbitrary angle must come back to the map point.
		assertPoint(33, 81, dt.toMapPoint(s, new Point()));
	}

	@Test
	public void zoomStepsResizeTheSharedExtentAboutItsCentre() {
		// Zooms 4, 2 and 1 start at index 1 (zoom 2); one step in goes to zoom 1 and halves the
		// extent about 100,50 to 50..150 by 25..75.
		dt.setZooms(new float[] { 4, 2, 1 }, (byte) 1);
		dt.setNextZoom(true);
		assertEquals(2, dt.getZoomIndex());
		assertEquals(1f, dt.getZoom(), 0);
		assertSame(extent, dt.getVisibleBounds());
		assertEquals(50, extent.getXMin(), 1e-9);
		assertEquals(25, extent.getYMin(), 1e-9);
		// Already at the last level, so the zoom stays 1.
		dt.setNextZoom(true);
		assertEquals(1f, dt.getZoom(), 0);
		dt.setNextZoom(false);
		dt.setNextZoom(false);
		// Two steps out reach zoom 4: 400 units wide about x 100 gives -100..300.
		assertEquals(4f, dt.getZoom(), 0);
		assertEquals(300, extent.getXMax(), 1e-9);
	}

	@Test
	public void visibleBoundsAreCopiedInAndTheLastKept() {
		dt.setVisibleBounds(new Envelope(10, 30, 0, 10));
		// 20 map units over 100 px gives 0.2; the values are copied into extent while the earlier
		// bounds, with xmax 200, are kept as the last.
		assertEquals(0.2f, dt.getZoom(), 1e-6);
		assertEquals(30, extent.getXMax(), 0);
		assertEquals(200, dt.getLastVisibleBounds().getXMax(), 0);
	}

	/** World coordinates are twice the map's. */
	private static class Doubling implements IDisplayTransformationFilter {
		public IPoint fromMapPoint(IPoint m, IPoint s) { return new Point(m.getX() * 2, m.getY() * 2); }
		public double fromMapPointX(double x, double y) { return x * 2; }
		public double fromMapPointY(double x, double y) { return y * 2; }
		public IPoint toMapPoint(IPoint s, IPoint m) { m.setX(m.getX() / 2); m.setY(m.getY() / 2); return m; }
		public IPoint toMapPoint(int x, int y, IPoint m) { return new Point(m.getX() / 2, m.getY() / 2); }
		public IEnvelope getVisibleBounds() { return null; }
		/**
		 * Triples the zoom it is given, so the linear zoom 2 becomes 6.
		 */
		public float getZoom(float z) { return z * 3; }
		public void beginZoomRate() { }
		public void endZoomRate() { }
		public void closeOffset() { }
		public void openOffset() { }
		public IEnvelope TransformRect(IEnvelope s, IEnvelope d, boolean f) { return null; }
	}

	@Test
	public void aFilterTakesOverTheNonLinearPart() {
		dt.setFilter(new Doubling());
		// The filter doubles map 50,25 to 100,50, which the linear part puts at screen 50,25; the
		// inverse halves it back, so each call below returns 50,25.
		assertPoint(50, 25, dt.fromMapPoint(new Point(50, 25), new Point()));
		assertPoint(50, 25, dt.fromMapPoint(50, 25, new Point()));
		assertPoint(50, 25, dt.toMapPoint(50, 25, new Point()));
		assertPoint(50, 25, dt.toMapPoint(new Point(50, 25), new Point()));
		assertEquals(6f, dt.getZoom(), 0);
		assertEquals(null, dt.getVisibleBounds());
	}
}
