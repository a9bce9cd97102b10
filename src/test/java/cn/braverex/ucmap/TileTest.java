package cn.braverex.ucmap;

import static org.junit.Assert.*;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.stubs.TileStub;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;

public class TileTest {

	@Test
	public void wmsTileIsFetchedAndKeptInFileStorage() throws Exception {
		TileStub stub = new TileStub();
		try {
			TileMatrix m = new TileGrid(0, 0, 4, 4, 1, 1).collectTiles(new Envelope(1.5, 1.7, 0.5, 0.7));
			Tile t = m.cells[0][0];
			t.makeURL(stub.url("wms"), "roads", "image/png", "EPSG:4326", 64, 64, true);
			LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
			TileLoadPool pool = new TileLoadPool();
			pool.initExecutor(1, (tile, b, len, b2, len2, x, y, dl, th, w, h) -> got.add(b));
			pool.requestTile(t, 0, 0, 0);
			byte[] png = got.poll(10, TimeUnit.SECONDS);
			assertTrue(stub.requests.get(0).startsWith("GET /wms?LAYERS=roads&FORMAT=image/png&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&SRS=EPSG:4326&BBOX=1.000000,0.000000,2.000000,1.000000&WIDTH=64&HEIGHT=64"));
			assertEquals(64, ImageIO.read(new ByteArrayInputStream(png)).getWidth());

			FileTileStorage s = new FileTileStorage();
			s.init(Files.createTempDirectory("tiles").toString());
			t.lastModified = 1234567;
			assertTrue(s.cacheTile(3, t, png, png.length));
			t.lastModified = 0;
			assertTrue(s.has(t, 3));
			assertFalse(s.has(t, 4));
			assertArrayEquals(png, s.loadTile(t, 3));
			assertEquals(1234567, t.lastModified);
		} finally {
			stub.stop();
		}
	}

	@Test
	public void tileUrlsCarryRowColumnAndQuadkey() {
		Tile t = new Tile(0);
		t.col = 3;
		t.row = 5;
		t.makeBingMapURL("http://t/{q}.jpeg?g=1", 3);
		assertEquals("http://t/213.jpeg?g=1", t.url);
		t.makeGoogleMapURL("http://g/vt?x={x}&y={y}&z={z}", 3, 1, "http://g/h?x={x}&y={y}&z={z}", 2);
		assertEquals("http://g/h?x=3&y=5&z=3", t.url2);
		t.makeURL("http://w/wmts?TILEMATRIXSET=g", "roads", "image/png", "default", "g:3");
		assertEquals("http://w/wmts?TILEMATRIXSET=g&SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=roads&STYLE=default&FORMAT=image/png&TILEMATRIX=g:3&TILEROW=5&TILECOL=3", t.url);
	}
}
