package cn.braverex.gridgis.util;

/**
 * One stroke of a line symbol: offset 0 is the centre stroke, otherwise a parallel stroke that
 * many pixels aside, paired with friendStyle on the other side.
 */
public class LineStyle {
	public int color;
	public float[] dash;
	public float width;
	public int offset;
	public LineStyle friendStyle;
}
