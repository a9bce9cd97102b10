package cn.braverex.gridgis.util;

/**
 * An SVG ellipse: centre x,y and radii rx, ry.
 */
public class SVGEllipse extends SVGObject {
	public float x, y, rx, ry;
}
