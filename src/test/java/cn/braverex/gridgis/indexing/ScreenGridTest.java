/*
 * Checks ScreenGrid's occupied marks on a 100x50 screen and the pixel run it builds for a
 * polyline.
 */
package cn.braverex.gridgis.indexing;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import cn.braverex.gridgis.geometry.Point;

public class ScreenGridTest {
	@Test
	public void occupiedRectanglesExcludeRightAndBottom() {
		ScreenGrid g = new ScreenGrid(100, 50);
		// Marked rectangles are [x0,x1) x [y0,y1), so 19,19 is set and column 20 and row 20 are
		// not.
		g.setGrid(true, 10, 10, 20, 20);
		assertTrue(g.getGrid(19, 19, 30, 30));
		assertFalse(g.getGrid(20, 0, 30, 50));
		assertFalse(g.getGrid(0, 20, 100, 30));
		// Partly off screen; the on-screen part at 0..5 by 45..50 is still marked.
		g.setGrid(true, -10, 45, 5, 60);
		assertTrue(g.getGrid(0, 49, 1, 80));
		g.clearGrid();
		assertFalse(g.getGrid(0, 0, 100, 50));
	}

	@Test
	public void polylinePixelsRunInOrderWithRowInGridx() {
		ScreenGrid g = new ScreenGrid(100, 50);
		Vector<Point> pts = new Vector<Point>();
		pts.add(new Point(0, 0));
		pts.add(new Point(3, 1));
		pts.add(new Point(3, 3));
		// 0,0 to 3,1 gives 0,0, 1,0, 2,1 and 3,1, then 3,2 and 3,3: 6 pixels with the shared
		// vertex once; gridy holds x and gridx holds the row.
		Vector<GridID> pl = g.plIndex(pts);
		assertEquals(6, g.getPlIndexNodeCount(pts));
		assertEquals(6, pl.size());
		int[][] xy = { { 0, 0 }, { 1, 0 }, { 2, 1 }, { 3, 1 }, { 3, 2 }, { 3, 3 } };
		for (int i = 0; i < 6; i++) {
			assertEquals(xy[i][0], pl.get(i).gridy);
			assertEquals(xy[i][1], pl.get(i).gridx);
		}
	}
}
