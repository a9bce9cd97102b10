/*
 * Exercises the util file readers and writer on small files made in a temporary folder. The tests
 * cover position-based reads and skips, and a writer that mixes single bytes, strings and arrays.
 * They also cover line reading with mixed line ends, and reads across a file split into numbered
 * blocks.
 */
package cn.braverex.gridgis.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileReadersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes the content to name in the temp folder and returns its path.
	 */
	private String file(String name, byte[] content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content);
		return f.getPath();
	}

	@Test
	public void fileReaderSkipsFromTheCurrentPositionAndGivesNullAtTheEnd() throws Exception {
		String p = file("d", new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		FileReader fr = new FileReader(p);
		fr.skip(2);
		assertArrayEquals(new byte[] { 2, 3 }, fr.read(2));
		// After reading bytes 2 and 3 the position is 4, so skip(1) lands on 5.
		fr.skip(1);
		assertArrayEquals(new byte[] { 5, 6, 7 }, fr.read(3));
		// Only two bytes remain, so a read of three gives null rather than a short array.
		assertNull(fr.read(3));
		fr.close();
		// Reopening starts again from byte 0.
		fr.open(p);
		assertArrayEquals(new byte[] { 0 }, fr.read(1));
		fr.close();
		assertNull(FileReader.readAll(p + "x"));
	}

	@Test
	public void tileCacheFileStartsWithOneLengthByte() throws Exception {
		String p = new File(tmp.getRoot(), "t.dat").getPath();
		FileWriter w = new FileWriter();
		w.open(p, true);
		// write(int) writes a single byte, the length byte at the start of the file.
		w.write(3);
		w.write("123");
		w.write(new byte[] { 9 });
		w.close();
		assertArrayEquals(new byte[] { 3, '1', '2', '3', 9 }, FileReader.readAll(p));
	}

	@Test
	public void bufferedReaderGivesLinesThenNull() throws Exception {
		// Mixes \r\n and \n endings and leaves the last line unterminated.
		String p = file("m.ini", "[Map]\r\nlabelColor=1,2,3\nXMin=0".getBytes());
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(p)), 40);
		assertEquals("[Map]", br.readLine());
		assertEquals("labelColor=1,2,3", br.readLine());
		assertEquals("XMin=0", br.readLine());
		assertNull(br.readLine());
		br.close();
	}

	@Test
	public void splitReadersReadAcrossBlocks() throws Exception {
		String p = new File(tmp.getRoot(), "data").getPath();
		// Blocks data0, data1 and data2 of up to 4 bytes each form one 10-byte stream under the
		// base path.
		file("data0", new byte[] { 0, 1, 2, 3 });
		file("data1", new byte[] { 4, 5, 6, 7 });
		file("data2", new byte[] { 8, 9 });
		// Reading 6 bytes from offset 3 takes byte 3 of data0, all of data1 and the first byte of
		// data2.
		assertArrayEquals(new byte[] { 3, 4, 5, 6, 7, 8 }, SplitFileReader.readSplitFile(p, 4, 3, 6));
		SplitFileJumpReader r = new SplitFileJumpReader(p, 4);
		// Offset 6 is byte 2 of data1, and the read runs on into data2 for 8 and 9.
		assertArrayEquals(new byte[] { 6, 7, 8, 9 }, r.read(6, 4));
		assertArrayEquals(new byte[] { 1, 2 }, r.read(1, 2));
		// Only byte 9 lies at or beyond offset 9, so a two-byte read gives null.
		assertNull(r.read(9, 2));
		r.close();
	}
}
