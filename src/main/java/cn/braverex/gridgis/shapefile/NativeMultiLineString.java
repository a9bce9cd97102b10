/*
 * Multi-line string whose parts are NativeLineString wrappers built over one native handle, one
 * per part index. The envelope is merged from each part's native envelope on first use and cached.
 * release frees the handle once and finalize calls it. The edit and screen-point methods do
 * nothing or return null.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.MultiLineString;

final class NativeMultiLineString extends MultiLineString implements
		IWrappedGeometry {

	private long handle;

	NativeMultiLineString(long handle, int lineCount, IEnvelope envelope) {
		super(lineCount, envelope);
		this.handle = handle;
		for (int i = 0; i < lineCount; ++i) {
			// Each part reads its own part index i through the same handle this object holds.
			geometries[i] = new NativeLineString(handle, i, true);
		}
	}

	public void release() {
		if (this.handle != 0) {
			// Zeroing the handle makes a repeated release, such as the one from finalize, do
			// nothing.
			ShapeDatabase.releaseLineString(this.handle);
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
			// Merges the envelopes of all parts and caches the result.
			double[] v = ShapeDatabase.getLineStringEnvelope(this.handle, 0);
			double minX = v[0], minY = v[1], maxX = v[2], maxY = v[3];
			// Widens the bounds part by part. For example, parts (0,0,2,1) and (1,-1,3,0) as
			// {minX,minY,maxX,maxY} merge to (0,-1,3,1).
			for (int i = 1; i < geometries.length; ++i) {
				double[] p = ShapeDatabase.getLineStringEnvelope(this.handle, i);
				minX = Math.min(minX, p[0]);
				minY = Math.min(minY, p[1]);
				maxX = Math.max(maxX, p[2]);
				maxY = Math.max(maxY, p[3]);
			}
			// Arguments follow the constructor's (xMin, xMax, yMin, yMax) order.
			this.envelope = new Envelope(minX, maxX, minY, maxY);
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
