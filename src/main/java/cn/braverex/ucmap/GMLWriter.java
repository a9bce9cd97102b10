/*
 * Serializes gridgis geometries and features into GML 3 text. The geometry overload of toGML3
 * passes its work to the recursive write, which picks the output by the geometry's runtime class.
 * Points become one gml:pos. Polygons write an exterior ring and then each interior ring as a
 * gml:LinearRing with a posList. Multi-geometries write each member by recursing with an empty
 * srs. The feature overload writes one element per field name and calls the geometry overload for
 * the shape field. Every coordinate pair goes through coord, which applies the swap order.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILinearRing;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;

import java.util.Vector;

/**
 * Writes geometries and features as GML 3 for WFS filters and transactions. Coordinates go x
 * first, or y first when swap is set.
 */
public final class GMLWriter {

	/**
	 * type is the caller's geometry code (the layer's type); the geometry is written as the kind
	 * it is.
	 */
	public static String toGML3(IGeometry g, String srs, int type, boolean swap) {
		StringBuilder sb = new StringBuilder();
		// The srsName attribute text is built once and passed down. A null srs gives an empty
		// string, so no attribute is written; a code such as EPSG:4326 gives `
		// srsName="EPSG:4326"`.
		write(sb, g, srs == null ? "" : String.format(" srsName=\"%s\"", srs), swap);
		return sb.toString();
	}

	/**
	 * The feature's properties in the order of fieldNames; the shape field holds the geometry and
	 * is appended when fieldNames lacks it. Null values are left out.
	 */
	public static String toGML3(Vector fieldNames, IFeature f, String shapeField, String srs, int type, boolean swap) {
		StringBuilder sb = new StringBuilder();
		String[] values = f.getValues();
		boolean shapeDone = false;
		// A null fieldNames gives zero loop passes, so only the trailing shape element, if the
		// feature has a shape, is written.
		int n = fieldNames == null ? 0 : fieldNames.size();
		for (int i = 0; i < n; i++) {
			String name = (String)fieldNames.get(i);
			// Values are indexed by position in fieldNames, so getValues must follow the same
			// order. An index past the end of the values array is skipped rather than failing.
			if (name.equals(shapeField)) {
				sb.append('<').append(name).append('>').append(toGML3(f.getShape(), srs, type, swap)).append("</").append(name).append('>');
				shapeDone = true;
			} else if (values != null && i < values.length && values[i] != null) {
				// escape replaces & first. Doing it after < or > would turn each new &lt; or &gt;
				// into &amp;lt; or &amp;gt;.
				sb.append('<').append(name).append('>').append(escape(values[i])).append("</").append(name).append('>');
			}
		}
		if (!shapeDone && f.getShape() != null)
			sb.append('<').append(shapeField).append('>').append(toGML3(f.getShape(), srs, type, swap)).append("</").append(shapeField).append('>');
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void write(StringBuilder sb, IGeometry g, String srs, boolean swap) {
		if (g instanceof Point) {
			Point p = (Point)g;
			sb.append("<gml:Point").append(srs).append("><gml:pos>");
			coord(sb, p.getX(), p.getY(), swap);
			sb.append("</gml:pos></gml:Point>");
		} else if (g instanceof IPolygon) {
			IPolygon pg = (IPolygon)g;
			sb.append("<gml:Polygon").append(srs).append("><gml:exterior>");
			ring(sb, pg.getExteriorRing(), swap);
			sb.append("</gml:exterior>");
			for (int i = 0; i < pg.getNumInteriorRing(); i++) {
				sb.append("<gml:interior>");
				ring(sb, pg.getInteriorRing(i), swap);
				sb.append("</gml:interior>");
			}
			sb.append("</gml:Polygon>");
		} else if (g instanceof MultiPoint) {
			MultiPoint m = (MultiPoint)g;
			sb.append("<gml:MultiPoint").append(srs).append('>');
			for (int i = 0; i < m.getNumGeometries(); i++) {
				sb.append("<gml:pointMember>");
				// Members get "" so that srsName appears only on the outer Multi element, not on
				// each member.
				write(sb, m.getGeometry(i), "", swap);
				sb.append("</gml:pointMember>");
			}
			sb.append("</gml:MultiPoint>");
		} else if (g instanceof MultiLineString) {
			MultiLineString m = (MultiLineString)g;
			sb.append("<gml:MultiCurve").append(srs).append('>');
			for (int i = 0; i < m.getNumGeometries(); i++) {
				sb.append("<gml:curveMember>");
				write(sb, m.getGeometry(i), "", swap);
				sb.append("</gml:curveMember>");
			}
			sb.append("</gml:MultiCurve>");
		} else if (g instanceof MultiPolygon) {
			MultiPolygon m = (MultiPolygon)g;
			sb.append("<gml:MultiSurface").append(srs).append('>');
			for (int i = 0; i < m.getNumGeometries(); i++) {
				sb.append("<gml:surfaceMember>");
				write(sb, m.getGeometry(i), "", swap);
				sb.append("</gml:surfaceMember>");
			}
			sb.append("</gml:MultiSurface>");
		} else if (g instanceof LineString) {
			sb.append("<gml:LineString").append(srs).append('>');
			posList(sb, (LineString)g, swap);
			sb.append("</gml:LineString>");
		}
	}

	private static void ring(StringBuilder sb, ILinearRing r, boolean swap) {
		sb.append("<gml:LinearRing>");
		// The ring must be a LineString at runtime; any other ILinearRing implementation throws
		// ClassCastException here.
		posList(sb, (LineString)r, swap);
		sb.append("</gml:LinearRing>");
	}

	private static void posList(StringBuilder sb, LineString l, boolean swap) {
		// getPoints is read as interleaved x,y pairs, and only the first getNumPoints pairs are
		// written. For n=2 and xy {1,2,3,4,9,9}, the output is "1.0 2.0 3.0 4.0".
		double[] xy = l.getPoints();
		int n = l.getNumPoints();
		sb.append("<gml:posList>");
		for (int i = 0; i < n; i++) {
			if (i > 0)
				sb.append(' ');
			coord(sb, xy[2 * i], xy[2 * i + 1], swap);
		}
		sb.append("</gml:posList>");
	}

	private static void coord(StringBuilder sb, double x, double y, boolean swap) {
		// Doubles are appended in Double.toString form; with swap, x=116.4 and y=39.9 give "39.9
		// 116.4".
		sb.append(swap ? y : x).append(' ').append(swap ? x : y);
	}
}
