package cn.braverex.gridgis.geometry;

/**
 * Deep copy.
 */
public interface IClone {
	Object Clone();
}
