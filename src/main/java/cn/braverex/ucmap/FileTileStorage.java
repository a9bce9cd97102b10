/*
 * Keeps tile images as one file per tile under the directory set by init, which must run first
 * because every path is built from it. cacheTile writes the lastModified header and the image,
 * loadTile reads both back and restores tile.lastModified, and has and clearCache only look at the
 * files. The begin/end hooks, metadata and extent queries do nothing here.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.IEnvelope;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Vector;

/**
 * Tile cache in files, <dir>/<level>/<num>.dat: one byte with the length L of the lastModified
 * digits, those L digits, then the image bytes.
 */
final class FileTileStorage implements ITileStorage {
	private String dir;

	@Override
	public boolean init(String dir) {
		this.dir = dir;
		File f = new File(dir);
		return f.isDirectory() || f.mkdirs();
	}

	@Override
	public void close() {
	}

	private File file(Tile tile, int gridId) {
		// Example: tile num 7 in grid 3 maps to <dir>/3/7.dat.
		return new File(String.format("%s/%d/%d.dat", dir, gridId, tile.num));
	}

	@Override
	public byte[] loadTile(Tile tile, int gridId) {
		try {
			byte[] data = Files.readAllBytes(file(tile, gridId).toPath());
			// Example: lastModified 12345 is stored as byte 5, the digits 12345, then the image. A
			// missing file or a header that does not parse gives null.
			int len = data[0];
			tile.lastModified = Long.parseLong(new String(data, 1, len));
			byte[] image = new byte[data.length - (len + 1)];
			System.arraycopy(data, len + 1, image, 0, image.length);
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public boolean cacheTile(int gridId, Tile tile, byte[] image, int length) {
		File f = file(tile, gridId);
		// The result is ignored; a folder that cannot be made shows up as a failure when the
		// stream opens, and the method then returns false.
		f.getParentFile().mkdirs();
		byte[] lm = String.format("%d", tile.lastModified).getBytes();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(lm.length);
			out.write(lm);
			out.write(image, 0, length);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean cacheTiles(Vector tiles, int gridId) {
		boolean ok = true;
		for (int i = 0; i < tiles.size(); i++) {
			Tile t = (Tile)tiles.get(i);
			// Every tile is written even after an earlier failure, and its bytes are dropped
			// whether or not the write worked; the result is true only if all writes worked.
			ok &= cacheTile(gridId, t, t.bytes, t.cacheLength);
			t.bytes = null;
		}
		return ok;
	}

	@Override
	public boolean has(Tile tile, int gridId) {
		return file(tile, gridId).exists();
	}

	@Override
	public void beginCacheTile() {
	}

	@Override
	public void endCacheTile() {
	}

	@Override
	public void clearCache() {
		// Deletes the tile files under each level folder, then the folder itself, leaving the root
		// directory in place.
		File[] levels = new File(dir).listFiles();
		if (levels == null)
			return;
		for (File level : levels) {
			File[] tiles = level.listFiles();
			if (tiles != null)
				for (File t : tiles)
					t.delete();
			level.delete();
		}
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
}
