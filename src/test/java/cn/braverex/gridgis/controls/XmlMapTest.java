/*
 * Loads a map XML whose single layer points at a local map, adds a red shapefile square and a blue
 * cosmetic circle, and checks that the circle draws over the square. It then places two arrow
 * points with ArrowTool and checks that the arrow stays in the cache before and after a refresh.
 * arrows is kept in a field so the @After method can remove it as a custom draw before closing the
 * map.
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
import java.nio.file.Files;

import cn.braverex.arrow.ArrowTool;
import cn.braverex.cosmetic.Cosmetic;
import cn.braverex.cosmetic.CosmeticItemCircle;
import cn.braverex.cosmetic.CosmeticLayer;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.shapefile.ShapefileLayer;
import cn.braverex.ucmap.MapLoader;

@RunWith(RobolectricTestRunner.class)
public class XmlMapTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MapControl mc;
	ArrowTool arrows;

	@After
	public void close() {
		mc.removeCustomDraw(arrows);
		mc.closeMap();
	}

	@Test
	public void xmlMapWithALocalMapShowsCosmeticsAndArrowsOverItsLayers() throws Exception {
		mc = Maps.control();
		File dir = tmp.getRoot();
		File xml = new File(dir, "map.xml");
		// The XML is written per run: extent 0..100 on both axes, one layer, and the local map
		// path from Maps.ini(dir).
		Files.writeString(xml.toPath(), "<map maxExtent=\"0,100,0,100\" numberOfLayers=\"1\" center=\"50,50\">\n<layer><type>LocalMap</type><path>"
				+ Maps.ini(dir) + "</path></layer>\n</map>");
		assertTrue(MapLoader.loadMapXML(mc, xml.getPath()));
		// the local map opened the workspace: a shapefile imported there draws under the cosmetics
		mc.getMap().addLayer(ShapefileLayer.createFromSHP((short)0, Maps.shp(dir, "square", 5, new double[] { 40, 40, 40, 60, 60, 60, 60, 40, 40, 40 }), Float.MAX_VALUE, 0, true, true,
				new SimpleRenderer("", "", new FillSymbol(0xffff0000, null)), "GBK"));
		assertTrue(CosmeticLayer.createCosmeticLayer(10, 0.01f, true, true));
		Cosmetic circle = new Cosmetic(0, true, 1, new Point(45, 45));
		circle.addCosmeticItem(new CosmeticItemCircle(0, 0, 5, 0, 0xff0000ff, 1, null, null, null));
		// This first cosmetic on the layer is expected to get 1.
		assertEquals(1, CosmeticLayer.getCosmeticLayer().addCosmetic(circle));
		mc.refreshSync();
		assertEquals(0xff0000ff, Maps.pixel(mc, 45, 45));
		assertEquals(0xffff0000, Maps.pixel(mc, 55, 55));

		arrows = new ArrowTool(mc);
		arrows.setColor(0xff00ff00, 0xff00ff00);
		mc.setCurrentTool(arrows);
		mc.addCustomDraw(arrows);
		int w = mc.getWidth(), h = mc.getHeight();
		// Each call presses and releases at one spot, marking points at a quarter and at three
		// quarters of the width on row h/4; the check at w/2 expects the green arrow to run
		// between them.
		Maps.drag(mc, w / 4, h / 4, w / 4, h / 4);
		Maps.drag(mc, 3 * w / 4, h / 4, 3 * w / 4, h / 4);
		assertEquals(0xff00ff00, mc.getCache().getPixel(w / 2, h / 4));
		// Refreshing and then clearing the current tool must keep the arrow, because it is also
		// registered as a custom draw.
		mc.refreshSync();
		mc.setCurrentTool(null);
		assertEquals(0xff00ff00, mc.getCache().getPixel(w / 2, h / 4));
	}
}
