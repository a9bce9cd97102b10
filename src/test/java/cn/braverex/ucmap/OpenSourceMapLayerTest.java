package cn.braverex.ucmap;

import static org.junit.Assert.*;

import cn.braverex.gridgis.geometry.Point;
import cn.braverex.stubs.WebStub;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenSourceMapLayerTest {

	@Test
	public void lonLatToWebMercatorPixelsAndBack() throws Exception {
		System.loadLibrary("UCMAP");
		OpenSourceMapLayer l = new OpenSourceMapLayer("g", 1e6f, 0, true, true);
		Field f = OpenSourceMapLayer.class.getDeclaredField("mapScale");
		f.setAccessible(true);
		float size = 256f * 262144;
		f.setFloat(l, size);	// as init sets it behind the licence check
		Point p = l.fromLonLat(0, 0);
		assertEquals(size / 2, p.getX(), 1e-6);
		assertEquals(size / 2, p.getY(), 1e-6);
		p = l.fromLonLat(-90, 45);
		double lat = Math.toRadians(45);
		assertEquals(size / 4, p.getX(), 1e-6);
		assertEquals(size * (0.5 + Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / (2 * Math.PI)), p.getY(), 1e-3);
		assertEquals(size, l.fromLonLat(180, 89).getY(), 1);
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
			l.setLocalSearchListener(got::add);
			assertTrue(l.localSearch("tea house", 10, 116f, 40f, 117f, 39f));
			Vector pois = got.poll(10, TimeUnit.SECONDS);
			assertEquals(2, pois.size());
			OpenSourceMapLayer.POI poi = (OpenSourceMapLayer.POI)pois.get(1);
			assertEquals("tea house 11", poi.title);
			assertEquals(39.5f, poi.lat, 1e-4);
			assertEquals(116.5f, poi.lon, 1e-4);
			assertEquals("11", poi.phoneNumbers.get(0));
			assertTrue(stub.requests.get(0).startsWith("GET http://ajax.googleapis.com/ajax/services/search/local?q=tea+house"));
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			stub.stop();
		}
	}
}
