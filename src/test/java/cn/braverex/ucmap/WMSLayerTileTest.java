/*
 * Drives WMSLayer's tile path against a TileStub and a WfsStub. A layer with a file cache fetches
 * its one tile and stores it, and a layer without a cache still shows it. A third layer reads the
 * tile back from the cache after the tile server is stopped. Finally, a feature-info query at a
 * screen point goes to the WMS path next to the WFS URL.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.*;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.Maps;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.stubs.TileStub;
import cn.braverex.stubs.WfsStub;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WMSLayerTileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A layer with the tile settings configure gives it behind the licence check. */
	WMSLayer layer(MapControl mc, String url, String cache) throws Exception {
		WMSLayer l = new WMSLayer("roads", 0, 100000, true, true);
		l.mapControl = mc;
		l.setMaximumScale(100000);
		l.setMinimumScale(0);
		l.url = url;
		l.format = "image/png";
		l.projection = "EPSG:4326";
		// One level at 100/256 units per pixel with one 100 × 100 grid cell, so a single 256-pixel
		// tile covers the whole extent 0..100.
		l.resolutions = new float[] { 100f / 256 };
		l.resolutionCount = 1;
		l.grids = new TileGrid[] { new TileGrid(0, 0, 100, 100, 100, 100) };
		l.pStorage = new FileTileStorage();
		l.pStorage.init(cache);
		TileLoadPool pool = new TileLoadPool();
		pool.initExecutor(8, l);
		// Private fields are set by reflection from name and value pairs.
		Object[] set = { "encodedLayerName", "roads", "tileWorker", pool, "tileWidth", 256, "tileHeight", 256, "initialTileWidth", 256,
				"initialTileHeight", 256, "baseTileWidth", 256, "baseTileHeight", 256 };
		for (int i = 0; i < set.length; i += 2) {
			Field f = WMSLayer.class.getDeclaredField((String)set[i]);
			f.setAccessible(true);
			f.set(l, set[i + 1]);
		}
		return l;
	}

	@Test
	public void tilesAreFetchedKeptReadBackOfflineAndQueried() throws Exception {
		MapControl mc = Maps.control();
		assertTrue(mc.loadMap(Maps.ini(tmp.getRoot()), (byte)0));
		// The view 10..90 lies inside the single tile, so one GetMap with BBOX 0..100 is expected.
		mc.getDisplay().getDisplayTransformation().setVisibleBounds(new Envelope(10, 90, 10, 90));
		String cache = tmp.newFolder().getPath();
		TileStub stub = new TileStub();
		WMSLayer online = layer(mc, stub.url("wms"), cache);
		online.draw(mc.getDisplay());
		Tile t = online.qr.cells[0][0];
		// Polls for up to 20 s, since the tile is fetched on the pool's threads.
		for (int i = 0; i < 1000 && !online.pStorage.has(t, 0); i++)
			Thread.sleep(20);
		synchronized (online) {	// tileLoaded writes the tile's file holding the layer
		}
		assertEquals(1, stub.requests.size());
		assertTrue(stub.requests.get(0).contains("BBOX=0.000000,0.000000,100.000000,100.000000&WIDTH=256&HEIGHT=256"));
		// a layer without a tile cache fetches and shows its tiles too
		WMSLayer uncached = layer(mc, stub.url("wms"), cache);
		// Without pStorage, the image must reach the cell straight from the fetch.
		uncached.pStorage = null;
		uncached.draw(mc.getDisplay());
		for (int i = 0; i < 1000 && uncached.qr.cells[0][0].image == null; i++)
			Thread.sleep(20);
		assertNotNull(uncached.qr.cells[0][0].image);
		stub.stop();

		// A new layer over the same folder, with the tile server stopped, can only get its image
		// from the files the first layer wrote. The image is checked right after draw, with no
		// waiting.
		WMSLayer offline = layer(mc, stub.url("wms"), cache);
		offline.draw(mc.getDisplay());
		assertNotNull(offline.qr.cells[0][0].image);
		assertEquals(256, offline.qr.cells[0][0].image.getWidth());

		WfsStub wfs = new WfsStub();
		wfs.declare("roads", "the_geom", "Point", "name");
		wfs.add("roads", "<gml:Point><gml:pos>50 50</gml:pos></gml:Point>", "x");
		offline.parseServerUrl(wfs.url("geoserver/wfs"));
		Point p = new Point();
		// Converts map point 50,50, where the WfsStub feature sits, to the screen pixel passed to
		// getFeatureInfo.
		mc.getDisplay().getDisplayTransformation().fromMapPoint(new Point(50, 50), p);
		WMSLayer.FeatureInfo fi = offline.getFeatureInfo(mc.getDisplay().getDisplayTransformation(), (int)p.getX(), (int)p.getY());
		assertEquals("name", fi.fields.get(0));
		assertEquals("x", fi.values.get(0));
		// The query goes to the wms path next to the parsed geoserver/wfs URL.
		assertTrue(wfs.requests.get(0).startsWith("GET /geoserver/wms?LAYERS=roads&"));
		wfs.stop();
		Maps.idle(mc);
		mc.closeMap();
	}
}
