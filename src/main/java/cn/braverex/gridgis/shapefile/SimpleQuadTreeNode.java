/*
 * Lightweight quadtree node holding an index, float bounds, a Vector of items and four child
 * links, with no subdivision or index decoding of its own. It uses the same numbering, where the
 * parent of node n is (n-1)/4.
 */
package cn.braverex.gridgis.shapefile;

import java.util.Vector;

class SimpleQuadTreeNode {

	int nodeIndex;
	float[] bounds;
	Vector items;
	SimpleQuadTreeNode lowerLeft, upperLeft, upperRight, lowerRight;
	int level;
	int count;

	/**
	 * The level and count fields start at 0; this constructor assigns neither.
	 */
	SimpleQuadTreeNode(int nodeIndex, float[] bounds,
			byte level) {
		this.nodeIndex = nodeIndex;
		this.bounds = bounds;
		items = new Vector();
	}

	@Override
	public String toString() {
		return String.format("%d", nodeIndex);
	}

	public float[] getBounds() {
		return bounds;
	}

	/**
	 * Children 1 to 4 map to 0 and 5 to 8 map to 1; the root maps to 0 as well.
	 */
	public int getParentIndex() {
		return (nodeIndex - 1) / 4;
	}

	public SimpleQuadTreeNode getLowerLeft() {
		return lowerLeft;
	}

	public SimpleQuadTreeNode getUpperLeft() {
		return upperLeft;
	}

	public SimpleQuadTreeNode getUpperRight() {
		return upperRight;
	}

	public SimpleQuadTreeNode getLowerRight() {
		return lowerRight;
	}
}
