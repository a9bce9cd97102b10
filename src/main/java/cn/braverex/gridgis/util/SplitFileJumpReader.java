package cn.braverex.gridgis.util;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * Reads ranges of a file stored in parts of blockSize bytes named path+"0", path+"1", ...; the
 * parts stay open for further reads until close.
 */
public class SplitFileJumpReader {
	private final String path;
	private final int blockSize;
	private final HashMap<Integer, RandomAccessFile> parts = new HashMap<Integer, RandomAccessFile>();

	public SplitFileJumpReader(String path, int blockSize) {
		this.path = path;
		this.blockSize = blockSize;
	}

	/** length bytes from the logical offset, across part boundaries; null when they cannot be read. */
	public byte[] read(int offset, int length) {
		byte[] result = new byte[length];
		try {
			for (int done = 0; done < length;) {
				int index = (offset + done) / blockSize, inPart = (offset + done) % blockSize;
				int n = Math.min(length - done, blockSize - inPart);
				RandomAccessFile part = parts.get(index);
				if (part == null)
					parts.put(index, part = new RandomAccessFile(path + index, "r"));
				part.seek(inPart);
				part.readFully(result, done, n);
				done += n;
			}
			return result;
		} catch (IOException e) {
			return null;
		}
	}

	public void close() {
		for (RandomAccessFile part : parts.values()) {
			try {
				part.close();
			} catch (IOException e) {
			}
		}
		parts.clear();
	}
}
