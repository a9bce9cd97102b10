package cn.braverex.gridgis.indexing;

/** One cell of a grid index: a block of the split data file holding the cell's features by layer. */
public interface IGridNode {
	/** Start of the cell's block in the split data file. */
	int getOffset();

	/** Length of the cell's block in bytes. */
	int getLength();

	int getFeatureCount();

	/** Feature count of the layer at position pos of the index's layer ids. */
	int getFeatureCountByLayerId(byte pos);

	boolean getIsLoaded();

	void setIsLoaded(boolean loaded);

	/** Makes room for the features of every layer before the block is parsed. */
	void rebuild();

	/** Stores feature k of the layer at position pos. */
	void addFeature(Object feature, byte pos, short k);

	/** Drops the features; the cell is then not loaded. */
	void clearFeatures();

	/** True when the cell lies on the border of the last cover, so its features need a bounds test. */
	boolean isEdge();

	/** Position of layer id among the index's layer ids, or -1 when the cell's index lacks it. */
	byte getInnerIndexByLayerId(short id);
}
