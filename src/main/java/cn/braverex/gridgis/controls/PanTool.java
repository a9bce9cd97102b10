/*
 * Pans the map with one finger and zooms or rotates it with two. A press records the start point,
 * and drags either shift the map at once through offsetMap (smooth mode) or only slide the cached
 * image in draw while showCache is off. The release works out the new extent or angle and
 * refreshes. A second pointer, given as coordinates other than -1, switches to the two-finger
 * path, and later one-finger drags are then ignored until release.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.Point;

/** 平移工具：单指拖动平移地图；双指缩放（twoFingerMode 为 1 时旋转）
 */
public class PanTool implements IMapTool
{
	private MapControl mapControl;

	/** 平滑模式：拖动时立即平移并只重绘露出的部分 */
	private boolean smooth = false;

	/**
	 * 1 makes a two-finger gesture rotate the map; any other value zooms.
	 */
	private int twoFingerMode = 0;

	private int startX, startY, lastX, lastY;

	private boolean dragging = false;

	/** 双指手势的起止位置 */
	private int[] twoStart, twoLast;

	public PanTool(MapControl mapControl)
	{
		this.mapControl = mapControl;
	}

	public void openSmooth()
	{
		smooth = true;
	}

	public void setTwoFingerMode(int mode)
	{
		twoFingerMode = mode;
	}

	@Override
	public void action()
	{}

	@Override
	public void draw(Canvas canvas)
	{
		// Without smooth mode the cached map follows the finger until it is released.
		if (!smooth && dragging && twoStart == null) {
			Bitmap image = mapControl.getImageCache();
			if (image != null)
				canvas.drawBitmap(image, lastX - startX, lastY - startY, null);
		}
	}

	@Override
	public boolean keyPressed(int keyCode)
	{
		// Always true, so the control keeps its default arrow-key panning.
		return true;
	}

	@Override
	public void pointerPressed(int x1, int y1, int x2, int y2)
	{
		startX = lastX = x1;
		startY = lastY = y1;
		dragging = false;
		twoStart = twoLast = null;
		if (x2 != -1 && y2 != -1)
			twoStart = twoLast = new int[] { x1, y1, x2, y2 };
	}

	@Override
	public void pointerDragged(int x1, int y1, int x2, int y2)
	{
		if (x2 != -1 && y2 != -1) {
			// a second finger turns the drag into a two-finger gesture
			if (twoStart == null)
				twoStart = new int[] { x1, y1, x2, y2 };
			twoLast = new int[] { x1, y1, x2, y2 };
			return;
		}
		if (twoStart != null)
			return;
		dragging = true;
		if (smooth) {
			// While a refresh thread runs the move is skipped, but lastX and lastY stay put, so
			// the next drag's delta still covers this travel.
			if (mapControl.getRefreshManager().isThreadRunning())
				return;
			mapControl.isMoving = true;
			int dx = x1 - lastX, dy = y1 - lastY;
			lastX = x1;
			lastY = y1;
			mapControl.offsetMap(dx, dy);
		} else {
			lastX = x1;
			lastY = y1;
			mapControl.showCache = false;
			mapControl.repaint();
		}
	}

	@Override
	public void pointerReleased(int x1, int y1, int x2, int y2)
	{
		IDisplayTransformation dt = mapControl.getDisplay().getDisplayTransformation();
		if (twoStart != null) {
			double d0 = Math.hypot(twoStart[2] - twoStart[0], twoStart[3] - twoStart[1]);
			double d1 = Math.hypot(twoLast[2] - twoLast[0], twoLast[3] - twoLast[1]);
			double a0 = Math.atan2(twoStart[3] - twoStart[1], twoStart[2] - twoStart[0]);
			double a1 = Math.atan2(twoLast[3] - twoLast[1], twoLast[2] - twoLast[0]);
			twoStart = twoLast = null;
			// A drag that began with one finger must undo its moving state before the two-finger
			// result applies.
			if (dragging) {
				dragging = false;
				if (smooth)
					mapControl.isMoving = false;
				else
					mapControl.showCache = true;
			}
			if (twoFingerMode == 1) {
				// Adds the turn of the line between the fingers in radians: from (0,0)-(100,0) to
				// (0,0)-(0,100) adds π/2.
				dt.setAngle((float)(dt.getAngle() + a1 - a0));
				mapControl.refresh();
				return;
			}
			// A zero distance would divide by zero or collapse the extent.
			if (d0 <= 0 || d1 <= 0)
				return;
			IEnvelope env = mapControl.getExtent();
			Point centre = new Point((env.getXMin() + env.getXMax()) / 2, (env.getYMin() + env.getYMax()) / 2);
			// Spreading the fingers from 100 to 200 pixels apart halves the width and height, a
			// two-times zoom in, re-centred on the old centre.
			env.setWidth(env.getWidth() * d0 / d1);
			env.setHeight(env.getHeight() * d0 / d1);
			env.centerAt(centre);
			mapControl.refresh(env);
			return;
		}
		if (!dragging)
			return;
		dragging = false;
		if (smooth) {
			mapControl.isMoving = false;
			mapControl.refresh();
			return;
		}
		mapControl.showCache = true;
		Point p1 = new Point();
		Point p2 = new Point();
		dt.toMapPoint(startX, startY, p1);
		dt.toMapPoint(x1, y1, p2);
		IEnvelope env = mapControl.getExtent();
		// Offsets by start minus release in map units, so the map follows the finger; with no
		// rotation, dragging right moves the extent left.
		env.offset(p1.getX() - p2.getX(), p1.getY() - p2.getY());
		mapControl.refresh(env);
	}
}
