/*
 * Drives the cosmetic edit and transform tools with synthetic presses, drags and releases, then
 * checks the items and the cosmetic as the layer holds it after reopening. The one test opens a
 * map in a temporary folder, sets the data source and the shapefile and cosmetic layers up, and
 * anchors a cosmetic at the map point under the screen centre. Item coordinates then read as pixel
 * offsets from that centre, with y growing downwards. The @After method closes the layers and the
 * map, so the test must assign mc first.
 */
package cn.braverex.cosmetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.Maps;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.shapefile.ShapefileLayer;

@RunWith(RobolectricTestRunner.class)
public class CosmeticToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private MapControl mc;

	@After
	public void close() {
		CosmeticLayer.close();
		ShapefileLayer.close(1);
		mc.closeMap();
	}

	/**
	 * A press and a release at one point; the trailing -1 pairs are what every single-pointer call
	 * in these tests passes.
	 */
	private static void tap(CosmeticEditTool t, int x, int y) {
		t.pointerPressed(x, y, -1, -1);
		t.pointerReleased(x, y, -1, -1);
	}

	/** Taps a handle, then drags it by (dx, dy). */
	private static void drag(CosmeticEditTool t, int x, int y, int dx, int dy) {
		// The tap picks the handle before the press that starts the drag, and the release lands on
		// the moved point.
		tap(t, x, y);
		t.pointerPressed(x, y, -1, -1);
		t.pointerDragged(x + dx, y + dy, -1, -1);
		t.pointerReleased(x + dx, y + dy, -1, -1);
	}

	@Test
	public void itemsAreResizedAndEditedAndTheWholeRotatedWithTheHandles() throws Exception {
		mc = Maps.control();
		assertTrue(mc.loadMap(Maps.ini(tmp.getRoot()), (byte) 0));
		DataProvider.getDataProvider().setDataSource(tmp.getRoot() + "/main.map", 1000);
		ShapefileLayer.init();
		CosmeticLayer.createCosmeticLayer(Float.MAX_VALUE, 0, true, true);
		int cx = mc.getWidth() / 2, cy = mc.getHeight() / 2;
		Point anchor = new Point();
		mc.getDisplay().getDisplayTransformation().toMapPoint(cx, cy, anchor);
		Cosmetic c = new Cosmetic(0, true, 1, anchor);
		// The rectangle spans (0,0)-(40,20), so the tap below hits the middle of its top side and
		// its bottom-right handle sits at (cx+40, cy+20).
		CosmeticItemRect rect = new CosmeticItemRect(0, 0, 40, 20, 0, 0, 1, Color.RED, 1, Paint.Cap.BUTT, Paint.Join.MITER, null);
		c.addCosmeticItem(rect);
		// Nodes in order: (-60,0), (-20,0), the Z, then (-20,-30) and (0,-30).
		String svg = "<svg><path d='M-60 0 L-20 0 Z M-20 -30 L0 -30' fill='none' stroke='red'/></svg>";
		CosmeticItemPath path = (CosmeticItemPath) CosmeticItemSvg.split(new ByteArrayInputStream(svg.getBytes()), 0, 0)[0];
		c.addCosmeticItem(path);
		CosmeticLayer.getCosmeticLayer().addCosmetic(c);

		CosmeticEditTool edit = new CosmeticEditTool(mc);
		tap(edit, cx + 20, cy);
		// Moving the bottom-right corner from (40,20) by (10,10) gives 50 by 30.
		drag(edit, cx + 40, cy + 20, 10, 10);
		assertEquals(50, rect.getWidth(), 0);
		assertEquals(30, rect.getHeight(), 0);
		// the top-left handle moves that corner only: the bottom-right one stays at (50, 30)
		drag(edit, cx, cy, 10, 10);
		assertEquals(40, rect.getWidth(), 0);
		assertEquals(20, rect.getHeight(), 0);
		// The corner now at (10,10) goes back to (0,0), leaving the rectangle at (0,0)-(50,30) for
		// the rest of the test.
		drag(edit, cx + 10, cy + 10, -10, -10);
		// the path's third handle is its fourth node: the Z between has none
		tap(edit, cx - 40, cy);
		// Node (-20,-30) moved by (10,-10) ends at (-10,-40).
		drag(edit, cx - 20, cy - 30, 10, -10);
		CosmeticPoint node = (CosmeticPoint) path.getPath().getPoint(3);
		assertEquals(-10, node.x, 0);
		assertEquals(-40, node.y, 0);

		// the box is (-60,-40)-(50,30) about (-5,-5): its rotate handle, 20 px above the top side,
		// dragged to the right of the centre turns it a quarter clockwise
		CosmeticTransformTool transform = new CosmeticTransformTool(mc);
		transform.pointerReleased(cx + 20, cy, -1, -1);
		// Centre x -5, and the top side at -40 less 20, give the press point (-5,-60).
		transform.pointerPressed(cx - 5, cy - 60, -1, -1);
		transform.pointerDragged(cx + 95, cy - 5, -1, -1);
		transform.pointerReleased(cx + 95, cy - 5, -1, -1);

		// Closing and initialising the layer again makes the checks below run on the cosmetic the
		// reopened layer holds.
		CosmeticLayer.close();
		CosmeticLayer.init();
		Cosmetic loaded = (Cosmetic) CosmeticLayer.getCosmeticLayer().getCosmeticArray().get(0);
		assertTrue(loaded.isTransformed());
		assertEquals(50, ((CosmeticItemRect) loaded.getCosmeticItem(0)).getWidth(), 0);
		// A quarter turn clockwise about (-5,-5) takes the rotate handle from 55 px above the
		// centre to 55 px right of it, (50,-5), which is what indices 16 and 17 must hold.
		double[] h = loaded.getControlPoint(mc.getDisplay().getDisplayTransformation());
		assertEquals(cx + 50, h[16], 1e-3);
		assertEquals(cy - 5, h[17], 1e-3);
	}
}
