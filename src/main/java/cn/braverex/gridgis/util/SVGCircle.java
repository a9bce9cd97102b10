package cn.braverex.gridgis.util;

/**
 * An SVG circle: centre x,y and radius r.
 */
public class SVGCircle extends SVGObject {
	public float x, y, r;
}
