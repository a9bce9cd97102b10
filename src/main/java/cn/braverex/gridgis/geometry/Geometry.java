package cn.braverex.gridgis.geometry;

public abstract class Geometry implements IGeometry, java.io.Serializable {
	/**
	 * Hit tolerance of touches, in screen pixels.
	 */
	static final double TOLERANCE = 10;

	protected IEnvelope envelope;

	public IEnvelope getEnvelope() {
		if (envelope == null)
			recalcEnvelope();
		return envelope;
	}

	/**
	 * Plain geometries have no screen form of their own; the native ones supply it.
	 */
	public float[] getScreenPoints() {
		return null;
	}

	public float[] getScreenPointsWithRotate() {
		return null;
	}

	public float[] getScreenPointsWithFilter() {
		return null;
	}
}
