/*
 * Keeps one in-memory store, the types map, where each declared type holds its own feature list
 * and an id counter starting at 1. Every request comes through answer, which is synchronized, as
 * are declare and add, so one lock covers the whole store. A request with a body is parsed as XML
 * and goes to transaction or getFeature, and a request without one is routed by its request
 * parameter. Filters are checked one feature at a time by eval. Geometry is read from GML by
 * geometry and coords and written back by gml and posList. A type must be declared before features
 * are added to it or requested.
 */
package cn.braverex.stubs;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for a WFS server (1.1.0, and 2.0.0 paging) with WMS GetFeatureInfo, over a small
 * feature store filled by declare/add and by Insert transactions. It answers DescribeFeatureType,
 * GetFeature (POST with an ogc:Filter of BBOX, spatial, comparison, And/Or/Not and FeatureId
 * parts; GET 2.0.0 with bbox, count and startIndex), GetFeatureWithLock, Transaction
 * Insert/Update/Delete and GetFeatureInfo. Coordinates in requests are read x first; gml:pos and
 * gml:posList in answers are written y first, as the client's WFS handlers read them. Feature
 * types are keyed by their name without prefix; answers name feature elements as asked.
 */
public class WfsStub extends StubServer {
	static final String NS = "xmlns:wfs=\"http://www.opengis.net/wfs\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:ogc=\"http://www.opengis.net/ogc\"";
	private final GeometryFactory gf = new GeometryFactory();

	public static class Feature {
		public int id;
		public Map<String, String> values = new LinkedHashMap<>();
		public Geometry geom;
	}

	public static class Type {
		String geomField, kind;
		List<String> fields = new ArrayList<>();
		public final List<Feature> features = new ArrayList<>();
		int next = 1;
	}

	public final Map<String, Type> types = new LinkedHashMap<>();

	public WfsStub() throws java.io.IOException {
		super();
	}

	/** kind is Point, MultiPoint, LineString, MultiLineString, Polygon or MultiPolygon. */
	public synchronized void declare(String type, String geomField, String kind, String... fields) {
		Type t = new Type();
		t.geomField = geomField;
		t.kind = kind;
		t.fields.addAll(List.of(fields));
		types.put(type, t);
	}

	/** Adds a feature with geometry given as GML (x first) and the values of the declared fields. */
	public synchronized Feature add(String type, String gml, String... values) throws Exception {
		Type t = types.get(type);
		Feature f = new Feature();
		f.id = t.next++;
		f.geom = geometry(dom("<g " + NS + ">" + gml + "</g>"));
		for (int i = 0; i < values.length; i++)
			f.values.put(t.fields.get(i), values[i]);
		t.features.add(f);
		return f;
	}

	static String local(Node n) {
		String s = n.getNodeName();
		return s.substring(s.indexOf(':') + 1);
	}

	static Element dom(String s) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	static List<Element> children(Node n) {
		List<Element> l = new ArrayList<>();
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element)
				l.add((Element)c);
		return l;
	}

	static Element child(Node n, String name) {
		for (Element e : children(n))
			if (local(e).equals(name))
				return e;
		return null;
	}

	@Override
	protected synchronized Object[] answer(String path, Map<String, String> q, String body) throws Exception {
		if (!body.isEmpty()) {
			Element root = dom(body);
			// Any POST root other than Transaction is answered as a plain GetFeature, so
			// GetFeatureWithLock takes no lock and its collection has no lockId, unlike a WFS
			// server, which returns one.
			return xml(local(root).equals("Transaction") ? transaction(root) : getFeature(root));
		}
		String req = q.getOrDefault("request", "");
		if (req.equalsIgnoreCase("DescribeFeatureType"))
			return xml(describe(q.get("typename")));
		if (req.equalsIgnoreCase("GetFeatureInfo"))
			return xml(featureInfo(q));
		String typeName = q.containsKey("typenames") ? q.get("typenames") : q.get("typename");
		List<Feature> hits = new ArrayList<>();
		Type t = type(typeName);
		if (q.containsKey("filter")) {
			for (Feature f : t.features)
				if (eval(children(dom(q.get("filter"))).get(0), f, t))
					hits.add(f);
		} else {
			String[] b = q.get("bbox").split(",");
			Envelope env = new Envelope(Double.parseDouble(b[0]), Double.parseDouble(b[2]), Double.parseDouble(b[1]), Double.parseDouble(b[3]));
			for (Feature f : t.features)
				if (env.intersects(f.geom.getEnvelopeInternal()))
					hits.add(f);
		}
		int start = Integer.parseInt(q.getOrDefault("startindex", "0"));
		int count = Integer.parseInt(q.getOrDefault("count", q.getOrDefault("maxfeatures", "1000000")));
		List<Feature> page = hits.subList(Math.min(start, hits.size()), Math.min(start + count, hits.size()));
		StringBuilder sb = new StringBuilder("<wfs:FeatureCollection " + NS + " numberMatched=\"" + hits.size() + "\" numberReturned=\"" + page.size() + "\">");
		for (Feature f : page)
			writeFeature(sb.append("<wfs:member>"), typeName, t, f).append("</wfs:member>");
		return xml(sb.append("</wfs:FeatureCollection>").toString());
	}

	private Type type(String name) {
		return types.get(name.substring(name.indexOf(':') + 1));
	}

	private String describe(String typeName) {
		Type t = type(typeName);
		String n = typeName.substring(typeName.indexOf(':') + 1);
		StringBuilder sb = new StringBuilder("<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:gml=\"http://www.opengis.net/gml\">");
		sb.append("<xsd:complexType name=\"").append(n).append("Type\"><xsd:complexContent><xsd:extension base=\"gml:AbstractFeatureType\"><xsd:sequence>");
		sb.append("<xsd:element name=\"").append(t.geomField).append("\" type=\"gml:").append(t.kind).append("PropertyType\"/>");
		// Every non-geometry field is reported as xsd:string, since the store keeps only strings;
		// a WFS server reports each field's own declared type.
		for (String f : t.fields)
			sb.append("<xsd:element name=\"").append(f).append("\" type=\"xsd:string\"/>");
		return sb.append("</xsd:sequence></xsd:extension></xsd:complexContent></xsd:complexType></xsd:schema>").toString();
	}

	private String getFeature(Element root) throws Exception {
		StringBuilder sb = new StringBuilder("<wfs:FeatureCollection " + NS + ">");
		int max = root.hasAttribute("maxFeatures") ? Integer.parseInt(root.getAttribute("maxFeatures")) : Integer.MAX_VALUE;
		for (Element query : children(root)) {
			String typeName = query.getAttribute("typeName");
			Type t = type(typeName);
			Element filter = child(query, "Filter");
			for (Feature f : t.features)
				if (max > 0 && (filter == null || eval(children(filter).get(0), f, t))) {
					writeFeature(sb.append("<gml:featureMember>"), typeName, t, f).append("</gml:featureMember>");
					max--;
				}
		}
		return sb.append("</wfs:FeatureCollection>").toString();
	}

	/** Features of QUERY_LAYERS within three pixels of X,Y. */
	private String featureInfo(Map<String, String> q) {
		String[] b = q.get("bbox").split(",");
		double x0 = Double.parseDouble(b[0]), y0 = Double.parseDouble(b[1]), x1 = Double.parseDouble(b[2]), y1 = Double.parseDouble(b[3]);
		double w = Double.parseDouble(q.get("width")), h = Double.parseDouble(q.get("height"));
		Point p = gf.createPoint(new Coordinate(x0 + Double.parseDouble(q.get("x")) / w * (x1 - x0), y1 - Double.parseDouble(q.get("y")) / h * (y1 - y0)));
		String layer = q.get("query_layers");
		Type t = type(layer);
		StringBuilder sb = new StringBuilder("<wfs:FeatureCollection " + NS + ">");
		for (Feature f : t.features)
			if (f.geom.isWithinDistance(p, 3 * (x1 - x0) / w))
				writeFeature(sb.append("<gml:featureMember>"), layer, t, f).append("</gml:featureMember>");
		return sb.append("</wfs:FeatureCollection>").toString();
	}

	private StringBuilder writeFeature(StringBuilder sb, String typeName, Type t, Feature f) {
		String p = typeName.indexOf(':') == -1 ? "" : typeName.substring(0, typeName.indexOf(':') + 1);
		sb.append('<').append(typeName).append(" gml:id=\"").append(typeName.substring(p.length())).append('.').append(f.id).append("\">");
		for (Map.Entry<String, String> v : f.values.entrySet())
			sb.append('<').append(p).append(v.getKey()).append('>').append(v.getValue()).append("</").append(p).append(v.getKey()).append('>');
		sb.append('<').append(p).append(t.geomField).append('>');
		gml(sb, f.geom);
		return sb.append("</").append(p).append(t.geomField).append("></").append(typeName).append('>');
	}

	private String transaction(Element root) throws Exception {
		int ins = 0, upd = 0, del = 0;
		for (Element op : children(root)) {
			String kind = local(op);
			if (kind.equals("Insert")) {
				for (Element fe : children(op)) {
					Type t = type(fe.getNodeName());
					Feature f = new Feature();
					f.id = t.next++;
					for (Element p : children(fe)) {
						Element g = children(p).isEmpty() ? null : children(p).get(0);
						if (g != null)
							f.geom = geometry(g);
						else
							f.values.put(local(p), p.getTextContent());
					}
					t.features.add(f);
					ins++;
				}
				continue;
			}
			Type t = type(op.getAttribute("typeName"));
			Element filter = child(op, "Filter");
			for (Feature f : new ArrayList<>(t.features)) {
				if (!eval(children(filter).get(0), f, t))
					continue;
				if (kind.equals("Delete")) {
					t.features.remove(f);
					del++;
					continue;
				}
				for (Element p : children(op))
					if (local(p).equals("Property")) {
						String name = child(p, "Name").getTextContent();
						Element value = child(p, "Value");
						if (name.equals(t.geomField))
							f.geom = geometry(children(value).get(0));
						else
							f.values.put(name, value.getTextContent());
					}
				upd++;
			}
		}
		// Only the three summary counts are returned, whereas a WFS 1.1.0 server also lists the
		// ids of inserted features under InsertResults.
		return "<wfs:TransactionResponse " + NS + "><wfs:TransactionSummary><wfs:totalInserted>" + ins + "</wfs:totalInserted><wfs:totalUpdated>"
				+ upd + "</wfs:totalUpdated><wfs:totalDeleted>" + del + "</wfs:totalDeleted></wfs:TransactionSummary></wfs:TransactionResponse>";
	}

	private boolean eval(Element op, Feature f, Type t) throws Exception {
		String k = local(op);
		List<Element> c = children(op);
		switch (k) {
		case "And":
			for (Element e : c)
				if (!eval(e, f, t))
					return false;
			return true;
		case "Or":
			for (Element e : c)
				if (eval(e, f, t))
					return true;
			return false;
		case "Not":
			return !eval(c.get(0), f, t);
		case "FeatureId":
		case "GmlObjectId": {
			String fid = op.hasAttribute("fid") ? op.getAttribute("fid") : op.getAttribute("gml:id");
			// Only the text after the last dot is compared with the numeric id, so the type part
			// is ignored: for example, rivers.3 matches feature 3 of whichever type is being
			// queried.
			return fid.substring(fid.lastIndexOf('.') + 1).equals(String.valueOf(f.id));
		}
		case "PropertyIsNull":
			return f.values.get(c.get(0).getTextContent()) == null;
		case "PropertyIsLike": {
			String v = f.values.get(c.get(0).getTextContent());
			// The escapeChar and matchCase attributes are ignored, and any other regex characters
			// in the literal reach String.matches unquoted, whereas a WFS server honours the
			// escape character.
			String re = c.get(1).getTextContent().replace(op.getAttribute("wildCard"), ".*").replace(op.getAttribute("singleChar"), ".");
			return v != null && v.matches(re);
		}
		case "PropertyIsBetween": {
			String v = f.values.get(c.get(0).getTextContent());
			return v != null && compare(v, c.get(1).getTextContent()) >= 0 && compare(v, c.get(2).getTextContent()) <= 0;
		}
		}
		if (k.startsWith("PropertyIs")) {
			String v = f.values.get(c.get(0).getTextContent());
			if (v == null)
				return false;
			int r = compare(v, c.get(1).getTextContent());
			switch (k) {
			case "PropertyIsEqualTo": return r == 0;
			case "PropertyIsNotEqualTo": return r != 0;
			case "PropertyIsLessThan": return r < 0;
			case "PropertyIsGreaterThan": return r > 0;
			case "PropertyIsLessThanOrEqualTo": return r <= 0;
			case "PropertyIsGreaterThanOrEqualTo": return r >= 0;
			}
		}
		Geometry g = f.geom, a = geometry(c.get(1));
		switch (k) {
		case "BBOX": return g.intersects(a);
		case "Intersects": return g.intersects(a);
		case "Within": return g.within(a);
		case "Contains": return g.contains(a);
		case "Crosses": return g.crosses(a);
		case "Overlaps": return g.overlaps(a);
		case "Touches": return g.touches(a);
		case "Disjoint": return g.disjoint(a);
		case "Equals": return g.equalsTopo(a);
		case "DWithin": return g.isWithinDistance(a, Double.parseDouble(c.get(2).getTextContent()));
		case "Beyond": return !g.isWithinDistance(a, Double.parseDouble(c.get(2).getTextContent()));
		}
		throw new IllegalArgumentException("filter " + k);
	}

	private static int compare(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	/** Reads a GML 2/3 geometry element, x first. */
	Geometry geometry(Element e) {
		String k = local(e);
		switch (k) {
		case "g":
			return geometry(children(e).get(0));
		case "Point":
			return gf.createPoint(coords(e)[0]);
		case "LineString":
		case "Curve":
			return gf.createLineString(coords(e));
		case "LinearRing":
			return gf.createLinearRing(coords(e));
		case "Envelope": {
			Coordinate l = coords(child(e, "lowerCorner"))[0], u = coords(child(e, "upperCorner"))[0];
			return gf.toGeometry(new Envelope(l, u));
		}
		case "Polygon": {
			LinearRing shell = null;
			List<LinearRing> holes = new ArrayList<>();
			for (Element b : children(e)) {
				LinearRing r = gf.createLinearRing(coords(b));
				if (local(b).equals("exterior") || local(b).equals("outerBoundaryIs"))
					shell = r;
				else
					holes.add(r);
			}
			return gf.createPolygon(shell, holes.toArray(new LinearRing[0]));
		}
		}
		List<Geometry> parts = new ArrayList<>();
		for (Element m : children(e))
			for (Element p : children(m))
				parts.add(geometry(p));
		if (k.equals("MultiPoint"))
			return gf.createMultiPoint(parts.toArray(new Point[0]));
		if (k.equals("MultiLineString") || k.equals("MultiCurve"))
			return gf.createMultiLineString(parts.toArray(new LineString[0]));
		return gf.createMultiPolygon(parts.toArray(new Polygon[0]));
	}

	/** The coordinates of the first pos/posList/coordinates/corner under e (pos repeated). */
	private static Coordinate[] coords(Element e) {
		String text;
		String[] t;
		String own = local(e);
		if (own.equals("lowerCorner") || own.equals("upperCorner") || own.equals("pos") || own.equals("posList")) {
			t = e.getTextContent().trim().split("\\s+");
		} else if (e.getElementsByTagName("gml:posList").getLength() > 0 || e.getElementsByTagName("posList").getLength() > 0) {
			Node n = e.getElementsByTagName("gml:posList").getLength() > 0 ? e.getElementsByTagName("gml:posList").item(0) : e.getElementsByTagName("posList").item(0);
			t = n.getTextContent().trim().split("\\s+");
		} else if ((text = allText(e, "pos")) != null) {
			t = text.trim().split("\\s+");
		} else {
			t = allText(e, "coordinates").trim().split("[\\s,]+");
		}
		Coordinate[] cs = new Coordinate[t.length / 2];
		for (int i = 0; i < cs.length; i++)
			cs[i] = new Coordinate(Double.parseDouble(t[2 * i]), Double.parseDouble(t[2 * i + 1]));
		return cs;
	}

	private static String allText(Element e, String name) {
		StringBuilder sb = null;
		for (String n : new String[] { "gml:" + name, name }) {
			org.w3c.dom.NodeList l = e.getElementsByTagName(n);
			for (int i = 0; i < l.getLength(); i++)
				(sb == null ? sb = new StringBuilder() : sb).append(' ').append(l.item(i).getTextContent());
		}
		return sb == null ? null : sb.toString();
	}

	/** Writes g as compact GML 3, pos and posList y first. */
	static void gml(StringBuilder sb, Geometry g) {
		String k = g.getGeometryType();
		if (g instanceof Point) {
			sb.append("<gml:Point><gml:pos>").append(g.getCoordinate().y).append(' ').append(g.getCoordinate().x).append("</gml:pos></gml:Point>");
		} else if (g instanceof LineString) {
			posList(sb.append("<gml:LineString>"), g.getCoordinates()).append("</gml:LineString>");
		} else if (g instanceof Polygon) {
			Polygon p = (Polygon)g;
			posList(sb.append("<gml:Polygon><gml:exterior><gml:LinearRing>"), p.getExteriorRing().getCoordinates()).append("</gml:LinearRing></gml:exterior>");
			for (int i = 0; i < p.getNumInteriorRing(); i++)
				posList(sb.append("<gml:interior><gml:LinearRing>"), p.getInteriorRingN(i).getCoordinates()).append("</gml:LinearRing></gml:interior>");
			sb.append("</gml:Polygon>");
		} else {
			String m = k.equals("MultiPolygon") ? "MultiSurface" : k, member = k.equals("MultiPolygon") ? "surfaceMember" : k.equals("MultiPoint") ? "pointMember" : "lineStringMember";
			sb.append("<gml:").append(m).append('>');
			for (int i = 0; i < g.getNumGeometries(); i++) {
				sb.append("<gml:").append(member).append('>');
				gml(sb, g.getGeometryN(i));
				sb.append("</gml:").append(member).append('>');
			}
			sb.append("</gml:").append(m).append('>');
		}
	}

	private static StringBuilder posList(StringBuilder sb, Coordinate[] cs) {
		sb.append("<gml:posList>");
		for (int i = 0; i < cs.length; i++)
			sb.append(i > 0 ? " " : "").append(cs[i].y).append(' ').append(cs[i].x);
		return sb.append("</gml:posList>");
	}
}
