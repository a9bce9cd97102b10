/*
 * Ordering used by MinHeap; isLess is true when this item should come out before the other.
 */
package cn.braverex.topology;

interface Orderable {
	boolean isLess(Orderable other);
}
