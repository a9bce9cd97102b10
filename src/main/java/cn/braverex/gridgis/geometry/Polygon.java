/*
 * A polygon made of an exterior ring and optional holes. Its envelope is the exterior ring's,
 * offset moves every ring, contains tests a point by ray casting, and check closes the rings and
 * fixes their winding. Clone requires every ring to be a LinearRing, while check skips rings of
 * other types.
 */
package cn.braverex.gridgis.geometry;

public class Polygon extends Geometry implements IPolygon, IClone {
	protected ILinearRing exteriorRing;
	/**
	 * May be null when the polygon has no holes.
	 */
	protected ILinearRing[] interiorRings;

	protected Polygon() {
	}

	public Polygon(LinearRing exterior) {
		exteriorRing = exterior;
	}

	/**
	 * Leaves holeCount empty slots. Each slot must be filled through setInteriorRing before
	 * offset, contains or Clone reach it.
	 */
	public Polygon(LinearRing exterior, int holeCount) {
		exteriorRing = exterior;
		interiorRings = new ILinearRing[holeCount];
	}

	public Polygon(LinearRing exterior, LinearRing[] holes) {
		exteriorRing = exterior;
		interiorRings = holes;
	}

	public int getGeometryType() {
		return 5;
	}

	public ILinearRing getExteriorRing() {
		return exteriorRing;
	}

	public ILinearRing getInteriorRing(int i) {
		return interiorRings[i];
	}

	public int getNumInteriorRing() {
		return interiorRings == null ? 0 : interiorRings.length;
	}

	public void setExteriorRing(ILinearRing ring) {
		exteriorRing = ring;
	}

	public void setInteriorRing(int i, ILinearRing ring) {
		interiorRings[i] = ring;
	}

	public void setInteriorRings(ILinearRing[] rings) {
		interiorRings = rings;
	}

	/**
	 * The exterior ring's envelope, so a native ring keeps the one it was given.
	 */
	public IEnvelope getEnvelope() {
		return exteriorRing.getEnvelope();
	}

	public void recalcEnvelope() {
		// Only the exterior ring is recalculated; holes play no part in the envelope.
		exteriorRing.recalcEnvelope();
	}

	public void offset(double dx, double dy) {
		exteriorRing.offset(dx, dy);
		for (int i = 0; i < getNumInteriorRing(); i++)
			interiorRings[i].offset(dx, dy);
	}

	/**
	 * Point in polygon: inside the exterior ring and in no hole.
	 */
	public boolean contains(IGeometry g) {
		// Any geometry that is not a point gives false.
		if (!(g instanceof IPoint))
			return false;
		IPoint p = (IPoint) g;
		if (!inRing(exteriorRing, p.getX(), p.getY()))
			return false;
		for (int i = 0; i < getNumInteriorRing(); i++)
			if (inRing(interiorRings[i], p.getX(), p.getY()))
				return false;
		return true;
	}

	static boolean inRing(ILinearRing ring, double x, double y) {
		double[] v = ring.getPoints();
		int n = v.length / 2;
		boolean in = false;
		// Even-odd ray cast: each edge (j, i) crossed by a ray going right from (x, y) flips the
		// result, and j trailing i includes the closing edge. Example: for the unit square and
		// (0.5, 0.5), only the edge at x 1 is crossed, so the point is inside.
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double xi = v[i * 2], yi = v[i * 2 + 1], xj = v[j * 2], yj = v[j * 2 + 1];
			// The test (yi > y) != (yj > y) skips horizontal edges, so the division never has yj
			// equal to yi.
			if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi)
				in = !in;
		}
		return in;
	}

	/**
	 * Closes the rings and orients them as shapefiles want: exterior clockwise, holes
	 * counter-clockwise.
	 */
	public void check() {
		// orient(false) makes the exterior clockwise and orient(true) makes the holes
		// counter-clockwise, both in the y-up sense of isCCW.
		if (exteriorRing instanceof LinearRing)
			((LinearRing) exteriorRing).orient(false);
		for (int i = 0; i < getNumInteriorRing(); i++)
			if (interiorRings[i] instanceof LinearRing)
				((LinearRing) interiorRings[i]).orient(true);
	}

	public Object Clone() {
		// The copy's envelope comes from the cloned exterior ring, which starts with none and
		// builds one on first request.
		Polygon p = new Polygon((LinearRing) ((LinearRing) exteriorRing).Clone(), getNumInteriorRing());
		for (int i = 0; i < getNumInteriorRing(); i++)
			p.interiorRings[i] = (ILinearRing) ((LinearRing) interiorRings[i]).Clone();
		return p;
	}
}
