/*
 * Stores tile images in a SQLite file named cache.dat under a given directory, keyed by grid id
 * and tile number, with a last-modified value kept beside each image. init or openDatabase must
 * run first, because every other method uses the database they open; both create the tiles table
 * only when the file did not exist before opening. cacheTile inserts or updates a row depending on
 * what hasTile finds, and cacheTiles wraps a batch of such writes in one transaction. Errors are
 * caught and reported as false or null rather than thrown.
 */
package cn.braverex.ucmap;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.geometry.IEnvelope;

import java.io.File;
import java.util.Vector;

final class SQLiteTileStorage implements ITileStorage {
	private SQLiteDatabase database;

	/**
	 * Column order matters: loadTile reads index 0 as lm and index 1 as img.
	 */
	private String[] loadColumns = { "lm", "img" };
	private String[] existsColumns = { "lm" };
	private Vector pendingTiles = new Vector();

	private boolean initialized = false;
	
	@Override
	public void close() {
		database.close();
	}

	@Override
	public boolean init(String baseDir) {
		try {
			String tileFile = String.format("%s/cache.dat", baseDir);
			File file = new File(tileFile);
			// Existence is checked before opening because openOrCreateDatabase creates the file,
			// after which the check could no longer tell a new file from an existing one.
			boolean isExist = file.exists();

			database = SQLiteDatabase.openOrCreateDatabase(tileFile, null);
			if (!isExist) {
				String s = "CREATE TABLE [tiles] ([gridid] INT, [id] BIGINT, [lm] BIGINT, [img] BLOB,  CONSTRAINT [sqlite_autoindex_tiles_1] PRIMARY KEY ([gridid], [id]));";
				database.execSQL(s);
			}
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Works like init, with a read-only mode that opens the file without creating it, and prints
	 * the stack trace on failure.
	 */
	public boolean openDatabase(String baseDir, boolean readOnly) {
		try {
			String tileFile = String.format("%s/cache.dat", baseDir);
			File file = new File(tileFile);
			boolean isExist = file.exists();

			if (!readOnly)
				database = SQLiteDatabase.openOrCreateDatabase(tileFile, null);
			else
				database = SQLiteDatabase.openDatabase(tileFile, null, SQLiteDatabase.OPEN_READONLY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			if (!isExist) {
				String s = "CREATE TABLE [tiles] ([gridid] INT, [id] BIGINT, [lm] BIGINT, [img] BLOB,  CONSTRAINT [sqlite_autoindex_tiles_1] PRIMARY KEY ([gridid], [id]));";
				database.execSQL(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public byte[] loadTile(Tile tle, int gridid) {
		try {
			long hashid = tle.num;
			String condition = String
					.format(
							"gridid=%d and id=%d",
							gridid,
							hashid);
			Cursor cc = database.query("tiles", loadColumns, condition, null,
					null, null, null);
			// An empty result leaves the cursor after the last row, which is how a missing tile is
			// detected; the tile's lastModified is changed only when a row is found.
			cc.moveToFirst();
			if (!cc.isAfterLast()) {
				tle.lastModified = cc.getLong(0);
				byte[] image = cc.getBlob(1);
				cc.close();
				return image;
			} else {
				cc.close();
				return null;
			}
		} catch (Exception e) {
			return null;
		}

	}

	@Override
	public void beginCacheTile() {
	}

	@Override
	public boolean cacheTiles(Vector ts, int gridId)
	{
		try {
			// cacheTile catches its own errors and its result is ignored here, so a tile that
			// fails to store does not stop the batch and the transaction is still marked
			// successful.
			database.beginTransaction();
			int sz = ts.size();
			Tile t;
			for (int i=0;i<sz;i++) 
			{
				t = (Tile)ts.get(i);
				this.cacheTile(gridId, t, t.bytes, t.cacheLength);
				// Dropping the bytes after writing lets the image memory be reclaimed while the
				// Tile object stays in use.
				t.bytes = null;
			}
			database.setTransactionSuccessful();
			database.endTransaction();
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	@Override
	public void clearCache() {
		try {
			database.execSQL("delete from tiles");
		} catch (Exception e) {
		}
	}

	@Override
	public void endCacheTile() {
	}

	@Override
	public boolean cacheTile(final int gridId, final Tile tle, final byte[] image,
			final int length) {
		try {
			// check whether the tile is already cached, leaving tle.lastModified as given
			boolean exists = hasTile(tle, gridId);

			ContentValues cv = new ContentValues();
			cv.put("gridid", gridId);
			long hashid = tle.num;
			cv.put("id", hashid);
			cv.put("lm", tle.lastModified);
			cv.put("img", image);
			// Insert or update is chosen by the earlier lookup; for example, a tile with num 42
			// already stored in grid 3 is rewritten through the condition gridid=3 and id=42.
			if (!exists) {
				database.insert("tiles", null, cv);
			} else {
				String updatecond = String.format(
						"gridid=%d and id=%d", gridId, hashid);
				database.update("tiles", cv, updatecond, null);
			}

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	@Override
	public double[] getMetadata() {
		return null;
	}

	@Override
	public int[] getCacheParam() {
		return null;
	}

	@Override
	public boolean directionOfY() {
		return false;
	}

	@Override
	public IEnvelope getFullExtent() {
		return null;
	}

	/**
	 * Queries only the lm column to test whether a row exists for this grid id and tile number;
	 * any query error counts as absent.
	 */
	public boolean hasTile(final Tile tle, final int gridId) {
		try {
			long hashid = tle.num;
			String condition = String.format("gridid=%d and id=%d", gridId,
					hashid);
			Cursor cursor = database.query("tiles", existsColumns, condition,
					null, null, null, null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				cursor.close();
				return true;
			} else {
				cursor.close();
				return false;
			}

		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean has(Tile t, int gridId) {
		return this.hasTile(t, gridId);
	}
}
