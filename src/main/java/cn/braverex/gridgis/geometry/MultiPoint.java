/*
 * A collection of point parts with type code 8; its copies start without an envelope.
 */
package cn.braverex.gridgis.geometry;

public class MultiPoint extends GeometryCollection implements IMultiPoint {

	public MultiPoint(int count, IEnvelope env) {
		super(count, env);
	}

	public int getGeometryType() {
		return 8;
	}

	GeometryCollection create(int count) {
		return new MultiPoint(count, null);
	}
}
