/*
 * Drives the zoom tools, plain and smooth pan, a two-finger pinch, a key, slide and rotate
 * animations and fixed zoom levels on the square map. After each step it waits with Maps.idle and
 * checks the extent's centre or width. z is map units per pixel, so a tolerance of z allows one
 * pixel.
 */
package cn.braverex.gridgis.controls;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.IEnvelope;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MapControl mc;

	@After
	public void close() {
		mc.closeMap();
	}

	static double cx(IEnvelope e) {
		return (e.getXMin() + e.getXMax()) / 2;
	}

	static double cy(IEnvelope e) {
		return (e.getYMin() + e.getYMax()) / 2;
	}

	@Test
	public void toolsKeysRotationSlideAndZoomLevelsMoveTheView() throws Exception {
		mc = Maps.square(tmp.getRoot());
		IDisplayTransformation dt = mc.getDisplay().getDisplayTransformation();
		IEnvelope e0 = mc.getExtent();
		int w = mc.getWidth(), h = mc.getHeight();
		double z = dt.getZoom();

		mc.setZoomInTool();
		// Zoom in halves the width and keeps the centre.
		mc.getCurrentTool().action();
		Maps.idle(mc);
		assertEquals(e0.getWidth() / 2, mc.getExtent().getWidth(), 1e-6);
		assertEquals(cx(e0), cx(mc.getExtent()), 1e-6);
		// envelopes grow and shrink relatively: out after in gives 3/4 of the width
		mc.setZoomOutTool();
		// Width goes from half to three quarters of e0, 1.5 times; the centre moves toward the tap
		// by 40 px at the halved zoom, z/2 each.
		Maps.drag(mc, w / 2 + 40, h / 2, w / 2 + 40, h / 2);
		assertEquals(e0.getWidth() * 0.75, mc.getExtent().getWidth(), 1e-6);
		assertEquals(cx(e0) + 40 * z / 2, cx(mc.getExtent()), z);

		IEnvelope e = mc.getExtent();
		z = dt.getZoom();
		mc.setPanTool();
		// Dragging 50 px right moves the view's centre 50 px worth to the left.
		Maps.drag(mc, 100, 100, 150, 100);
		assertEquals(cx(e) - 50 * z, cx(mc.getExtent()), z);
		// smooth pan: the cache is shifted natively and only the bared strip is drawn
		mc.setPanTool(true);
		// Dragging 60 px down raises the centre by 60 px worth, since map y grows upwards.
		Maps.drag(mc, 100, 100, 100, 160);
		assertEquals(cy(e) + 60 * z, cy(mc.getExtent()), z);
		assertEquals(0xffff0000, Maps.pixel(mc, 50, 50));
		// (50,35) lies below the square's bottom edge at 40.
		assertEquals(0xffffffff, Maps.pixel(mc, 50, 35));

		// two fingers moving apart zoom in by the ratio of their distances
		double width = mc.getExtent().getWidth();
		// The fingers start 100 px apart (100 to 200) and end 200 px apart (50 to 250), a ratio of
		// 2, so the width halves.
		mc.pointerPressed(100, 100, -1, -1);
		mc.pointerDragged(100, 100, 200, 100);
		mc.pointerDragged(50, 100, 250, 100);
		mc.pointerReleased(50, 100, -1, -1);
		Maps.idle(mc);
		assertEquals(width / 2, mc.getExtent().getWidth(), 1e-6);
		// a drag that turns into a pinch leaves the view free to repaint
		mc.pointerPressed(100, 100, -1, -1);
		mc.pointerDragged(110, 100, -1, -1);
		mc.pointerDragged(110, 100, 210, 100);
		mc.pointerReleased(110, 100, -1, -1);
		Maps.idle(mc);
		assertFalse(mc.isMoving);
		e = mc.getExtent();

		mc.keyPressed(KeyEvent.KEYCODE_DPAD_UP);
		Maps.idle(mc);
		// The up key moves the centre up a fifth of the extent's height.
		assertEquals(cy(e) + e.getHeight() / 5, cy(mc.getExtent()), z);

		mc.slideAnimation(50, 50);
		Maps.idle(mc);
		assertEquals(50, cx(mc.getExtent()), z);
		assertEquals(50, cy(mc.getExtent()), z);

		mc.rotateAnimation((float)(Math.PI / 2));
		Maps.idle(mc);
		assertEquals(Math.PI / 2, dt.getAngle(), 1e-6);
		// After the quarter turn, (50,39) is still just outside the square.
		assertEquals(0xffffffff, Maps.pixel(mc, 50, 39));

		// With zoom levels 1, 0.5 and 0.25 and the zoom at 1, zoom in steps to the next level,
		// 0.5, so the extent is w times 0.5 wide.
		dt.setZooms(new float[] { 1, 0.5f, 0.25f }, (byte)0);
		dt.setZoom(1);
		mc.setZoomInTool();
		mc.getCurrentTool().action();
		Maps.idle(mc);
		assertEquals(0.5f, dt.getZoom(), 1e-6);
		assertEquals(w * 0.5, mc.getExtent().getWidth(), 1e-3);
	}
}
