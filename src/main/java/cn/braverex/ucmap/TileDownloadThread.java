/*
 * Downloads one tile, and optionally a second image for it, with HTTP GET and hands the bytes to
 * the request's listener. setRequest copies the caller's request into a fresh object and marks the
 * thread busy, cancelling any transfer in flight first. run takes a snapshot of that request and
 * delivers the result only if it was not cancelled or replaced in the meantime. The volatile
 * cancelled flag is checked between read chunks, and cancel also closes the stream and connection
 * so that a blocked read ends.
 */
package cn.braverex.ucmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class TileDownloadThread extends Thread {
	volatile TileRequest request = new TileRequest();
	private volatile boolean busy = false;
	private HttpURLConnection connection;
	private InputStream inputStream;
	private int bufferSize = 1024;
	public volatile boolean cancelled = false;

	public synchronized void setRequest(TileRequest req) {
		if (busy)
			cancel();

		// A fresh copy means later edits to the caller's object cannot change a request that run
		// has already captured.
		TileRequest next = new TileRequest();
		next.listener = req.listener;
		next.urlCount = req.urlCount;
		next.tile = req.tile;
		next.value1 = req.value1;
		next.value2 = req.value2;
		cancelled = false;
		request = next;
		busy = true;
	}

	private byte[] download(String url, Tile tile) {
		int length;
		int index, size, total;
		byte[] tmpBytes;
		ByteArrayOutputStream buffer;

		try {
			URL urlObj = new URL(url);

			HttpURLConnection.setFollowRedirects(true);
			connection = (HttpURLConnection) urlObj.openConnection();
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.addRequestProperty("Accept", "*/*");
			connection.addRequestProperty("User-Agent",
					"Mozilla/4.0 (compatible; MSIE)");
			connection.connect();
			int resCode = connection.getResponseCode();
			if (resCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("Response code not ok");
			}

			inputStream = connection.getInputStream();
			length = connection.getContentLength();
			// unknown content length: read at most 512000 bytes
			length = length > 0 ? length : 512000;
			// The last-modified header is taken only for the first URL, and only when that URL
			// carries an lm query parameter.
			if (tile != null && url.lastIndexOf("&lm=") != -1)
				tile.lastModified = connection.getLastModified();

			// Chunk size is the smaller of the 1024-byte buffer and the expected length; for
			// example, a 700-byte response is read into a 700-byte array.
			size = this.bufferSize < length ? this.bufferSize : length;
			tmpBytes = new byte[size];
			buffer = new ByteArrayOutputStream(size);
			index = 0;
			total = 0;
			if (cancelled)
				return null;
			// Reading stops at the expected length or at end of stream, whichever comes first, so
			// a short body returns only the bytes received.
			while (total < length) {
				size = (length - total) < tmpBytes.length ? length - total
						: tmpBytes.length;
				index = inputStream.read(tmpBytes, 0, size);
				if (index == -1)
					break;
				buffer.write(tmpBytes, 0, index);
				total += index;
				if (cancelled)
					return null;
			}

			tmpBytes = buffer.toByteArray();

			if (inputStream != null) {
				inputStream.close();
			}

			if (connection != null) {
				connection.disconnect();
			}

			return tmpBytes;
		} catch (Exception e) {
			if (inputStream != null)
				try {
					inputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}

			if (connection != null) {
				connection.disconnect();
			}
			System.out.println("tile load failed");
			return null;
		}
	}

	private void cancel() {
		cancelled = true;
		try {
			if (inputStream != null) {
				inputStream.close();
			}

			if (connection != null) {
				connection.disconnect();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		try {
			byte[] bytes, bytes2;
			String url2, url = null;
			// The local copy is compared with the field later; if setRequest installed a newer
			// request meanwhile, this result is discarded.
			TileRequest request = this.request;

			if (request.tile != null) {
				if (cancelled)
					return;

				url = request.tile.url;
				byte serverID = request.tile.posServerID;
				bytes = download(url, request.tile);
				bytes2 = null;
				// The second URL is fetched only when urlCount is 1, the first download returned
				// bytes, and the request is still current.
				if ((!(bytes == null)) && (request.urlCount == 1)
						&& (!cancelled) && request == this.request) {
					url2 = request.tile.url2;
					serverID = request.tile.posServerID2;
					bytes2 = download(url2, null);
				}

				if (!cancelled && request == this.request)
					request.listener.tileLoaded(request.tile, bytes,
							bytes != null ? bytes.length : 0, bytes2,
							bytes2 != null ? bytes2.length : 0, request.value1,
							request.value2, true, this, 0, 0);
			}

			// busy is cleared only when no newer request has replaced this one, so an older run
			// cannot mark a freshly set request as idle.
			synchronized (this) {
				if (request == this.request)
					busy = false;
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

	}
}
