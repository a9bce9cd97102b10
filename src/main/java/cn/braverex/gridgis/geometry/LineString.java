/*
 * A polyline stored as one flat array of interleaved coordinates. addPoint, removePoint and
 * setPoints replace that array rather than grow it. getPoint hands out two reused scratch points
 * in turn, so a caller may hold two results at once but not three. The cached envelope is changed
 * only by offset and recalcEnvelope, never by point edits, so callers must recalculate it after
 * editing vertices.
 */
package cn.braverex.gridgis.geometry;

public class LineString extends Geometry implements ILineString, ISpatialRelation, IClone {
	/**
	 * Interleaved x0, y0, x1, y1...
	 */
	protected double[] points;
	protected Point pt = new Point();
	protected Point pt2 = new Point();
	/**
	 * Which scratch point getPoint hands out next: pt when true, pt2 when false.
	 */
	protected boolean flag;

	protected LineString() {
	}

	public LineString(double[] xy) {
		this(xy, 0, xy.length, null);
	}

	/**
	 * Takes xy[offset .. offset+length), counted in doubles.
	 */
	public LineString(double[] xy, int offset, int length, IEnvelope env) {
		// The coordinates are copied, so later changes to xy do not reach the line.
		points = new double[length];
		System.arraycopy(xy, offset, points, 0, length);
		envelope = env;
	}

	public LineString(IPoint[] pts) {
		this(pts, pts.length, null);
	}

	public LineString(IPoint[] pts, int count, IEnvelope env) {
		points = new double[count * 2];
		for (int i = 0; i < count; i++) {
			points[i * 2] = pts[i].getX();
			points[i * 2 + 1] = pts[i].getY();
		}
		envelope = env;
	}

	public LineString(int numPoints, IEnvelope env) {
		points = new double[numPoints * 2];
		envelope = env;
	}

	public int getGeometryType() {
		return 3;
	}

	public int getNumPoints() {
		return points.length / 2;
	}

	public IPoint getPoint(int i) {
		// Alternating between the two scratch points lets a caller fetch vertex i and vertex i+1
		// and compare them without the second call overwriting the first.
		Point p = flag ? pt : pt2;
		flag = !flag;
		getPoint(i, p);
		return p;
	}

	public void getPoint(int i, IPoint out) {
		out.setX(points[i * 2]);
		out.setY(points[i * 2 + 1]);
	}

	public double[] getPoints() {
		return points;
	}

	public IPoint getStartPoint() {
		// The start point uses pt and getEndPoint uses pt2, so the start and end can be held
		// together. Both objects also serve getPoint, though, and its later calls overwrite them.
		getPoint(0, pt);
		return pt;
	}

	public IPoint getEndPoint() {
		getPoint(getNumPoints() - 1, pt2);
		return pt2;
	}

	public void setPoint(int i, IPoint p) {
		points[i * 2] = p.getX();
		points[i * 2 + 1] = p.getY();
	}

	public void setPoints(IPoint[] pts) {
		points = new double[pts.length * 2];
		for (int i = 0; i < pts.length; i++)
			setPoint(i, pts[i]);
	}

	/**
	 * Inserts (x, y) so that it becomes vertex i.
	 */
	public void addPoint(int i, double x, double y) {
		double[] v = new double[points.length + 2];
		// Example: with 2 vertices and i 1, vertex 0 is copied, (x, y) is written at slot 1, and
		// the old vertex 1 moves to slot 2. i may equal getNumPoints, which appends the point at
		// the end.
		System.arraycopy(points, 0, v, 0, i * 2);
		v[i * 2] = x;
		v[i * 2 + 1] = y;
		System.arraycopy(points, i * 2, v, i * 2 + 2, points.length - i * 2);
		points = v;
	}

	/**
	 * Removes vertex i; false when there is no such vertex.
	 */
	public boolean removePoint(int i) {
		if (i < 0 || i >= getNumPoints())
			return false;
		double[] v = new double[points.length - 2];
		System.arraycopy(points, 0, v, 0, i * 2);
		// Copies everything after vertex i one slot back; v.length - i*2 is the number of doubles
		// that follow it.
		System.arraycopy(points, i * 2 + 2, v, i * 2, v.length - i * 2);
		points = v;
		return true;
	}

	public void recalcEnvelope() {
		double[] v = getPoints();
		// The inverted start box lets the first vertex set it. A line with no points leaves xmin
		// above xmax.
		Envelope env = new Envelope(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);
		for (int i = 0; i + 1 < v.length; i += 2)
			env.union(v[i], v[i + 1], v[i], v[i + 1]);
		envelope = env;
	}

	public void offset(double dx, double dy) {
		for (int i = 0; i + 1 < points.length; i += 2) {
			points[i] += dx;
			points[i + 1] += dy;
		}
		if (envelope != null)
			envelope.offset(dx, dy);
	}

	public LinearRing toLinearRing() {
		return new LinearRing(getPoints());
	}

	/**
	 * Both the line and p are in screen pixels.
	 */
	public boolean touches(Point p) {
		double[] v = getPoints();
		// Builds Point objects on each call because Arithmetic.GetNearest takes a point array. The
		// call also sets Arithmetic's lastPos as a side effect.
		IPoint[] line = new IPoint[v.length / 2];
		for (int i = 0; i < line.length; i++)
			line[i] = new Point(v[i * 2], v[i * 2 + 1]);
		return Arithmetic.GetNearest(p, line) <= TOLERANCE;
	}

	/**
	 * Plain lines hold no native handle.
	 */
	public void release() {
	}

	public Object Clone() {
		// Copies the coordinates and leaves the envelope null, so the clone builds its own box
		// when it is first asked for one.
		return new LineString(getPoints().clone(), 0, getNumPoints() * 2, null);
	}
}
