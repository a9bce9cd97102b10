/*
 * Square grid of size by size cells over a rectangle at originX and originY, with a fixed cell
 * width and height. toCell maps a coordinate to a clamped cell position. cellsInRange gathers the
 * cells of a clamped block row by row, indexing cells as [row][col].
 */
package cn.braverex.topology;

import java.util.Vector;

final class SpatialGrid {
	public GridCell[][] cells;

	private float originX;
	private float originY;
	private float cellWidth;
	private float cellHeight;
	private short size;

	public SpatialGrid(GridCell[][] inCells, short inGridSize, float inX,
			float inY, float inWidth, float inHeight) {
		this.size = inGridSize;
		this.originX = inX;
		this.originY = inY;
		this.cellWidth = inWidth;
		this.cellHeight = inHeight;
		this.cells = inCells;
	}

	/**
	 * x gives the column and y the row, each clamped to 0..size-1; for example, with origin 0,
	 * width 10 and size 8, x 25 gives column 2 and x 95 gives 7.
	 */
	public CellCoord toCell(float x, float y) {
		int i = (int) ((x - originX) / cellWidth);
		int j = (int) ((y - originY) / cellHeight);

		if (i < 0)
			i = 0;

		if (j < 0)
			j = 0;

		if (i >= size)
			i = size - 1;

		if (j >= size)
			j = size - 1;

		// CellCoord takes the row first, so j is passed before i.
		return new CellCoord((byte) j, (byte) i);
	}

	/**
	 * Bounds are inclusive; starts are clamped only below 0 and ends only at size or above.
	 */
	public Vector cellsInRange(int inStartingRow, int inEndingRow,
			int inStartingCol, int inEndingCol) {

		int endingCol = inEndingCol;
		int startingCol = inStartingCol;
		int startingRow = inStartingRow;
		int endingRow = inEndingRow;

		if (startingCol < 0) {
			startingCol = 0;
		}

		if (startingRow < 0) {
			startingRow = 0;
		}

		if (endingCol >= size) {
			endingCol = size - 1;
		}

		if (endingRow >= size) {
			endingRow = size - 1;
		}

		int rowRange = endingRow - startingRow;
		int colRange = endingCol - startingCol;
		int i, j;

		Vector result = new Vector();

		// For example, rows 1..2 and columns 0..1 give [1][0], [1][1], [2][0] and [2][1], in that
		// order.
		for (i = 0; i <= rowRange; i++) {
			for (j = 0; j <= colRange; j++) {
				result.addElement(cells[startingRow + i][startingCol + j]);
			}
		}

		return result;
	}
}
