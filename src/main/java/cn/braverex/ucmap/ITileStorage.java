/*
 * Package-private contract for tile storage. init takes a directory and reports success; loading,
 * caching and lookup take the tile together with its grid id.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.IEnvelope;

import java.util.Vector;

/**
 * A tile cache keyed by grid (level) and Tile.num.
 */
interface ITileStorage {
	boolean init(String dir);
	void close();
	byte[] loadTile(Tile tile, int gridId);
	boolean cacheTile(int gridId, Tile tile, byte[] image, int length);
	boolean cacheTiles(Vector tiles, int gridId);
	boolean has(Tile tile, int gridId);
	void beginCacheTile();
	void endCacheTile();
	void clearCache();
	double[] getMetadata();
	int[] getCacheParam();
	boolean directionOfY();
	IEnvelope getFullExtent();
}
