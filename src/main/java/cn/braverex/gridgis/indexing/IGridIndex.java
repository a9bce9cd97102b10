package cn.braverex.gridgis.indexing;

/** A square grid of cells over the map, each cell a block of features in the data file. */
public interface IGridIndex {
	/** The ids of the layers stored in the cells, in their order within a block. */
	byte[] getLayerIds();

	/**
	 * The cells that the rectangle touches (empty when it misses the grid). They become the
	 * current cover; the cells on its border are the edge cells.
	 */
	IGridNode[] recCoverGrids(double xmin, double ymin, double xmax, double ymax);

	/** The cells outside the current cover whose loaded state equals loaded. */
	IGridNode[] getOtherNodes(boolean loaded);

	/** Every cell that holds a block. */
	IGridNode[] getNodes();

	/**
	 * The cells whose loaded state equals loaded on the ring-th ring of cells around the current
	 * cover, or null when that ring lies wholly outside the grid or there is no cover.
	 */
	IGridNode[] getOutGridsByLayerId(byte ring, boolean loaded);

	/** Drops the features of every cell. */
	void clear();
}
