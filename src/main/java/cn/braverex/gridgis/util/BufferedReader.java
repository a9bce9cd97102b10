package cn.braverex.gridgis.util;

import java.io.IOException;
import java.io.InputStreamReader;

/** Line reader over a character stream; it throws no checked exception. */
public class BufferedReader {
	private final java.io.BufferedReader reader;

	public BufferedReader(InputStreamReader in, int size) {
		reader = new java.io.BufferedReader(in, Math.max(size, 1));
	}

	/** The next line without its terminator, or null at the end or on a read error. */
	public String readLine() {
		try {
			return reader.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	public void close() {
		try {
			reader.close();
		} catch (IOException e) {
		}
	}
}
