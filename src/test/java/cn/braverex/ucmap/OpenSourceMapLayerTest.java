/*
 * Exercises OpenSourceMapLayer with the fields that init would fill set by reflection and a
 * TileStub serving the tiles. The tests check that a view's tiles are fetched on the loader
 * threads into the SQLite cache, and that zoom-in mode fetches the lower level. They also check
 * that lon/lat converts to Mercator pixels and back, and that local search results reach the
 * listener through a proxy, even when the service is unreachable.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.*;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.Maps;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.util.Queue;
import cn.braverex.stubs.TileStub;
import cn.braverex.stubs.WebStub;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenSourceMapLayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Sets private OpenSourceMapLayer fields from alternating name and value pairs; an odd-length
	 * list fails on the missing value.
	 */
	static void set(Object o, Object... nameValue) throws Exception {
		for (int i = 0; i < nameValue.length; i += 2) {
			Field f = OpenSourceMapLayer.class.getDeclaredField((String)nameValue[i]);
			f.setAccessible(true);
			f.set(o, nameValue[i + 1]);
		}
	}

	/**
	 * World size in pixels is 256 × 2^18, so at level 0 one 256-pixel tile spans the world and
	 * each further level halves the tile span.
	 */
	static final float SIZE = 256f * 262144;
	/**
	 * Units per pixel for levels 0 to 18, filled in draw(): 262144 at level 0, falling to 1 at
	 * level 18.
	 */
	static final float[] ZOOMS = new float[19];
	/**
	 * Cache folder of the last draw(), read by the tests to find the database file.
	 */
	String cache;

	/**
	 * A Google-type layer over the tile stand-in, set up as init sets it behind the licence check,
	 * drawn at a level on a map of its own; gives the requests the stand-in answered.
	 */
	List<String> draw(int level, boolean zoomIn) throws Exception {
		MapControl mc = Maps.control();
		assertTrue(mc.loadMap(Maps.ini(tmp.getRoot()), (byte)0));
		TileStub stub = new TileStub();
		OpenSourceMapLayer l = new OpenSourceMapLayer("g", 1e6f, 0, true, true);
		l.mapControl = mc;
		OpenSourceMapLayer.MapType type = l.new MapType();
		type.type = OpenSourceMapLayer.OpenSourceMapType.GOOGLE;
		type.version1 = stub.url("vt?x={x}&y={y}&z={z}");
		TileGrid[] grids = new TileGrid[19];
		for (int i = 0; i < 19; i++) {
			// Level i tiles span ZOOMS[i] × 256 units, so level 1 has 2 × 2 tiles of SIZE/2 each.
			ZOOMS[i] = 262144f / (1 << i);
			grids[i] = new TileGrid(0, 0, SIZE, SIZE, ZOOMS[i] * 256, ZOOMS[i] * 256);
		}
		cache = tmp.newFolder().getPath();
		set(l, "mapTypes", new OpenSourceMapLayer.MapType[] { type }, "cacheRoot", cache, "storageMode", 1, "tileWidth", 256, "tileHeight", 256,
				"baseTileWidth", 256, "baseTileHeight", 256, "levelCount", 19, "tileGrids", grids, "mapScale", SIZE,
				"cacheLowWater", 8, "cacheHighWater", 20, "tileQueue", new Queue(40));
		Field loader = OpenSourceMapLayer.class.getDeclaredField("loader");
		loader.setAccessible(true);
		((TileLoadPool)loader.get(l)).initExecutor(5, l);
		l.setMapMode(0);
		if (zoomIn)
			l.openZoomInMode();

		IDisplayTransformation dt = mc.getDisplay().getDisplayTransformation();
		dt.setZooms(ZOOMS, (byte)1);
		// A 2 × 2 unit view at the world centre touches the corner shared by the four level-1
		// tiles, so exactly those four are needed.
		dt.setVisibleBounds(new Envelope(SIZE / 2 - 1, SIZE / 2 + 1, SIZE / 2 - 1, SIZE / 2 + 1));
		dt.setZoom(ZOOMS[level]);
		l.draw(mc.getDisplay());
		Field storage = OpenSourceMapLayer.class.getDeclaredField("activeStorage");
		storage.setAccessible(true);
		// Reads the storage the layer chose for its mode, so the test can poll it for the fetched
		// tiles.
		ITileStorage db = (ITileStorage)storage.get(l);
		// the four tiles of level 1 around the centre are fetched and stored by the loader's threads in any order
		for (int k = 0; k < 4; k++) {
			// Polls for up to 1000 × 20 ms, about 20 s per tile, because tiles are stored on
			// loader threads.
			for (int i = 0; i < 1000 && !db.has(new Tile(k), 1); i++)
				Thread.sleep(20);
			assertTrue(db.has(new Tile(k), 1));
		}
		// Stopped before returning so that the request list stops growing.
		stub.stop();
		Maps.idle(mc);
		mc.closeMap();
		return stub.requests;
	}

	@Test
	public void tilesOfAViewAreFetchedIntoTheSQLiteCache() throws Exception {
		List<String> requests = draw(1, false);
		// storageMode 1 with a GOOGLE type puts the database at cacheRoot/google/cache.dat.
		assertTrue(new java.io.File(cache, "google/cache.dat").exists());
		// Four tiles and four requests, so no tile was fetched twice.
		assertEquals(4, requests.size());
		assertTrue(requests.contains("GET /vt?x=1&y=0&z=1"));
	}

	@Test
	public void zoomInModeStoresTheTilesUnderTheLevelTheyAreFetchedFor() throws Exception {
		// level 2 is shown by level 1's tiles stretched
		assertTrue(draw(2, true).contains("GET /vt?x=1&y=0&z=1"));
	}

	@Test
	public void lonLatToWebMercatorPixelsAndBack() throws Exception {
		System.loadLibrary("UCMAP");
		OpenSourceMapLayer l = new OpenSourceMapLayer("g", 1e6f, 0, true, true);
		Field f = OpenSourceMapLayer.class.getDeclaredField("mapScale");
		f.setAccessible(true);
		float size = 256f * 262144;
		f.setFloat(l, size);	// as init sets it behind the licence check
		Point p = l.fromLonLat(0, 0);
		// Longitude 0 and latitude 0 map to the world centre.
		assertEquals(size / 2, p.getX(), 1e-6);
		assertEquals(size / 2, p.getY(), 1e-6);
		p = l.fromLonLat(-90, 45);
		double lat = Math.toRadians(45);
		// X is linear in longitude: (−90 + 180) / 360 of SIZE is SIZE/4.
		assertEquals(size / 4, p.getX(), 1e-6);
		// Y grows northward. At 45°, ln(tan φ + sec φ) ≈ 0.8814, so Y ≈ 0.6403 × SIZE.
		assertEquals(size * (0.5 + Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / (2 * Math.PI)), p.getY(), 1e-3);
		// At 89° the formula would give about 1.25 × SIZE, so the assertion needs Y held at the
		// top edge, SIZE.
		assertEquals(size, l.fromLonLat(180, 89).getY(), 1);
		// Casting to int loses under one pixel, about 5e-6° of longitude at this size, which is
		// inside the 1e-5 tolerance.
		Point q = l.toLonLat((int)p.getX(), (int)p.getY());
		assertEquals(-90, q.getX(), 1e-5);
		assertEquals(45, q.getY(), 1e-5);
	}

	@Test
	public void localSearchIsAnsweredThroughTheProxy() throws Exception {
		WebStub stub = new WebStub("127.0.0.1");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(stub.port()));
		try {
			OpenSourceMapLayer l = new OpenSourceMapLayer("g", 1e6f, 0, true, true);
			LinkedBlockingQueue<Vector> got = new LinkedBlockingQueue<>();
			// Results arrive on another thread, so the listener feeds a blocking queue that the
			// test polls.
			l.setLocalSearchListener(got::add);
			// Start 10 makes the proxy's two places "tea house 10" and "tea house 11". The WebStub
			// falls back to 0,0 without sll, so the asserted 39.5, 116.5 proves that sll carried
			// the middle of the box 116..117, 40..39.
			assertTrue(l.localSearch("tea house", 10, 116f, 40f, 117f, 39f));
			Vector pois = got.poll(30, TimeUnit.SECONDS);
			assertEquals(2, pois.size());
			OpenSourceMapLayer.POI poi = (OpenSourceMapLayer.POI)pois.get(1);
			assertEquals("tea house 11", poi.title);
			assertEquals(39.5f, poi.lat, 1e-4);
			assertEquals(116.5f, poi.lon, 1e-4);
			assertEquals("11", poi.phoneNumbers.get(0));
			assertTrue(stub.requests.get(0).startsWith("GET http://ajax.googleapis.com/ajax/services/search/local?q=tea+house"));

			// with the service unreachable the listener still hears, of no places
			try (ServerSocket closed = new ServerSocket(0)) {
				System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
			}
			// localSearch still returns true; the failure shows up only as an empty result list.
			assertTrue(l.localSearch("tea house", 0, 0, 0, 0, 0));
			assertEquals(0, got.poll(30, TimeUnit.SECONDS).size());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			stub.stop();
		}
	}
}
