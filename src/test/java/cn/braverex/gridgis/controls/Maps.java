package cn.braverex.gridgis.controls;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.shapefile.ShapefileLayer;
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

	/** A control showing the ini map over 0..100 with a red square over 40..60 (workspace in dir). */
	public static MapControl square(File dir) throws Exception {
		MapControl mc = control();
		mc.loadMap(ini(dir), (byte)0);
		mc.getMap().addLayer(ShapefileLayer.createFromSHP((short)0, shp(dir, "square", 5, new double[] { 40, 40, 40, 60, 60, 60, 60, 40, 40, 40 }), Float.MAX_VALUE, 0, true, true,
				new SimpleRenderer("", "", new FillSymbol(0xffff0000, new LineSymbol(1, 0xff000000))), "GBK"));
		mc.refreshSync();
		return mc;
	}

	/** A tap or drag through the control, as MapView passes it on. */
	public static void drag(MapControl mc, int x0, int y0, int x1, int y1) throws InterruptedException {
		mc.pointerPressed(x0, y0, -1, -1);
		mc.pointerDragged(x1, y1, -1, -1);
		mc.pointerReleased(x1, y1, -1, -1);
		idle(mc);
	}

	/** Waits for the draw thread and animations (a draw that throws ends the thread: fail then). */
	public static void idle(MapControl mc) throws InterruptedException {
		for (int i = 0; i < 1000 && (i == 0 || mc.getRefreshManager().isThreadRunning() || mc.inAnimation()); i++)
			Thread.sleep(20);
		if (mc.getRefreshManager().isThreadRunning())
			throw new AssertionError("the draw thread did not finish");
	}

	/** The colour the view shows at map point x,y (the view is drawn once the draw thread is done). */
	public static int pixel(MapControl mc, double x, double y) throws InterruptedException {
		idle(mc);
		Point p = new Point();
		mc.getDisplay().getDisplayTransformation().fromMapPoint(new Point(x, y), p);
		return mc.getCache().getPixel((int)p.getX(), (int)p.getY());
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
