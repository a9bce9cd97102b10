/*
 * Drives ArrowTool on a loaded map through taps, drags, undo, long press, removeLast and clear.
 * Each step checks the pixel on an arrow's axis: opaque red when an arrow covers it, 0 when
 * nothing is drawn there.
 */
package cn.braverex.arrow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.Maps;

@RunWith(RobolectricTestRunner.class)
public class ArrowToolTest {
	private static final int RED = 0xffff0000;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Renders the tool's overlay into a fresh transparent bitmap the size of the map control, so a
	 * 0 pixel means nothing was drawn at that spot.
	 */
	private static int pixel(ArrowTool t, MapControl mc, int x, int y) {
		Bitmap b = Bitmap.createBitmap(mc.getWidth(), mc.getHeight(), Bitmap.Config.ARGB_8888);
		t.drawOnScreen(new Canvas(b));
		return b.getPixel(x, y);
	}

	private static void tap(ArrowTool t, int x, int y) {
		t.pointerPressed(x, y, 0, 0);
		t.pointerReleased(x, y, 0, 0);
	}

	@Test
	public void tapsPlaceAnArrowThatDragsUndoesAndClears() throws Exception {
		MapControl mc = Maps.control();
		assertTrue(mc.loadMap(Maps.ini(tmp.getRoot()), (byte) 0));
		ArrowTool t = new ArrowTool(mc);
		mc.setCurrentTool(t);
		t.setColor(RED, RED);
		int w = mc.getWidth(), h = mc.getHeight();
		tap(t, w / 4, h / 2);
		// After a single tap nothing is drawn at the midpoint; only the second tap makes the arrow
		// appear there.
		assertEquals(0, pixel(t, mc, w / 2, h / 2));
		tap(t, 3 * w / 4, h / 2);
		assertEquals(RED, pixel(t, mc, w / 2, h / 2));
		assertTrue(t.undo());
		assertEquals(0, pixel(t, mc, w / 2, h / 2));
		tap(t, 3 * w / 4, h / 2);
		// pressing the tip's handle and dragging it up turns the arrow
		t.pointerPressed(3 * w / 4, h / 2, 0, 0);
		t.pointerDragged(3 * w / 4, h / 4, 0, 0);
		t.pointerReleased(3 * w / 4, h / 4, 0, 0);
		// With the tip moved from (3w/4,h/2) to (3w/4,h/4), the arrow from (w/4,h/2) passes its
		// midpoint (w/2,3h/8).
		assertEquals(RED, pixel(t, mc, w / 2, 3 * h / 8));
		// After the long press, the next two taps make a second arrow at height h/8. removeLast
		// removes that one while the turned arrow stays.
		t.onLongPressed();
		tap(t, w / 4, h / 8);
		tap(t, 3 * w / 4, h / 8);
		assertEquals(RED, pixel(t, mc, w / 2, h / 8));
		t.removeLast();
		assertEquals(0, pixel(t, mc, w / 2, h / 8));
		assertEquals(RED, pixel(t, mc, w / 2, 3 * h / 8));
		t.clear();
		assertEquals(0, pixel(t, mc, w / 2, 3 * h / 8));
		// clear also drops the arrow still being drawn
		tap(t, w / 4, h / 8);
		tap(t, 3 * w / 4, h / 8);
		t.clear();
		assertEquals(0, pixel(t, mc, w / 2, h / 8));
		mc.closeMap();
	}
}
