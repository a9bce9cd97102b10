/*
 * Binary min-heap of Orderable items in a fixed-size array, ordered by isLess. The children of
 * slot i sit at 2i+1 and 2i+2. push places an item at the end and sifts it up; pop takes the root,
 * moves the last item to the root and sifts it down.
 */
package cn.braverex.topology;

final class MinHeap {
	private Orderable[] nodes;
	private int capacity;
	private int size;

	public MinHeap(int desiredCapacity) {
		this.capacity = desiredCapacity;
		this.size = 0;
		this.nodes = new Orderable[this.capacity];
	}

	public boolean isEmpty() {
		if (this.size == 0) {
			return true;
		} else {
			return false;
		}
	}

	public void clear() {
		this.size = 0;
	}

	public boolean push(Orderable element) {
		if (this.size == this.capacity) {
			// when full, the last slot is overwritten
			nodes[size - 1] = element;
			// The size is not raised here, so a full heap loses the item that was in its last
			// slot.
			siftUp(size - 1);
			return true;
		}

		this.nodes[this.size] = element;
		siftUp(this.size++);
		return true;
	}

	public int getSize() {
		return size;
	}

	/**
	 * Needs a non-empty heap, which callers check with isEmpty first.
	 */
	public Orderable pop() {
		Orderable min = this.nodes[0];
		this.nodes[0] = this.nodes[--this.size];
		int swap = 0;
		int parent = 0;
		Orderable value = this.nodes[parent];

		// Only slots below size/2 have a child; for example, size 5 leaves parents 0 and 1, whose
		// children are slots 1 to 4.
		while (parent < this.size / 2) {
			int left = (parent << 1) + 1;
			int right = left + 1;

			swap = right < this.size
					&& this.nodes[right].isLess(this.nodes[left]) ? right
					: left;

			// The test is not-less, so on equal keys the item still moves down past the child.
			if (!value.isLess(this.nodes[swap])) {
				this.nodes[parent] = this.nodes[swap];
				parent = swap;
			} else {
				break;
			}
		}

		this.nodes[parent] = value;
		return min;
	}

	/**
	 * Shifts each larger parent down one level instead of swapping, and writes the item once at
	 * its final slot.
	 */
	private void siftUp(int index) {
		int parent = (index - 1) / 2;
		Orderable value = this.nodes[index];

		while (index > 0 && value.isLess(this.nodes[parent])) {
			this.nodes[index] = this.nodes[parent];
			index = parent;
			parent = (index - 1) / 2;
		}

		this.nodes[index] = value;
	}
}
