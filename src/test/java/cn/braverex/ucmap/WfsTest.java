/*
 * Runs WMSLayer's WFS client against a WfsStub seeded with three roads. The tests cover rectangle
 * queries with attribute filters, multi-point parsing through paged and unpaged queries, and point
 * selection for editing. They also cover static insert, update and delete transactions, whose
 * effects are read from the stub's own feature store. Every test starts from a fresh stub, so
 * changes made by one test do not reach another.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.*;

import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.stubs.WfsStub;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WfsTest {
	WfsStub stub;
	String url;

	@Before
	public void start() throws Exception {
		stub = new WfsStub();
		url = stub.url("geoserver/wfs");
		// Road a lies at 1..2 with 1 lane, b at 3..4 with 2 lanes, and c at 30..40 with 4 lanes.
		// Ids follow the order of add, as b's oid 2 shows.
		stub.declare("roads", "the_geom", "LineString", "name", "lanes");
		stub.add("roads", "<gml:LineString><gml:posList>1 1 2 2</gml:posList></gml:LineString>", "a", "1");
		stub.add("roads", "<gml:LineString><gml:posList>3 3 4 4</gml:posList></gml:LineString>", "b", "2");
		stub.add("roads", "<gml:LineString><gml:posList>30 30 40 40</gml:posList></gml:LineString>", "c", "4");
	}

	@After
	public void stop() {
		stub.stop();
	}

	/**
	 * A layer pointed at the stub's WFS URL, with namespace ns and EPSG:4326.
	 */
	WMSLayer layer(String name) {
		WMSLayer layer = new WMSLayer(name, 0, 100000, true, true);
		layer.parseServerUrl(url);
		layer.setNamespace("ns", "http://ns");
		layer.projection = "EPSG:4326";
		return layer;
	}

	@Test
	public void queryByRectangleWithAttributeFilter() {
		WMSLayer layer = layer("roads");
		QueryParam param = new QueryParam();
		param.createAndAddQueryLayerParam("roads").AttFilterInsert("lanes", ComparisonOperator.GreaterOrEqual, "2", null);
		// Only b passes: a fails lanes >= 2, and c lies outside 0..10.
		GetFeatureResult r = layer.getFeatureByRect(new Envelope(0, 10, 0, 10), param);
		// After the query the layer reports 3, the same code GMLTest expects for a LineString.
		assertEquals(3, layer.getGeometryType());
		IFeatureClass fc = r.getFeatureClass(0);
		assertEquals(1, fc.getFeatureCount());
		IFeature f = fc.getFeature(0);
		assertEquals(2, f.getOid());
		// The values are name and lanes in declared order; the geometry is not among them.
		assertArrayEquals(new String[] { "b", "2" }, f.getValues());
		assertEquals(4, ((LineString)f.getShape()).getPoints()[2], 0);
	}

	@Test
	public void multiPointsKeepEveryPoint() throws Exception {
		stub.declare("wells", "the_geom", "MultiPoint", "name");
		stub.add("wells", "<gml:MultiPoint><gml:pointMember><gml:Point><gml:pos>1 2</gml:pos></gml:Point></gml:pointMember>"
				+ "<gml:pointMember><gml:Point><gml:pos>3 4</gml:pos></gml:Point></gml:pointMember></gml:MultiPoint>", "w");
		// Both the unpaged and the paged query must keep both member points.
		MultiPoint m = (MultiPoint) WMSLayer.getFeatureByEnvelope(url, "wells", new Envelope(0, 10, 0, 10), "the_geom", "EPSG:4326", 3, "ns", "http://ns", null, null)
				.getFeatureClass(0).getFeature(0).getShape();
		assertEquals(2, m.getNumGeometries());
		assertEquals(3, ((Point) m.getGeometry(1)).getX(), 0);
		m = (MultiPoint) WMSLayer.getFeatureByEnvelope2(url, "wells", new Envelope(0, 10, 0, 10), "the_geom", "EPSG:4326", 3, "ns", "http://ns", null, null, 10, 0)
				.getFeatureClass().getFeature(0).getShape();
		assertEquals(2, m.getNumGeometries());
	}

	@Test
	public void selectWithLockReadsTheFeatureUnderAPoint() throws Exception {
		stub.declare("parcels", "the_geom", "Polygon", "owner");
		stub.add("parcels", "<gml:Polygon><gml:exterior><gml:LinearRing><gml:posList>0 0 0 10 10 10 10 0 0 0</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon>", "ann");
		WMSLayer layer = layer("parcels");
		assertTrue(layer.setEditLayer("parcels"));
		// (5,5) lies inside the square 0..10; (15,5) lies outside and gives null.
		IFeature f = layer.selectWithLock(new Point(5, 5), null);
		assertEquals("ann", f.getValue(0));
		assertNull(layer.selectWithLock(new Point(15, 5), null));
	}

	@Test
	public void staticTransactionsInsertUpdateAndDelete() {
		Vector fields = new Vector();
		fields.add("the_geom");
		fields.add("name");
		fields.add("lanes");
		Feature f = new Feature(new Point(5, 6), null, 0);
		// The first value is null for the geometry slot, which is named first in fields; name and
		// lanes follow.
		f.setValues(new String[] { null, "d", "3" });
		// The insert returns 1 and appears as the fourth entry in the stub's roads list.
		assertEquals(1, WMSLayer.addFeature(url, "roads", f, "the_geom", fields, "EPSG:4326", "ns", "http://ns", null, null, false));
		WfsStub.Feature added = stub.types.get("roads").features.get(3);
		assertEquals("d", added.values.get("name"));
		assertEquals(5, added.geom.getCoordinate().x, 0);

		f.setOid(added.id);
		f.setShape(new Point(7, 8));
		f.setValues(new String[] { null, "e", "3" });
		// The update finds the new feature by the id the stub gave it and replaces both its name
		// and its point.
		assertEquals(1, WMSLayer.updateFeature(url, "roads", f, fields, true, "the_geom", null, 0, "EPSG:4326", "ns", "http://ns", null, null, false));
		assertEquals("e", added.values.get("name"));
		assertEquals(8, added.geom.getCoordinate().y, 0);

		Feature first = new Feature(new Point(1, 1), null, 1);
		// Oid 1 is road a. A second delete of it matches nothing and returns 0.
		assertEquals(1, WMSLayer.deleteFeature(url, "roads", first, null, 0, "EPSG:4326", "ns", "http://ns", null, null, false));
		assertEquals(0, WMSLayer.deleteFeature(url, "roads", first, null, 0, "EPSG:4326", "ns", "http://ns", null, null, false));

		// Within 0..10 only b and the updated point at 7,8 remain.
		GetFeatureResult r = WMSLayer.getFeatureByEnvelope(url, "roads", new Envelope(0, 10, 0, 10), "the_geom", "EPSG:4326", 3, "ns", "http://ns", null, null);
		assertEquals(2, r.getFeatureClass(0).getFeatureCount());
		// Within 0..50, b, c and the point match. With both final arguments 1, the page holds one
		// feature, c, the second of those in the stub's order.
		GetFeatureResult2 page = WMSLayer.getFeatureByEnvelope2(url, "roads", new Envelope(0, 50, 0, 50), "the_geom", "EPSG:4326", 3, "ns", "http://ns", null, null, 1, 1);
		assertEquals(3, page.getNumberMatched());
		assertEquals(1, page.getNumberReturned());
		assertEquals("c", page.getFeatureClass().getFeature(0).getValue(0));
	}
}
