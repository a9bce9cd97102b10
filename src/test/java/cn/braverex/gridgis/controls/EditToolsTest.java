/*
 * Exercises the shapefile add, edit and spatial-analysis tools and the snap manager by turning map
 * coordinates into screen taps through the control. Each feature an add tool reports goes through
 * the shared listener into added, in order, and the assertions index that list. The first test
 * lays point, line and polygon layers over the red square map, adds a point, a line, a polygon, a
 * circle and a rectangle, then moves, undoes, adds and deletes vertices and intersects two
 * polygons. The second checks that a line snaps to the crossing of two roads.
 */
package cn.braverex.gridgis.controls;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Vector;

import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.shapefile.AddFeatureTool;
import cn.braverex.gridgis.shapefile.EditFeatureTool;
import cn.braverex.gridgis.shapefile.IEditListener;
import cn.braverex.gridgis.shapefile.ShapefileLayer;
import cn.braverex.gridgis.shapefile.SpatialAnalysisTool;
import cn.braverex.so.SpatialOperator;

@RunWith(RobolectricTestRunner.class)
public class EditToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MapControl mc;
	/**
	 * Filled by the listener in the order features are reported; the first test reads entries 0 to
	 * 4.
	 */
	Vector<IFeature> added = new Vector<>();
	IEditListener listener = new IEditListener() {
		public void onAddFeature(IFeature feature, ShapefileLayer layer) {
			added.add(feature);
		}

		public void onUpdateFeature(IFeature original, ShapefileLayer layer) {
		}
	};

	@After
	public void close() {
		mc.closeMap();
	}

	/**
	 * The screen point is truncated to whole pixels, and the press, drag and release all land on
	 * it.
	 */
	void tap(double x, double y) throws InterruptedException {
		Point p = new Point();
		mc.getDisplay().getDisplayTransformation().fromMapPoint(new Point(x, y), p);
		Maps.drag(mc, (int)p.getX(), (int)p.getY(), (int)p.getX(), (int)p.getY());
	}

	/**
	 * Each call makes a fresh tool bound to one layer and makes it the control's current tool, so
	 * earlier tools stop receiving taps.
	 */
	AddFeatureTool adding(ShapefileLayer layer, int type) {
		AddFeatureTool tool = new AddFeatureTool(mc, layer);
		tool.setListener(listener);
		tool.setType(type);
		mc.setCurrentTool(tool);
		return tool;
	}

	/**
	 * The layer is added on top of the map; every feature gets a NAME of f0, f1 and so on from
	 * Maps.shp.
	 */
	ShapefileLayer layer(File dir, String name, int type, ISymbol symbol, double[]... shapes) throws Exception {
		ShapefileLayer l = ShapefileLayer.createFromSHP((short)1, Maps.shp(dir, name, type, shapes), Float.MAX_VALUE, 0, true, true, new SimpleRenderer("", "", symbol), "GBK");
		mc.getMap().addLayer(l);
		return l;
	}

	@Test
	public void addedAndEditedFeaturesAndTheAnalysisResultComeFromTheTaps() throws Exception {
		File dir = tmp.getRoot();
		mc = Maps.square(dir);
		ShapefileLayer square = (ShapefileLayer)mc.getMap().getLayer(0);
		// Types 1, 3 and 5 are the shapefile point, polyline and polygon types.
		ShapefileLayer points = layer(dir, "points", 1, new MarkerSymbol(4, 0, 0xff000000, 0, 0), new double[] { 10, 90 });
		ShapefileLayer lines = layer(dir, "lines", 3, new LineSymbol(1, 0xff000000), new double[] { 10, 80, 20, 80 });
		layer(dir, "other", 5, new FillSymbol(0xff00ff00, null), new double[] { 55, 45, 55, 55, 75, 55, 75, 45, 55, 45 });

		adding(points, 0);
		tap(30, 70);
		AddFeatureTool tool = adding(lines, 0);
		tap(30, 30);
		tap(35, 35);
		// Submitting closes the two-vertex line, which becomes added[1].
		tool.submit();
		tool = adding(square, 0);
		// inside the layer's extent, which bounds its index
		tap(42, 42);
		tap(48, 42);
		tap(45, 47);
		// Undo drops the (45,47) vertex, so the ring is built from (42,42), (48,42) and (48,48);
		// with its closing repeat that is 4 points.
		assertTrue(tool.undo());
		tap(48, 48);
		tool.submit();
		tool.confirm();
		adding(square, 1);
		// Two taps 5 apart give a shape 10 wide centred on y 80, as asserted below.
		tap(30, 80);
		tap(35, 80);
		adding(square, 2);
		// Corners (20,60) and (30,70) give 10 by 10, an area of 100.
		tap(20, 60);
		tap(30, 70);
		assertEquals(30, ((Point)added.get(0).getShape()).getX(), 0.5);
		assertEquals(2, ((ILineString)added.get(1).getShape()).getNumPoints());
		assertEquals(4, ((IPolygon)added.get(2).getShape()).getExteriorRing().getNumPoints());
		IEnvelope circle = added.get(3).getShape().getEnvelope();
		assertEquals(10, circle.getWidth(), 0.5);
		assertEquals(80, circle.getYMin() + circle.getHeight() / 2, 0.5);
		IEnvelope rect = added.get(4).getShape().getEnvelope();
		assertEquals(100, rect.getWidth() * rect.getHeight(), 5);
		Maps.idle(mc);
		assertEquals(2, square.getFeatureCount());

		// move a vertex, undo it, then add and delete one
		ShapefileLayer.openUndoRedo(10);
		EditFeatureTool edit = new EditFeatureTool(mc);
		mc.setCurrentTool(edit);
		// The first tap selects the square, the second picks its vertex at (60,60), which is ring
		// point 2 after (40,40) and (40,60).
		tap(50, 50);
		tap(60, 60);
		Point from = new Point(), to = new Point();
		mc.getDisplay().getDisplayTransformation().fromMapPoint(new Point(60, 60), from);
		mc.getDisplay().getDisplayTransformation().fromMapPoint(new Point(56, 56), to);
		Maps.drag(mc, (int)from.getX(), (int)from.getY(), (int)to.getX(), (int)to.getY());
		assertEquals(56, ((IPolygon)edit.geometry).getExteriorRing().getPoint(2).getX(), 0.5);
		// With that vertex pulled in to (56,56), the map point (59,58) falls outside the square
		// and shows white; after both undos it is red again.
		assertEquals(0xffffffff, Maps.pixel(mc, 59, 58));
		assertEquals(1, ShapefileLayer.undo());
		edit.undo();
		mc.refresh();
		assertEquals(0xffff0000, Maps.pixel(mc, 59, 58));
		tap(50, 50);
		edit.setType(EditFeatureTool.Type_AddNode);
		// (50,40) lies on the bottom edge, so the ring grows from 5 to 6 points; deleting it
		// brings it back to 5.
		tap(50, 40);
		assertEquals(6, ((IPolygon)edit.geometry).getExteriorRing().getNumPoints());
		edit.setType(EditFeatureTool.Type_DeleteNode);
		tap(50, 40);
		assertEquals(5, ((IPolygon)edit.geometry).getExteriorRing().getNumPoints());

		IGeometry[] result = new IGeometry[1];
		// The one-element array lets the lambda hand its intersection back to the test.
		mc.setCurrentTool(new SpatialAnalysisTool(mc, (l1, f1, l2, f2) -> result[0] = new SpatialOperator().intersection(f1.getShape(), f2.getShape())));
		// (45,50) lies in the square (40..60) and (70,50) in the other polygon (55..75 by 45..55),
		// so their overlap spans x 55..60 and y 45..55: 5 wide and 10 high.
		tap(45, 50);
		tap(70, 50);
		assertEquals(5, result[0].getEnvelope().getWidth(), 1e-6);
		assertEquals(10, result[0].getEnvelope().getHeight(), 1e-6);

		// deleting the ring's first vertex keeps the ring closed
		mc.setCurrentTool(edit);
		// The tool is still in delete-node mode, so tapping (40,40) removes ring point 0.
		tap(40, 40);
		ILineString ring = ((IPolygon)edit.geometry).getExteriorRing();
		assertEquals(4, ring.getNumPoints());
		assertEquals(ring.getPoint(0).getX(), ring.getPoint(3).getX(), 1e-9);
		assertEquals(ring.getPoint(0).getY(), ring.getPoint(3).getY(), 1e-9);
	}

	@Test
	public void aLineSnapsToTheCrossingOfTwoRoads() throws Exception {
		File dir = tmp.getRoot();
		mc = Maps.control();
		assertTrue(mc.loadMap(Maps.ini(dir), (byte)0));
		// A horizontal road from (20,50) through (50,50) to (80,50) and a vertical one from
		// (50,20) to (50,80), crossing at (50,50).
		ShapefileLayer roads = layer(dir, "roads", 3, new LineSymbol(1, 0xff000000), new double[] { 20, 50, 50, 50, 80, 50 }, new double[] { 50, 20, 50, 80 });
		mc.refreshSync();
		Point end = new Point();
		mc.getDisplay().getDisplayTransformation().fromMapPoint(new Point(20, 50), end);
		SnapManager snap = new SnapManager();
		snap.init(mc);
		assertNotNull(snap.getSnap((int)end.getX(), (int)end.getY()));
		Vector cross = snap.getCrossPoints();
		assertEquals(1, cross.size());
		assertEquals(50, ((Point)cross.get(0)).getX(), 1e-9);
		assertEquals(50, ((Point)cross.get(0)).getY(), 1e-9);

		AddFeatureTool tool = adding(roads, 0);
		// With snap on, the second tap lands exactly on the crossing despite the whole-pixel
		// truncation, which the 1e-9 tolerance checks.
		tool.openSnap();
		tap(20, 50);
		tap(50, 50);
		tool.submit();
		ILineString line = (ILineString)added.get(0).getShape();
		Point last = (Point)line.getPoint(line.getNumPoints() - 1);
		assertEquals(50, last.getX(), 1e-9);
		assertEquals(50, last.getY(), 1e-9);
	}
}
