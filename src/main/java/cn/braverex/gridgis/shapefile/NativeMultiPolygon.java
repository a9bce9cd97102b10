/*
 * Multi-polygon whose members are NativePolygon wrappers built over one shared native handle, one
 * per polygon index. This object frees the handle in release, once, and finalize calls it. The
 * envelope is built on first use by uniting the members' envelopes. Edits are ignored, and the
 * screen-point methods return null.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.MultiPolygon;

final class NativeMultiPolygon extends MultiPolygon implements IWrappedGeometry {

	private long handle;

	NativeMultiPolygon(long handle, int polyCount, IEnvelope envelope) {
		super(polyCount, envelope);
		this.handle = handle;
		for (int i = 0; i < polyCount; ++i) {
			// Members are built as shared, so their own release leaves the handle for this object
			// to free.
			geometries[i] = new NativePolygon(handle, i, true);
		}
	}

	public void release() {
		if (this.handle != 0) {
			// Zeroing the handle makes a repeated release, such as the one from finalize, do
			// nothing.
			ShapeDatabase.releasePolygon(this.handle);
			this.handle = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		this.release();
		super.finalize();
	}

	@Override
	public float[] getScreenPoints() {
		return null;
	}

	@Override
	public float[] getScreenPointsWithRotate() {
		return null;
	}

	@Override
	public void offset(double x, double y) {
	}

	@Override
	public IEnvelope getEnvelope() {
		if (this.envelope == null) {
			// Merges the envelopes of all polygons (their exterior rings) and caches the result.
			IEnvelope e = geometries[0].getEnvelope();
			// Union is applied to this new copy, so the first member's own envelope object is not
			// changed by merging.
			this.envelope = new Envelope(e.getXMin(), e.getXMax(), e.getYMin(), e.getYMax());
			for (int i = 1; i < geometries.length; ++i) {
				this.envelope.union(geometries[i].getEnvelope());
			}
		}
		return this.envelope;
	}

	@Override
	public void setGeometry(int index, IGeometry geometry) {

	}

	@Override
	public float[] getScreenPointsWithFilter() {
		return null;
	}
}
