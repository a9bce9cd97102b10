package cn.braverex.gridgis.geometry;

/**
 * Type codes: 1 point, 3 line string, 5 polygon, 7 linear ring, 8 multipoint, 10 multipolygon,
 * 12 multilinestring.
 */
public interface IGeometry {
	int getGeometryType();

	/**
	 * The cached bounding box; a shared object, clone it before changing it.
	 */
	IEnvelope getEnvelope();

	void recalcEnvelope();

	void offset(double dx, double dy);

	float[] getScreenPoints();

	float[] getScreenPointsWithRotate();

	float[] getScreenPointsWithFilter();
}
