/*
 * Checks three things for a map file whose single layer needs the dynamic-IP registry or a Google
 * tile source: loading fails, message 257 reaches the application handler, and no layer is added.
 * All plain-HTTP traffic is routed through a WebStub acting as proxy.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.*;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.Maps;
import cn.braverex.stubs.WebStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the map document to a fresh temporary file and returns its path, wrapping the given
	 * children in the one layer element.
	 */
	String xml(String layer) throws Exception {
		File f = tmp.newFile();
		Files.writeString(f.toPath(), "<map maxExtent=\"0,100,0,100\" numberOfLayers=\"1\" center=\"116,40\">\n  <layer>\n" + layer + "\n  </layer>\n</map>");
		return f.getPath();
	}

	@Test
	public void tileLayersStopAtTheLicenceCheck() throws Exception {
		MapControl mc = Maps.control();
		WebStub web = new WebStub("127.0.0.1:9");
		// With the proxy properties set, HttpURLConnection sends absolute URIs to the proxy, so
		// the recorded request shows the registry's full URL.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(web.port()));
		try {
			assertFalse(MapLoader.loadMapXML(mc, xml("<type>WMSWithDynamicIP</type><name>roads</name><url>http://[IP]/wms</url>"
					+ "<prefix>http://[IP]/geoserver/wfs</prefix><ns>ns</ns><uri>http://ns</uri><env>0,100,0,100</env><res>1,0.5</res>"
					+ "<srs>EPSG:4326</srs><format>image/png</format><w>256</w><h>256</h>")));
			assertEquals("GET http://registry.example/register.html", web.requests.get(0));
			assertTrue(App.getInstance().getMessageHandler().hasMessages(257));
			// Cleared so that the next check can only see a message posted by the second load.
			App.getInstance().getMessageHandler().removeMessages(257);

			assertFalse(MapLoader.loadMapXML(mc, xml("<type>OpenSourceMap</type><lod>3</lod><mapType>0</mapType>"
					+ "<MapType><t>GOOGLE</t><v1>http://g/{x}/{y}/{z}</v1><v2/><v3/></MapType>")));
			assertTrue(App.getInstance().getMessageHandler().hasMessages(257));
			assertEquals(0, mc.getMap().getLayerCount());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			web.stop();
		}
	}
}
