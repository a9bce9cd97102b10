/*
 * Holds a rectangular grid of Tile references filled by TileGrid; allocate drops the previous
 * cells and makes rows by cols null entries.
 */
package cn.braverex.ucmap;

final class TileMatrix {
	public Tile[][] cells = null;

	public int rows;
	public int cols;

	public short marginX;  
	public short marginY;

	public void clear()
	{
		if(cells!=null)
		{
			for(int r=0;r<rows;r++) 
			{
				cells[r]=null;
			}
			cells=null;
		}
	}
	
	public void allocate(int nrows, int ncols)
	{
		clear();
		rows = nrows;
		cols = ncols;

		cells = new Tile[rows][];
		for(int r=0;r<rows;r++) {
				cells[r] = new Tile[cols];
		}
	}
}
