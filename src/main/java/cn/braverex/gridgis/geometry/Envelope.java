/*
 * A mutable axis-aligned box holding xmin, xmax, ymin and ymax as doubles. Every setter, offset,
 * expand and union changes it in place, and Clone gives an independent copy. The constructor takes
 * xmin, xmax, ymin, ymax, while putCoords and union take xmin, ymin, xmax, ymax, so mixing the two
 * orders swaps the axes.
 */
package cn.braverex.gridgis.geometry;

public class Envelope implements IEnvelope, IClone, java.io.Serializable {
	private double xmin, xmax, ymin, ymax;

	public Envelope() {
	}

	public Envelope(double xmin, double xmax, double ymin, double ymax) {
		this.xmin = xmin;
		this.xmax = xmax;
		this.ymin = ymin;
		this.ymax = ymax;
	}

	public static IEnvelope createEnvelope(double xmin, double xmax, double ymin, double ymax) {
		return new Envelope(xmin, xmax, ymin, ymax);
	}

	public double getXMin() {
		return xmin;
	}

	public double getYMin() {
		return ymin;
	}

	public double getXMax() {
		return xmax;
	}

	public double getYMax() {
		return ymax;
	}

	public void setXMin(double v) {
		xmin = v;
	}

	public void setYMin(double v) {
		ymin = v;
	}

	public void setXMax(double v) {
		xmax = v;
	}

	public void setYMax(double v) {
		ymax = v;
	}

	public double getWidth() {
		return xmax - xmin;
	}

	public double getHeight() {
		return ymax - ymin;
	}

	public void setWidth(double w) {
		xmax = xmin + w;
	}

	public void setHeight(double h) {
		ymax = ymin + h;
	}

	public void putCoords(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	public void offset(double dx, double dy) {
		xmin += dx;
		xmax += dx;
		ymin += dy;
		ymax += dy;
	}

	public void centerAt(IPoint p) {
		offset(p.getX() - (xmin + xmax) / 2, p.getY() - (ymin + ymax) / 2);
	}

	/**
	 * With asAbsolute false, dx 0.5 on a box 10 wide becomes 5, and 2.5 goes to each side to give
	 * width 15. Splitting each amount in half between the two sides keeps the centre where it was.
	 */
	public void expand(double dx, double dy, boolean asAbsolute) {
		if (!asAbsolute) {
			dx *= getWidth();
			dy *= getHeight();
		}
		xmin -= dx / 2;
		xmax += dx / 2;
		ymin -= dy / 2;
		ymax += dy / 2;
	}

	public void union(IEnvelope env) {
		union(env.getXMin(), env.getYMin(), env.getXMax(), env.getYMax());
	}

	public void union(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = Math.min(this.xmin, xmin);
		this.ymin = Math.min(this.ymin, ymin);
		this.xmax = Math.max(this.xmax, xmax);
		this.ymax = Math.max(this.ymax, ymax);
	}

	public void defineFromPoints(int n, IPoint[] pts) {
		// Starts from an inverted box so that the first union takes the first point's coordinates
		// exactly. Only the first n entries of pts are read, and with n 0 the box stays inverted,
		// with xmin above xmax.
		putCoords(Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
		for (int i = 0; i < n; i++)
			union(pts[i].getX(), pts[i].getY(), pts[i].getX(), pts[i].getY());
	}

	public Object Clone() {
		return new Envelope(xmin, xmax, ymin, ymax);
	}
}
