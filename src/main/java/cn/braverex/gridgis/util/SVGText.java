package cn.braverex.gridgis.util;

/**
 * An SVG text: its baseline start x,y, font size and content; drawn filled with color.
 */
public class SVGText extends SVGObject {
	public float x, y, fontSize;
	public String text;
}
