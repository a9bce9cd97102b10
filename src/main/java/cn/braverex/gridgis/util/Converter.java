/*
 * Packs and unpacks shorts, ints, floats and doubles in little-endian order, low byte first.
 * Floats and doubles go through their IEEE bit patterns, and the long reader joins two int reads.
 */
package cn.braverex.gridgis.util;

/**
 * Little-endian conversions between numbers and bytes: the data files and the blobs the library
 * writes with the *ToBytes methods are all read back with the bytesTo*LittleEndian methods.
 */
public final class Converter {
	private Converter() {
	}

	public static short bytesToShortLittleEndian(byte[] b, int off) {
		// Only the low byte is masked, so the high byte keeps its sign: bytes 0xFF 0x7F give
		// 32767, and 0x00 0x80 give -32768.
		return (short) ((b[off] & 0xff) | (b[off + 1] << 8));
	}

	public static int bytesToIntLittleEndian(byte[] b, int off) {
		return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8) | ((b[off + 2] & 0xff) << 16) | (b[off + 3] << 24);
	}

	private static long bytesToLongLittleEndian(byte[] b, int off) {
		// The low int is masked to 32 bits so that its sign does not fill the high half.
		return (bytesToIntLittleEndian(b, off) & 0xffffffffL) | ((long) bytesToIntLittleEndian(b, off + 4) << 32);
	}

	public static float bytesToFloatLittleEndian(byte[] b, int off) {
		return Float.intBitsToFloat(bytesToIntLittleEndian(b, off));
	}

	public static double bytesToDoubleLittleEndian(byte[] b, int off) {
		return Double.longBitsToDouble(bytesToLongLittleEndian(b, off));
	}

	public static byte[] shortToBytes(short v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	public static byte[] intToBytes(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	public static byte[] floatToBytes(float v) {
		return intToBytes(Float.floatToIntBits(v));
	}

	public static byte[] doubleToBytes(double v) {
		long l = Double.doubleToLongBits(v);
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++)
			b[i] = (byte) (l >> (i << 3));
		return b;
	}
}
