/*
 * Contract each drawable arrow meets so ArrowTool can build, hit-test, drag, colour and paint it
 * without knowing its concrete class.
 */
package cn.braverex.arrow;

import android.graphics.Canvas;
import android.graphics.Paint;

import cn.braverex.gridgis.display.IDisplayTransformation;

import java.util.List;

interface ArrowShape {

	public abstract boolean hasSelection();

	/**
	 * Returns the index of the handle under screen position x, y, or -1 when none is hit.
	 */
	public abstract int findHandle(IDisplayTransformation displayTransformation, int x, int y);

	public abstract boolean moveHandle(int index, ArrowPoint point);

	public abstract void setGeometry(double x1, double y1, double x2, double y2, int iStartColor, int iEndColor);

	public abstract void drawShape(IDisplayTransformation displayTransformation, Canvas canvas, Paint paint);

	public abstract void endEdit();

	public abstract void finalizeShape();

	public abstract boolean isFinished();

	public abstract List buildPoints();

	public abstract List buildSampledPoints();
}
