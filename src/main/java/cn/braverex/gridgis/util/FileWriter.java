package cn.braverex.gridgis.util;

import java.io.FileOutputStream;
import java.io.IOException;

/** Writes strings (UTF-8), byte arrays and single bytes to a file. */
public class FileWriter {
	private FileOutputStream out;

	public FileWriter() {
	}

	public void open(String path, boolean append) {
		try {
			out = new FileOutputStream(path, append);
		} catch (IOException e) {
			out = null;
		}
	}

	public void write(String s) {
		write(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public void write(byte[] b) {
		try {
			if (out != null)
				out.write(b);
		} catch (IOException e) {
		}
	}

	/** Writes the low byte of v: a tile cache file starts with the length of the date that follows. */
	public void write(int v) {
		write(new byte[] { (byte) v });
	}

	public void close() {
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
		}
		out = null;
	}
}
