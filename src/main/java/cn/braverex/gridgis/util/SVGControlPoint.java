package cn.braverex.gridgis.util;

/**
 * One command of an SVG path. type is the command letter (lower case: relative). x,y is the end
 * point (H keeps only x, V only y); x1,y1 and x2,y2 are the control points of C, x2,y2 the one of
 * S. For A, x1,y1 are the radii, x2 the rotation, i1 the large-arc and i2 the sweep flag.
 */
public class SVGControlPoint {
	public char type;
	public float x, y, x1, y1, x2, y2;
	public int i1, i2;

	public SVGControlPoint(char type) {
		this.type = type;
	}
}
