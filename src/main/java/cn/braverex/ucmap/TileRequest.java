package cn.braverex.ucmap;

/**
 * A tile to fetch, who to tell when it is loaded, and the screen place it is drawn at.
 */
final class TileRequest {
	public Tile tile;
	public ITileLoadFinished listener;
	public int urlCount;
	public int value1, value2;

	public TileRequest() {
	}

	public TileRequest(Tile tile, ITileLoadFinished listener, int urlCount, int value1, int value2) {
		this.tile = tile;
		this.listener = listener;
		this.urlCount = urlCount;
		this.value1 = value1;
		this.value2 = value2;
	}
}
