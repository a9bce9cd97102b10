package cn.braverex.gridgis.geometry;

public interface ILinearRing extends ILineString {
	boolean isCCW();

	/**
	 * The ring's vertices as a plain line string.
	 */
	LineString toLineRing();
}
