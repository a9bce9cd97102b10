/*
 * Checks loading, rewriting and reloading an .ini map. One test writes a map with unique-value and
 * multi-layer symbols back, appends raster and fixed-shapefile layer blocks by hand, reloads, and
 * checks symbols, renderers, layer kinds and a drawn raster pixel. Another puts an MD5 password on
 * the [Map] line and compares the three load calls, and a third shows that a failed load leaves no
 * map. raster builds the one-tile cache folder the appended raster block names.
 */
package cn.braverex.gridgis.controls;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.MessageDigest;

import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.IFillSymbol;
import cn.braverex.gridgis.display.ISimpleLineSymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MultiLayerSymbol;
import cn.braverex.gridgis.display.SimpleLineSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.display.UniqueValueRenderer;
import cn.braverex.gridgis.gridMap.IMap;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.shapefile.FixedShapefileLayer;
import cn.braverex.gridgis.shapefile.ShapefileLayer;
import cn.braverex.ucmap.RasterLayer;

@RunWith(RobolectricTestRunner.class)
public class MapLoadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MapControl mc;

	@After
	public void close() {
		// layers the refused workspace does not know have no feature class to clear
		mc.getMap().clearLayers();
		mc.closeMap();
	}

	@Test
	public void iniMapIsWrittenBackAndReadWithItsSymbolsRenderersAndLayers() throws Exception {
		mc = Maps.control();
		File dir = tmp.getRoot();
		// the workspace opens in the map's folder; its licence check refuses and it stays open for imports
		assertTrue(mc.loadMap(Maps.ini(dir), (byte)0));
		// Unique values are keyed on field 0, the NAME column, whose values are f0 and f1.
		UniqueValueRenderer uvr = new UniqueValueRenderer(null, null);
		uvr.setFieldIndex(0);
		uvr.setSymbol("f0", new FillSymbol(0xffff0000, new LineSymbol(1, 0xff000000)));
		MultiLayerSymbol two = new MultiLayerSymbol();
		two.addLayer(new FillSymbol(0xff0000ff, null));
		two.addLayer(new FillSymbol(0x800000fe, new LineSymbol(2, 0xff00ff00)));
		uvr.setSymbol("f1", two);
		// The f0 parcel covers 20..40 in both axes, so (30,25) must be red.
		mc.getMap().addLayer(ShapefileLayer.createFromSHP((short)0, Maps.shp(dir, "parcels", 5, new double[] { 20, 20, 20, 40, 40, 40, 40, 20, 20, 20 }, new double[] { 60, 60, 60, 80, 80, 80, 80, 60, 60, 60 }), Float.MAX_VALUE, 0, true, true, uvr, "GBK"));
		mc.getMap().addLayer(ShapefileLayer.createFromSHP((short)1, Maps.shp(dir, "roads", 3, new double[] { 0, 50, 100, 50 }), Float.MAX_VALUE, 0, true, true, new SimpleRenderer("", "", new SimpleLineSymbol(3, 0xff000000, (byte)3, 0xffffffff)), "GBK"));
		mc.refreshSync();
		assertEquals(0xffff0000, Maps.pixel(mc, 30, 25));
		assertTrue(mc.rewriteIni());

		String ini = new File(dir, "map.ini").getPath();
		// The edit needs the rewritten file to contain exactly "LayerCount=2"; the two appended
		// blocks make four layers.
		String text = new String(Files.readAllBytes(new File(ini).toPath()), "UTF-8").replace("LayerCount=2", "LayerCount=4")
				+ "[RasterLayer]\r\nname=raster\r\n[FixedShapefileLayer]3  parcels  5\r\nMinScale=0\r\nMaxScale=1000000\r\nValid=1\r\nVisible=1\r\nName=parcels\r\nSelectable=1\r\nScaleSymbols=0\r\n[SimpleRenderer]\r\n[LineSymbol]\r\nWidth=1\r\nColor_255=9,9,9\r\n";
		Files.write(new File(ini).toPath(), text.getBytes("UTF-8"));
		raster(new File(dir, "raster"));
		assertTrue(mc.loadMapAsync(ini, (byte)0));
		IMap map = mc.getMap();
		// labelColor=0,0,255 from Maps.ini comes back as 0xff0000ff.
		assertEquals(0xff0000ff, map.getLabelColor());
		uvr = (UniqueValueRenderer)((IFeatureLayer)map.getLayer(0)).getRenderer();
		assertEquals(0xffff0000, ((IFillSymbol)uvr.getSymbol("f0")).getColor());
		// The second symbol keeps its 0x80 alpha through the write and read.
		assertEquals(0x800000fe, ((IFillSymbol)((MultiLayerSymbol)uvr.getSymbol("f1")).getSymbol(1)).getColor());
		assertEquals(3, ((ISimpleLineSymbol)((IFeatureLayer)map.getLayer(1)).getRenderer().getSymbolByFeature(null)).getStyle());
		assertEquals("roads", map.getLayer(1).getName());
		assertTrue(map.getLayer(2) instanceof RasterLayer);
		assertTrue(map.getLayer(3) instanceof FixedShapefileLayer);
		// the reopened workspace knows no layers (licence); the raster layer draws
		for (int i : new int[] { 0, 1, 3 })
			map.getLayer(i).setVisible(false);
		mc.refreshSync();
		assertEquals(0xff00ff00, Maps.pixel(mc, 50, 90));
	}

	@Test
	public void theMapsPasswordLineDecidesWhichLoadOpensIt() throws Exception {
		mc = Maps.control();
		File ini = new File(Maps.ini(tmp.getRoot()));
		StringBuilder md5 = new StringBuilder();
		// The upper-case hex MD5 of "secret" is appended on the same line as [Map].
		for (byte b : MessageDigest.getInstance("MD5").digest("secret".getBytes()))
			md5.append(String.format("%02X", b));
		Files.write(ini.toPath(), new String(Files.readAllBytes(ini.toPath()), "UTF-8").replace("[Map]", "[Map]" + md5).getBytes("UTF-8"));
		// Without a password the load fails with error 4, a wrong one gives 3, and the right one
		// opens the map.
		assertFalse(mc.loadMap(ini.getPath(), (byte)0));
		assertEquals(4, App.getInstance().getLastError());
		assertFalse(mc.loadMap(ini.getPath(), "wrong"));
		assertEquals(3, App.getInstance().getLastError());
		assertTrue(mc.loadMap(ini.getPath(), "secret"));
	}

	@Test
	public void aMapThatFailsToLoadLeavesNoMapBehind() throws Exception {
		mc = Maps.control();
		assertFalse(mc.loadMap(new File(tmp.getRoot(), "none/map.ini").getPath(), (byte)0));
		// After the failed load, refresh and idle must still run on a control with no map, and a
		// later load succeeds.
		assertNull(mc.getMap());
		mc.refresh();
		Maps.idle(mc);
		assertTrue(mc.loadMap(Maps.ini(tmp.getRoot()), (byte)0));
	}

	/** A one-tile green pyramid over 0..256. */
	static void raster(File dir) throws Exception {
		dir.mkdir();
		// cache2.dat is a text header; cache1.dat is an SQLite table of PNG tiles keyed by grid
		// and tile id.
		try (FileWriter w = new FileWriter(new File(dir, "cache2.dat"))) {
			w.write("0,0,256,256\n256,256\n1\n");
		}
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "cache1.dat"), null);
		db.execSQL("create table tiles(gridid integer, id integer, lm integer, img blob)");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap tile = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		// The colour matches the pixel checked after the reload; the lm column is left null.
		tile.eraseColor(0xff00ff00);
		tile.compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues v = new ContentValues();
		v.put("gridid", 0);
		v.put("id", 0);
		v.put("img", png.toByteArray());
		db.insert("tiles", null, v);
		db.close();
	}
}
