package cn.braverex.topology;

/**
 * Heap entry pairing an index with a double cost; isLess puts the smaller cost first.
 */
final class WeightedItem implements Orderable {
	int index;

	private double cost;

	public WeightedItem(RoadNetwork inNetwork, int inIndex, double inCost) {
		index = inIndex;
		cost = inCost;
	}

	@Override
	public boolean isLess(Orderable o) {
		WeightedItem second = (WeightedItem) o;
		if (this.cost < second.cost) {
			return true;
		} else {
			return false;
		}
	}

}
