package cn.braverex.gridgis.geometry;

/**
 * A geometry whose data lives behind a native handle.
 */
public interface IWrappedGeometry {
	void release();
}
