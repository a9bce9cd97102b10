/*
 * A mutable single point with type code 1. It compares equal by exact value to any IPoint and
 * counts a screen hit within a fixed pixel tolerance.
 */
package cn.braverex.gridgis.geometry;

public class Point extends Geometry implements IPoint, ISpatialRelation, IClone {
	private double x;
	private double y;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public int getGeometryType() {
		return 1;
	}

	public IEnvelope getEnvelope() {
		// The box is rebuilt on every call because setX, setY and offset leave the cached one
		// untouched.
		recalcEnvelope();
		return envelope;
	}

	public void recalcEnvelope() {
		envelope = new Envelope(x, x, y, y);
	}

	public void offset(double dx, double dy) {
		x += dx;
		y += dy;
	}

	public boolean touches(Point p) {
		return Arithmetic.Distance(this, p) <= TOLERANCE;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IPoint))
			return false;
		IPoint p = (IPoint) o;
		// Coordinates are compared exactly, with no tolerance.
		return x == p.getX() && y == p.getY();
	}

	@Override
	public int hashCode() {
		return Double.hashCode(x) * 31 + Double.hashCode(y);
	}

	public Object Clone() {
		return new Point(x, y);
	}
}
