/*
 * Adds three cosmetics through CosmeticLayer, deletes one and updates another. It then closes and
 * reopens the layer and checks that the two left come back with identical toBinary bytes. Finally
 * it checks that the reloaded cosmetics draw at the updated place and can be selected by a tap.
 * The data source is main.map in a temporary folder, and ShapefileLayer.init runs before the layer
 * is created.
 */
package cn.braverex.cosmetic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.shapefile.ShapefileLayer;

/**
 * The workspace open refuses at the licence check, which leaves map.dat open: the layer's tables
 * go there.
 */
@RunWith(RobolectricTestRunner.class)
public class CosmeticLayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Closes both static layers after the test so that no tables stay open across tests.
	 */
	@After
	public void close() {
		CosmeticLayer.close();
		ShapefileLayer.close(1);
	}

	@Test
	public void cosmeticsAreStoredLoadedAgainAndDrawnOnTheMap() throws Exception {
		System.loadLibrary("UCMAP");
		DataProvider.getDataProvider().setDataSource(tmp.getRoot() + "/main.map", 1000);
		ShapefileLayer.init();
		assertTrue(CosmeticLayer.createCosmeticLayer(10, 0.1f, true, true));
		CosmeticLayer layer = CosmeticLayer.getCosmeticLayer();
		// a holds the SVG split into items sized 40 by 20, b holds one red circle, and gone is
		// deleted right after it is added.
		Cosmetic a = new Cosmetic(0, true, 1, new Point(20, 80));
		for (CosmeticItem item : CosmeticItemSvg.split(new ByteArrayInputStream(CosmeticTest.SVG.getBytes()), 40, 20))
			a.addCosmeticItem(item);
		Cosmetic b = new Cosmetic(0, true, 1, new Point(50, 50));
		b.addCosmeticItem(new CosmeticItemCircle(0, 0, 5, 0, Color.RED, 1, null, null, null));
		Cosmetic gone = new Cosmetic(0, true, 1, new Point(0, 0));
		gone.addCosmeticItem(new CosmeticItemText(0, 0, "x", Color.RED, 10));
		assertEquals(1, layer.addCosmetic(a));
		assertEquals(1, layer.addCosmetic(b));
		assertEquals(1, layer.addCosmetic(gone));
		// The third cosmetic added gets ID 3, and the reload shows a kept ID 1.
		assertEquals(3, gone.getID());
		assertEquals(1, layer.deleteCosmetic(3));
		// The circle is moved 10 along x before updateCosmetic, so the stored b must hold the
		// moved item.
		b.getCosmeticItem(0).move(10, 0);
		assertEquals(1, layer.updateCosmetic(b));

		// Closing and re-initialising reads the cosmetics back from storage: two remain after the
		// delete.
		CosmeticLayer.close();
		CosmeticLayer.init();
		layer = CosmeticLayer.getCosmeticLayer();
		assertEquals(2, layer.getCosmeticCount());
		Cosmetic a2 = (Cosmetic) layer.getCosmeticArray().get(0), b2 = (Cosmetic) layer.getCosmeticArray().get(1);
		assertEquals(1, a2.getID());
		assertArrayEquals(a.toBinary(), a2.toBinary());
		assertArrayEquals(b.toBinary(), b2.toBinary());

		// map 0..100 on a 100 px screen: b's circle, moved 10 px right, is centred at (60,50)
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		Display display = new Display(new Canvas(bitmap), null);
		DisplayTransformation dt = new DisplayTransformation(new Envelope(0, 100, 0, 100), new Envelope(0, 100, 0, 100), null, 11, false);
		display.setDisplayTransformation(dt);
		layer.draw(display);
		assertEquals(Color.RED, bitmap.getPixel(60, 50));
		// The circle's old centre (50,50) stays empty, so the drawn circle comes from the updated
		// record.
		assertEquals(0, bitmap.getPixel(50, 50));
		// A tap at (62,52), two pixels off the moved centre, must select the reloaded b.
		assertSame(b2, layer.selectCosmetic(dt, 62, 52));
	}
}
