/*
 * A line string whose winding can be tested and set, with type code 7 and LineString's storage.
 */
package cn.braverex.gridgis.geometry;

public class LinearRing extends LineString implements ILinearRing {

	protected LinearRing() {
	}

	public LinearRing(double[] xy) {
		super(xy);
	}

	public LinearRing(double[] xy, int offset, int length, IEnvelope env) {
		super(xy, offset, length, env);
	}

	public LinearRing(IPoint[] pts, int count) {
		super(pts, count, null);
	}

	public LinearRing(int numPoints, IEnvelope env) {
		super(numPoints, env);
	}

	public int getGeometryType() {
		return 7;
	}

	/**
	 * Counter-clockwise with y pointing up (positive signed area).
	 */
	public boolean isCCW() {
		// Shoelace sum, giving twice the signed area. Example: the square (0,0),(1,0),(1,1),(0,1)
		// sums to 2, so it is counter-clockwise. The j wrap-around counts the closing edge even
		// for an unclosed ring, and a closed ring's repeated last vertex adds 0.
		double[] v = getPoints();
		int n = v.length / 2;
		double a = 0;
		for (int i = 0; i < n; i++) {
			int j = (i + 1) % n;
			a += v[i * 2] * v[j * 2 + 1] - v[j * 2] * v[i * 2 + 1];
		}
		return a > 0;
	}

	public LineString toLineRing() {
		return new LineString(getPoints().clone());
	}

	/**
	 * Closes the ring and turns it to the asked orientation.
	 */
	void orient(boolean ccw) {
		if (points == null)
			return;
		int n = points.length / 2;
		// Appends a copy of the first vertex when the last one differs, so the ring is closed
		// before its winding is tested.
		if (n > 0 && (points[0] != points[n * 2 - 2] || points[1] != points[n * 2 - 1]))
			addPoint(n, points[0], points[1]);
		if (isCCW() != ccw) {
			// Reverses the vertex order while keeping each x, y pair together.
			double[] v = new double[points.length];
			for (int i = 0; i < v.length; i += 2) {
				v[i] = points[points.length - 2 - i];
				v[i + 1] = points[points.length - 1 - i];
			}
			points = v;
		}
	}

	public Object Clone() {
		return new LinearRing(getPoints().clone());
	}
}
