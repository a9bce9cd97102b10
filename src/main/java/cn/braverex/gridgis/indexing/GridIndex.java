/*
 * A square grid of nodes over a rectangle, held fully in memory. recCoverGrids maps a query
 * rectangle to a block of cells, returns the block's non-empty nodes, marks those on its border as
 * edge, and records the block in r0, c0, r1, c1. getOtherNodes and getOutGridsByLayerId read that
 * recorded block, so their results follow the last recCoverGrids call.
 */
package cn.braverex.gridgis.indexing;

import java.util.Vector;

/**
 * A grid index read whole: nodes[row][col], rows counted from the top edge, columns from the
 * left edge, each cell (right-left)/n wide and (bottom-top)/n high; empty cells are null.
 */
public class GridIndex implements IGridIndex {
	final GridNode[][] nodes;
	private final float left, top, right, bottom;
	private final byte[] layerOrders;
	/** The current cover: rows r0..r1, columns c0..c1; none while r0 > r1. */
	int r0 = 0, c0 = 0, r1 = -1, c1 = -1;

	public GridIndex(GridNode[][] nodes, float left, float top, float right, float bottom, byte[] layerOrders) {
		this.nodes = nodes;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.layerOrders = layerOrders;
	}

	public byte[] getLayerIds() {
		return layerOrders;
	}

	/** {first row, first column, last row, last column} of the cells the rectangle touches, or null. */
	int[] cells(double xmin, double ymin, double xmax, double ymax) {
		// The grid is n by n, so nodes.length serves as both the row count and the column count.
		int n = nodes.length;
		double x0 = (xmin - left) / (right - left) * n, x1 = (xmax - left) / (right - left) * n;
		// Rows count from top toward bottom, so with bottom below top the division flips y.
		// Example: top 100, bottom 0, n 10, ymin 35 and ymax 45 give y0 6.5 and y1 5.5, which are
		// rows 5 to 6.
		double y0 = (ymin - top) / (bottom - top) * n, y1 = (ymax - top) / (bottom - top) * n;
		int cmin = (int) Math.floor(Math.min(x0, x1)), cmax = (int) Math.floor(Math.max(x0, x1));
		int rmin = (int) Math.floor(Math.min(y0, y1)), rmax = (int) Math.floor(Math.max(y0, y1));
		// A rectangle wholly outside the grid gives null. A rectangle partly outside is clamped to
		// the border cells.
		if (cmax < 0 || rmax < 0 || cmin >= n || rmin >= n)
			return null;
		return new int[] { Math.max(rmin, 0), Math.max(cmin, 0), Math.min(rmax, n - 1), Math.min(cmax, n - 1) };
	}

	public IGridNode[] recCoverGrids(double xmin, double ymin, double xmax, double ymax) {
		int[] c = cells(xmin, ymin, xmax, ymax);
		Vector<IGridNode> v = new Vector<IGridNode>();
		if (c == null) {
			// Setting r0 above r1 records an empty block, which the other queries then see; c0 and
			// c1 keep their old values.
			r0 = 0;
			r1 = -1;
		} else {
			r0 = c[0];
			c0 = c[1];
			r1 = c[2];
			c1 = c[3];
			for (int r = r0; r <= r1; r++) {
				for (int col = c0; col <= c1; col++) {
					GridNode node = nodes[r][col];
					if (node != null) {
						// edge is reset on every covered node, so a node that was on the border in
						// one call and lies inside the block in the next loses the flag. Nodes
						// outside the block keep whatever flag they had.
						node.edge = r == r0 || r == r1 || col == c0 || col == c1;
						v.addElement(node);
					}
				}
			}
		}
		return v.toArray(new IGridNode[v.size()]);
	}

	public IGridNode[] getOtherNodes(boolean loaded) {
		Vector<IGridNode> v = new Vector<IGridNode>();
		for (int r = 0; r < nodes.length; r++)
			for (int c = 0; c < nodes.length; c++)
				if (nodes[r][c] != null && nodes[r][c].getIsLoaded() == loaded && !(r >= r0 && r <= r1 && c >= c0 && c <= c1))
					v.addElement(nodes[r][c]);
		return v.toArray(new IGridNode[v.size()]);
	}

	public IGridNode[] getNodes() {
		Vector<IGridNode> v = new Vector<IGridNode>();
		for (GridNode[] row : nodes)
			for (GridNode node : row)
				if (node != null)
					v.addElement(node);
		return v.toArray(new IGridNode[v.size()]);
	}

	public IGridNode[] getOutGridsByLayerId(byte ring, boolean loaded) {
		// The ring is the outline lying ring cells beyond the current block. Example: block rows
		// 3..4, columns 3..4 and ring 1 give the outline of rows 2..5, columns 2..5.
		int n = nodes.length, rt = r0 - ring, rb = r1 + ring, cl = c0 - ring, cr = c1 + ring;
		// Returns null when there is no block, or when the ring lies outside the grid on all four
		// sides. Parts of the ring that fall outside the grid are clipped away.
		if (r0 > r1 || (rt < 0 && cl < 0 && rb >= n && cr >= n))
			return null;
		Vector<IGridNode> v = new Vector<IGridNode>();
		for (int r = Math.max(rt, 0); r <= Math.min(rb, n - 1); r++) {
			for (int c = Math.max(cl, 0); c <= Math.min(cr, n - 1); c++) {
				// Keeps only cells on the ring's own outline. Sides clipped off by the grid edge
				// are simply left out and not replaced by the grid's border cells.
				if (r != rt && r != rb && c != cl && c != cr)
					continue;
				if (nodes[r][c] != null && nodes[r][c].getIsLoaded() == loaded)
					v.addElement(nodes[r][c]);
			}
		}
		return v.toArray(new IGridNode[v.size()]);
	}

	public void clear() {
		// Empties the features of every non-empty node, whether it is loaded or not.
		for (IGridNode node : getNodes())
			node.clearFeatures();
	}
}
