/*
 * Search entry for MinHeap holding a node id, parent node id, arriving arc, accumulated cost and a
 * heuristic; isLess ranks by cost plus heuristic.
 */
package cn.braverex.topology;

final class SearchNode implements Orderable {
	private int arcId;
	private int parentId;
	private int pointIndex;
	/**
	 * Public so that searchPath can add its per-step charge after the node is built.
	 */
	public int cost;
	private int heuristic;

	public SearchNode(int arcId, int parentId, int pointIndex, int accCost,
			int h) {
		this.arcId = arcId;
		this.parentId = parentId;
		this.pointIndex = pointIndex;
		this.cost = accCost;
		this.heuristic = h;
	}

	public int getArcId() {
		return arcId;
	}

	public int getParentId() {
		return this.parentId;
	}

	public int getPointIndex() {
		return pointIndex;
	}

	public int getCost() {
		return cost;
	}

	@Override
	public boolean isLess(Orderable o) {
		SearchNode second = (SearchNode) o;
		// Equal totals return false, so ties are not treated as less.
		if (this.cost + this.heuristic < second.cost + second.heuristic) {
			return true;
		} else {
			return false;
		}
	}

}
