package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;

/**
 * Turns whole lines into screen points by the DisplayTransformation's own mapping. Each result
 * is a reused buffer, [0] = point count then x0, y0, x1, y1..., valid until the next call that
 * fills the same buffer.
 */
public class NewDisplayTransformation {

	/** Shared buffer, also lent to the native shapefile code. */
	public static float[] screen = new float[8192];
	private float[] buffer = new float[8192];
	private float[] alternateBuffer = new float[8192];
	private DisplayTransformation transformation;
	private final Point tmp = new Point();

	public void setTransformation(DisplayTransformation dt) {
		transformation = dt;
	}

	private float[] fill(LineString ls, float[] out) {
		int n = ls.getNumPoints();
		double[] xy = ls.getPoints();
		if (out.length < 2 * n + 1)
			out = new float[4 * n + 1];
		out[0] = n;
		for (int i = 0; i < n; i++) {
			transformation.fromMapPoint(xy[2 * i], xy[2 * i + 1], tmp);
			out[2 * i + 1] = (float) tmp.getX();
			out[2 * i + 2] = (float) tmp.getY();
		}
		return out;
	}

	public float[] toScreenPoints(LineString ls) {
		return screen = fill(ls, screen);
	}

	public float[] toBufferScreenPoints(LineString ls) {
		return buffer = fill(ls, buffer);
	}

	public float[] toAlternateBufferScreenPoints(LineString ls) {
		return alternateBuffer = fill(ls, alternateBuffer);
	}
}
