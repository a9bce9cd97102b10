/*
 * Checks Envelope union, centring and expansion; the constructor takes xmin, xmax, ymin, ymax,
 * while box reads xmin, ymin, xmax, ymax.
 */
package cn.braverex.gridgis.geometry;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class EnvelopeTest {
	private static double[] box(IEnvelope e) {
		return new double[] { e.getXMin(), e.getYMin(), e.getXMax(), e.getYMax() };
	}

	@Test
	public void unionGrowsFromTheEmptyAccumulator() {
		// The inverted bounds act as empty, so the first union takes every bound from its
		// argument.
		IEnvelope e = Envelope.createEnvelope(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);
		e.union(new Envelope(0, 2, 0, 1));
		e.union(-1, 5, 1, 6);
		assertArrayEquals(new double[] { -1, 0, 2, 6 }, box(e), 0);
	}

	@Test
	public void centerAtKeepsTheSize() {
		IEnvelope e = new Envelope(0, 4, 0, 2);
		e.centerAt(new Point(10, 10));
		// The 4x2 box keeps its size about 10,10: 8..12 by 9..11.
		assertArrayEquals(new double[] { 8, 9, 12, 11 }, box(e), 0);
	}

	@Test
	public void expandByFractionAboutTheCentre() {
		IEnvelope e = new Envelope(0, 4, 0, 2);
		// Half the width of 4 and height of 2 is added, split evenly on both sides: -1..5 by
		// -0.5..2.5.
		e.expand(0.5, 0.5, false);
		assertArrayEquals(new double[] { -1, -0.5, 5, 2.5 }, box(e), 0);
	}
}
