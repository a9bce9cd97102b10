package cn.braverex.gridgis.indexing;

/** A pixel of the screen grid: gridx is the screen row (y), gridy the screen column (x). */
public class GridID {
	public int gridx;
	public int gridy;

	public GridID(int gridx, int gridy) {
		this.gridx = gridx;
		this.gridy = gridy;
	}
}
