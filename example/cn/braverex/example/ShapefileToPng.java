package cn.braverex.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.MapView;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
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

		ShapefileLayer.init();
		SimpleRenderer renderer = new SimpleRenderer("", "", new FillSymbol(0xff9ecae1, new LineSymbol(2, 0xff08519c)));
		ShapefileLayer layer = ShapefileLayer.createFromSHP((short)0, System.getProperty("shp"), 0, Float.MAX_VALUE, true, true, renderer, null);
		IEnvelope extent = layer.getFullExtent();
		control.initMap(extent);
		control.getMap().addLayer(layer);
		control.refreshSync(control.getExtent());

		Bitmap shown = control.getCache();
		try (FileOutputStream out = new FileOutputStream(System.getProperty("png"))) {
			shown.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("features: " + layer.getFeatureClass().getFeatureCount());
		System.out.println("extent: " + extent.getXMin() + " " + extent.getYMin() + " " + extent.getXMax() + " " + extent.getYMax());
	}
}
