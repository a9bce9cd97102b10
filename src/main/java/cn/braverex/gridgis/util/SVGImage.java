/*
 * Parses an SVG document once into a flat list of shape objects whose coordinates are already
 * converted from viewBox units to the target size, then replays that list onto a Canvas. read
 * fixes the size and scale, walk descends the element tree and turns each supported element into
 * an SVGObject with inherited paint properties, and readPath splits path data into control points.
 * getPicture records the list once with the rotation and rate scaling, and getBitmap rasterises
 * that picture; both are built on first use and kept.
 */
package cn.braverex.gridgis.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An SVG picture read with the XML parser: the rect, line, circle, ellipse, path and text
 * elements (inside any groups) with their fill, stroke, stroke-width, stroke-linecap,
 * stroke-linejoin and stroke-dasharray, given as attributes or in style, inherited from the
 * parents. It is drawn scaled by rateX and rateY, rotated by angle degrees about its centre, with
 * originalColor drawn as replaceColor.
 */
public class SVGImage {
	/**
	 * Each match is one token: either a single letter (a path command) or a number with optional
	 * sign, decimal point and exponent. For example, "10-5" yields 10 and -5, and ".5.5" yields .5
	 * and .5.
	 */
	private static final Pattern NUMBER = Pattern.compile("[A-Za-z]|[-+]?(?:\\d*\\.\\d+|\\d+\\.?)(?:[eE][-+]?\\d+)?");

	public String fileName;
	private float rateX, rateY, angle;
	private int originalColor, replaceColor;
	private Vector objects = new Vector();
	/**
	 * Width and height in target pixels as read fills them, before rateX and rateY are applied.
	 */
	private float[] size = new float[2];
	private Picture picture;
	private Bitmap bitmap;

	public SVGImage(String path, float rateX, float rateY, float angle, int originalColor, int replaceColor) {
		this.fileName = path;
		try {
			FileInputStream in = new FileInputStream(path);
			init(in, rateX, rateY, angle, originalColor, replaceColor);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public SVGImage(InputStream in, float rateX, float rateY, float angle, int originalColor, int replaceColor) {
		init(in, rateX, rateY, angle, originalColor, replaceColor);
	}

	private void init(InputStream in, float rateX, float rateY, float angle, int originalColor, int replaceColor) {
		this.rateX = rateX;
		this.rateY = rateY;
		this.angle = angle;
		this.originalColor = originalColor;
		this.replaceColor = replaceColor;
		objects = read(in, 0, 0, size);
		// A failed parse leaves an empty list, so the image still draws, but as nothing.
		if (objects == null) objects = new Vector();
	}

	/**
	 * The elements of an SVG, scaled to width x height pixels (its own size where these are 0), or
	 * null when it cannot be read.
	 */
	public static SVGObject[] getSVGObjects(InputStream in, int width, int height) {
		Vector v = read(in, width, height, new float[2]);
		return v == null ? null : (SVGObject[]) v.toArray(new SVGObject[0]);
	}

	public float getWidth() {
		return size[0] * rateX;
	}

	public float getHeight() {
		return size[1] * rateY;
	}

	public float getRateX() {
		return rateX;
	}

	public float getRateY() {
		return rateY;
	}

	public float getAngle() {
		return angle;
	}

	public int getOriginalColor() {
		return originalColor;
	}

	public int getReplaceColor() {
		return replaceColor;
	}

	public Picture getPicture() {
		if (picture == null) {
			picture = new Picture();
			// The recording size is the scaled size rounded up. Rotation is about the centre of
			// that scaled box and is applied before the scale, so the angle acts in output pixels.
			Canvas canvas = picture.beginRecording((int) Math.ceil(getWidth()), (int) Math.ceil(getHeight()));
			canvas.rotate(angle, getWidth() / 2, getHeight() / 2);
			canvas.scale(rateX, rateY);
			for (int i = 0; i < objects.size(); i++)
				draw(canvas, (SVGObject) objects.get(i));
			picture.endRecording();
		}
		return picture;
	}

	public Bitmap getBitmap() {
		if (bitmap == null) {
			// Kept at least 1x1 because createBitmap rejects a zero size, which an unreadable file
			// would give, since its size stays 0.
			bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(getWidth())),
					Math.max(1, (int) Math.ceil(getHeight())), Bitmap.Config.ARGB_8888);
			new Canvas(bitmap).drawPicture(getPicture());
		}
		return bitmap;
	}

	private void draw(Canvas canvas, SVGObject o) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Only an exact ARGB match is replaced; a colour differing in alpha or any channel is
		// kept.
		paint.setColor(o.color == originalColor ? replaceColor : o.color);
		// paintType 0 fills and anything else strokes, so a shape is never both filled and
		// stroked.
		paint.setStyle(o.paintType == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
		paint.setStrokeWidth(o.strokeWidth);
		paint.setStrokeCap(o.strokeCap);
		paint.setStrokeJoin(o.strokeJoin);
		if (o.dash != null) paint.setPathEffect(new DashPathEffect(o.dash, 0));
		if (o instanceof SVGRect) {
			SVGRect r = (SVGRect) o;
			// A missing rx or ry takes the other's value, as in SVG; when both are 0 the corners
			// are square.
			canvas.drawRoundRect(new RectF(r.x, r.y, r.x + r.width, r.y + r.height), r.rx == 0 ? r.ry : r.rx, r.ry == 0 ? r.rx : r.ry, paint);
		} else if (o instanceof SVGLine) {
			SVGLine l = (SVGLine) o;
			canvas.drawLine(l.x1, l.y1, l.x2, l.y2, paint);
		} else if (o instanceof SVGCircle) {
			SVGCircle c = (SVGCircle) o;
			canvas.drawCircle(c.x, c.y, c.r, paint);
		} else if (o instanceof SVGEllipse) {
			SVGEllipse e = (SVGEllipse) o;
			canvas.drawOval(new RectF(e.x - e.rx, e.y - e.ry, e.x + e.rx, e.y + e.ry), paint);
		} else if (o instanceof SVGText) {
			SVGText t = (SVGText) o;
			paint.setTextSize(t.fontSize);
			canvas.drawText(t.text, t.x, t.y, paint);
		} else if (o instanceof SVGPath) {
			canvas.drawPath(toPath(((SVGPath) o).points), paint);
		}
	}

	/**
	 * Arcs are drawn as straight lines to their end point.
	 */
	private static Path toPath(Vector points) {
		Path path = new Path();
		// cx,cy is the current point and startX,startY the start of the subpath, used by Z.
		// lastX,lastY is the previous cubic's second control point, which S reflects; after any
		// other command it equals the current point, so S then uses the current point as its first
		// control point.
		float cx = 0, cy = 0, startX = 0, startY = 0, lastX = 0, lastY = 0;
		for (int i = 0; i < points.size(); i++) {
			SVGControlPoint p = (SVGControlPoint) points.get(i);
			boolean relative = Character.isLowerCase(p.type);
			// Relative commands add the current point; absolute ones add 0.
			float bx = relative ? cx : 0, by = relative ? cy : 0;
			switch (Character.toUpperCase(p.type)) {
			case 'M':
				cx = bx + p.x; cy = by + p.y; startX = cx; startY = cy;
				path.moveTo(cx, cy);
				break;
			case 'L':
			case 'A':
				cx = bx + p.x; cy = by + p.y;
				path.lineTo(cx, cy);
				break;
			case 'H':
				cx = bx + p.x;
				path.lineTo(cx, cy);
				break;
			case 'V':
				cy = by + p.y;
				path.lineTo(cx, cy);
				break;
			case 'C':
			case 'S': {
				// For S, the first control point is the previous second control point mirrored
				// through the current point. For example, current (10,10) and last (6,8) give
				// (14,12).
				float x1 = p.type == 'C' || p.type == 'c' ? bx + p.x1 : 2 * cx - lastX;
				float y1 = p.type == 'C' || p.type == 'c' ? by + p.y1 : 2 * cy - lastY;
				lastX = bx + p.x2; lastY = by + p.y2; cx = bx + p.x; cy = by + p.y;
				path.cubicTo(x1, y1, lastX, lastY, cx, cy);
				// continue skips the reset below, so lastX,lastY keep this curve's second control
				// point for a following S.
				continue;
			}
			case 'Z':
				path.close();
				cx = startX; cy = startY;
				break;
			}
			lastX = cx; lastY = cy;
		}
		return path;
	}

	private static Vector read(InputStream in, float width, float height, float[] size) {
		Vector out = new Vector();
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// a DOCTYPE's external DTD is not fetched
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Element svg = builder.parse(in).getDocumentElement();
			float[] box = numbers(svg.getAttribute("viewBox"));
			float w = number(svg.getAttribute("width")), h = number(svg.getAttribute("height"));
			// Without a usable viewBox, the width and height attributes serve as one starting at
			// 0,0.
			if (box.length < 4) box = new float[] { 0, 0, w, h };
			// The size comes from the requested size, then the width or height attribute, then the
			// viewBox. For example, a request of 0, no attribute and a viewBox of 0 0 24 24 give
			// 24.
			size[0] = width > 0 ? width : w > 0 ? w : box[2];
			size[1] = height > 0 ? height : h > 0 ? h : box[3];
			// Each axis scale maps viewBox units to the size: a viewBox width of 24 and a size of
			// 48 give 2, and a zero viewBox width keeps 1.
			walk(svg, out, box[0], box[1], box[2] > 0 ? size[0] / box[2] : 1, box[3] > 0 ? size[1] / box[3] : 1);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return out;
	}

	private static void walk(Element parent, Vector out, float vx, float vy, float sx, float sy) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) continue;
			Element e = (Element) n;
			// Any namespace prefix is dropped, so svg:rect counts as rect.
			String tag = e.getTagName().substring(e.getTagName().indexOf(':') + 1);
			SVGObject o;
			if (tag.equals("rect")) {
				SVGRect r = new SVGRect();
				r.x = (num(e, "x") - vx) * sx;
				r.y = (num(e, "y") - vy) * sy;
				r.width = num(e, "width") * sx;
				r.height = num(e, "height") * sy;
				r.rx = num(e, "rx") * sx;
				r.ry = num(e, "ry") * sy;
				o = r;
			} else if (tag.equals("line")) {
				SVGLine l = new SVGLine();
				l.x1 = (num(e, "x1") - vx) * sx;
				l.y1 = (num(e, "y1") - vy) * sy;
				l.x2 = (num(e, "x2") - vx) * sx;
				l.y2 = (num(e, "y2") - vy) * sy;
				o = l;
			} else if (tag.equals("circle")) {
				SVGCircle c = new SVGCircle();
				c.x = (num(e, "cx") - vx) * sx;
				c.y = (num(e, "cy") - vy) * sy;
				// A circle has one radius, so the two axis scales are averaged; stroke widths and
				// dashes are scaled the same way.
				c.r = num(e, "r") * (sx + sy) / 2;
				o = c;
			} else if (tag.equals("ellipse")) {
				SVGEllipse c = new SVGEllipse();
				c.x = (num(e, "cx") - vx) * sx;
				c.y = (num(e, "cy") - vy) * sy;
				c.rx = num(e, "rx") * sx;
				c.ry = num(e, "ry") * sy;
				o = c;
			} else if (tag.equals("text")) {
				SVGText t = new SVGText();
				t.x = (num(e, "x") - vx) * sx;
				t.y = (num(e, "y") - vy) * sy;
				String fs = style(e, "font-size");
				// A missing font-size defaults to 16 units before scaling by the vertical scale.
				t.fontSize = (fs == null ? 16 : number(fs)) * sy;
				t.text = e.getTextContent().trim();
				o = t;
			} else if (tag.equals("path")) {
				SVGPath p = new SVGPath();
				readPath(e.getAttribute("d"), p.points, vx, vy, sx, sy);
				o = p;
			} else {
				// Any other element is treated as a container, and its children are read with the
				// same offsets and scales.
				walk(e, out, vx, vy, sx, sy);
				continue;
			}
			String fill = style(e, "fill"), stroke = style(e, "stroke");
			// Lines are never filled. Other shapes fill unless fill is "none", so a shape with no
			// fill set is filled in black, which is SVG's default.
			boolean filled = !(o instanceof SVGLine) && !"none".equals(fill);
			o.paintType = filled ? 0 : 1;
			// Unfilled shapes take the stroke colour, or 0 when no stroke is given.
			o.color = filled ? color(fill) : stroke == null ? 0 : color(stroke);
			String sw = style(e, "stroke-width");
			o.strokeWidth = (sw == null ? 1 : number(sw)) * (sx + sy) / 2;
			// String.valueOf turns a missing property into "null", which falls through to BUTT
			// here and to MITER for the join.
			String cap = String.valueOf(style(e, "stroke-linecap"));
			o.strokeCap = cap.equals("round") ? Paint.Cap.ROUND : cap.equals("square") ? Paint.Cap.SQUARE : Paint.Cap.BUTT;
			String join = String.valueOf(style(e, "stroke-linejoin"));
			o.strokeJoin = join.equals("round") ? Paint.Join.ROUND : join.equals("bevel") ? Paint.Join.BEVEL : Paint.Join.MITER;
			float[] dash = numbers(style(e, "stroke-dasharray"));
			if (dash.length > 0) {
				// an odd list is repeated, as SVG does
				o.dash = new float[dash.length % 2 == 0 ? dash.length : dash.length * 2];
				for (int i = 0; i < o.dash.length; i++)
					o.dash[i] = dash[i % dash.length] * (sx + sy) / 2;
			}
			out.add(o);
		}
	}

	/**
	 * M L H V C S A Z, absolute or relative; the pairs after an M are lines.
	 */
	private static void readPath(String d, Vector points, float vx, float vy, float sx, float sy) {
		ArrayList tokens = new ArrayList();
		Matcher m = NUMBER.matcher(d);
		while (m.find()) tokens.add(m.group());
		char cmd = 0;
		int i = 0;
		while (i < tokens.size()) {
			String t = (String) tokens.get(i);
			// A letter starts a new command, and numbers that follow without a letter repeat the
			// last command.
			if (Character.isLetter(t.charAt(0))) {
				cmd = t.charAt(0);
				i++;
				if (cmd == 'Z' || cmd == 'z') points.add(new SVGControlPoint(cmd));
				continue;
			}
			// These are the argument counts per command. T and Q are counted but have no case
			// below, so their arguments are consumed and dropped.
			int n = "MLT".indexOf(Character.toUpperCase(cmd)) >= 0 ? 2 : "HV".indexOf(Character.toUpperCase(cmd)) >= 0 ? 1
					: "SQ".indexOf(Character.toUpperCase(cmd)) >= 0 ? 4 : cmd == 'C' || cmd == 'c' ? 6 : cmd == 'A' || cmd == 'a' ? 7 : 0;
			// An unknown command, or too few numbers left for this one, skips a single token and
			// tries again.
			if (n == 0 || i + n > tokens.size()) {
				i++;
				continue;
			}
			float[] a = new float[n];
			for (int k = 0; k < n; k++) a[k] = Float.parseFloat((String) tokens.get(i++));
			// Only absolute coordinates are shifted by the viewBox origin; relative ones are
			// offsets and are only scaled.
			float ox = Character.isUpperCase(cmd) ? vx : 0, oy = Character.isUpperCase(cmd) ? vy : 0;
			SVGControlPoint p = new SVGControlPoint(cmd);
			switch (Character.toUpperCase(cmd)) {
			case 'M':
			case 'L':
				p.x = (a[0] - ox) * sx; p.y = (a[1] - oy) * sy;
				break;
			case 'H':
				p.x = (a[0] - ox) * sx;
				break;
			case 'V':
				p.y = (a[0] - oy) * sy;
				break;
			case 'C':
				p.x1 = (a[0] - ox) * sx; p.y1 = (a[1] - oy) * sy;
				p.x2 = (a[2] - ox) * sx; p.y2 = (a[3] - oy) * sy;
				p.x = (a[4] - ox) * sx; p.y = (a[5] - oy) * sy;
				break;
			case 'S':
				p.x2 = (a[0] - ox) * sx; p.y2 = (a[1] - oy) * sy;
				p.x = (a[2] - ox) * sx; p.y = (a[3] - oy) * sy;
				break;
			case 'A':
				// The radii are scaled, but the rotation and the flags are kept as given.
				p.x1 = a[0] * sx; p.y1 = a[1] * sy; p.x2 = a[2];
				p.i1 = (int) a[3]; p.i2 = (int) a[4];
				p.x = (a[5] - ox) * sx; p.y = (a[6] - oy) * sy;
				break;
			default:
				continue;
			}
			points.add(p);
			// After a moveto, further pairs are linetos that keep the moveto's relative or
			// absolute case.
			if (cmd == 'M') cmd = 'L';
			else if (cmd == 'm') cmd = 'l';
		}
	}

	/**
	 * The attribute, or the property of the style attribute, of the element or its nearest parent
	 * that has it; null if none has.
	 */
	private static String style(Element e, String name) {
		for (Node n = e; n instanceof Element; n = n.getParentNode()) {
			Element el = (Element) n;
			// An attribute beats a style property on the same element, and the element beats its
			// parents.
			if (el.getAttribute(name).length() > 0) return el.getAttribute(name).trim();
			for (String s : el.getAttribute("style").split(";")) {
				int k = s.indexOf(':');
				if (k > 0 && s.substring(0, k).trim().equals(name)) return s.substring(k + 1).trim();
			}
		}
		return null;
	}

	private static float num(Element e, String name) {
		return number(e.getAttribute(name));
	}

	private static float number(String s) {
		float[] n = numbers(s);
		// Missing or non-numeric values read as 0, and "12px" gives 12.
		return n.length > 0 ? n[0] : 0;
	}

	private static float[] numbers(String s) {
		if (s == null) return new float[0];
		ArrayList list = new ArrayList();
		Matcher m = NUMBER.matcher(s);
		while (m.find())
			if (!Character.isLetter(m.group().charAt(0))) list.add(Float.valueOf(m.group()));
		float[] n = new float[list.size()];
		for (int i = 0; i < n.length; i++) n[i] = (Float) list.get(i);
		return n;
	}

	/**
	 * #rgb, #rrggbb, rgb(r,g,b) or a colour name; black when absent, 0 (transparent) for none.
	 */
	private static int color(String v) {
		if (v == null) return Color.BLACK;
		if (v.equals("none")) return 0;
		if (v.startsWith("rgb")) {
			float[] n = numbers(v);
			return n.length < 3 ? Color.BLACK : Color.rgb((int) n[0], (int) n[1], (int) n[2]);
		}
		// Short hex is doubled per digit, so #f80 becomes #ff8800.
		if (v.length() == 4 && v.charAt(0) == '#')
			v = "#" + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2) + v.charAt(3) + v.charAt(3);
		// Unknown names and malformed values fall back to black.
		try {
			return Color.parseColor(v);
		} catch (IllegalArgumentException e) {
			return Color.BLACK;
		}
	}
}
