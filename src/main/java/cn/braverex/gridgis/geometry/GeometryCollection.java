/*
 * Holds a fixed-size array of part geometries for the multi types. The envelope is either handed
 * in or built by recalcEnvelope from the parts. offset moves every part and the cached box
 * together, so the two stay in step without a recalculation.
 */
package cn.braverex.gridgis.geometry;

/**
 * What MultiPoint, MultiLineString and MultiPolygon share.
 */
abstract class GeometryCollection extends Geometry implements IClone {
	protected IGeometry[] geometries;

	GeometryCollection(int count, IEnvelope env) {
		geometries = new IGeometry[count];
		envelope = env;
	}

	public int getNumGeometries() {
		return geometries.length;
	}

	public IGeometry getGeometry(int i) {
		return geometries[i];
	}

	public void setGeometry(int i, IGeometry g) {
		geometries[i] = g;
	}

	public void recalcEnvelope() {
		// The inverted start box lets the first part's envelope replace it, and with no parts it
		// stays inverted. Each part is recalculated before it is merged, so an out-of-date part
		// box cannot leak into the result.
		Envelope env = new Envelope(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);
		for (IGeometry g : geometries) {
			g.recalcEnvelope();
			env.union(g.getEnvelope());
		}
		envelope = env;
	}

	public void offset(double dx, double dy) {
		for (IGeometry g : geometries)
			g.offset(dx, dy);
		if (envelope != null)
			envelope.offset(dx, dy);
	}

	abstract GeometryCollection create(int count);

	/**
	 * The copy gets a null envelope from create, and getEnvelope rebuilds it on first use. Every
	 * part must implement IClone, or the cast fails.
	 */
	public Object Clone() {
		GeometryCollection c = create(geometries.length);
		for (int i = 0; i < geometries.length; i++)
			c.geometries[i] = (IGeometry) ((IClone) geometries[i]).Clone();
		return c;
	}
}
