/*
 * Checks that Queue is first-in first-out, returns null when empty or cleared, and holds more
 * items than the number given to its constructor.
 */
package cn.braverex.gridgis.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class QueueTest {
	@Test
	public void removesOldestFirstAndNullWhenEmpty() {
		Queue q = new Queue(2);
		q.insert("a");
		q.insert("b");
		assertEquals("a", q.remove());
		q.insert("c");
		q.insert("d");
		// Three items are held although the queue was made with 2.
		assertEquals(3, q.getSize());
		assertEquals("b", q.remove());
		assertEquals("c", q.remove());
		assertEquals("d", q.remove());
		assertNull(q.remove());
		q.insert("e");
		q.clear();
		assertNull(q.remove());
	}
}
