package cn.braverex.gridgis.display;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

import cn.braverex.gridgis.util.LineStyle;
import cn.braverex.gridgis.util.SVGImage;
import cn.braverex.gridgis.util.SVGLine;
import cn.braverex.gridgis.util.SVGObject;

/**
 * A line drawn as the strokes of an SVG file: each SVG line is one stroke, set aside from the
 * centre by its distance from the middle of the lines' height. Strokes in the original colour are
 * drawn in this symbol's colour.
 */
public class SVGLineSymbol extends LineSymbol {
	/** The SVG file's path. */
	public String fileName;
	private int originalColor;
	private LineStyle[] lineStyles;

	private SVGLineSymbol(String fileName, int originalColor, int replaceColor, LineStyle[] lineStyles) {
		super(0, replaceColor);
		this.fileName = fileName;
		this.originalColor = originalColor;
		this.lineStyles = lineStyles;
		for (LineStyle ls : lineStyles)
			width = Math.max(width, Math.abs(ls.offset) * 2 + ls.width);
	}

	public static SVGLineSymbol createFromLib(String svg, int originalColor, int replaceColor) {
		SVGObject[] objects = null;
		InputStream in = null;
		try {
			in = new FileInputStream(svg);
			objects = SVGImage.getSVGObjects(in, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		Vector<SVGLine> lines = new Vector<SVGLine>();
		float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
		for (int i = 0; objects != null && i < objects.length; i++)
			if (objects[i] instanceof SVGLine) {
				SVGLine l = (SVGLine) objects[i];
				lines.add(l);
				top = Math.min(top, l.y1);
				bottom = Math.max(bottom, l.y1);
			}
		LineStyle[] styles = new LineStyle[lines.size()];
		for (int i = 0; i < styles.length; i++) {
			SVGLine l = lines.get(i);
			styles[i] = new LineStyle();
			styles[i].color = l.color;
			styles[i].dash = l.dash;
			styles[i].width = l.strokeWidth;
			styles[i].offset = Math.round(l.y1 - (top + bottom) / 2);
		}
		return new SVGLineSymbol(svg, originalColor, replaceColor, styles);
	}

	public LineStyle[] getLineStyles() {
		return lineStyles;
	}

	public int getOriginalColor() {
		return originalColor;
	}
}
