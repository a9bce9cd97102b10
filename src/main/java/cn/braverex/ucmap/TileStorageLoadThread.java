/*
 * Loads one tile's bytes from storage on a pool thread and passes them to the request's listener,
 * or null with length 0 when the tile is absent; setParams must run before execution.
 */
package cn.braverex.ucmap;

final class TileStorageLoadThread extends Thread {
	private TileRequest request;
	private ITileStorage storage;
	private int gridId;

	@Override
	public void run() {
		if (request.tile != null) {
			byte[] ba = storage.loadTile(request.tile, gridId);
			request.listener.tileLoaded(request.tile, ba, ba != null ? ba.length: 0, null, 0, 
					request.value1, request.value2, true, null, 0, 0);
		}
	}

	public void setParams(TileRequest req, ITileStorage db, int grid_id) {
		this.storage = db;
		this.gridId = grid_id;
		this.request = req;
	}

}
