/*
 * Builds grid indexes in memory and from a file and checks which cells cover a rectangle, which
 * are edge cells, and what lies around the cover. getOtherNodes and getOutGridsByLayerId are
 * called after recCoverGrids, and their expected counts depend on that cover.
 */
package cn.braverex.gridgis.indexing;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.braverex.gridgis.util.Converter;

public class GridIndexTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 4 x 4 cells of 10 x 10 over x 0..40, y 0..40 (top 40); cell (row, col) has offset row*4+col. */
	private GridIndex grid() {
		GridNode[][] nodes = new GridNode[4][4];
		GridIndex g = new GridIndex(nodes, 0, 40, 40, 0, new byte[] { 7 });
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				nodes[r][c] = new GridNode(r * 4 + c, (short) 10, 1, new short[] { 1 }, g);
		return g;
	}

	@Test
	public void coverGivesTouchedCellsAndOnlyInnerOnesAreNotEdge() {
		GridIndex g = grid();
		// With the top at 40, y 5..25 spans rows 1..3 and x 5..25 spans columns 0..2, 9 cells;
		// only the middle one, row 2 column 1 with offset 9, is not an edge.
		IGridNode[] cover = g.recCoverGrids(5, 5, 25, 25);
		assertEquals(9, cover.length);
		for (IGridNode n : cover)
			assertEquals(n.getOffset() != 9, n.isEdge());
		// x 50..60 is outside 0..40.
		assertEquals(0, g.recCoverGrids(50, 5, 60, 25).length);
	}

	@Test
	public void otherNodesAndRingsAroundTheCover() {
		GridIndex g = grid();
		g.recCoverGrids(5, 5, 25, 25);
		// 16 cells minus the 9 covered leave 7.
		assertEquals(7, g.getOtherNodes(false).length);
		g.getNodes()[3].setIsLoaded(true);
		assertEquals(1, g.getOtherNodes(true).length);
		assertEquals(6, g.getOutGridsByLayerId((byte) 1, false).length);
		assertNull(g.getOutGridsByLayerId((byte) 2, false));
	}

	@Test
	public void gridIndex2ReadsCellRecordsFromPath2() throws Exception {
		// A byte, 2 cells per side, four floats, a layer count of 2 with ids 5 and 6, then for
		// each cell an int offset, a short, an int and two shorts.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(0);
		b.write(Converter.shortToBytes((short) 2));
		for (float f : new float[] { 0, 20, 20, 0 })
			b.write(Converter.floatToBytes(f));
		b.write(new byte[] { 2, 5, 6 });
		for (int cell = 0; cell < 4; cell++) {
			b.write(Converter.intToBytes(100 * cell));
			b.write(Converter.shortToBytes((short) (cell == 1 ? 0 : 50)));
			b.write(Converter.intToBytes(3));
			b.write(Converter.shortToBytes((short) 1));
			b.write(Converter.shortToBytes((short) 2));
		}
		String path = new File(tmp.getRoot(), "grid").getPath();
		Files.write(new File(path + "2").toPath(), b.toByteArray());
		// The index is given the path without the "2" its file was written under.
		GridIndex2 g = new GridIndex2(path, (short) 2, 0, 20, 20, 0, new byte[] { 5, 6 });
		// No nodes are held right after construction.
		assertEquals(0, g.getNodes().length);
		// x 11..19 lies in the right column; the cell returned is the bottom-right one, offset
		// 300.
		IGridNode[] cover = g.recCoverGrids(11, 1, 19, 19);
		assertEquals(1, cover.length);
		assertEquals(300, cover[0].getOffset());
		assertEquals(2, cover[0].getFeatureCountByLayerId((byte) 1));
		assertEquals(1, cover[0].getInnerIndexByLayerId((short) 6));
		assertEquals(2, g.getOutGridsByLayerId((byte) 1, false).length);
	}
}
