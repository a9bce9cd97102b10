package cn.braverex.gridgis.geometry;

public class Arithmetic {
	/**
	 * Earth radius in metres for distances in degrees.
	 */
	private static final double EARTH_RADIUS = 6378137;

	/**
	 * Start index of the nearest segment found by the last GetNearest or GetNearestPoint call.
	 */
	private static int lastPos = -1;

	public static int getLastPos() {
		return lastPos;
	}

	public static double Distance(float x1, float y1, float x2, float y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}

	public static double Distance(Point a, Point b) {
		return Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
	}

	public static double Distance(Point p, int x, int y) {
		return Math.hypot(x - p.getX(), y - p.getY());
	}

	/**
	 * unit 1: a and b are longitude/latitude in degrees and the result is in metres (great
	 * circle); otherwise planar.
	 */
	public static double Distance(IPoint a, IPoint b, byte unit) {
		if (unit != 1)
			return Math.hypot(b.getX() - a.getX(), b.getY() - a.getY());
		double la1 = Math.toRadians(a.getY()), la2 = Math.toRadians(b.getY());
		double sla = Math.sin((la2 - la1) / 2);
		double slo = Math.sin(Math.toRadians(b.getX() - a.getX()) / 2);
		double h = sla * sla + Math.cos(la1) * Math.cos(la2) * slo * slo;
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/**
	 * Parameter t of the projection of (x, y) onto segment ab, clamped to [0, 1].
	 */
	private static double project(double x, double y, IPoint a, IPoint b) {
		double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
		double len = dx * dx + dy * dy;
		if (len == 0)
			return 0;
		double t = ((x - a.getX()) * dx + (y - a.getY()) * dy) / len;
		return Math.max(0, Math.min(1, t));
	}

	/**
	 * Nearest point of the polyline to (x, y); sets lastPos to the start index of its segment.
	 */
	private static Point nearest(double x, double y, IPoint[] line) {
		Point best = null;
		double min = Double.MAX_VALUE;
		lastPos = -1;
		for (int i = 0; i + 1 < line.length; i++) {
			double t = project(x, y, line[i], line[i + 1]);
			double px = line[i].getX() + t * (line[i + 1].getX() - line[i].getX());
			double py = line[i].getY() + t * (line[i + 1].getY() - line[i].getY());
			double d = Math.hypot(px - x, py - y);
			if (d < min) {
				min = d;
				lastPos = i;
				best = new Point(px, py);
			}
		}
		return best;
	}

	private static IPoint[] toPoints(LineString line) {
		double[] v = line.getPoints();
		IPoint[] pts = new IPoint[line.getNumPoints()];
		for (int i = 0; i < pts.length; i++)
			pts[i] = new Point(v[i * 2], v[i * 2 + 1]);
		return pts;
	}

	/**
	 * Distance from p to the polyline; getLastPos then gives the nearest segment's start index.
	 */
	public static double GetNearest(IPoint p, IPoint[] line) {
		Point n = nearest(p.getX(), p.getY(), line);
		return n == null ? Double.MAX_VALUE : Math.hypot(n.getX() - p.getX(), n.getY() - p.getY());
	}

	public static double GetNearest(IPoint p, LineString line) {
		return GetNearest(p, toPoints(line));
	}

	/**
	 * The point of the polyline nearest to (x, y), or null for a line of fewer than two points.
	 */
	public static IPoint GetNearestPoint(double x, double y, LineString line) {
		return nearest(x, y, toPoints(line));
	}

	/**
	 * Foot of the perpendicular from p onto segment ab, or null when it falls outside the segment.
	 */
	public static IPoint GetFoot(IPoint p, IPoint a, IPoint b) {
		double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
		double len = dx * dx + dy * dy;
		if (len == 0)
			return null;
		double t = ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / len;
		if (t < 0 || t > 1)
			return null;
		return new Point(a.getX() + t * dx, a.getY() + t * dy);
	}

	/**
	 * Angle abc at b, in radians from 0 to pi; pi means straight on.
	 */
	public static double GetAngle(IPoint a, IPoint b, IPoint c) {
		double a1 = Math.atan2(a.getY() - b.getY(), a.getX() - b.getX());
		double a2 = Math.atan2(c.getY() - b.getY(), c.getX() - b.getX());
		double d = Math.abs(a1 - a2);
		return d > Math.PI ? 2 * Math.PI - d : d;
	}

	/**
	 * Length of the polyline through the first n vertices of interleaved xy.
	 */
	public static double getDistance(double[] xy, int n) {
		double d = 0;
		for (int i = 1; i < n; i++)
			d += Math.hypot(xy[i * 2] - xy[i * 2 - 2], xy[i * 2 + 1] - xy[i * 2 - 1]);
		return d;
	}

	private static double cross(IPoint o, IPoint a, IPoint b) {
		return (a.getX() - o.getX()) * (b.getY() - o.getY()) - (a.getY() - o.getY()) * (b.getX() - o.getX());
	}

	/**
	 * Whether segments p1p2 and q1q2 meet (touching ends count).
	 */
	public static boolean Intersect(Point p1, Point p2, IPoint q1, IPoint q2) {
		if (Math.max(p1.getX(), p2.getX()) < Math.min(q1.getX(), q2.getX())
				|| Math.max(q1.getX(), q2.getX()) < Math.min(p1.getX(), p2.getX())
				|| Math.max(p1.getY(), p2.getY()) < Math.min(q1.getY(), q2.getY())
				|| Math.max(q1.getY(), q2.getY()) < Math.min(p1.getY(), p2.getY()))
			return false;
		return cross(p1, p2, q1) * cross(p1, p2, q2) <= 0 && cross(q1, q2, p1) * cross(q1, q2, p2) <= 0;
	}

	/**
	 * Closed polyline of n segments around centre through onCircle.
	 */
	public static LineString makeCircle(IPoint centre, IPoint onCircle, int n) {
		double r = Math.hypot(onCircle.getX() - centre.getX(), onCircle.getY() - centre.getY());
		double[] v = new double[(n + 1) * 2];
		for (int i = 0; i <= n; i++) {
			double a = 2 * Math.PI * (i % n) / n;
			v[i * 2] = centre.getX() + r * Math.cos(a);
			v[i * 2 + 1] = centre.getY() + r * Math.sin(a);
		}
		return new LineString(v);
	}

	/**
	 * Closed axis-aligned rectangle with opposite corners a and b.
	 */
	public static LineString makeRect(IPoint a, IPoint b) {
		double x1 = a.getX(), y1 = a.getY(), x2 = b.getX(), y2 = b.getY();
		return new LineString(new double[] { x1, y1, x2, y1, x2, y2, x1, y2, x1, y1 });
	}
}
