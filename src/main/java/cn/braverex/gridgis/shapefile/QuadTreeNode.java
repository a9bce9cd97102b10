/*
 * Quadtree node with float bounds, using the same numbering: children of n are 4n+1 to 4n+4, and
 * the parent is (n-1)/4. Each node can hold an array of integer indices decoded from a
 * little-endian byte block, plus a Vector of items. Its level is given by the caller and raised by
 * one for each child in subdivide. Children start with no indices until setIndices or loadIndices
 * fills them.
 */
package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.util.Converter;

import java.util.Vector;

class QuadTreeNode {

	private byte level;
	int nodeIndex;
	float[] bounds;
	Vector items;
	private int[] indices;
	QuadTreeNode lowerLeft, upperLeft, upperRight, lowerRight;

	QuadTreeNode(int nodeIndex, float[] bounds, byte[] indexData,
			byte level) {
		this.nodeIndex = nodeIndex;
		this.bounds = bounds;
		loadIndices(indexData);
		items = new Vector();
		this.level = level;
	}

	public int[] getIndices() {
		return indices;
	}

	public void setIndices(int[] indices) {
		this.indices = indices;
	}

	@Override
	public String toString() {
		return String.format("%d", nodeIndex);
	}

	public float[] getBounds() {
		return bounds;
	}

	public void setBounds(float[] bounds) {
		this.bounds = bounds;
	}

	/**
	 * A null block leaves indices null rather than empty.
	 */
	public void loadIndices(byte[] data) {
		indices = null;
		if (data != null) {
			// Uses whole 4-byte groups only: a 10-byte block yields 2 indices, and the last 2
			// bytes are ignored.
			indices = new int[data.length / 4];
			int offset = 0;
			for (int i = 0; i < indices.length; ++i) {
				indices[i] = Converter.bytesToIntLittleEndian(data, offset);
				offset += 4;
			}
		}
	}

	public int getParentIndex() {
		// Integer division maps children 1 to 4 to 0 and 9 to 12 to 2; the root gives (0-1)/4 = 0
		// because Java truncates toward zero.
		return (nodeIndex - 1) / 4;
	}

	public int getFirstChildIndex() {
		return (nodeIndex << 2) + 1;
	}

	public int getSecondChildIndex() {
		return (nodeIndex << 2) + 2;
	}

	public int getThirdChildIndex() {
		return (nodeIndex << 2) + 3;
	}

	public int getFourthChildIndex() {
		return (nodeIndex << 2) + 4;
	}

	public byte getLevel() {
		return level;
	}

	public QuadTreeNode getLowerLeft() {
		return lowerLeft;
	}

	public QuadTreeNode getUpperLeft() {
		return upperLeft;
	}

	public QuadTreeNode getUpperRight() {
		return upperRight;
	}

	public QuadTreeNode getLowerRight() {
		return lowerRight;
	}

	/**
	 * Example with bounds {0,0,8,4}: lowerLeft {0,0,4,2}, upperLeft {0,2,4,4}, upperRight
	 * {4,2,8,4}, lowerRight {4,0,8,2}. Each child gets null index data, so its indices start as
	 * null.
	 */
	void subdivide() {
		byte childLevel = (byte) (this.level + 1);
		int childIndex = this.getFirstChildIndex();
		float[] childBounds = {
				this.bounds[0],
				this.bounds[1],
				this.bounds[0] + (this.bounds[2] - this.bounds[0]) / 2f,
				this.bounds[1] + (this.bounds[3] - this.bounds[1]) / 2f
				 };
		this.lowerLeft = new QuadTreeNode(
				childIndex, childBounds, null, childLevel);
	
		childIndex = this.getSecondChildIndex();
		childBounds = new float[]{this.bounds[0],
						this.bounds[1] + (this.bounds[3] - this.bounds[1]) / 2f,
						this.bounds[0] + (this.bounds[2] - this.bounds[0]) / 2f,
						this.bounds[3]};
		this.upperLeft = new QuadTreeNode(
				childIndex, childBounds, null, childLevel);
	
		childIndex = this.getThirdChildIndex();
		childBounds = new float[]{
				this.bounds[0] + (this.bounds[2] - this.bounds[0]) / 2f,
				this.bounds[1] + (this.bounds[3] - this.bounds[1]) / 2f,
				this.bounds[2],
				this.bounds[3]};
		this.upperRight = new QuadTreeNode(
				childIndex, childBounds, null, childLevel);
	
		childIndex = this.getFourthChildIndex();
		childBounds = new float[]{
				this.bounds[0] + (this.bounds[2] - this.bounds[0]) / 2f,
				this.bounds[1],
				this.bounds[2],
				this.bounds[1] + (this.bounds[3] - this.bounds[1]) / 2f
				};
		this.lowerRight = new QuadTreeNode(
				childIndex, childBounds, null, childLevel);

	}

}
