package cn.braverex.gridgis.geometry;

public interface ISpatialRelation {
	/**
	 * Hit test in screen pixels: both this geometry and p are in screen coordinates.
	 */
	boolean touches(Point p);
}
