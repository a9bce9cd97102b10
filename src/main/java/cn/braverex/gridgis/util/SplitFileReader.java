package cn.braverex.gridgis.util;

/** One read from a file stored in parts of blockSize bytes (see SplitFileJumpReader). */
public final class SplitFileReader {
	private SplitFileReader() {
	}

	public static byte[] readSplitFile(String path, int blockSize, int offset, int length) {
		SplitFileJumpReader reader = new SplitFileJumpReader(path, blockSize);
		try {
			return reader.read(offset, length);
		} finally {
			reader.close();
		}
	}
}
