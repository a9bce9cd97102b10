package cn.braverex.gridgis.indexing;

import java.util.BitSet;
import java.util.Vector;

import cn.braverex.gridgis.geometry.IPoint;

/**
 * Pixel occupancy of the screen, so that labels do not overlap. Rectangles are given as left,
 * top, right, bottom with right and bottom excluded; the part off the screen is ignored.
 */
public class ScreenGrid {
	private final int width, height;
	private final BitSet cells;

	public ScreenGrid(int w, int h) {
		width = w;
		height = h;
		cells = new BitSet(w * h);
	}

	public void clearGrid() {
		cells.clear();
	}

	public void setGrid(boolean occupied, int l, int t, int r, int b) {
		l = Math.max(l, 0);
		r = Math.min(r, width);
		for (int y = Math.max(t, 0); y < Math.min(b, height) && l < r; y++)
			cells.set(y * width + l, y * width + r, occupied);
	}

	/** True when a pixel of the rectangle is occupied. */
	public boolean getGrid(int l, int t, int r, int b) {
		l = Math.max(l, 0);
		r = Math.min(r, width);
		for (int y = Math.max(t, 0); y < Math.min(b, height) && l < r; y++) {
			int i = cells.nextSetBit(y * width + l);
			if (i >= 0 && i < y * width + r)
				return true;
		}
		return false;
	}

	public GridID ptIndex(IPoint p) {
		return new GridID((int) p.getY(), (int) p.getX());
	}

	/** The pixels along the polyline through the points (IPoint), each once, in order. */
	public Vector<GridID> plIndex(Vector<?> points) {
		Vector<GridID> v = new Vector<GridID>(getPlIndexNodeCount(points));
		for (int i = 0; i < points.size(); i++) {
			GridID b = ptIndex((IPoint) points.elementAt(i));
			if (i == 0) {
				v.addElement(b);
				continue;
			}
			GridID a = v.lastElement();
			int dx = b.gridy - a.gridy, dy = b.gridx - a.gridx, steps = Math.max(Math.abs(dx), Math.abs(dy));
			for (int s = 1; s <= steps; s++)
				v.addElement(new GridID(a.gridx + Math.round((float) dy * s / steps), a.gridy + Math.round((float) dx * s / steps)));
		}
		return v;
	}

	/** The number of pixels plIndex gives for the points. */
	public int getPlIndexNodeCount(Vector<?> points) {
		int count = points.isEmpty() ? 0 : 1;
		for (int i = 1; i < points.size(); i++) {
			GridID a = ptIndex((IPoint) points.elementAt(i - 1)), b = ptIndex((IPoint) points.elementAt(i));
			count += Math.max(Math.abs(b.gridx - a.gridx), Math.abs(b.gridy - a.gridy));
		}
		return count;
	}
}
