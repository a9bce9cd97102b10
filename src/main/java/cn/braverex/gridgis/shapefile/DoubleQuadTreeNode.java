/*
 * Node of a quadtree over double-valued bounds, numbered so that node n's four children are 4n+1
 * to 4n+4 and its depth can be computed from n alone. subdivide halves the bounds on both axes and
 * creates one child per quadrant. Bounds indices 0 and 2 limit one axis and 1 and 3 the other.
 * Items are collected in a Vector per node and are not moved into children when the node splits.
 */
package cn.braverex.gridgis.shapefile;

import java.util.Vector;

class DoubleQuadTreeNode {

	private byte level;
	int nodeIndex;
	double[] bounds = new double[4];
	Vector items;
	int[] indices;
	DoubleQuadTreeNode lowerLeft, upperLeft, upperRight, lowerRight;
	int itemCount;
	int maxDepth;
	int offset, size;

	DoubleQuadTreeNode(int nodeIndex, double[] bounds) {
		this.nodeIndex = nodeIndex;
		this.bounds = bounds;
		items = new Vector();
		Vector entries = new Vector();
		// Depth is floor(log4(3n+1)): root 0 gives log4(1) = 0, node 4 gives log4(13) ≈ 1.85 → 1,
		// and node 5 gives log4(16) = 2, so level 1 holds nodes 1 to 4.
		level = (byte)Math.floor(Math.log(this.nodeIndex * 3 + 1)
				/ Math.log(4));
	}

	@Override
	public String toString() {
		return String.format("%d", nodeIndex);
	}

	public double[] getBounds() {
		return bounds;
	}

	public Vector getItems() {
		return items;
	}

	/**
	 * With this numbering, node 0 has children 1 to 4 and node 2 has children 9 to 12.
	 */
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

	public DoubleQuadTreeNode getLowerLeft() {
		return lowerLeft;
	}

	public DoubleQuadTreeNode getUpperLeft() {
		return upperLeft;
	}

	public DoubleQuadTreeNode getUpperRight() {
		return upperRight;
	}

	public DoubleQuadTreeNode getLowerRight() {
		return lowerRight;
	}

	/**
	 * Each child gets a new bounds array built from this node's midpoints, and each child's level
	 * is derived from its index. Calling it again replaces the existing children.
	 */
	void subdivide() {
		int childIndex = this.getFirstChildIndex();
		this.lowerLeft = new DoubleQuadTreeNode(childIndex, new double[] {
				bounds[0],
				bounds[1],
				bounds[0] + (bounds[2] - bounds[0]) / 2,
				bounds[1] + (bounds[3] - bounds[1]) / 2 });

		childIndex = this.getSecondChildIndex();
		this.upperLeft = new DoubleQuadTreeNode(childIndex, new double[] {
				bounds[0],
				bounds[1] + (bounds[3] - bounds[1]) / 2,
				bounds[0] + (bounds[2] - bounds[0]) / 2,
				bounds[3] });

		childIndex = this.getThirdChildIndex();
		this.upperRight = new DoubleQuadTreeNode(childIndex, new double[] {
				bounds[0] + (bounds[2] - bounds[0]) / 2,
				bounds[1] + (bounds[3] - bounds[1]) / 2,
				bounds[2],
				bounds[3] });

		childIndex = this.getFourthChildIndex();
		this.lowerRight = new DoubleQuadTreeNode(childIndex, new double[] {
				bounds[0] + (bounds[2] - bounds[0]) / 2,
				bounds[1],
				bounds[2],
				bounds[1] + (bounds[3] - bounds[1]) / 2 });
	}

	/**
	 * Pairs an index with a bounds array; the array is kept by reference.
	 */
	final class BoundsEntry {

		public int index;
		public double[] bounds;

		public BoundsEntry(int index, double[] bounds) {
			this.index = index;
			this.bounds = bounds;
		}
	}
}
