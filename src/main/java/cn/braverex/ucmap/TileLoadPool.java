/*
 * Runs tile loads on a fixed-size thread pool, either as HTTP downloads or as reads from tile
 * storage, and both report to the listener passed to initExecutor. initExecutor must be called
 * before any request, because both request methods submit to the executor it creates. Only
 * download threads are tracked, so cancelAll reaches them but not storage loads.
 */
package cn.braverex.ucmap;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class TileLoadPool {
	private ThreadPoolExecutor executor;
	private Vector threads = new Vector();

	private ITileLoadFinished listener;

	public int initExecutor(int threadCount, ITileLoadFinished listener) {
		this.listener = listener;
		// Core and maximum sizes are equal and the queue is unbounded, so at most threadCount
		// loads run at once and the rest wait in order.
		executor = new ThreadPoolExecutor(threadCount, threadCount, 0,
				TimeUnit.MILLISECONDS, new LinkedBlockingQueue());

		return 0;
	}

	public synchronized int cancelAll() {
		int sz = threads.size();
		for (int i = 0; i < sz; i++) {
			((TileDownloadThread) (threads.elementAt(i))).cancelled = true;
			((TileDownloadThread) (threads.elementAt(i))).request.listener = null;
			((TileDownloadThread) (threads.elementAt(i))).interrupt();
		}
		threads.clear();
		return 0;
	}

	public int requestTile(Tile tle, int urlCount, int col, int row) {
		TileDownloadThread newThread = new TileDownloadThread();
		threads.addElement(newThread);
		newThread.setRequest(new TileRequest(tle, this.listener, urlCount,
				col, row));
		executor.execute(newThread);
		return 0;
	}

	public int loadFromStorage(Tile tle, ITileStorage db, int gridID) {
		TileStorageLoadThread tdt = new TileStorageLoadThread();
		tdt.setParams(new TileRequest(tle, this.listener, 0, 0, 0), db, gridID);
		executor.execute(tdt);
		return 0;
	}
}
