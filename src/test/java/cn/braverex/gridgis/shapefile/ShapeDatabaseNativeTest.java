/*
 * Runs the native geometry decoder and workspace calls against their Java counterparts. Geometries
 * are encoded by ShapeCache, then decoded both natively and in Java and compared coordinate by
 * coordinate. Layers written through ShapefileLayer are listed back through the workspace cursors,
 * and loaded layers come back as native geometries. Each test opens workspace 1 through open(),
 * and the After method closes it. coords() flattens any geometry so that shapes of different
 * classes can be compared as plain arrays.
 */
package cn.braverex.gridgis.shapefile;

import static org.junit.Assert.*;

import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.Field;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The natives of libUCMAP that ShapeDatabase declares, through ShapeCache as the jobs reach them. */
@RunWith(RobolectricTestRunner.class)
public class ShapeDatabaseNativeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Workspace 1 in the temp folder, as the refused licence check leaves it open. */
	private ShapeCache open() {
		System.loadLibrary("UCMAP");
		((DataProvider) DataProvider.getDataProvider()).setDataSource(new File(tmp.getRoot(), "m.grd").getPath(), 0);
		// init returns the workspace number; the tests count on it being 1, the id later passed to
		// getInstance and close.
		assertEquals(1, ShapefileLayer.init());
		return ShapeCache.getInstance(1);
	}

	@After
	public void close() {
		ShapefileLayer.close(1);
	}

	private static LinearRing ring(double... xy) {
		return new LinearRing(xy);
	}

	/**
	 * The exterior runs clockwise from (x, y), and the optional hole is the unit square one unit
	 * in from that corner, counter-clockwise, so s must exceed 2 for the hole to lie inside.
	 */
	private static Polygon square(double x, double y, double s, boolean hole) {
		LinearRing r = ring(x, y, x, y + s, x + s, y + s, x + s, y, x, y);
		if (!hole)
			return new Polygon(r);
		Polygon p = new Polygon(r, 1);
		p.setInteriorRing(0, ring(x + 1, y + 1, x + 2, y + 1, x + 2, y + 2, x + 1, y + 2, x + 1, y + 1));
		return p;
	}

	private static MultiPolygon twoSquares() {
		// Built with no envelope, so recalcEnvelope is needed once both parts are set; the result
		// spans x 20..35, y 0..5, and only the first square has a hole.
		MultiPolygon m = new MultiPolygon(2, null);
		m.setGeometry(0, square(20, 0, 5, true));
		m.setGeometry(1, square(30, 0, 5, false));
		m.recalcEnvelope();
		return m;
	}

	private static MultiLineString twoLines() {
		// Two parts of three and two points; recalcEnvelope again supplies the envelope that was
		// missing at construction.
		MultiLineString m = new MultiLineString(2, null);
		m.setGeometry(0, new LineString(new double[]{0, 0, 1, 1, 2, 0}));
		m.setGeometry(1, new LineString(new double[]{5, 5, 6, 7}));
		m.recalcEnvelope();
		return m;
	}

	/** All coordinates of a geometry, parts and rings in order. */
	private static double[] coords(IGeometry g) {
		// Points give {x, y}, and line strings, rings included, give their own coordinate list;
		// polygons and multi-geometries are split into parts, and each part is flattened by
		// recursion. For square(0, 0, 10, true) that is 10 exterior values followed by 10 hole
		// values.
		if (g instanceof IPoint)
			return new double[]{((IPoint) g).getX(), ((IPoint) g).getY()};
		if (g instanceof ILineString)
			return ((ILineString) g).getPoints();
		Vector<IGeometry> parts = new Vector<>();
		if (g instanceof IPolygon) {
			IPolygon p = (IPolygon) g;
			parts.add(p.getExteriorRing());
			for (int i = 0; i < p.getNumInteriorRing(); i++)
				parts.add(p.getInteriorRing(i));
		} else if (g instanceof MultiPolygon)
			for (int i = 0; i < ((MultiPolygon) g).getNumGeometries(); i++)
				parts.add(((MultiPolygon) g).getGeometry(i));
		else if (g instanceof MultiLineString)
			for (int i = 0; i < ((MultiLineString) g).getNumGeometries(); i++)
				parts.add(((MultiLineString) g).getGeometry(i));
		else
			for (int i = 0; i < ((MultiPoint) g).getNumGeometries(); i++)
				parts.add(((MultiPoint) g).getGeometry(i));
		double[] all = new double[0];
		// Each part's values are appended by growing the array and copying into its tail, which
		// keeps parts and rings in order.
		for (IGeometry part : parts) {
			double[] c = coords(part);
			all = Arrays.copyOf(all, all.length + c.length);
			System.arraycopy(c, 0, all, all.length - c.length, c.length);
		}
		return all;
	}

	@Test
	public void bytesToGeometryDecodesTheBlobsOfEncodeGeometry() {
		ShapeCache cache = open();
		MultiPoint mp = new MultiPoint(2, new Envelope(1, 3, 2, 4));
		mp.setGeometry(0, new Point(1, 2));
		mp.setGeometry(1, new Point(3, 4));
		IGeometry[] gs = {new Point(3, 4), mp, new LineString(new double[]{0, 0, 1, 1}), twoLines(),
				square(0, 0, 10, true), twoSquares()};
		// The cases cover one geometry kind each: point, multipoint, line, multi-line, polygon
		// with hole and multipolygon.
		for (IGeometry g : gs) {
			byte[] blob = cache.encodeGeometry(g);
			// The Java parser is the reference: the native decode must give the same class and
			// coordinates, and those must also equal the source geometry's, so a mismatch shows
			// which side differs.
			IGeometry expected = ShapeCache.parseGeometry(blob, 0), got = ShapeDatabase.bytesToGeometry0(blob);
			assertEquals(expected.getClass(), got.getClass());
			assertArrayEquals(coords(expected), coords(got), 0);
			assertArrayEquals(coords(g), coords(got), 0);
			// a cut record, like an unknown type, gives null
			assertNull(ShapeDatabase.bytesToGeometry0(Arrays.copyOf(blob, blob.length - 1)));
		}
		assertNull(ShapeDatabase.bytesToGeometry0(new byte[]{9, 0, 0, 0}));
	}

	/** A layer of the given features, with the fields NAME and CODE. */
	private static String layer(String name, int type, IGeometry... shapes) {
		// Two 20-character text fields; the type code comes from the caller, and in these tests it
		// is 5 for polygons, 3 for lines and 1 for points, matching the shapes passed.
		FeatureClass fc = new FeatureClass(new Field[]{new Field("NAME", 'C', 20, 0), new Field("CODE", 'C', 20, 0)}, type);
		Vector<IFeature> v = new Vector<>();
		for (int i = 0; i < shapes.length; i++) {
			// Ids start at 1 and the values run n0, c0, n1, c1 and so on, which byName and
			// getName2 later look up.
			Feature f = new Feature(shapes[i], null, i + 1);
			f.setValues(new String[]{"n" + i, "c" + i});
			v.add(f);
		}
		fc.setFeatures(v);
		ShapefileLayer l = ShapefileLayer.createFromFeatureClass((short) 1, name, fc, null, 0, Float.MAX_VALUE, true, true, null, "UTF-8");
		assertNotNull(l);
		// Setting both fields as the display field is what makes getName return the NAME value and
		// getName2 the CODE value after loading.
		l.setDisplayField("NAME,CODE");
		return name;
	}

	private static IFeature byName(IFeatureClass fc, String name) {
		for (int i = 0; i < fc.getFeatureCount(); i++)
			if (name.equals(fc.getFeature(i).getName()))
				return fc.getFeature(i);
		// fail throws, so the null return is never reached.
		fail(name);
		return null;
	}

	@Test
	public void workspaceCursorsListTheLayersAndTheirFieldsOrNullWithoutTables() {
		ShapeCache cache = open();
		// An in-memory database with no tables: both cursor getters give null for it.
		SQLiteDatabase empty = SQLiteDatabase.create(null);
		assertNull(ShapeDatabase.getLayerParams(empty));
		assertNull(ShapeDatabase.getLayerFields(empty));
		empty.close();
		layer("polys", 5, square(0, 0, 10, false));
		// The first params row is the one layer, read as name, geometry type and display field.
		Cursor c = (Cursor) ShapeDatabase.getLayerParams(cache.getDatabase());
		assertTrue(c.moveToNext());
		assertEquals("polys", c.getString(0));
		assertEquals(5, c.getShort(1));
		assertEquals("NAME,CODE", c.getString(2));
		c.close();
		// Column 1 of the field cursor is the field name, in declared order.
		c = (Cursor) ShapeDatabase.getLayerFields(cache.getDatabase());
		assertTrue(c.moveToNext());
		assertEquals("NAME", c.getString(1));
		assertTrue(c.moveToNext());
		assertEquals("CODE", c.getString(1));
		c.close();
	}

	@Test
	public void drawLoadsNodesThroughTheCallbacksIntoNativeGeometries() {
		ShapeCache cache = open();
		// The box covers every test shape, so loadFeatures returns every feature of each layer.
		Envelope all = new Envelope(-100, 100, -100, 100);
		IFeatureClass polys = cache.loadFeatures(layer("polys", 5, square(0, 0, 10, true), twoSquares()), all);
		assertEquals(2, polys.getFeatureCount());
		// Features are looked up by name, so the test does not depend on load order.
		IFeature one = byName(polys, "n0"), two = byName(polys, "n1");
		assertEquals("c1", two.getName2());
		assertTrue(one.getShape() instanceof NativePolygon);
		assertEquals(1, ((IPolygon) one.getShape()).getNumInteriorRing());
		assertArrayEquals(coords(square(0, 0, 10, true)), coords(one.getShape()), 0);
		assertTrue(two.getShape() instanceof NativeMultiPolygon);
		assertArrayEquals(coords(twoSquares()), coords(two.getShape()), 0);
		// rings stay readable after their polygon is released (trimMemory releases polygons only)
		ILinearRing ext = ((IPolygon) one.getShape()).getExteriorRing();
		((IWrappedGeometry) one.getShape()).release();
		assertArrayEquals(coords(square(0, 0, 10, false)), ext.getPoints(), 0);

		IFeatureClass lines = cache.loadFeatures(layer("lines", 3, twoLines()), all);
		IGeometry ml = lines.getFeature(0).getShape();
		assertTrue(ml instanceof NativeMultiLineString);
		// The second part, (5, 5) to (6, 7), checks point access on a native line part.
		ILineString second = (ILineString) ((MultiLineString) ml).getGeometry(1);
		assertEquals(2, second.getNumPoints());
		assertEquals(7, second.getEndPoint().getY(), 0);
		assertEquals(6, second.getPoint(1).getX(), 0);

		IFeatureClass points = cache.loadFeatures(layer("points", 1, new Point(3, 4)), all);
		assertEquals(4, ((IPoint) points.getFeature(0).getShape()).getY(), 0);
		// After the three loads, workspace 1 reports native memory in use.
		assertTrue(ShapeDatabase.getUsedMemory(1) > 0);
	}
}
