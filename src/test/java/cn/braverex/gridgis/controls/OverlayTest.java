/*
 * Checks that overlays drawn by the map control land in the cached bitmap after a synchronous
 * refresh: labels, scale bar, compass, both custom-draw hooks and the back colour. It then checks
 * that flashing a feature and dragging with the pan tool change that bitmap. Expected pixel
 * positions come from the control's width and height and from the screen point of map point 50,50.
 * The @After method undoes each overlay setting one by one before closing the map.
 */
package cn.braverex.gridgis.controls;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.shapefile.ShapefileLayer;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MapControl mc;

	/**
	 * Paints a magenta 20x20 square at 0,0 on screen and a cyan one at 0,30 in the map cache, so
	 * the checks at 5,5 and 5,35 show that both hooks ran.
	 */
	ICustomDraw2 draw = new ICustomDraw2() {
		public void drawOnScreen(Canvas c) {
			c.drawBitmap(filled(0xffff00ff), 0, 0, null);
		}

		public void drawOnMapCache(Canvas c) {
			c.drawBitmap(filled(0xff00ffff), 0, 30, null);
		}
	};

	@After
	public void close() {
		// the control is shared by the tests that follow
		mc.setBackColor(0xffffffff);
		mc.hideScaleBar();
		mc.hideCompass();
		mc.removeCustomDraw(draw);
		mc.removeLabelStyle(0);
		mc.closeMap();
	}

	/**
	 * Scans the half-open box [x0,x1) x [y0,y1) column by column and returns at the first pixel
	 * equal to color; an empty box returns false. Callers must keep the box inside the bitmap.
	 */
	static boolean has(Bitmap b, int color, int x0, int y0, int x1, int y1) {
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (b.getPixel(x, y) == color)
					return true;
		return false;
	}

	static Bitmap filled(int color) {
		Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	@Test
	public void flashScaleBarCompassLabelsCustomDrawsAndBackgroundShowInTheSnapshot() throws Exception {
		mc = Maps.square(tmp.getRoot());
		int w = mc.getWidth(), h = mc.getHeight();
		ShapefileLayer layer = (ShapefileLayer)mc.getMap().getLayer(0);
		layer.setDisplayField("NAME");
		mc.addLabelStyle(0, 30, 0xff00ff00, 0, 1);
		mc.showScaleBar(4, 100, 20, h - 20, 0xff000000, 0xff000000, 3, 12, 0xffffff00);
		mc.showCompass(w - 30, 10, filled(0xffff0000));
		mc.addCustomDraw(draw);
		mc.setBackColor(0xff0000ff);
		mc.refreshSync();
		Point c = new Point();
		mc.getDisplay().getDisplayTransformation().fromMapPoint(new Point(50, 50), c);
		Bitmap shown = mc.getCache();
		// The green label may land anywhere within 30 px of the screen point of map 50,50, so a
		// search box is used instead of a single pixel.
		assertTrue(has(shown, 0xff00ff00, (int)c.getX() - 30, (int)c.getY() - 30, (int)c.getX() + 30, (int)c.getY() + 30));
		// The scale bar is placed at 20,h-20, so 70,h-20 lies on its black line, and two rows
		// lower the yellow is expected.
		assertEquals(0xff000000, shown.getPixel(70, h - 20));
		assertEquals(0xffffff00, shown.getPixel(70, h - 18));
		// The 20x20 compass image sits at w-30..w-10 by 10..30, so w-20,20 falls inside it.
		assertEquals(0xffff0000, shown.getPixel(w - 20, 20));
		assertEquals(0xffff00ff, shown.getPixel(5, 5));
		assertEquals(0xff00ffff, shown.getPixel(5, 35));
		// Row 100 is below both custom squares, which end at rows 20 and 50, so only the blue back
		// colour shows there.
		assertEquals(0xff0000ff, shown.getPixel(5, 100));

		mc.setFlashColor(0xff00ff00, 0xff000000);
		mc.flashFeature((IFeatureLayer)layer, layer.getFeatureClass().getFeature(0));
		// Starts from red, the colour at this spot before flashing, and polls every 100 ms for up
		// to 50 tries (about 5 s) until the pixel changes, because the flash is not drawn by the
		// call itself.
		int flashed = 0xffff0000;
		for (int i = 0; i < 50 && flashed == 0xffff0000; i++) {
			Thread.sleep(100);
			flashed = mc.getCache().getPixel((int)c.getX() + 20, (int)c.getY() + 20);
		}
		// Either flash colour passes, since the poll may catch either phase.
		assertTrue(Integer.toHexString(flashed), flashed == 0xff00ff00 || flashed == 0xff000000);

		// the background picture fills what a drag of the map bares
		mc.setBackgroundBitmap(filled(0xffffff00), true);
		mc.setPanTool();
		// Pressing at 100,100 and dragging 50 px right bares a strip on the left that shows the
		// yellow background picture, and the red pixel once at c+20 moves to c+70.
		mc.pointerPressed(100, 100, -1, -1);
		mc.pointerDragged(150, 100, -1, -1);
		assertEquals(0xffffff00, mc.getCache().getPixel(5, 100));
		assertEquals(0xffff0000, mc.getCache().getPixel((int)c.getX() + 70, (int)c.getY() + 20));
		mc.pointerReleased(150, 100, -1, -1);
		Maps.idle(mc);
	}
}
