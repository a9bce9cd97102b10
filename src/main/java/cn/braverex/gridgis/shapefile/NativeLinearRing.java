/*
 * Linear ring whose coordinates live behind a native handle. Counts, points, envelopes and screen
 * points are read through static ShapeDatabase calls keyed by the handle and lineIndex; where the
 * inherited points array is set, point reads come from that array instead. Edit methods are
 * overridden to do nothing. release frees the handle once, and finalize calls it as a last resort.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.LinearRing;

final class NativeLinearRing extends LinearRing implements IWrappedGeometry {

	private long handle;
	private int lineIndex;

	NativeLinearRing(long handle) {
		this.handle = handle;
	}
	
	NativeLinearRing(long handle, int lineIndex, IEnvelope envelope) {
		this.handle = handle;
		this.lineIndex = 0;
		this.envelope = envelope;
	}

	/**
	 * Zeroing the handle makes later calls harmless, so an explicit release followed by finalize
	 * frees the handle only once.
	 */
	public void release() {
		if (this.handle != 0) {
			ShapeDatabase.releaseLinearRing(this.handle);
			this.handle = 0;
		}
	}

	public IPoint getEndPoint() {
		if (this.points != null) {
			return super.getEndPoint();
		} else {
			// Returns the shared pt2 object, so a later read that fills pt2 overwrites the value
			// the caller holds.
			double[] p = ShapeDatabase.getLineStringEndPoint(this.handle, this.lineIndex);
			pt2.setX(p[0]);
			pt2.setY(p[1]);
			return pt2;
		}
		
	}
	
	public IEnvelope getEnvelope() {
		if (this.envelope == null) {
			double[] v = ShapeDatabase.getLineStringEnvelope(this.handle, this.lineIndex);
			// The native array comes as {minX, minY, maxX, maxY} and is reordered into the
			// Envelope constructor's (xMin, xMax, yMin, yMax) order. The result is cached until
			// the envelope is replaced.
			this.envelope = new Envelope(v[0], v[2], v[1], v[3]);
		}
		return this.envelope;
	}

	// 返回第一个点
	public IPoint getStartPoint() {
		if (this.points != null) {
			return super.getStartPoint();
		} else {
			double[] p = ShapeDatabase.getLineStringStartPoint(this.handle, this.lineIndex);
			pt.setX(p[0]);
			pt.setY(p[1]);
			return pt;
		}
	}

	@Override
	public int getNumPoints() {
		// Always asks the native side, even when a local points array is set.
		return ShapeDatabase.getLineStringNumPoints(this.handle, this.lineIndex);
	}

	@Override
	public IPoint getPoint(int index) {
		if (this.points != null) {
			return super.getPoint(index);
		} else {
			double[] p = ShapeDatabase.getLineStringPoint(this.handle, this.lineIndex, index);
			// Alternates between the two shared points, so two calls in a row (for example, both
			// ends of a segment) return distinct objects. A third call overwrites the first
			// result.
			if (this.flag) {
				pt.setX(p[0]);
				pt.setY(p[1]);
				flag = !flag;
				return pt;
			} else {
				pt2.setX(p[0]);
				pt2.setY(p[1]);
				flag = !flag;
				return pt2;
			}
		}
	}

	@Override
	public void getPoint(int index, IPoint point) {
		if (this.points != null) {
			super.getPoint(index, point);
		} else {
			double[] p = ShapeDatabase.getLineStringPoint(this.handle, this.lineIndex, index);
			point.setX(p[0]);
			point.setY(p[1]);
		}
	}

	@Override
	public double[] getPoints() {
		if (this.points != null) {
			return this.points;
		} else {
			// Each call fetches a new array from the native side; nothing is cached.
			return ShapeDatabase.getLineStringPoints(this.handle, this.lineIndex);
		}
	}

	/**
	 * Offsetting and the point edits below leave the native data unchanged, and removePoint
	 * reports false.
	 */
	@Override
	public void offset(double x, double y) {
	}

	@Override
	public boolean removePoint(int index) {
		return false;
	}

	@Override
	public void addPoint(int index, double x, double y) {
	}

	@Override
	public void setPoint(int index, IPoint point) {
	}

	@Override
	public void setPoints(IPoint[] points) {
	}

	@Override
	public float[] getScreenPoints() {
		return ShapeDatabase.getLineStringScreenPointsDefault(this.handle, this.lineIndex);
	}

	@Override
	protected void finalize() throws Throwable {
		this.release();
		super.finalize();
	}

	@Override
	public float[] getScreenPointsWithRotate() {
		return ShapeDatabase.getLineStringScreenPointsRotated(this.handle, this.lineIndex);
	}
	
	@Override
	public float[] getScreenPointsWithFilter() {
		return null;
	}
	
}
