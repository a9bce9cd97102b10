package cn.braverex.gridgis.controls;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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

	/** Writes base.shp/.shx/.dbf: one single-part shape per array of x,y pairs, NAME = f0, f1, ... */
	public static String shp(File dir, String name, int type, double[]... shapes) throws IOException {
		ByteBuffer shp = ByteBuffer.allocate(100 + shapes.length * 300), shx = ByteBuffer.allocate(100 + shapes.length * 8);
		shp.position(100);
		shx.position(100);
		double[] all = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int i = 0; i < shapes.length; i++) {
			double[] s = shapes[i], box = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
			for (int j = 0; j < s.length; j++) {
				box[j % 2] = Math.min(box[j % 2], s[j]);
				box[j % 2 + 2] = Math.max(box[j % 2 + 2], s[j]);
			}
			for (int j = 0; j < 4; j++)
				all[j] = j < 2 ? Math.min(all[j], box[j]) : Math.max(all[j], box[j]);
			int len = type == 1 ? 20 : 44 + 4 + s.length * 8;
			shx.order(ByteOrder.BIG_ENDIAN).putInt(shp.position() / 2).putInt(len / 2);
			shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(len / 2);
			shp.order(ByteOrder.LITTLE_ENDIAN).putInt(type);
			if (type != 1) {
				for (double b : box)
					shp.putDouble(b);
				shp.putInt(1).putInt(s.length / 2).putInt(0);
			}
			for (double v : s)
				shp.putDouble(v);
		}
		for (ByteBuffer b : new ByteBuffer[] { shp, shx }) {
			int end = b.position();
			b.position(0);
			b.order(ByteOrder.BIG_ENDIAN).putInt(9994).position(24);
			b.putInt(end / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type);
			for (double v : all)
				b.putDouble(v);
			b.position(end);
		}
		ByteBuffer dbf = ByteBuffer.allocate(66 + shapes.length * 11).order(ByteOrder.LITTLE_ENDIAN);
		dbf.put((byte)3).put((byte)126).put((byte)1).put((byte)1).putInt(shapes.length).putShort((short)65).putShort((short)11);
		dbf.position(32).put("NAME".getBytes()).position(43).put((byte)'C').position(48).put((byte)10).position(64).put((byte)13);
		for (int i = 0; i < shapes.length; i++)
			dbf.put(String.format(" %-10s", "f" + i).getBytes());
		dbf.put((byte)0x1a);
		String base = new File(dir, name).getPath();
		write(base + ".shp", shp);
		write(base + ".shx", shx);
		write(base + ".dbf", dbf);
		return base + ".shp";
	}

	private static void write(String path, ByteBuffer b) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(b.array(), 0, b.position());
		}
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
