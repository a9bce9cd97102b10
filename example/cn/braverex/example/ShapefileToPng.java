package cn.braverex.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.MapView;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.shapefile.ShapefileLayer;

/**
 * The library's example: an app's Activity shows a MapView (App is the Application, see
 * robolectric.properties), imports the shapefile -Dshp into the map, zooms to it and writes what
 * the view shows to the PNG -Dpng. Run: mvn -Pexample test -Dshp=... -Dpng=...
 */
@RunWith(RobolectricTestRunner.class)
public class ShapefileToPng {

	public static class MapActivity extends Activity {
		MapView mapView;

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			mapView = new MapView(this, null);
			setContentView(mapView);
		}
	}

	@Test
	public void run() throws Exception {
		MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
		MapControl control = activity.mapView.getMapControl();

		// the workspace (map.dat) lives in a folder of the app's; opening it refuses the licence and
		// stays open for imports
		File workspace = Files.createTempDirectory("workspace").toFile();
		DataProvider.getDataProvider().setDataSource(workspace + "/main.map", 1000);
		ShapefileLayer.init();
		ShapefileLayer layer = ShapefileLayer.createFromSHP((short)0, System.getProperty("shp"), Float.MAX_VALUE, 0, true, true, null, "UTF-8");
		// the symbol fits the imported shapes: a marker for points, a line for lines, a fill for polygons
		LineSymbol line = new LineSymbol(2, 0xff08519c);
		int type = layer.getShapeType();
		ISymbol symbol = type == 1 ? new MarkerSymbol(10, 0, 0xff08519c, 0, 0) : type == 3 ? line : new FillSymbol(0xff9ecae1, line);
		layer.setRenderer(new SimpleRenderer("", "", symbol));
		IEnvelope view = layer.getFullExtent();
		control.adjustEnvelope2(view); // grown to the view's shape, so the whole layer shows
		control.initMap(view);
		control.getMap().addLayer(layer);
		control.refreshSync(control.getExtent());

		Bitmap shown = control.getCache();
		try (FileOutputStream out = new FileOutputStream(System.getProperty("png"))) {
			shown.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		IEnvelope extent = layer.getFullExtent();
		System.out.println("features: " + layer.getFeatureClass().getFeatureCount());
		System.out.println("extent: " + extent.getXMin() + " " + extent.getYMin() + " " + extent.getXMax() + " " + extent.getYMax());
	}
}
