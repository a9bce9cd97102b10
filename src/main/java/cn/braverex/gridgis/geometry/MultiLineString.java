/*
 * A collection of line parts with type code 12; its copies start with no envelope.
 */
package cn.braverex.gridgis.geometry;

public class MultiLineString extends GeometryCollection implements IMultiLineString {

	public MultiLineString(int count, IEnvelope env) {
		super(count, env);
	}

	public int getGeometryType() {
		return 12;
	}

	GeometryCollection create(int count) {
		return new MultiLineString(count, null);
	}
}
