package cn.braverex.gridgis.indexing;

import java.io.IOException;
import java.io.RandomAccessFile;

import cn.braverex.gridgis.util.Converter;

/**
 * A grid index whose cell records are read from path+"2" only when a cover or ring needs them.
 * After the header that DataProvider reads (1 byte, grid size, the four bounds, the layer count
 * and the layer ids) come the cell records in GridIndex's order, each a 4-byte offset, a 2-byte
 * length, a 4-byte feature count and a 2-byte count per layer.
 */
public class GridIndex2 implements IGridIndex {
	private final String file;
	private final GridIndex grid;
	private final boolean[][] read;

	public GridIndex2(String path, short gridSize, float left, float top, float right, float bottom, byte[] layerOrders) {
		file = path + "2";
		grid = new GridIndex(new GridNode[gridSize][gridSize], left, top, right, bottom, layerOrders);
		read = new boolean[gridSize][gridSize];
	}

	/** Reads the records not read yet of the cells in rows r0..r1 and columns c0..c1. */
	private void load(int r0, int c0, int r1, int c1) {
		int n = read.length, layerCount = grid.getLayerIds().length, size = 10 + 2 * layerCount;
		byte[] rec = new byte[size];
		try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
			for (int r = Math.max(r0, 0); r <= Math.min(r1, n - 1); r++) {
				for (int c = Math.max(c0, 0); c <= Math.min(c1, n - 1); c++) {
					if (read[r][c])
						continue;
					f.seek(20 + layerCount + (long) (r * n + c) * size);
					f.readFully(rec);
					short length = Converter.bytesToShortLittleEndian(rec, 4);
					short[] counts = new short[layerCount];
					for (int k = 0; k < layerCount; k++)
						counts[k] = Converter.bytesToShortLittleEndian(rec, 10 + 2 * k);
					if (length > 0)
						grid.nodes[r][c] = new GridNode(Converter.bytesToIntLittleEndian(rec, 0), length,
								Converter.bytesToIntLittleEndian(rec, 6), counts, this);
					read[r][c] = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public byte[] getLayerIds() {
		return grid.getLayerIds();
	}

	public IGridNode[] recCoverGrids(double xmin, double ymin, double xmax, double ymax) {
		int[] c = grid.cells(xmin, ymin, xmax, ymax);
		if (c != null)
			load(c[0], c[1], c[2], c[3]);
		return grid.recCoverGrids(xmin, ymin, xmax, ymax);
	}

	/** Only cells read so far are considered. */
	public IGridNode[] getOtherNodes(boolean loaded) {
		return grid.getOtherNodes(loaded);
	}

	public IGridNode[] getNodes() {
		return grid.getNodes();
	}

	public IGridNode[] getOutGridsByLayerId(byte ring, boolean loaded) {
		if (grid.r0 <= grid.r1)
			load(grid.r0 - ring, grid.c0 - ring, grid.r1 + ring, grid.c1 + ring);
		return grid.getOutGridsByLayerId(ring, loaded);
	}

	public void clear() {
		grid.clear();
	}
}
