/*
 * A collection of polygon parts with type code 10. check requires every part to be a Polygon, or
 * its cast fails.
 */
package cn.braverex.gridgis.geometry;

public class MultiPolygon extends GeometryCollection {

	public MultiPolygon(int count, IEnvelope env) {
		super(count, env);
	}

	public int getGeometryType() {
		return 10;
	}

	GeometryCollection create(int count) {
		return new MultiPolygon(count, null);
	}

	/**
	 * Polygon.check on every part.
	 */
	public void check() {
		for (IGeometry g : geometries)
			((Polygon) g).check();
	}
}
