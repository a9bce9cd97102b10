/*
 * Pins Converter's little-endian byte order for int, short, float and double, its readers at an
 * offset, and two Base64 helpers.
 */
package cn.braverex.gridgis.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConverterTest {
	@Test
	public void writesLittleEndian() {
		assertArrayEquals(new byte[] { 4, 3, 2, 1 }, Converter.intToBytes(0x01020304));
		assertArrayEquals(new byte[] { 2, 1 }, Converter.shortToBytes((short) 0x0102));
		assertArrayEquals(new byte[] { 0, 0, (byte) 0x80, 0x3f }, Converter.floatToBytes(1f));
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, (byte) 0xf0, 0x3f }, Converter.doubleToBytes(1d));
	}

	@Test
	public void readsBackWhatItWritesAtAnOffset() {
		byte[] b = new byte[9];
		// Values are copied in at offset 1, so the readers must honour the offset rather than read
		// from 0; the double fills bytes 1..8 of the 9.
		System.arraycopy(Converter.doubleToBytes(-2.5e300), 0, b, 1, 8);
		assertEquals(-2.5e300, Converter.bytesToDoubleLittleEndian(b, 1), 0);
		System.arraycopy(Converter.floatToBytes(-3.25f), 0, b, 1, 4);
		assertEquals(-3.25f, Converter.bytesToFloatLittleEndian(b, 1), 0);
		System.arraycopy(Converter.intToBytes(-123456789), 0, b, 1, 4);
		assertEquals(-123456789, Converter.bytesToIntLittleEndian(b, 1));
		System.arraycopy(Converter.shortToBytes((short) -300), 0, b, 1, 2);
		assertEquals(-300, Converter.bytesToShortLittleEndian(b, 1));
	}

	@Test
	public void base64EncodesButRestoreLeavesTheStringAlone() {
		assertEquals("dXNlcjpwYXNz", Base64.encode("user:pass".getBytes()));
		// restore returns its argument unchanged here, while encode turns bytes into a different
		// string.
		assertEquals("./att/x.", Base64.restore("./att/x."));
	}
}
