/*
 * Divides a rectangular extent into equal tiles and returns, for a query envelope, a matrix of the
 * Tile objects covering it. Tiles are created lazily and cached by row * colCount + col, so a cell
 * always yields the same Tile, which gets its envelope the first time it is returned. collectTiles
 * and collectTilesAlt count rows up from originY, while the FromTop, FromBottom and FromOrigin
 * variants and getTileAt count down from maxY. All collect methods except collectTilesAlt refill
 * one shared matrix, so a result is valid only until the next such call.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;

import java.util.Enumeration;
import java.util.Hashtable;

final class TileGrid {
	/**
	 * Tile cache keyed by a Long offset of row * colCount + col; nothing here removes entries, and
	 * clear3 only clears their contents.
	 */
	private Hashtable tiles;
	private TileMatrix matrix;
	/**
	 * Second matrix filled only by collectTilesAlt, so its result survives a following call to the
	 * other collect methods.
	 */
	private TileMatrix altMatrix;

	private double originX, originY;
	private double maxY;
	private double tileWidth;
	private double tileHeight;
	private int rowCount;
	private int colCount;

	/**
	 * Clip rectangle; once setClip runs, clipping stays on, and only collectTiles and
	 * collectTilesAlt apply it.
	 */
	private double clipMinX, clipMinY;
	private double clipMaxX, clipMaxY;
	private boolean clipEnabled = false;
	
	private String name;
	
	public int getRowCount()
	{
		return rowCount;
	}
	public int getColCount()
	{
		return colCount;
	}
	/**
	 * Empties both matrices and clears each cached Tile's contents, while keeping the Tile objects
	 * in the hashtable.
	 */
	public void clear3()
	{
		matrix.clear();
		altMatrix.clear();
		Enumeration iter = tiles.elements();
		while (iter.hasMoreElements()) {
			Tile tle = (Tile) iter.nextElement();
			tle.clear();
		}
	}

	public void setClip(double minX, double minY, double maxX, double maxY)
	{
		clipMinX = minX;
		clipMinY = minY;
		clipMaxX = maxX;
		clipMaxY = maxY;
		clipEnabled = true;
	}
	
	public void setName(String nm)
	{
		name = nm;
	}
	public String getName()
	{
		return name;
	}

	/**
	 * Tile size is given in map units. Counts truncate, and the 0.0001 bias rescues exact
	 * multiples that floating division leaves just below an integer: 2.99999 tiles still gives 3,
	 * while 2.5 tiles gives 2, so a partial edge tile is dropped.
	 */
	public TileGrid(double OriginX, double OriginY, double maxX, double maxY,
			double tmWidth, double tmHeight) {
		tiles = new Hashtable();

		originX = OriginX;
		originY = OriginY;
		this.maxY = maxY;

		tileWidth = tmWidth;
		tileHeight = tmHeight;

		rowCount = (int) ((maxY - originY) / tileHeight + 0.0001f);
		colCount = (int) ((maxX - OriginX) / tileWidth + 0.0001f);

		matrix = new TileMatrix();
		altMatrix = new TileMatrix();
	}

	/**
	 * Tile size in map units is resolution times the tile's pixel size; for example, resolution 2
	 * with 256-pixel tiles gives 512 units per tile.
	 */
	public TileGrid(double OriginX, double OriginY, double maxX, double maxY,
			double resolution, double tmPixelWidth, double tmPixelHeight) {
		tiles = new Hashtable();

		originX = OriginX;
		originY = OriginY;
		this.maxY = maxY;

		double tpw = resolution * tmPixelWidth;
		double tph = resolution * tmPixelHeight;

		tileWidth = tpw;
		tileHeight = tph;

		// Rounding up counts a partial tile, and the 0.0001 bias stops an exact multiple from
		// gaining a row to rounding. For example, an extent of 2.5 tiles gives 3 rows, and an
		// exact 3.0 tiles gives 3.
		rowCount = (int) Math.ceil((maxY - originY) / tileHeight - 0.0001f);
		colCount = (int) Math.ceil((maxX - OriginX) / tileWidth - 0.0001f);

		matrix = new TileMatrix();
		altMatrix = new TileMatrix();
	}

	/**
	 * Clips the envelope when clipping is on, turns its corners into column and row indices
	 * counted up from the origin, clamps them into the grid, and fills the shared matrix with one
	 * Tile per cell.
	 */
	public TileMatrix collectTiles(IEnvelope mbr) {
		double xmin, ymin, xmax, ymax;

		if (clipEnabled) {
			xmin = mbr.getXMin() > clipMinX ? mbr.getXMin() : clipMinX;
			ymin = mbr.getYMin() > clipMinY ? mbr.getYMin() : clipMinY;
			xmax = mbr.getXMax() < clipMaxX ? mbr.getXMax() : clipMaxX;
			ymax = mbr.getYMax() < clipMaxY ? mbr.getYMax() : clipMaxY;
		} else {
			xmin = mbr.getXMin();
			ymin = mbr.getYMin();
			xmax = mbr.getXMax();
			ymax = mbr.getYMax();
		}

		// Casting truncates toward zero, so a point slightly left of or below the origin maps to
		// index 0 rather than -1; with origin 0 and tile width 100, x of 250 gives column 2 and x
		// of -50 gives 0.
		int col = (int) ((xmin - originX) / tileWidth);
		int row = (int) ((ymin - originY) / tileHeight);
		int mx = (int) ((xmax - originX) / tileWidth);
		int my = (int) ((ymax - originY) / tileHeight);

		if (col < 0)
			col = 0;
		if (row < 0)
			row = 0;

		if (mx >= colCount)
			mx = colCount - 1;
		if (my >= rowCount)
			my = rowCount - 1;
		
		// When the envelope lies outside the grid the span goes negative; forcing it to -1 makes
		// allocate build an empty matrix and the fill loops run zero times.
		int rs = my - row;
		int cs = mx - col;
		Tile tile;

		if (rs < 0)
			rs = -1;
		if (cs < 0)
			cs = -1;

		matrix.clear();
		matrix.allocate(rs + 1, cs + 1);

		// Fill the matrix with tiles from the TileGrid
		long offset = 0;
		for (int r = 0; r <= rs; r++)
			for (int c = 0; c <= cs; c++) {
				// Row-major key; the long casts keep row * colCount from overflowing int on large
				// grids. For example, colCount 10, row 3 and column 4 give key 34.
				offset = (long)colCount * (long)(row + r) + (long)col + (long)c;
				
				tile = (Tile) tiles.get((Object) (offset));
				if (tile == null) {
					tile = new Tile(offset);
					tile.row = (int) (row + r);
					// With clipping on, the stored row is flipped to count from the top, so in a
					// 10-row grid row 2 is stored as 7; the cache key still uses the unflipped
					// row.
					if (clipEnabled)
						tile.row = rowCount - 1 - tile.row;

					tile.col = (int) (col + c);
					tiles.put((Object) offset, (Object) tile);
				}
				// The envelope is built only for a tile that lacks one, from the unflipped row and
				// column counted up from the origin.
				if (tile.mbr == null) {
					double merIndexX, merIndexY;
					merIndexX = (originX + (col + c) * tileWidth);
					merIndexY = (originY + (row + r) * tileHeight);
					tile.mbr = new Envelope(merIndexX, merIndexX
							+ tileWidth, merIndexY,
							merIndexY + tileHeight);
				}
				matrix.cells[r][c] = tile;
			}// end of cols tile assignment

		return matrix;
	}

	/**
	 * Same computation as collectTiles but fills altMatrix, so both results can be held at once;
	 * they share the tile cache, so a cell reached either way gives the same Tile.
	 */
	public TileMatrix collectTilesAlt(IEnvelope mbr) {
		double xmin, ymin, xmax, ymax;

		if (clipEnabled) {
			xmin = mbr.getXMin() > clipMinX ? mbr.getXMin() : clipMinX;
			ymin = mbr.getYMin() > clipMinY ? mbr.getYMin() : clipMinY;
			xmax = mbr.getXMax() < clipMaxX ? mbr.getXMax() : clipMaxX;
			ymax = mbr.getYMax() < clipMaxY ? mbr.getYMax() : clipMaxY;
		} else {
			xmin = mbr.getXMin();
			ymin = mbr.getYMin();
			xmax = mbr.getXMax();
			ymax = mbr.getYMax();
		}

		int col = (int) ((xmin - originX) / tileWidth);
		int row = (int) ((ymin - originY) / tileHeight);
		int mx = (int) ((xmax - originX) / tileWidth);
		int my = (int) ((ymax - originY) / tileHeight);

		if (col < 0)
			col = 0;
		if (row < 0)
			row = 0;

		if (mx >= colCount)
			mx = colCount - 1;
		if (my >= rowCount)
			my = rowCount - 1;

		// We then compute the number of Rows and Columns in the Matrix
		int rs = my - row;
		int cs = mx - col;
		Tile tile;

		if (rs < 0)
			rs = -1;
		if (cs < 0)
			cs = -1;

		altMatrix.clear();
		altMatrix.allocate(rs + 1, cs + 1);

		// Fill the matrix with tiles from the TileGrid
		long offset = 0;
		for (int r = 0; r <= rs; r++)
			for (int c = 0; c <= cs; c++) {
				offset = (long)colCount * (long)(row + r) + (long)col + (long)c;
				
				
				tile = (Tile) tiles.get((Object) (offset));
				if (tile == null) {
					tile = new Tile(offset);
					tile.row = (int) (row + r);
					if (clipEnabled)
						tile.row = rowCount - 1 - tile.row;

					tile.col = (int) (col + c);
					tiles.put((Object) offset, (Object) tile);
				}
				if (tile.mbr == null) {
					double merIndexX, merIndexY;
					merIndexX = (originX + (col + c) * tileWidth);
					merIndexY = (originY + (row + r) * tileHeight);
					tile.mbr = new Envelope(merIndexX, merIndexX
							+ tileWidth, merIndexY,
							merIndexY + tileHeight);
				}

				altMatrix.cells[r][c] = tile;
			}// end of cols tile assignment

		return altMatrix;
	}

	/**
	 * Returns every cell in the shared matrix with row 0 at the top: row r's envelope starts at
	 * originY + (rowCount - r - 1) * tileHeight, so with 4 rows of height 10 from originY 0, row 0
	 * spans y 30 to 40.
	 */
	public TileMatrix collectAllTiles() {
		int rs = rowCount - 1;
		int cs = colCount - 1;
		Tile tile;

		if (rs < 0)
			rs = -1;
		if (cs < 0)
			cs = -1;

		matrix.clear();
		matrix.allocate(rs + 1, cs + 1);

		// Fill the matrix with tiles from the TileGrid
		long offset = 0;
		for (int r = 0; r <= rs; r++)
			for (int c = 0; c <= cs; c++) {
				offset = (long)colCount * (long)(0 + r) + (long)0 + (long)c;
				
				tile = (Tile) tiles.get((Object) (offset));
				if (tile == null) {
					tile = new Tile(offset);
					tile.row = (int) (0 + r);
					tile.col = (int) (0 + c);
					tiles.put((Object) offset, (Object) tile);
				}
				if (tile.mbr == null) {
					double merIndexX, merIndexY;
					merIndexX = (originX + (0 + c) * tileWidth);
					merIndexY = (originY + (rowCount - (0 + r) - 1)
							* tileHeight);
					tile.mbr = new Envelope(merIndexX, merIndexX
							+ tileWidth, merIndexY,
							merIndexY + tileHeight);
				}

				matrix.cells[r][c] = tile;
			}// end of cols tile assignment

		return matrix;
	}

	/**
	 * Maps a point to its cell, counting rows down from maxY, and clamps out-of-range points to
	 * the nearest edge cell instead of returning null.
	 */
	public Tile getTileAt(double x, double y) {
		int col = (int) ((x - originX) / tileWidth);
		// Example: with maxY 1000 and tile height 100, y of 950 gives row 0 and y of 50 gives row
		// 9.
		int row = (int) ((maxY - y) / tileHeight);

		if (col < 0)
			col = 0;
		if (row < 0)
			row = 0;

		if (col >= colCount)
			col = colCount - 1;
		if (row >= rowCount)
			row = rowCount - 1;

		Tile tile = null;
		long offset = 0;
		// Both loops run exactly once, so only the cell at row and col is looked up or created.
		for (int r = 0; r <= 0; r++)
			for (int c = 0; c <= 0; c++) {
				offset = (long)colCount * (long)(row + r) + (long)col + (long)c;
					
				tile = (Tile) tiles.get((Object) (offset));
				if (tile == null) {
					tile = new Tile(offset);
					tile.row = (int) (row + r);
					tile.col = (int) (col + c);
					tiles.put((Object) offset, (Object) tile);
				}
				if (tile.mbr == null) {
					double merIndexX, merIndexY;
					merIndexX = (originX + (col + c) * tileWidth);
					merIndexY = (originY + (rowCount - (row + r) - 1)
							* tileHeight);
					tile.mbr = new Envelope(merIndexX, merIndexX
							+ tileWidth, merIndexY,
							merIndexY + tileHeight);
				}
			}

		return tile;
	}

	/**
	 * Rows count down from maxY: the envelope's top edge gives the first row and its bottom edge
	 * the last. Each new tile's envelope is placed rowCount - row - 1 tiles up from originY.
	 */
	public TileMatrix collectTilesFromTop(IEnvelope mbr) {
		double xmin, ymin, xmax, ymax;

		xmin = mbr.getXMin();
		ymin = mbr.getYMin();
		xmax = mbr.getXMax();
		ymax = mbr.getYMax();

		int col = (int) ((xmin - originX) / tileWidth);
		// Example: with maxY 1000 and tile height 100, an envelope from y 420 to 780 gives rows 2
		// to 5.
		int row = (int) ((maxY - ymax) / tileHeight);
		int mx = (int) ((xmax - originX) / tileWidth);
		int my = (int) ((maxY - ymin) / tileHeight);

		if (col < 0)
			col = 0;
		if (row < 0)
			row = 0;

		if (mx >= colCount)
			mx = colCount - 1;
		if (my >= rowCount)
			my = rowCount - 1;

		int rs = my - row;
		int cs = mx - col;
		Tile tile;

		if (rs < 0)
			rs = -1;
		if (cs < 0)
			cs = -1;

		matrix.clear();
		matrix.allocate(rs + 1, cs + 1);

		// Fill the matrix with tiles from the TileGrid
		long offset = 0;
		for (int r = 0; r <= rs; r++)
			for (int c = 0; c <= cs; c++) {
				offset = (long)colCount * (long)(row + r) + (long)col + (long)c;
				
				tile = (Tile) tiles.get((Object) (offset));
				if (tile == null) {
					tile = new Tile(offset);
					tile.row = (int) (row + r);
					tile.col = (int) (col + c);
					tiles.put((Object) offset, (Object) tile);
				}
				if (tile.mbr == null) {
					double merIndexX, merIndexY;
					merIndexX = (originX + (col + c) * tileWidth);
					merIndexY = (originY + (rowCount - (row + r) - 1)
							* tileHeight);
					tile.mbr = new Envelope(merIndexX, merIndexX
							+ tileWidth, merIndexY,
							merIndexY + tileHeight);
				}
				matrix.cells[r][c] = tile;
			}// end of cols tile assignment

		return matrix;
	}

	/**
	 * Indexes like collectTilesFromTop but places each new envelope downward from maxY; the two
	 * placements agree only when maxY - originY is a whole number of tiles.
	 */
	public TileMatrix collectTilesFromBottom(IEnvelope mbr) {
		double xmin, ymin, xmax, ymax;

		xmin = mbr.getXMin();
		ymin = mbr.getYMin();
		xmax = mbr.getXMax();
		ymax = mbr.getYMax();

		int col = (int) ((xmin - originX) / tileWidth);
		int row = (int) ((maxY - ymax) / tileHeight);
		int mx = (int) ((xmax - originX) / tileWidth);
		int my = (int) ((maxY - ymin) / tileHeight);

		if (row < 0)
			row = 0;
		if (col < 0)
			col = 0;

		if (mx >= colCount)
			mx = colCount - 1;
		if (my >= rowCount)
			my = rowCount - 1;

		int rs = my - row;
		int cs = mx - col;
		Tile tile;

		if (rs < 0)
			rs = -1;
		if (cs < 0)
			cs = -1;

		matrix.clear();
		matrix.allocate(rs + 1, cs + 1);

		// Fill the matrix with tiles from the TileGrid
		long offset = 0;
		for (int r = 0; r <= rs; r++)
			for (int c = 0; c <= cs; c++) {
				offset = (long)colCount * (long)(row + r) + (long)col + (long)c;
				tile = (Tile) tiles.get((Object) (offset));
				if (tile == null) {
					tile = new Tile(offset);
					tile.row = (int) (row + r);
					tile.col = (int) (col + c);
					tiles.put((Object) offset, (Object) tile);
				}
				if (tile.mbr == null) {
					double merIndexX, merIndexY;
					merIndexX = (originX + (col + c) * tileWidth);
					// Example: with maxY 1000 and tile height 100, row 0 spans y 900 to 1000.
					merIndexY = (maxY - (row + r + 1) * tileHeight);
					tile.mbr = new Envelope(merIndexX, merIndexX + tileWidth,
							merIndexY, merIndexY + tileHeight);
				}
				matrix.cells[r][c] = tile;
			}// end of cols tile assignment

		return matrix;
	}

	/**
	 * Same indexing and envelope placement as collectTilesFromTop.
	 */
	public TileMatrix collectTilesFromOrigin(IEnvelope mbr) {
		double xmin, ymin, xmax, ymax;
		xmin = mbr.getXMin();
		ymin = mbr.getYMin();
		xmax = mbr.getXMax();
		ymax = mbr.getYMax();

		int col = (int) ((xmin - originX) / tileWidth);
		int row = (int) ((maxY - ymax) / tileHeight);
		int mx = (int) ((xmax - originX) / tileWidth);
		int my = (int) ((maxY - ymin) / tileHeight);

		if (row < 0)
			row = 0;
		if (col < 0)
			col = 0;

		if (mx >= colCount)
			mx = colCount - 1;
		if (my >= rowCount)
			my = rowCount - 1;

		int rs = my - row;
		int cs = mx - col;

		Tile tile;

		if (rs < 0)
			rs = -1;
		if (cs < 0)
			cs = -1;

		matrix.clear();
		matrix.allocate(rs + 1, cs + 1);

		// Fill the matrix with tiles from the TileGrid
		long offset = 0;
		for (int r = 0; r <= rs; r++)
			for (int c = 0; c <= cs; c++) {
				offset = (long)colCount * (long)(row + r) + (long)col + (long)c;
				tile = (Tile) tiles.get((Object) (offset));
				if (tile == null) {
					tile = new Tile(offset);
					tile.row = (int) (row + r);
					tile.col = (int) (col + c);
					tiles.put((Object) offset, (Object) tile);
				}
				if (tile.mbr == null) {
					double merIndexX, merIndexY;
					merIndexX = (originX + (col + c) * tileWidth);
					merIndexY = (originY + (rowCount - (row + r) - 1)
							* tileHeight);
					tile.mbr = new Envelope(merIndexX, merIndexX
							+ tileWidth, merIndexY,
							merIndexY + tileHeight);
				}

				matrix.cells[r][c] = tile;
			}// end of cols tile assignment

		return matrix;
	}
}
