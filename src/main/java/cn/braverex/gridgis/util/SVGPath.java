package cn.braverex.gridgis.util;

import java.util.Vector;

/**
 * An SVG path: its commands in order, one SVGControlPoint each.
 */
public class SVGPath extends SVGObject {
	public Vector points = new Vector();
}
