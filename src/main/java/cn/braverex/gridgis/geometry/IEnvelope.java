package cn.braverex.gridgis.geometry;

public interface IEnvelope {
	double getXMin();

	double getYMin();

	double getXMax();

	double getYMax();

	void setXMin(double v);

	void setYMin(double v);

	void setXMax(double v);

	void setYMax(double v);

	double getWidth();

	double getHeight();

	void setWidth(double w);

	void setHeight(double h);

	/**
	 * Note the order: xmin, ymin, xmax, ymax (the constructor takes xmin, xmax, ymin, ymax).
	 */
	void putCoords(double xmin, double ymin, double xmax, double ymax);

	void offset(double dx, double dy);

	void centerAt(IPoint p);

	/**
	 * Grows the box in place about its centre. With asAbsolute false, dx and dy are fractions of
	 * the width and height: 0.5 makes it 1.5 times as large, -0.5 half as large.
	 */
	void expand(double dx, double dy, boolean asAbsolute);

	void union(IEnvelope env);

	/**
	 * Same order as putCoords.
	 */
	void union(double xmin, double ymin, double xmax, double ymax);
}
