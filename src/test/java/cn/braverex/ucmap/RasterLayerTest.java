package cn.braverex.ucmap;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.Maps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RasterLayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rasterOfAnIniMapIsDrawnFromItsPyramid() throws Exception {
		File dir = tmp.getRoot(), r = new File(dir, "raster");
		r.mkdir();
		Files.writeString(new File(r, "cache2.dat").toPath(), "0,0,100,100\n256,256\n0.390625\n");
		Bitmap red = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		red.eraseColor(0xffff0000);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		red.compress(Bitmap.CompressFormat.PNG, 100, png);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(r, "cache1.dat"), null);
		db.execSQL("create table tiles(gridid int, id bigint, lm bigint, img blob)");
		ContentValues cv = new ContentValues();
		cv.put("gridid", 0);
		cv.put("id", 0);
		cv.put("img", png.toByteArray());
		db.insert("tiles", null, cv);
		db.close();

		MapControl mc = Maps.control();
		assertTrue(mc.loadMap(Maps.ini(dir, "[RasterLayer]\r\nname=raster\r\n"), (byte)0));
		assertEquals(100, ((RasterLayer)mc.getMap().getLayer(0)).getFullExtent().getYMax(), 0);
		mc.refresh();
		while (mc.getRefreshManager().isThreadRunning())
			Thread.sleep(20);
		Bitmap shown = mc.getCache();
		assertEquals(0xffff0000, shown.getPixel(mc.getWidth() / 2, mc.getHeight() / 2));
		mc.closeMap();
	}
}
