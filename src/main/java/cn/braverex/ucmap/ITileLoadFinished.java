/*
 * Callback receiving a loaded tile's two byte buffers, position, size and source.
 */
package cn.braverex.ucmap;

interface ITileLoadFinished {
	void tileLoaded(Tile tile, byte[] bytes, int len, byte[] bytes2, int len2, int x, int y,
			boolean downloaded, TileDownloadThread thread, int width, int height);
}
