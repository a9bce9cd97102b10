/*
 * Builds the .shp, .shx and .dbf of a small shapefile in memory with ByteBuffer and saves them
 * side by side. Every record is encoded first, so that the file length and the .shx offsets can be
 * computed before the headers are written. The records are then copied behind the headers, and the
 * .dbf holds one name per shape. Each line or polygon shape is stored as a single part.
 */
package cn.braverex.gridgis.shapefile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes a small shapefile (.shp, .shx, .dbf with one 10-character NAME field) for the tests. */
public class TestShapefile {
	/** type 1: each shape is {x, y}; type 3 or 5: each shape is one part, x0,y0,x1,y1,... */
	public static void write(String shpPath, int type, double[][] shapes, String[] names) throws IOException {
		int n = shapes.length, total = 100;
		byte[][] rec = new byte[n][];
		// The overall bounds start at opposite extremes and shrink or grow to fit each shape; with
		// no shapes they stay at those extremes.
		double[] box = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		for (int i = 0; i < n; i++) {
			double[] s = shapes[i];
			int np = s.length / 2;
			// A point record is 4 bytes of type plus 16 of x and y; a line or polygon record is 4
			// + 32 for the box + 4 + 4 for the counts = 44, plus 4 for the single part start and
			// 16 per point, so a closed square of 5 points takes 128 bytes.
			ByteBuffer b = le(type == 1 ? 20 : 44 + 4 + 16 * np).putInt(type);
			double[] bb = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
			for (int j = 0; j < np; j++) {
				bb[0] = Math.min(bb[0], s[2 * j]); bb[1] = Math.min(bb[1], s[2 * j + 1]);
				bb[2] = Math.max(bb[2], s[2 * j]); bb[3] = Math.max(bb[3], s[2 * j + 1]);
			}
			for (int k = 0; k < 4; k++)
				box[k] = k < 2 ? Math.min(box[k], bb[k]) : Math.max(box[k], bb[k]);
			if (type != 1) {
				for (double v : bb) b.putDouble(v);
				// One part, the point count, and that part starting at point 0.
				b.putInt(1).putInt(np).putInt(0);
			}
			for (double v : s) b.putDouble(v);
			rec[i] = b.array();
			// Each record also adds its 8-byte header: two squares give 100 + 2 × 136 = 372 bytes.
			total += 8 + rec[i].length;
		}
		ByteBuffer shp = header(total, type, box), shx = header(100 + 8 * n, type, box);
		int off = 100;
		for (int i = 0; i < n; i++) {
			// Record headers are big-endian: the record number counted from 1, then the content
			// length in 16-bit words, 64 for a square.
			shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(rec[i].length / 2).put(rec[i]);
			// The index gives each record's offset in words, 50 for the first record at byte 100,
			// followed by the same length.
			shx.order(ByteOrder.BIG_ENDIAN).putInt(off / 2).putInt(rec[i].length / 2);
			off += 8 + rec[i].length;
		}
		// Sized as 32 header bytes, one 32-byte field descriptor, the terminator byte, 11 bytes
		// per record and the end byte; the header length is 65 and the record length 11, one flag
		// byte plus 10 characters.
		ByteBuffer dbf = le(32 + 32 + 1 + n * 11 + 1).put((byte) 3).put(new byte[3]).putInt(n).putShort((short) 65).putShort((short) 11).put(new byte[20]);
		dbf.put("NAME".getBytes()).put(new byte[7]).put((byte) 'C').put(new byte[4]).put((byte) 10).put(new byte[15]).put((byte) 0x0d);
		for (int i = 0; i < n; i++)
			dbf.put((byte) ' ').put(String.format("%-10s", names[i]).getBytes());
		dbf.put((byte) 0x1a);
		// The path must end in a four-character extension such as ".shp".
		String base = shpPath.substring(0, shpPath.length() - 4);
		save(shpPath, shp);
		save(base + ".shx", shx);
		save(base + ".dbf", dbf);
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static ByteBuffer header(int length, int type, double[] box) {
		// The buffer holds the whole file: the header fills the first 100 bytes, 4 + 20 + 4
		// big-endian and then 4 + 4 + 32 + 32 little-endian, and leaves the position where the
		// records go. The length field is in 16-bit words.
		ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.BIG_ENDIAN).putInt(9994).put(new byte[20]).putInt(length / 2);
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type);
		for (double v : box) b.putDouble(v);
		return b.put(new byte[32]);
	}

	private static void save(String path, ByteBuffer b) throws IOException {
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(b.array());
		}
	}
}
