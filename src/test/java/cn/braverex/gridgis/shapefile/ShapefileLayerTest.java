/*
 * Drives ShapefileLayer end to end, in a fresh workspace per test. Shapefiles written by
 * TestShapefile are imported, drawn onto bitmaps and selected by pixel and by box. The tests also
 * turn a layer into a fixed layer, pan it smoothly, and edit it with undo, redo and a replayed
 * diff file. Other tests export a layer and read it back, or encrypt the workspace with a
 * password. Before loads the native library and opens the workspace, After clears the password and
 * closes it, draw() gives every drawing the same transformation, and row counts come straight from
 * the layer's SQLite database through count().
 */
package cn.braverex.gridgis.shapefile;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.Field;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.Layer;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The workspace open refuses at the licence check (no key passes it), which leaves map.dat open
 * with no layers: each test begins there and imports a shapefile it writes.
 */
@RunWith(RobolectricTestRunner.class)
public class ShapefileLayerTest {
	private static final int RED = 0xffff0000;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Folder of the current workspace, new for each openWorkspace call so that a reopened
	 * workspace starts without files.
	 */
	private File dir;
	/**
	 * Workspace number from init; the password test sets it to 0 after closing the workspace
	 * itself.
	 */
	private int ws;

	/**
	 * A closed ring of five points around the box, its corners in order and the first repeated
	 * last.
	 */
	private static double[] square(double x0, double y0, double x1, double y1) {
		return new double[]{x0, y0, x1, y0, x1, y1, x0, y1, x0, y0};
	}

	@Before
	public void open() throws Exception {
		System.loadLibrary("UCMAP");
		ws = openWorkspace();
	}

	private int openWorkspace() throws Exception {
		dir = tmp.newFolder();
		// The data source names main.map in the new folder, and init then opens the workspace
		// there and returns its number.
		DataProvider.getDataProvider().setDataSource(dir + "/main.map", 1000);
		return ShapefileLayer.init();
	}

	@After
	public void close() {
		// The password is cleared first, because App is reached through a shared instance and
		// would otherwise carry it into the next test.
		App.getInstance().setPassword(null);
		ShapefileLayer.close(ws);
	}

	private ShapefileLayer importSquares() throws Exception {
		String shp = dir + "/squares.shp";
		// Square a spans 0..10 and b spans 20..30 on both axes; the dbf names are "a" and "b",
		// which the tests read back through NAME.
		TestShapefile.write(shp, 5, new double[][]{square(0, 0, 10, 10), square(20, 20, 30, 30)}, new String[]{"a", "b"});
		return ShapefileLayer.createFromSHP((short) 1, shp, Float.MAX_VALUE, 0, true, true,
				new SimpleRenderer("", "", new FillSymbol(RED, null)), "GBK");
	}

	private <L extends Layer & IFeatureLayer> Display draw(L layer, Bitmap bitmap) {
		// The display starts with no transformation; the one set next maps device 0..100 on both
		// axes to map 0..40, which is 2.5 pixels per map unit with y flipped.
		Display display = new Display(new Canvas(bitmap), null);
		display.setDisplayTransformation(new DisplayTransformation(new Envelope(0, 100, 0, 100), new Envelope(0, 40, 0, 40), null, 11, false));
		// beginDraw, draw and finalDraw run in that order, as a full redraw needs; finalDraw is
		// also where a smooth pan commits the rest of the view.
		display.beginDraw();
		layer.draw(display);
		layer.finalDraw();
		return display;
	}

	@Test
	public void importedLayerDrawsAndSelects() throws Exception {
		assertEquals(1, ws);
		ShapefileLayer layer = importSquares();
		assertEquals("squares", layer.getName());
		assertEquals(2, layer.getFeatureCount());
		layer.setDisplayField("NAME");
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Display display = draw(layer, bitmap);
		// map 0..40 is screen 0..100: square a covers screen x 0..25, y 75..100
		assertEquals(RED, bitmap.getPixel(12, 87));
		// Square b, map 20..30, falls on screen x 50..75 and y 25..50, so (62, 37) is red, while
		// (37, 62), about map (14.8, 15.2), lies in the gap between the squares.
		assertEquals(RED, bitmap.getPixel(62, 37));
		assertEquals(0, bitmap.getPixel(37, 62));
		// A pixel hit returns b by name; its attribute values are loaded by loadFeatureAttribute
		// before getValue reads them.
		IFeature hit = layer.selectFeature(display.getDisplayTransformation(), 62, 37, 2);
		assertEquals("b", hit.getName());
		layer.loadFeatureAttribute(hit);
		assertEquals("b", hit.getValue(0));
		assertNull(layer.selectFeature(display.getDisplayTransformation(), 37, 62, 2));
		// The box -5..15 meets only a, while -5..35 meets both squares.
		assertEquals(1, layer.selectFeature(new Envelope(-5, 15, -5, 15)).size());
		assertEquals(2, layer.selectFeature(new Envelope(-5, 35, -5, 35)).size());
	}

	@Test
	public void fixedLayerQueriesAndDraws() throws Exception {
		ShapefileLayer layer = importSquares();
		layer.setDisplayField("NAME");
		// The fixed layer keeps its parameters in tables of this layer's database.
		SQLiteDatabase db = layer.getDatabase();
		// the tables that openCache creates after the licence check
		db.execSQL("CREATE TABLE IF NOT EXISTS fixed_layer_params (table_name nvchar,geometry_type TINYINT,name_field nvchar,idxOffset INTEGER,idxLength INTEGER,[xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, dbf_header BLOB,charset nvchar, PRIMARY KEY (table_name));");
		db.execSQL("CREATE TABLE IF NOT EXISTS fixed_layer_table_layout (table_name nvchar,column_name nvchar,data_type char,length INTEGER,decimals INTEGER,PRIMARY KEY (table_name, column_name));");
		layer.toFixedShapefileLayer();
		// what loadFixedLayers does after its licence check: the params row into layers, the index from map.idx
		ShapeCache cache = ShapeCache.getInstance(ws);
		// IndexedLayerInfo is an inner class, so it is created through the cache instance.
		ShapeCache.IndexedLayerInfo ili = cache.new IndexedLayerInfo();
		Cursor c = db.rawQuery("select geometry_type,name_field,xmin,ymin,xmax,ymax,idxOffset,idxLength from fixed_layer_params where table_name='squares'", null);
		assertTrue(c.moveToNext());
		// The geometry type and the data type both take the stored type, 5 for these polygons.
		ili.geometryType = ili.dataType = (byte) c.getShort(0);
		ili.nameField = c.getString(1);
		// Columns 2 to 5 are xmin, ymin, xmax and ymax, while Envelope takes xmin, xmax, ymin,
		// ymax, hence the order 2, 4, 3, 5.
		ili.extent = new Envelope(c.getFloat(2), c.getFloat(4), c.getFloat(3), c.getFloat(5));
		// Columns 6 and 7 are the index offset and length from the params row.
		ili.rowCount = c.getInt(6);
		ili.fieldCount = c.getInt(7);
		c.close();
		ili.tableName = "squares";
		ili.featureClass = new FeatureClass(new Field[]{new Field("NAME", 'C', 10, 0)}, (byte) 5);
		// The field name is bracket-quoted, the same way the params table quotes its bound
		// columns.
		ili.fieldNames = new String[]{"[NAME]"};
		// The info is registered under the table name in the cache's layer map before the indexes
		// are restored.
		cache.layers.put("squares", ili);
		Vector v = new Vector();
		v.add(ili);
		ShapeDatabase.restoreIndexesWithBounds(dir + "/", v);

		FixedShapefileLayer fixed = new FixedShapefileLayer(ws, (short) 1, "squares", Float.MAX_VALUE, 0, true, true,
				new SimpleRenderer("", "", new FillSymbol(RED, null)));
		// Square b's top edge, 30, is the upper bound of the extent; the stored bounds are floats.
		assertEquals(30, fixed.getFullExtent().getYMax(), 2);
		// Data for the 0..40 box is prepared before drawing, and the pixels and hits that follow
		// must match the plain layer's.
		FixedShapefileLayer.prepareData(ws, new Envelope(0, 40, 0, 40));
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Display display = draw(fixed, bitmap);
		assertEquals(RED, bitmap.getPixel(12, 87));
		assertEquals(RED, bitmap.getPixel(62, 37));
		assertEquals(0, bitmap.getPixel(37, 62));
		IFeature hit = fixed.selectFeature(display.getDisplayTransformation(), 62, 37, 2);
		assertEquals("b", hit.getName());
		fixed.loadFeatureAttribute(hit);
		assertEquals("b", hit.getValue(0));
		// the query returns the features of the index nodes that meet the box (here the root)
		assertEquals(2, fixed.selectFeature(new Envelope(-5, 12, -5, 12)).size());
		// A box beyond both squares meets no index node, so it gives no features.
		assertEquals(0, fixed.selectFeature(new Envelope(40, 50, 40, 50)).size());
		// a redraw over square a alone takes the cached node and tests each feature
		((DisplayTransformation) display.getDisplayTransformation()).setVisibleBounds(new Envelope(0, 15, 0, 15));
		fixed.draw(display);
		assertEquals("a", fixed.getFeatureClass().getFeature(0).getName());
		assertEquals(1, fixed.getFeatureClass().getFeatureCount());
	}

	@Test
	public void smoothPanDrawsTheNewStripAndCommitsTheRestOfTheView() throws Exception {
		String shp = dir + "/pan.shp";
		// Square e, at x 45..50, lies outside the first view's x 0..40, so the first draw keeps
		// only a and b.
		TestShapefile.write(shp, 5, new double[][]{square(0, 0, 10, 10), square(20, 20, 30, 30), square(45, 5, 50, 10)},
				new String[]{"a", "b", "e"});
		ShapefileLayer layer = ShapefileLayer.createFromSHP((short) 1, shp, Float.MAX_VALUE, 0, true, true,
				new SimpleRenderer("", "", new FillSymbol(RED, null)), "GBK");
		layer.setDisplayField("NAME");
		Display display = draw(layer, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		assertEquals(2, layer.getFeatureClass().getFeatureCount());
		DisplayTransformation dt = (DisplayTransformation) display.getDisplayTransformation();
		// With smooth mode on and the view moved to x 15..55, the draw takes only the newly
		// exposed strip x 40..55, which holds e alone.
		dt.setSmoothMode(true);
		dt.setVisibleBounds(new Envelope(15, 55, 0, 40));
		layer.draw(display);
		assertEquals("e", layer.getFeatureClass().getFeature(0).getName());
		assertEquals(1, layer.getFeatureClass().getFeatureCount());
		// finalDraw then commits the whole view: a, at 0..10, has left it, so b joins e and comes
		// after it.
		layer.finalDraw();
		assertEquals(2, layer.getFeatureClass().getFeatureCount());
		assertEquals("b", layer.getFeatureClass().getFeature(1).getName());
	}

	@Test
	public void layersCreatedFromFieldListsAndFeatureClassesTakeData() throws Exception {
		// An empty polygon layer, type 5, with bounds -5..45 and one 10-character text field,
		// NAME.
		ShapefileLayer made = ShapefileLayer.create((short) 2, "made", Float.MAX_VALUE, 0, true, true, null, "NAME",
				new double[]{-5, -5, 45, 45}, 5, new String[]{"NAME"}, new int[]{10}, new char[]{'C'});
		// This call is needed for the shapefile it writes to disk; the layer it imports is not
		// used.
		importSquares();
		assertTrue(made.importDataFromSHP(dir + "/squares.shp"));
		assertNotNull(made.addFeature(new Polygon(new LinearRing(square(12, 12, 18, 18))), new String[]{"c"}));
		// The two imported squares plus the added one give three rows with a shape.
		assertEquals(3, count(made.getDatabase(), "select * from made where shape is not null"));
		FeatureClass fc = new FeatureClass(new Field[]{new Field("NAME", 'C', 10, 0)}, (byte) 5);
		Feature f = new Feature(new Polygon(new LinearRing(square(1, 1, 2, 2))), null);
		f.setValues(new String[]{"d"});
		Vector v = new Vector();
		v.add(f);
		fc.setFeatures(v);
		ShapefileLayer copied = ShapefileLayer.createFromFeatureClass((short) 3, "copied", fc, null, Float.MAX_VALUE, 0, true, true, null, "GBK");
		// The copy stores its bounds in columns, so square 1..2 is found by xmax=2 together with
		// its NAME value.
		assertEquals(1, count(copied.getDatabase(), "select * from copied where NAME='d' and xmax=2"));
	}

	@Test
	public void editsUndoRedoAndReplayFromTheDiffFile() throws Exception {
		ShapefileLayer layer = importSquares();
		// Undo and redo are opened before the first edit, so the edits below are recorded.
		ShapefileLayer.openUndoRedo(10);
		IFeature added = layer.addFeature(new Polygon(new LinearRing(square(12, 12, 18, 18))), new String[]{"c"});
		assertEquals(3, layer.getFeatureCount());
		String c = "select * from squares where NAME='c' and shape is not null";
		// The clone is edited instead of added, so added keeps the old shape for updateFeature.
		IFeature moved = added.clone(true, true);
		moved.setShape(new Polygon(new LinearRing(square(22, 2, 28, 8))));
		assertTrue(layer.updateFeature(added, moved, true, false));
		// Only the moved square, at 22..28 by 2..8, matches xmin>=22 and ymax<=8, since square b
		// has ymax 30.
		assertEquals(1, count(layer.getDatabase(), "select * from squares where xmin>=22 and ymax<=8"));
		// undo returns 1 for each step it takes back: here it reverts the move, later the delete,
		// and then the add itself.
		assertEquals(1, ShapefileLayer.undo());
		assertEquals(0, count(layer.getDatabase(), "select * from squares where xmin>=22 and ymax<=8"));
		assertTrue(layer.deleteFeature(added));
		assertEquals(0, count(layer.getDatabase(), c));
		assertEquals(1, ShapefileLayer.undo());
		assertEquals(1, count(layer.getDatabase(), c));
		assertEquals(1, ShapefileLayer.undo());
		assertEquals(0, count(layer.getDatabase(), c));
		assertTrue(ShapefileLayer.canRedo());
		// Redo re-applies the add, the last edit undone, so c exists again.
		assertEquals(1, ShapefileLayer.redo());
		assertEquals(1, count(layer.getDatabase(), c));
		String diff = dir + "/edits.diff";
		// The diff file records the edits still applied; its return value is only checked to be
		// positive.
		assertTrue(ShapefileLayer.makeDiffFile(diff) > 0);

		// the same edits replayed on a fresh import in another workspace directory
		ShapefileLayer.close(ws);
		// A new folder, so the replay starts from a fresh import with no trace of the edits.
		ws = openWorkspace();
		layer = importSquares();
		ShapefileLayer.openUndoRedo(10);
		// Loading the diff re-creates c in the newly imported layer.
		ShapefileLayer.loadDiffFile(diff);
		assertEquals(1, count(layer.getDatabase(), "select * from squares where NAME='c' and shape is not null"));
	}

	@Test
	public void exportedShapefileReadsBack() throws Exception {
		ShapefileLayer layer = importSquares();
		File out = new File(dir, "out");
		out.mkdir();
		// The export goes into a folder of its own, and the file keeps the layer name,
		// squares.shp.
		layer.outputToShapefile(out.getPath());
		FeatureIterator it = new FeatureIterator();
		it.open(out + "/squares.shp", null, null);
		// Records come back in import order, and next gives null after the last one.
		IFeature a = it.next(), b = it.next();
		assertNull(it.next());
		assertEquals("a", a.getValue(0));
		assertEquals("b", b.getValue(0));
		IEnvelope e = b.getShape().getEnvelope();
		assertEquals(20, e.getXMin(), 1e-9);
		assertEquals(30, e.getYMax(), 1e-9);
		// Bytes 24..27 of the header hold the file length in 16-bit words, big-endian, so the
		// value must equal the byte length halved.
		assertEquals(new File(out, "squares.shp").length() / 2, readBigEndianInt(out + "/squares.shp", 24));
	}

	/**
	 * Number of rows the query returns; the cursor is closed before returning.
	 */
	private static int count(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static int readBigEndianInt(String path, int offset) throws Exception {
		byte[] b = Files.readAllBytes(new File(path).toPath());
		// A ByteBuffer reads big-endian by default, and wrap starts the read at offset.
		return java.nio.ByteBuffer.wrap(b, offset, 4).getInt();
	}

	@Test
	public void passwordEncryptsTheWorkspaceAndRefusesAWrongOne() throws Exception {
		ShapefileLayer layer = importSquares();
		String mapDat = dir + "/map.dat";
		// has reports whether the file is encrypted: false before any password is set.
		assertFalse(ShapeDatabase.has(mapDat));
		App.getInstance().setPassword("secret");
		// each edit writes the plain file that the open connection works on; closing encrypts it
		assertNotNull(layer.addFeature(new Polygon(new LinearRing(square(12, 12, 18, 18))), new String[]{"c"}));
		assertNotNull(layer.addFeature(new Polygon(new LinearRing(square(2, 22, 8, 28))), new String[]{"d"}));
		assertFalse(ShapeDatabase.has(mapDat));
		ShapefileLayer.close(ws);
		// Reset so that the After method does not name the closed workspace again.
		ws = 0;
		assertTrue(ShapeDatabase.has(mapDat));
		// A wrong password fails both check and de and leaves the file encrypted.
		assertFalse(ShapeDatabase.check("wrong", mapDat));
		assertFalse(ShapeDatabase.de("wrong", mapDat));
		assertTrue(ShapeDatabase.has(mapDat));
		assertTrue(ShapeDatabase.check("secret", mapDat));
		assertTrue(ShapeDatabase.de("secret", mapDat));
		// The right password decrypts the file in place.
		assertFalse(ShapeDatabase.has(mapDat));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(mapDat, null, SQLiteDatabase.OPEN_READONLY);
		// Four rows: the two imported squares and the two added ones.
		assertEquals(4, count(db, "select * from squares"));
		db.close();
	}
}
