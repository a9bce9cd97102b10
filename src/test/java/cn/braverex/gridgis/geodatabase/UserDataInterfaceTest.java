/*
 * Writes an empty user database file, saves features through UserDataInterface and reloads them.
 * It checks names, points and attribute values, a name cut to its field size, and a save that
 * fails. The second test adds a feature class and features in memory and finds one by its row id.
 * Every reload calls init before load. The instances from getInstance and getDataProvider are
 * shared, and each test sets the data source first.
 */
package cn.braverex.gridgis.geodatabase;

import static cn.braverex.gridgis.geodatabase.DataProviderTest.le;
import static cn.braverex.gridgis.geodatabase.DataProviderTest.text;
import static org.junit.Assert.*;

import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserDataInterfaceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void savesUserFeaturesAndLoadsThemBack() throws Exception {
		File dir = tmp.getRoot();
		DataProvider.getDataProvider().setDataSource(dir + "/map.dat", 1000);
		UserDataInterface udi = UserDataInterface.getInstance();
		// an empty user file: one point layer "pts" with fields NAME(10) and KIND(6)
		ByteBuffer b = le(104).putInt(1).putInt(100);
		text(b, "user", 20).put((byte) 0).put((byte) 1).putFloat(0).putFloat(0).putFloat(10).putFloat(10);
		text(b, "pts", 20).put((byte) 1).put((byte) 2).putShort((short) 16);
		text(b, "NAME", 12).put((byte) 'C').putShort((short) 10);
		text(b, "KIND", 12).put((byte) 'C').putShort((short) 6).putInt(0);
		DataProviderTest.write(new File(dir, "user.udb"), b);
		udi.setDataSource(dir + "/user.udb");
		udi.init();
		udi.load();
		Feature f = new Feature(new Point(1.5, 2.5), "北门", 0, 0, 0);
		// The name is passed in the constructor, so the single value is KIND.
		f.setValues(new String[] { "gate" });
		udi.getFileHeader().layers[0].fClass.addFeature(f);
		assertTrue(udi.save());

		udi.init();
		udi.load();
		DynamicFeatureClass fc = udi.getFileHeader().layers[0].fClass;
		assertEquals(1, fc.getFeatureCount());
		IFeature g = fc.getFeature(0);
		assertEquals("北门", g.getName());
		assertEquals(2.5, ((IPoint) g.getShape()).getY(), 0);
		assertArrayEquals(new String[] { "gate" }, g.getValues());

		// attributes read, then a feature added and saved: the reload reads the new file's
		assertArrayEquals(new String[] { "gate" }, udi.loadOtherAttribute((byte) 0, g));
		Feature w = new Feature(new Point(3, 3), "井", 0, 0, 0);
		w.setValues(new String[] { "well" });
		fc.addFeature(w);
		udi.save();
		udi.init();
		udi.load();
		// The second feature's attribute is read from the file the last save wrote.
		assertArrayEquals(new String[] { "well" }, udi.loadOtherAttribute((byte) 0, udi.getFileHeader().layers[0].fClass.getFeature(1)));

		// a name of more UTF-8 bytes than its 10-byte field is cut to fit, and the next record stays in place
		fc = udi.getFileHeader().layers[0].fClass;
		// In UTF-8, "ab" is 2 bytes, the two Chinese characters 6, and "cd" 2, which fills the
		// 10-byte field, so "ef" is dropped.
		Feature longName = new Feature(new Point(4, 4), "ab中文cdef", 0, 0, 0);
		longName.setValues(new String[] { "x" });
		fc.addFeature(longName);
		Feature next = new Feature(new Point(5, 6), "z", 0, 0, 0);
		next.setValues(new String[] { "y" });
		fc.addFeature(next);
		udi.save();
		udi.init();
		udi.load();
		fc = udi.getFileHeader().layers[0].fClass;
		assertEquals("ab中文cd", fc.getFeature(2).getName());
		// The next record's y of 6 comes back intact, so the cut name did not shift it.
		assertEquals(6, ((IPoint) fc.getFeature(3).getShape()).getY(), 0);

		// an attribute file that cannot be written is reported
		File dat = new File(dir, "user.dat");
		dat.delete();
		// user.dat becomes a non-empty directory, so it cannot be opened for writing and save must
		// return false.
		new File(dat, "x").mkdirs();
		assertFalse(udi.save());
	}

	@Test
	public void findsAStoredFeatureByItsRowId() throws Exception {
		DataProvider.getDataProvider().setDataSource(tmp.getRoot() + "/map.dat", 1000);
		UserDataInterface udi = UserDataInterface.getInstance();
		// The nanoTime suffix gives a new class name in the shared instance; row ids start at 1,
		// so the second feature gets 2.
		DynamicFeatureClass fc = udi.addFeatureClass("marks" + System.nanoTime(), new String[] { "name", "kind" });
		udi.addFeature(fc, new Point(1, 1), new String[] { "a", "x" });
		IFeature f = udi.addFeature(fc, new Point(2, 2), new String[] { "b", "y" });
		assertEquals(2, f.getOid());
		assertSame(f, udi.getFeature(fc, 2));
		assertEquals("b", f.getName());
	}
}
