/*
 * Tests DataProvider after loading the UCMAP library. Without a licence file, init refuses and
 * writes a device code file. With a hand-built grid map, the header parser and grid reader return
 * the expected layer, fields and features. gridData writes three little-endian files (data,
 * attributes and grid index) and then sets up the provider directly, calling the private
 * createGridIndex and parseHeader by reflection, so the licence check is passed over. le, text and
 * write are also used by UserDataInterfaceTest.
 */
package cn.braverex.gridgis.geodatabase;

import static org.junit.Assert.*;

import android.os.Environment;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.indexing.GridNode;
import cn.braverex.gridgis.indexing.IGridIndex;
import cn.braverex.gridgis.util.FileReader;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static {
		// Runs once when the test class initialises, before any test.
		System.loadLibrary("UCMAP");
	}

	/**
	 * ByteBuffer.allocate zero-fills, so bytes the helpers never write stay 0.
	 */
	static ByteBuffer le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Puts s as UTF-8 and pads with spaces up to n bytes. A longer s is not cut, so later fields
	 * would shift. The two-character map name takes 6 of its 20 bytes.
	 */
	static ByteBuffer text(ByteBuffer b, String s, int n) {
		byte[] t = s.getBytes(StandardCharsets.UTF_8);
		b.put(t);
		for (int i = t.length; i < n; i++)
			b.put((byte) ' ');
		return b;
	}

	static void write(File f, ByteBuffer b) throws Exception {
		try (FileOutputStream o = new FileOutputStream(f)) {
			// Writes the whole backing array, including any unwritten zero tail.
			o.write(b.array());
		}
	}

	/**
	 * The null receiver in invoke works only for static methods; failures inside the method arrive
	 * wrapped in InvocationTargetException.
	 */
	static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method m = DataProvider.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	/** A point record as the grid readers take it: flag, serial, attribute offset, name, 2 bytes, x, y. */
	static void point(ByteBuffer b, int serial, int attOffset, String name, float x, float y) {
		// One record is 1+4+4+8+2+4+4 = 27 bytes, which gives the 27*count cell lengths and the
		// offset 154 = 100 + 2*27 of the third record.
		b.put((byte) 0).putInt(serial).putInt(attOffset);
		text(b, name, 8).putShort((short) 0).putFloat(x).putFloat(y);
	}

	@Test
	public void refusesWithoutLicenceAndLeavesTheDeviceCode() throws Exception {
		DataProvider dp = (DataProvider) DataProvider.getDataProvider();
		assertFalse(new File(App.getInstance().getLicensePath()).exists());
		assertFalse(dp.init());
		// the code shown on refusal is written to external storage, and stays the same for the device
		String code = DataProvider.cxzvasf(null, App.getInstance().getPackageName(), 0);
		File f = new File(Environment.getExternalStorageDirectory(), code);
		assertEquals(code, new String(FileReader.readAll(f.getPath())));
	}

	/**
	 * Writes a grid map into dir: layer 0 "poi" (points, fields NAME(8), KIND(6)), a 3x3 grid over
	 * 0..90 with rows from the top, cell (0,0) holding A(10,80) and C(25,65), the centre cell
	 * B(45,45); then does what init does once the licence check has passed.
	 */
	public static DataProvider gridData(File dir) throws Exception {
		// The header is exactly 100 bytes: 8 for the two ints, 38 for the map entry, 24 for the
		// layer entry and 15 for each field.
		ByteBuffer h = le(100).putInt(0).putInt(100);
		text(h, "城市", 20).put((byte) 2).put((byte) 1).putFloat(0).putFloat(0).putFloat(90).putFloat(90);
		// 2 fields whose lengths 8 and 6 add up to the 14-byte attribute length.
		text(h, "poi", 20).put((byte) 1).put((byte) 2).putShort((short) 14);
		text(h, "NAME", 12).put((byte) 'C').putShort((short) 8);
		text(h, "KIND", 12).put((byte) 'C').putShort((short) 6);
		// 181 = the 100-byte header plus three 27-byte point records.
		ByteBuffer data = le(181).put(h.array());
		// A's attribute offset is 14, so it reads the second row of poi.db0, "A" and "park"; C and
		// B read the row at 0.
		point(data, 7, 14, "A", 10, 80);
		point(data, 9, 0, "C", 25, 65);
		point(data, 8, 0, "B", 45, 45);
		write(new File(dir, "map.dat0"), data);
		// Two 14-byte attribute rows, 28 bytes.
		write(new File(dir, "poi.db0"), text(text(text(text(le(28), "B", 8), "shop", 6), "A", 8), "park", 6));
		// A 20-byte header, then 9 cells of 12 bytes each: int offset, short byte length, int
		// count, short count.
		ByteBuffer g = le(20 + 9 * 12).putShort((short) 3).putFloat(0).putFloat(90).putFloat(90).putFloat(0);
		g.put((byte) 1).put((byte) 0);
		for (int cell = 0; cell < 9; cell++) {
			// Only cell 0 (records A and C from 100) and cell 4 (record B from 154) hold records.
			int offset = cell == 0 ? 100 : cell == 4 ? 154 : 0, count = cell == 0 ? 2 : cell == 4 ? 1 : 0;
			g.putInt(offset).putShort((short) (27 * count)).putInt(count).putShort((short) count);
		}
		write(new File(dir, "g0"), g);

		DataProvider dp = (DataProvider) DataProvider.getDataProvider();
		dp.setDataSource(dir + "/map.dat", 1000000);
		// The grid is used for scales 0..1000; the test's scale of 2000 falls outside this range.
		dp.setGridIndexs(new String[] { dir + "/g0" }, new float[] { 0 }, new float[] { 1000 });
		dp.grids = new IGridIndex[] { (IGridIndex) call("createGridIndex", new Class<?>[] { String.class }, dir + "/g0") };
		dp.header = dp.new FileHeader();
		// parseHeader is given the header without its two leading ints.
		byte[] buffer = Arrays.copyOfRange(h.array(), 8, 100);
		assertEquals(true, call("parseHeader", new Class<?>[] { byte[].class, DataProvider.FileHeader.class }, buffer, dp.header));
		return dp;
	}

	@Test
	public void readsGridIndexHeaderAndRecordsBehindTheCheck() throws Exception {
		DataProvider dp = gridData(tmp.getRoot());
		DataProvider.FileHeader fh = dp.getFileHeader();
		assertEquals("城市", fh.mapName);
		assertEquals(2, fh.distanceUnit);
		assertEquals(90, fh.fullExtent.getYMax(), 0);
		DataProvider.LayerParameter lp = fh.layers[0];
		assertEquals("poi", lp.name);
		assertEquals(14, lp.propertyLength);
		assertEquals(0, lp.nameIndex);
		assertEquals("KIND", lp.fields[1].name);
		assertEquals('C', lp.fields[1].type);
		assertEquals(6, lp.fields[1].length);

		// 0..20 by 70..90 lies inside the top-left cell (0..30 by 60..90), and scale 10 is in
		// range, so one node is read with A first.
		dp.refreshNodes(new Envelope(0, 20, 70, 90), 10);
		assertEquals(1, dp.getNodeCount());
		IFeature a = (IFeature) ((GridNode) dp.getNode(0)).features[0][0];
		assertEquals("A", a.getName());
		assertEquals(7, a.getOid());
		assertEquals(80, ((IPoint) a.getShape()).getY(), 0);
		assertArrayEquals(new String[] { "A", "park" }, dp.innerLoadOtherAttribute((byte) 0, a));
		// out of the grid's scale range nothing is read
		dp.refreshNodes(new Envelope(0, 90, 0, 90), 2000);
		assertEquals(0, dp.getNodeCount());
	}
}
