package cn.braverex.gridgis.util;

/**
 * First-in first-out list of cached objects, oldest first, so that the oldest can be released.
 * The capacity is the initial size; the queue grows when it is full.
 */
public class Queue {
	private Object[] items;
	private int head, size;

	public Queue(int capacity) {
		items = new Object[Math.max(capacity, 1)];
	}

	public synchronized void insert(Object o) {
		if (size == items.length) {
			Object[] bigger = new Object[items.length << 1];
			for (int i = 0; i < size; i++)
				bigger[i] = items[(head + i) % items.length];
			items = bigger;
			head = 0;
		}
		items[(head + size++) % items.length] = o;
	}

	/** The oldest entry, or null when the queue is empty. */
	public synchronized Object remove() {
		if (size == 0)
			return null;
		Object o = items[head];
		items[head] = null;
		head = (head + 1) % items.length;
		size--;
		return o;
	}

	public synchronized int getSize() {
		return size;
	}

	public synchronized void clear() {
		java.util.Arrays.fill(items, null);
		head = size = 0;
	}
}
