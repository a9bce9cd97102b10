/*
 * Stores tiles in a SQLite cache in a temporary folder, closes it, and reopens it with the second
 * argument true. It then checks that bytes, lastModified and per-level presence survive the
 * reopen.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLiteTileStorageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tilesRoundTripThroughCacheDat() throws Exception {
		String dir = tmp.getRoot().getPath();
		SQLiteTileStorage s = new SQLiteTileStorage();
		assertTrue(s.openDatabase(dir, false));
		Tile a = new Tile(7), b = new Tile(8);
		a.lastModified = 99;
		assertTrue(s.cacheTile(5, a, new byte[] { 1, 2 }, 2));
		// A second write of the same tile and level replaces the first, so {3} is read back.
		assertTrue(s.cacheTile(5, a, new byte[] { 3 }, 1));
		b.bytes = new byte[] { 4 };
		b.cacheLength = 1;
		Vector v = new Vector();
		v.add(b);
		assertTrue(s.cacheTiles(v, 6));
		// cacheTiles drops each stored tile's bytes.
		assertNull(b.bytes);
		s.close();

		assertTrue(s.openDatabase(dir, true));
		// Cleared so the load must restore 99 from the database.
		a.lastModified = 0;
		assertArrayEquals(new byte[] { 3 }, s.loadTile(a, 5));
		assertEquals(99, a.lastModified);
		assertTrue(s.has(b, 6));
		// Presence is per level: b was stored under level 6 only.
		assertFalse(s.has(b, 5));
		assertNull(s.loadTile(b, 5));
		s.close();
	}
}
