/*
 * Builds a WFS feature collection in memory from GML fragments and checks what GMLReader makes of
 * each fragment: geometry class, attribute value and object id. It then runs WfsFeatureHandler
 * under a stock SAX parser over bytes from the same builder. Both tests share collection(), so the
 * element names it writes (ns:t, ns:name, ns:the_geom, gml:id) are the names both parsers must key
 * on.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.*;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class GMLTest {
	/**
	 * Closed square ring: ten numbers give five points, with the first equal to the last. The HOLE
	 * ring below has four points.
	 */
	static final String RING = "<gml:LinearRing><gml:posList>0 0 0 10 10 10 10 0 0 0</gml:posList></gml:LinearRing>";
	static final String HOLE = "<gml:LinearRing><gml:posList>1 1 1 2 2 2 1 1</gml:posList></gml:LinearRing>";
	/**
	 * The newline and spaces between exterior and interior put whitespace text inside the polygon,
	 * which both parsers must skip.
	 */
	static final String POLY = "<gml:Polygon><gml:exterior>" + RING + "</gml:exterior>\n  <gml:interior>" + HOLE + "</gml:interior></gml:Polygon>";
	static final String[] GEOMS = {
		"<gml:Point>\n  <gml:pos>30 120</gml:pos>\n</gml:Point>",
		"<gml:LineString><gml:posList>1 2 3 4 5 6</gml:posList></gml:LineString>",
		POLY,
		"<gml:MultiPoint><gml:pointMember><gml:Point><gml:pos>1 2</gml:pos></gml:Point></gml:pointMember><gml:pointMember><gml:Point><gml:pos>3 4</gml:pos></gml:Point></gml:pointMember></gml:MultiPoint>",
		"<gml:MultiCurve><gml:curveMember><gml:LineString><gml:posList>1 2 3 4</gml:posList></gml:LineString></gml:curveMember><gml:curveMember><gml:LineString><gml:posList>5 6 7 8</gml:posList></gml:LineString></gml:curveMember></gml:MultiCurve>",
		"<gml:MultiSurface><gml:surfaceMember>" + POLY + "</gml:surfaceMember><gml:surfaceMember><gml:Polygon><gml:exterior>" + RING + "</gml:exterior></gml:Polygon></gml:surfaceMember></gml:MultiSurface>",
	};

	/**
	 * Each geometry becomes one feature with gml:id t.1, t.2, … and name f0, f1, …, so feature i
	 * is expected to carry oid i+1 and value "f" + i. The namespace URIs play no part in the
	 * assertions; only the prefixes appear in the expected names.
	 */
	static byte[] collection(String... geoms) {
		StringBuilder sb = new StringBuilder("<wfs:FeatureCollection xmlns:wfs=\"w\" xmlns:gml=\"g\" xmlns:ns=\"n\">\n");
		for (int i = 0; i < geoms.length; i++)
			sb.append("<gml:featureMember>\n <ns:t gml:id=\"t.").append(i + 1).append("\">\n  <ns:name>f").append(i)
					.append("</ns:name>\n  <ns:the_geom>").append(geoms[i]).append("</ns:the_geom>\n </ns:t>\n</gml:featureMember>\n");
		return sb.append("</wfs:FeatureCollection>").toString().getBytes();
	}

	@Test
	public void readerReadsEveryGeometryKind() {
		byte[] b = collection(GEOMS);
		GMLReader r = new GMLReader(b, b.length);
		assertTrue(r.readAllGML3());
		// The feature class is keyed by the prefixed feature element name. Its only field is name,
		// because the geometry element does not become a field.
		IFeatureClass fc = (IFeatureClass)r.fClasses.get("ns:t");
		assertArrayEquals(new String[] { "name" }, fc.getFields());
		assertEquals(6, fc.getFeatureCount());
		// Expected getGeometryType() codes for the six GEOMS entries, in order.
		int[] types = { 1, 3, 5, 8, 12, 10 };
		for (int i = 0; i < 6; i++) {
			IFeature f = fc.getFeature(i);
			assertEquals(i + 1, f.getOid());
			assertEquals("f" + i, f.getValue(0));
			assertEquals(types[i], f.getShape().getGeometryType());
		}
		Point p = (Point)fc.getFeature(0).getShape();
		// gml:pos "30 120" comes out with X 120 and Y 30.
		assertEquals(120, p.getX(), 0);
		assertEquals(30, p.getY(), 0);
		assertEquals(3, ((LineString)fc.getFeature(1).getShape()).getNumPoints());
		assertEquals(6, ((LineString)fc.getFeature(1).getShape()).getPoints()[4], 0);
		assertEquals(1, ((Polygon)fc.getFeature(2).getShape()).getNumInteriorRing());
		assertEquals(2, ((MultiPoint)fc.getFeature(3).getShape()).getNumGeometries());
		assertEquals(2, ((MultiLineString)fc.getFeature(4).getShape()).getNumGeometries());
		MultiPolygon mp = (MultiPolygon)fc.getFeature(5).getShape();
		assertEquals(2, mp.getNumGeometries());
		// The first surface member keeps its hole; the second has only an exterior.
		assertEquals(1, ((Polygon)mp.getGeometry(0)).getNumInteriorRing());
		// A document cut off after one character makes readAllGML3 return false instead of
		// throwing.
		assertFalse(new GMLReader(new byte[] { '<' }, 1).readAllGML3());
	}

	@Test
	public void wfsHandlerReadsIndentedGml() throws Exception {
		byte[] b = collection(GEOMS[0], GEOMS[0], POLY);
		WfsFeatureHandler h = new WfsFeatureHandler("ns:t", "the_geom", true);
		// SAXParserFactory is not namespace aware by default, so the handler receives prefixed
		// qualified names such as ns:t, matching the names given to its constructor.
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(b), h);
		IFeatureClass fc = h.getFeatureClass();
		assertEquals(3, fc.getFeatureCount());
		assertEquals("f1", fc.getFeature(1).getValue(0));
		assertEquals(120, ((Point)fc.getFeature(1).getShape()).getX(), 0);
		Polygon pg = (Polygon)fc.getFeature(2).getShape();
		// RING's ten numbers give five points.
		assertEquals(5, ((LineString)pg.getExteriorRing()).getNumPoints());
		assertEquals(1, pg.getNumInteriorRing());
	}
}
