/*
 * One cell of a grid index: where its block lies in the split data file and how many features each
 * layer has. rebuild sizes a feature array per layer from those counts, addFeature fills the
 * arrays, and clearFeatures drops them again. The loaded flag is set only from outside, through
 * setIsLoaded.
 */
package cn.braverex.gridgis.indexing;

public class GridNode implements IGridNode {
	/** The features of the cell by layer position; a layer's array is null until rebuild. */
	public Object[][] features;
	private final int offset;
	private final short length;
	private final int objCount;
	private final short[] layerObjCounts;
	private final IGridIndex owner;
	private boolean loaded;
	boolean edge;

	public GridNode(int offset, short length, int objCount, short[] layerObjCounts, IGridIndex owner) {
		this.offset = offset;
		this.length = length;
		this.objCount = objCount;
		this.layerObjCounts = layerObjCounts;
		this.owner = owner;
		features = new Object[layerObjCounts.length][];
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	public int getFeatureCount() {
		return objCount;
	}

	public int getFeatureCountByLayerId(byte pos) {
		return layerObjCounts[pos];
	}

	public boolean getIsLoaded() {
		return loaded;
	}

	public void setIsLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public void rebuild() {
		for (int pos = 0; pos < features.length; pos++)
			features[pos] = new Object[layerObjCounts[pos]];
	}

	/**
	 * rebuild must run first, because until then each layer's array is null.
	 */
	public void addFeature(Object feature, byte pos, short k) {
		features[pos][k] = feature;
	}

	public void clearFeatures() {
		for (int pos = 0; pos < features.length; pos++)
			features[pos] = null;
		loaded = false;
	}

	public boolean isEdge() {
		return edge;
	}

	/**
	 * Linear search over the owner's ids. The short id is compared with each byte id, so an id
	 * outside -128..127 never matches and gives -1.
	 */
	public byte getInnerIndexByLayerId(short id) {
		byte[] ids = owner.getLayerIds();
		for (byte pos = 0; pos < ids.length; pos++)
			if (ids[pos] == id)
				return pos;
		return -1;
	}
}
