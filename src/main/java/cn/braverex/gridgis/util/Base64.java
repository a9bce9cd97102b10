package cn.braverex.gridgis.util;

public final class Base64 {
	private Base64() {
	}

	/** Standard Base64 of the bytes (used for the HTTP basic authorization header). */
	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Returns s unchanged: the library's hidden strings are not decoded. */
	public static String restore(String s) {
		return s;
	}
}
