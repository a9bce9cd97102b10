package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.util.Image;

import java.util.Locale;

/**
 * One tile of a TileGrid: its key, place, bounds, the URLs it is fetched from and its images.
 * The Google/Bing URL builders take the map type's version string as a URL template in which
 * {x}, {y} and {z} stand for column, row from the top and level, and {q} for the Bing quadkey.
 */
final class Tile {
	public long num;
	public int row, col;
	public IEnvelope mbr;
	public String url, url2;
	public byte posServerID, posServerID2;
	public long lastModified;
	public byte[] bytes;
	public int cacheLength;
	public Image image, image2;
	public byte zoom;
	public long decodeTime;

	public Tile(long num) {
		this.num = num;
	}

	/**
	 * Drops the pending overlay bytes and the URLs; decoded images are released by the layer's
	 * own image queue.
	 */
	public void clear() {
		bytes = null;
		cacheLength = 0;
		url = null;
		url2 = null;
	}

	public void makeGoogleMapURL(String version, int level, int mode) {
		url = fill(version, level);
	}

	/**
	 * In mode 1 url2 is the overlay, built from the second template, and server is its server
	 * number.
	 */
	public void makeGoogleMapURL(String version, int level, int mode, String version2, int server) {
		url = fill(version, level);
		if (mode == 1) {
			url2 = fill(version2, level);
			posServerID2 = (byte)server;
		}
	}

	public void makeBingMapURL(String version, int level) {
		url = fill(version, level);
	}

	/** WMS GetMap for the tile's bounds. */
	public void makeURL(String base, String layer, String format, String srs, int width, int height, boolean transparent) {
		url = String.format(Locale.US, "%s%sLAYERS=%s&FORMAT=%s&SERVICE=WMS&VERSION=1.1.1&REQUEST=GetMap&SRS=%s&BBOX=%f,%f,%f,%f&WIDTH=%d&HEIGHT=%d&STYLES=&TRANSPARENT=%s",
				base, base.indexOf('?') == -1 ? "?" : "&", layer, format, srs,
				mbr.getXMin(), mbr.getYMin(), mbr.getXMax(), mbr.getYMax(), width, height, transparent ? "TRUE" : "FALSE");
	}

	/** WMTS GetTile (KVP) for the tile's row and column; the base URL carries the TileMatrixSet. */
	public void makeURL(String base, String layer, String format, String style, String matrix) {
		url = String.format("%s%sSERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=%s&STYLE=%s&FORMAT=%s&TILEMATRIX=%s&TILEROW=%d&TILECOL=%d",
				base, base.indexOf('?') == -1 ? "?" : "&", layer, style, format, matrix, row, col);
	}

	private String fill(String template, int level) {
		StringBuilder q = new StringBuilder();
		for (int i = level; i > 0; i--) {
			int mask = 1 << (i - 1);
			q.append((char)('0' + ((col & mask) != 0 ? 1 : 0) + ((row & mask) != 0 ? 2 : 0)));
		}
		return template.replace("{x}", Integer.toString(col)).replace("{y}", Integer.toString(row))
				.replace("{z}", Integer.toString(level)).replace("{q}", q.toString());
	}
}
