package cn.braverex.gridgis.controls;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.braverex.gridgis.shapefile.TestShapefile;

/** What the tests share: an Activity laying out a MapView, and small shapefiles and .ini maps. */
public class Maps {
	public static class MapActivity extends Activity {
		MapView view;

		@Override
		protected void onCreate(Bundle state) {
			super.onCreate(state);
			view = new MapView(this, null);
			setContentView(view);
		}
	}

	/** The laid-out view's control. */
	public static MapControl control() {
		return Robolectric.buildActivity(MapActivity.class).setup().get().view.getMapControl();
	}

	/** Writes dir/name.shp (see TestShapefile) with NAME = f0, f1, ... and returns its path. */
	public static String shp(File dir, String name, int type, double[]... shapes) throws IOException {
		String[] names = new String[shapes.length];
		for (int i = 0; i < names.length; i++)
			names[i] = "f" + i;
		String path = new File(dir, name + ".shp").getPath();
		TestShapefile.write(path, type, shapes, names);
		return path;
	}

	/** A label-style .ini map over 0..100 with the given layer blocks. */
	public static String ini(File dir, String... layers) throws IOException {
		StringBuilder s = new StringBuilder("[Map]\r\nlabelColor=0,0,255\r\nLabelStyleCount=0\r\nXMin=0\r\nYMin=0\r\nXMax=100\r\nYMax=100\r\nLayerCount=" + layers.length + "\r\n");
		for (String l : layers)
			s.append(l);
		File ini = new File(dir, "map.ini");
		try (FileOutputStream out = new FileOutputStream(ini)) {
			out.write(s.toString().getBytes("UTF-8"));
		}
		return ini.getPath();
	}
}
