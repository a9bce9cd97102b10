package cn.braverex.gridgis.geometry;

public interface ILineString extends IGeometry {
	int getNumPoints();

	/**
	 * Returns one of two shared scratch points, in turn: a third call overwrites the first result.
	 */
	IPoint getPoint(int i);

	void getPoint(int i, IPoint out);

	double[] getPoints();

	IPoint getStartPoint();

	IPoint getEndPoint();

	void setPoint(int i, IPoint p);

	void setPoints(IPoint[] pts);

	void addPoint(int i, double x, double y);

	boolean removePoint(int i);
}
