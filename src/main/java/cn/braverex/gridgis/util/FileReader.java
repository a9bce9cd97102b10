package cn.braverex.gridgis.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Sequential reads from a file: skip moves forward from the current position. */
public class FileReader {
	private RandomAccessFile file;

	public FileReader(String path) {
		open(path);
	}

	/** The whole file, or null when it cannot be read. */
	public static byte[] readAll(String path) {
		try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
			byte[] b = new byte[(int) f.length()];
			f.readFully(b);
			return b;
		} catch (IOException e) {
			return null;
		}
	}

	public void open(String path) {
		try {
			file = new RandomAccessFile(path, "r");
		} catch (IOException e) {
			file = null;
		}
	}

	public void skip(int n) {
		try {
			if (file != null)
				file.seek(file.getFilePointer() + n);
		} catch (IOException e) {
			close();
		}
	}

	/** The next n bytes, or null when fewer than n remain. */
	public byte[] read(int n) {
		if (file == null)
			return null;
		byte[] b = new byte[n];
		try {
			file.readFully(b);
			return b;
		} catch (IOException e) {
			return null;
		}
	}

	public void close() {
		try {
			if (file != null)
				file.close();
		} catch (IOException e) {
		}
		file = null;
	}
}
