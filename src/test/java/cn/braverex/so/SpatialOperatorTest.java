/*
 * Tests SpatialOperator's predicates, overlay operations and shapefile query on four 10 by 10
 * squares. Square a lies at 0..10, b overlaps it at 5..15, c shares a's edge at x = 10, and d
 * stands apart at 20..30. The query test writes a, c and d to a shapefile with TestShapefile and
 * counts the features each relation returns.
 */
package cn.braverex.so;

import static org.junit.Assert.*;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.shapefile.TestShapefile;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpatialOperatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final SpatialOperator op = new SpatialOperator();

	private static double[] square(double x0, double y0, double x1, double y1) {
		return new double[]{x0, y0, x1, y0, x1, y1, x0, y1, x0, y0};
	}

	private static Polygon poly(double x0, double y0, double x1, double y1) {
		return new Polygon(new LinearRing(square(x0, y0, x1, y1)));
	}

	/**
	 * The envelope is recalculated first so that it reflects the result's coordinates, then
	 * compared as xmin, ymin, xmax, ymax.
	 */
	private static void assertBox(IGeometry g, double x0, double y0, double x1, double y1) {
		g.recalcEnvelope();
		IEnvelope e = g.getEnvelope();
		assertArrayEquals(new double[]{x0, y0, x1, y1}, new double[]{e.getXMin(), e.getYMin(), e.getXMax(), e.getYMax()}, 1e-6);
	}

	private final Polygon a = poly(0, 0, 10, 10), b = poly(5, 5, 15, 15), c = poly(10, 0, 20, 10), d = poly(20, 20, 30, 30);

	@Test
	public void relations() {
		Polygon inner = poly(2, 2, 4, 4);
		// The horizontal line y = 5, from x -5 to 15, runs through a and out on both sides.
		LineString line = new LineString(new double[]{-5, 5, 15, 5});
		assertTrue(op.within(inner, a) && !op.within(a, inner));
		assertTrue(op.contains(a, inner));
		assertTrue(op.overlaps(a, b) && !op.overlaps(a, c));
		assertTrue(op.touches(a, c) && !op.touches(a, b));
		assertTrue(op.crosses(line, a));
		assertTrue(op.intersects(a, b) && !op.intersects(a, d));
		assertTrue(op.disjoint(a, d) && !op.disjoint(a, c));
		// The same square as a, but starting at another corner and running the other way.
		assertTrue(op.equals(a, new Polygon(new LinearRing(new double[]{10, 10, 0, 10, 0, 0, 10, 0, 10, 10}))));
		// (31, 31) is about 1.41 from d's corner (30, 30), inside 2, while (40, 40) is about 14.1
		// away.
		assertTrue(op.dwithin(new Point(31, 31), d, 2) && !op.dwithin(new Point(40, 40), d, 2));
		assertTrue(op.dwithin(new LineString(new double[]{31, 31, 50, 50}), d, 2));
		// The nearest points are a's corner (10, 10) and d's corner (20, 20), which are sqrt(10² +
		// 10²) apart.
		assertEquals(Math.sqrt(200), op.distance(a, d), 1e-9);
		// The four-point line crosses itself between its first and last segments, so it is not
		// simple.
		assertTrue(op.isSimple(a) && !op.isSimple(new LineString(new double[]{0, 0, 10, 10, 10, 0, 0, 10})));
		assertEquals(5, op.getCentroid(a).getX(), 1e-9);
	}

	@Test
	public void operations() {
		// a and b overlap in a square at 5..10 on both axes, so the result is a polygon, type 5.
		IGeometry i = op.intersection(a, b);
		assertEquals(5, i.getGeometryType());
		assertBox(i, 5, 5, 10, 10);
		assertBox(op.union(a, b), 0, 0, 15, 15);
		// Removing b's corner leaves an L shape whose box is still all of a.
		assertBox(op.difference(a, b), 0, 0, 10, 10);
		assertEquals(10, op.symDifference(a, b).getGeometryType());
		// Disjoint squares have no intersection, which gives null.
		assertNull(op.intersection(a, d));
		// A buffer of 1 around (1, 1) spans 0..2 on both axes.
		assertBox(op.buffer(new Point(1, 1), 1), 0, 0, 2, 2);
		// The hull of the three points is their triangle, with box 0..4 by 0..3.
		IGeometry hull = op.convexHull(new LineString(new double[]{0, 0, 4, 0, 2, 3}));
		assertEquals(5, hull.getGeometryType());
		assertBox(hull, 0, 0, 4, 3);
	}

	@Test
	public void queryOverShapefile() throws Exception {
		String shp = new File(tmp.getRoot(), "squares.shp").getPath();
		TestShapefile.write(shp, 5, new double[][]{square(0, 0, 10, 10), square(10, 0, 20, 10), square(20, 20, 30, 30)},
				new String[]{"a", "c", "d"});
		// a shares only an edge with c, and neither a itself nor d is counted.
		Vector touching = op.query(shp, SpatialOperator.Touches, a, 0, null, null);
		assertEquals(1, touching.size());
		assertEquals("c", ((IFeature) touching.get(0)).getValue(0));
		// b meets a and c but not d.
		assertEquals(2, op.query(shp, SpatialOperator.Intersects, b, 0, null, null).size());
		// The filter keeps only features whose first value, NAME, is "a".
		ISpatialOperatorFilter onlyA = (o, f) -> "a".equals(f.getValue(0));
		assertEquals(1, op.query(shp, SpatialOperator.Intersects, b, 0, null, onlyA).size());
		// Of the three features, only a overlaps the small square 2..4 at all.
		assertEquals(1, op.query(shp, SpatialOperator.Within, poly(2, 2, 4, 4), 0, null, null).size());
		// The line runs from inside d out past its corner, so it is within 2 of d only.
		assertEquals(1, op.query(shp, SpatialOperator.DWithin, new LineString(new double[]{25, 25, 31, 31}), 2, null, null).size());
		// a line that only starts near a feature is within the distance of it
		assertEquals(1, op.query(shp, SpatialOperator.DWithin, new LineString(new double[]{25, 25, 50, 50}), 2, null, null).size());
		// a point outside every feature's box: the search window grows by the distance
		assertEquals(1, op.query(shp, SpatialOperator.DWithin, new Point(33, 25), 4, null, null).size());
		// For Disjoint, query gives null instead of a vector.
		assertNull(op.query(shp, SpatialOperator.Disjoint, a, 0, null, null));
	}
}
