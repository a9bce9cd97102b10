/*
 * Parses a GML byte buffer with DOM and turns each feature under featureMember, featureMembers or
 * member into a Feature with string values and a gridgis geometry. readAllGML3 walks the members
 * and readFeature builds each feature, creating its type's class the first time the type appears.
 * readGeometry converts the geometry recursively, and coords collects its numbers. Features are
 * gathered per type during a call and are handed to their classes only after the whole document is
 * read.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILinearRing;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a GML 3 FeatureCollection into one feature class per feature type. Field names come from
 * the first feature of a type. gml:pos and gml:posList are read y first, as the WFS handlers of
 * this package read them; GML 2 gml:coordinates are read x first.
 */
public class GMLReader {
	/** Feature classes (IFeatureClass) by feature type name, in no particular order. */
	public Hashtable fClasses = new Hashtable();
	/**
	 * Only the first len bytes of buf are parsed.
	 */
	private byte[] buf;
	private int len;

	public static final class DomUtil {
		/** First child element of n, or null. */
		public static Node firstElement(Node n) {
			Node c = n.getFirstChild();
			// Skips text, comments and other non-element nodes, such as the whitespace between
			// tags.
			while (c != null && c.getNodeType() != Node.ELEMENT_NODE)
				c = c.getNextSibling();
			return c;
		}

		/** The next element after n among its siblings, or null. */
		public static Node nextElement(Node n) {
			Node c = n.getNextSibling();
			while (c != null && c.getNodeType() != Node.ELEMENT_NODE)
				c = c.getNextSibling();
			return c;
		}

		public static Node firstChildElement(Node n) {
			return firstElement(n);
		}

		public static Node nextSiblingElement(Node n) {
			return nextElement(n);
		}
	}

	public GMLReader(byte[] buf, int len) {
		this.buf = buf;
		this.len = len;
	}

	/** Returns false when the bytes are no XML. */
	public boolean readAllGML3() {
		Element root;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// reject DTDs so that external entities are never resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception ignored) {
				// the parser does not support this feature
			}
			root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(buf, 0, len)).getDocumentElement();
		} catch (Exception e) {
			return false;
		}
		Hashtable features = new Hashtable();
		for (Node m = DomUtil.firstElement(root); m != null; m = DomUtil.nextElement(m)) {
			String name = local(m);
			// Each child element of a member element is read as a feature, so featureMembers can
			// yield several features.
			if (!name.equals("featureMember") && !name.equals("featureMembers") && !name.equals("member"))
				continue;
			for (Node f = DomUtil.firstElement(m); f != null; f = DomUtil.nextElement(f))
				readFeature(f, features);
		}
		java.util.Enumeration e = features.keys();
		while (e.hasMoreElements()) {
			String type = (String)e.nextElement();
			((FeatureClass)fClasses.get(type)).addFeatures((Vector)features.get(type));
		}
		return true;
	}

	private void readFeature(Node f, Hashtable features) {
		Feature feature = new Feature(null, null, 0);
		String id = ((Element)f).getAttribute("gml:id");
		if (id.length() == 0)
			id = ((Element)f).getAttribute("fid");
		// The oid is the number after the last dot, so roads.42 gives 42; with no dot, or with a
		// tail that is not a number, the oid stays as constructed.
		int dot = id.lastIndexOf('.');
		if (dot != -1) {
			try {
				feature.setOid(Integer.parseInt(id.substring(dot + 1)));
			} catch (NumberFormatException ex) {
			}
		}
		Vector names = new Vector(), values = new Vector();
		IGeometry shape = null;
		for (Node p = DomUtil.firstElement(f); p != null; p = DomUtil.nextElement(p)) {
			Node g = DomUtil.firstElement(p);
			// Properties named with the literal gml: prefix, such as gml:boundedBy, are skipped.
			if (p.getNodeName().startsWith("gml:"))
				continue;
			// A property whose first child element has the gml: prefix is the geometry; if there
			// are several, the last one wins, and it adds no field.
			if (g != null && g.getNodeName().startsWith("gml:")) {
				shape = readGeometry(g);
			} else {
				names.addElement(local(p));
				values.addElement(p.getTextContent());
			}
		}
		// Values are stored by position only, so later features of a type must list their
		// properties in the same order as the first feature did.
		String[] vs = new String[values.size()];
		values.copyInto(vs);
		feature.setValues(vs);
		feature.setShape(shape);
		String type = f.getNodeName();
		if (!fClasses.containsKey(type)) {
			String[] ns = new String[names.size()];
			names.copyInto(ns);
			int t = shape == null ? 0 : shape.getGeometryType();
			// Field names and geometry type come from the first feature of the type. Type 8 is
			// stored as 1, 10 as 5 and 12 as 3, other types unchanged, and 0 when there is no
			// geometry.
			fClasses.put(type, new FeatureClass(ns, t == 8 ? 1 : t == 10 ? 5 : t == 12 ? 3 : t));
			features.put(type, new Vector());
		}
		((Vector)features.get(type)).addElement(feature);
	}

	private static String local(Node n) {
		String s = n.getNodeName();
		return s.substring(s.indexOf(':') + 1);
	}

	private static IGeometry readGeometry(Node g) {
		String kind = local(g);
		if (kind.equals("Point")) {
			double[] xy = coords(g);
			return new Point(xy[0], xy[1]);
		}
		if (kind.equals("LineString") || kind.equals("Curve"))
			return new LineString(coords(g));
		if (kind.equals("Polygon") || kind.equals("Surface")) {
			Polygon pg = null;
			Vector holes = new Vector();
			// Each boundary holds one ring: exterior, or GML 2 outerBoundaryIs, sets the shell,
			// and any other boundary becomes a hole.
			for (Node b = first(g); b != null; b = DomUtil.nextElement(b)) {
				LinearRing r = new LinearRing(coords(b));
				String bn = local(b);
				if (bn.equals("exterior") || bn.equals("outerBoundaryIs"))
					pg = new Polygon(r);
				else
					holes.addElement(r);
			}
			if (holes.size() > 0) {
				ILinearRing[] rs = new ILinearRing[holes.size()];
				holes.copyInto(rs);
				pg.setInteriorRings(rs);
			}
			return pg;
		}
		// Multi geometries keep their members inside wrapper elements, so each child of each
		// wrapper is read recursively, including plural wrappers that hold several members.
		Vector parts = new Vector();
		for (Node m = DomUtil.firstElement(g); m != null; m = DomUtil.nextElement(m))
			for (Node p = DomUtil.firstElement(m); p != null; p = DomUtil.nextElement(p))
				parts.addElement(readGeometry(p));
		if (kind.equals("MultiPoint")) {
			MultiPoint mp = new MultiPoint(parts.size(), null);
			for (int i = 0; i < parts.size(); i++)
				mp.setGeometry(i, (IGeometry)parts.get(i));
			return mp;
		}
		if (kind.equals("MultiLineString") || kind.equals("MultiCurve")) {
			MultiLineString ml = new MultiLineString(parts.size(), null);
			for (int i = 0; i < parts.size(); i++)
				ml.setGeometry(i, (IGeometry)parts.get(i));
			return ml;
		}
		if (kind.equals("MultiPolygon") || kind.equals("MultiSurface")) {
			MultiPolygon mp = new MultiPolygon(parts.size(), null);
			for (int i = 0; i < parts.size(); i++)
				mp.setGeometry(i, (IGeometry)parts.get(i));
			return mp;
		}
		return null;
	}

	/** A Surface keeps its rings under patches/PolygonPatch; a Polygon holds them itself. */
	private static Node first(Node g) {
		Node b = DomUtil.firstElement(g);
		// For a Surface this descends to the first boundary of the first PolygonPatch, so only
		// that patch is read.
		if (b != null && local(b).equals("patches"))
			b = DomUtil.firstElement(DomUtil.firstElement(b));
		return b;
	}

	/** The x,y pairs of the first pos, posList or coordinates found under n. */
	private static double[] coords(Node n) {
		Element e = (Element)n;
		Vector xy = new Vector();
		// getElementsByTagName searches all descendants, and a posList anywhere below n wins over
		// pos elements.
		org.w3c.dom.NodeList list = e.getElementsByTagName("gml:posList");
		if (list.getLength() == 0)
			list = e.getElementsByTagName("gml:pos");
		if (list.getLength() > 0) {
			for (int k = 0; k < list.getLength(); k++) {
				Element pe = (Element)list.item(k);
				// Without srsDimension, positions have two numbers each. Example: "10 20 5 11 21
				// 6" with dimension 3 gives 20,10,21,11, with each z skipped.
				int dim = pe.getAttribute("srsDimension").length() > 0 ? Integer.parseInt(pe.getAttribute("srsDimension")) : 2;
				String[] t = pe.getTextContent().trim().split("\\s+");
				for (int i = 0; i + 1 < t.length; i += dim) {
					xy.addElement(t[i + 1]);
					xy.addElement(t[i]);
				}
			}
		} else {
			list = e.getElementsByTagName("gml:coordinates");
			// GML 2 text is split on blanks and commas: "1,2 3,4" gives the pairs 1,2 and 3,4.
			String[] t = list.item(0).getTextContent().trim().split("[\\s,]+");
			for (int i = 0; i + 1 < t.length; i += 2) {
				xy.addElement(t[i]);
				xy.addElement(t[i + 1]);
			}
		}
		double[] d = new double[xy.size()];
		for (int i = 0; i < d.length; i++)
			d[i] = Double.parseDouble((String)xy.get(i));
		return d;
	}
}
