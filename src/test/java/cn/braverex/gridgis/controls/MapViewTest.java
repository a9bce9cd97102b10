/*
 * Builds the Robolectric activity holding a real MapView and checks that the view and the static
 * MapControl lookup share one control sized to the view. It also checks that drawing the view
 * shows a layer the control rendered. A second test checks that MapView2 registers its surface
 * callback again after the surface is destroyed and the view shown again.
 */
package cn.braverex.gridgis.controls;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;

import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.shapefile.ShapefileLayer;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void laidOutViewSharesControlThatDrawsLayers() throws Exception {
		Maps.MapActivity activity = org.robolectric.Robolectric.buildActivity(Maps.MapActivity.class).setup().get();
		MapView view = activity.view;
		MapControl mc = view.getMapControl();
		// Asking for the control with the view's own size returns the instance the view already
		// holds.
		assertSame(mc, MapControl.getMapControl(view, view.getWidth(), view.getHeight()));
		assertEquals(view.getWidth(), mc.getWidth());

		File dir = tmp.getRoot();
		assertTrue(mc.loadMap(Maps.ini(dir), (byte)0));
		String shp = Maps.shp(dir, "square", 5, new double[] { 40, 40, 40, 60, 60, 60, 60, 40, 40, 40 });
		ShapefileLayer layer = ShapefileLayer.createFromSHP((short)0, shp, Float.MAX_VALUE, 0, true, true, new SimpleRenderer("", "", new FillSymbol(0xffff0000, new LineSymbol(1, 0xff000000))), "GBK");
		mc.getMap().addLayer(layer);
		mc.refresh();
		Maps.idle(mc);
		Bitmap shown = Bitmap.createBitmap(mc.getWidth(), mc.getHeight(), Bitmap.Config.ARGB_8888);
		// The centre pixel falls in the red square over 40..60 of the 0..100 map, and pixel (2,2)
		// in the white background.
		view.draw(new Canvas(shown));
		assertEquals(0xffff0000, shown.getPixel(mc.getWidth() / 2, mc.getHeight() / 2));
		assertEquals(0xffffffff, shown.getPixel(2, 2));
		// There is no @After here, so the map is closed by hand.
		mc.closeMap();
	}

	@Test
	public void secondViewListensForItsSurfaceAgainWhenShownAgain() {
		Maps.MapActivity activity = Robolectric.buildActivity(Maps.MapActivity.class).setup().get();
		MapView2 view = new MapView2(activity, null);
		activity.setContentView(view);
		// The shadow's fake surface holder must list the view among its callbacks again once it is
		// shown.
		view.surfaceDestroyed(view.getHolder());
		view.dispatchWindowVisibilityChanged(View.VISIBLE);
		assertTrue(Shadows.shadowOf(view).getFakeSurfaceHolder().getCallbacks().contains(view));
	}
}
