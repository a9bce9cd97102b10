package cn.braverex.gridgis.util;

import android.graphics.Paint;

/**
 * One drawable element read from an SVG file, with the paint it is drawn with. paintType 0 fills
 * the shape with color, any other value strokes it.
 */
public abstract class SVGObject {
	public int paintType;
	public int color;
	public float strokeWidth;
	public Paint.Cap strokeCap;
	public Paint.Join strokeJoin;
	public float[] dash;
}
