/*
 * Polygon built over a native handle. The exterior ring and each interior ring are
 * NativeLinearRing wrappers around ring handles fetched from ShapeDatabase. The three-argument
 * shared constructor reads the polygon at the given index and serves multi-polygon members. The
 * envelope constructor reads polygon 0 and hands the envelope to the exterior ring. release frees
 * the handle only for a polygon that is not shared, and edits are ignored.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.ILinearRing;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.Polygon;

final class NativePolygon extends Polygon implements IWrappedGeometry {

	private long handle;
	private boolean shared;

	NativePolygon(long handle, int shapeIndex, boolean shared) {
		this.handle = handle;
		this.shared = true;
		long ringHandle = ShapeDatabase.getPolygonExtRing(handle, shapeIndex);
		exteriorRing = new NativeLinearRing(ringHandle);
		int ringCount = ShapeDatabase.getPolygonNumIntRing(handle, shapeIndex);
		// With no interior rings, interiorRings keeps its inherited value rather than becoming an
		// empty array.
		if (ringCount > 0) {
			interiorRings = new ILinearRing[ringCount];
			for (int i = 0; i < ringCount; ++i) {
				ringHandle = ShapeDatabase.getPolygonIntRing(handle,
						shapeIndex, i);
				interiorRings[i] = new NativeLinearRing(ringHandle);
			}
		}
	}
	
	/**
	 * shared stays false here, so this polygon owns the handle and its release frees it.
	 */
	NativePolygon(long handle, int shapeIndex, IEnvelope envelope) {
		this.handle = handle;
		long ringHandle = ShapeDatabase.getPolygonExtRing(handle, 0);
		exteriorRing = new NativeLinearRing(ringHandle, 0, envelope);
		int ringCount = ShapeDatabase.getPolygonNumIntRing(handle, 0);
		if (ringCount > 0) {
			interiorRings = new ILinearRing[ringCount];
			for (int i = 0; i < ringCount; ++i) {
				ringHandle = ShapeDatabase.getPolygonIntRing(handle, 0, i);
				interiorRings[i] = new NativeLinearRing(ringHandle);
			}
		}
	}

	public void release() {
		// A shared polygon never frees the handle, because its owner frees it.
		if (this.handle != 0 && !shared) {
			ShapeDatabase.releasePolygon(this.handle);
			this.handle = 0;
		}
	}

	@Override
	public float[] getScreenPoints() {
		return null;
	}

	@Override
	public void setExteriorRing(ILinearRing ring) {
	}

	@Override
	public void offset(double x, double y) {
	}

	@Override
	public void setInteriorRing(int index, ILinearRing ring) {
	}

	@Override
	protected void finalize() throws Throwable {
		this.release();
		super.finalize();
	}

	@Override
	public float[] getScreenPointsWithRotate() {
		return null;
	}

	@Override
	public float[] getScreenPointsWithFilter() {
		return null;
	}
}
