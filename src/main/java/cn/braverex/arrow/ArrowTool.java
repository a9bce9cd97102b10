/*
 * Map tool for drawing arrows by tapping two to four control points each, keeping the finished
 * arrows for redrawing. Each release adds a map point and rebuilds the arrow in slot shapeCount
 * from all points so far; a press on a handle of that arrow starts a drag that moves the handle
 * instead. A long press, a style change or removal of the tool finalizes the arrow and opens the
 * next slot. Arrows are painted on screen while this tool is current and onto the map cache
 * otherwise.
 */
package cn.braverex.arrow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.controls.ICustomDraw2;
import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.IMapTool2;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Point;

public class ArrowTool implements ICustomDraw2, IMapTool, IMapTool2 {
	
	private ArrowShape[] shapes;
	/**
	 * Index of the slot being edited; finished arrows sit below it and slots 0 to shapeCount are
	 * drawn.
	 */
	private int shapeCount;
	private ArrowPoint[] points;
	/**
	 * Points tapped for the arrow in progress, 0 to 4; two or more means shapes[shapeCount] holds
	 * a shape.
	 */
	private int pointCount;
	
	private boolean dragging;
	private int pressedIndex;
	
	private int startColor;//开始渐变色
	private int endColor;//结束渐变色
	
	private MapControl mapControl;
	private IDisplayTransformation transformation;
	
	private int arrowStyle;//默认是空尾箭头
	/**
	 * 创建一个新的 ArrowTool 实例
	 * @param mapCtl 控件
	 */
	public ArrowTool(MapControl mapCtl) {
		mapControl = mapCtl;
		transformation = mapCtl.getDisplay().getDisplayTransformation();
		points = new ArrowPoint[4];
		// Fixed capacity; onLongPressed stops advancing shapeCount at the last slot, 999.
		shapes = new ArrowShape[1000];
		pointCount = 0;
		arrowStyle = ARROW_STYLE.SINGLE_HEAD_OPEN_TAIL;
	}
		
	/** 
	* 设置箭头渐变色
	* @param iStartColor 渐变开始色
	* @param iEndColor 渐变结束色
	*/
	public void setColor(int iStartColor, int iEndColor) {
		this.startColor = iStartColor;
		this.endColor = iEndColor;
	}
	
	/** 
	* 设置箭头的类型
	* @param arrowStyle 箭头类型
	*/
	public void setArrowStyle(int arrowStyle) {
		// Finishing the pending arrow first keeps it in its old style, so the new style applies
		// from the next arrow.
		onLongPressed();
		this.arrowStyle = arrowStyle;
	}
	
	@Override
	public void action() {
	}

	@Override
	public void drawOnMapCache(Canvas canvas) {
		IMapTool it = mapControl.getCurrentTool();
		if(it == this) return;// 在 ImageCanvas 上绘制
		if(shapes == null) return;

		Paint paint = new Paint();
		paint.setColor(Color.RED);
		// The loop includes shapeCount itself so the arrow still being edited is drawn; empty
		// slots are skipped.
		for(int i=0;i<=shapeCount;i++) {
			if(shapes[i] != null)
				shapes[i].drawShape(transformation, canvas, paint);
		}
	}

	@Override
	public void drawOnScreen(Canvas canvas) {
		IMapTool it = mapControl.getCurrentTool();
		if(it != this) return;
		if(shapes == null) return;

		Paint paint = new Paint();
		paint.setColor(Color.RED);
		for(int i=0;i<=shapeCount;i++) {
			if(shapes[i] != null)
				shapes[i].drawShape(transformation, canvas, paint);
		}
	}
	
	/**
	 * 清除箭头
	 */
	public void clear() {
		for(int i=0;i<=shapeCount;i++)
			shapes[i] = null;
		shapeCount = 0;
		pointCount = 0;
	}
	
	/**
	 * 删除最后一个箭头
	 */
	public void removeLast() {
		// With points pending only the current slot is emptied; otherwise the previous finished
		// arrow is removed and its slot becomes current.
		if(pointCount>0) {
			shapes[shapeCount] = null;
		} else if (shapeCount > 0) {
			shapeCount--;
			shapes[shapeCount] = null;
		}
		pointCount = 0;
	}

	@Override
	public void draw(Canvas canvas) {
	}

	@Override
	public boolean keyPressed(int keyCode) {
		return false;
	}

	@Override
	public void pointerDragged(int x, int y, int pointerID, int action) {
		if(shapes[shapeCount]!=null&&(shapes[shapeCount].hasSelection())) {
			Point curPoint = new Point();
			transformation.toMapPoint(x, y, curPoint);
			shapes[shapeCount].moveHandle(pressedIndex, new ArrowPoint(curPoint.getX(), curPoint.getY()));
			
			mapControl.repaint();
		}	
	}

	@Override
	public void pointerPressed(int x, int y, int pointerID, int action) {
		dragging = false;
		// Handles exist only once a shape is built, so hit-testing waits for two points; a hit
		// marks a drag, so the release adds no point.
		if(pointCount>1) {
			pressedIndex = shapes[shapeCount].findHandle(transformation, x, y);
			if(pressedIndex!=-1) {
				dragging = true;
				mapControl.repaint();
				return;
			}			
		}
	}

	@Override
	public void pointerReleased(int x, int y, int pointerID, int action) {
		if (dragging) {
			return;
		}
		// Taps after the fourth point are ignored until the arrow is finalized.
		if(pointCount>3) return;
		
		Point curPoint = new Point();
		transformation.toMapPoint(x, y, curPoint);
		points[pointCount++] = new ArrowPoint(curPoint.getX(), curPoint.getY());

		if (pointCount == 2) {
			// The shape is rebuilt from scratch with the points latest-first, while the gradient
			// runs from the first tap to the latest. Example: taps A, B, C give createShape(style,
			// C, B, A) and a gradient from A to C.
			shapes[shapeCount] = ArrowGeometry.createShape(arrowStyle, points[1], points[0]);

			shapes[shapeCount].isFinished();
			shapes[shapeCount].setGeometry(points[0].x, points[0].y, points[1].x, points[1].y, startColor, endColor);
			shapes[shapeCount].endEdit();

			mapControl.repaint();
		} else if (pointCount == 3) {
			shapes[shapeCount] = ArrowGeometry.createShape(arrowStyle, points[2], points[1], points[0]);
			shapes[shapeCount].isFinished();
			shapes[shapeCount].setGeometry(points[0].x, points[0].y, points[2].x, points[2].y, startColor, endColor);
			shapes[shapeCount].endEdit();

			mapControl.repaint();
		} else if (pointCount == 4) {
			shapes[shapeCount] = ArrowGeometry.createShape(arrowStyle, points[3], points[1], points[2], points[0]);
			shapes[shapeCount].isFinished();
			shapes[shapeCount].setGeometry(points[0].x, points[0].y, points[3].x, points[3].y, startColor, endColor);
			shapes[shapeCount].endEdit();

			mapControl.repaint();
		}
	}

	/**
	 * 回退到箭头绘制的前一步
	 * @return 是否回退成功
	 */
	public boolean undo() {
		// Drops the latest point and rebuilds the shape from those left; returns false when no
		// arrow is in progress.
		if (shapeCount >= 0 && pointCount > 0) {
			pointCount--;
		}	else {
			return false;
		}

		if (pointCount == 2) {
			shapes[shapeCount] = ArrowGeometry.createShape(arrowStyle, points[1], points[0]);
			shapes[shapeCount].isFinished();
			shapes[shapeCount].setGeometry(points[0].x, points[0].y, points[1].x, points[1].y, startColor, endColor);
			shapes[shapeCount].endEdit();

			mapControl.repaint();
		} else if (pointCount == 3) {
			shapes[shapeCount] = ArrowGeometry.createShape(arrowStyle, points[2], points[1], points[0]);
			shapes[shapeCount].isFinished();
			shapes[shapeCount].setGeometry(points[0].x, points[0].y, points[2].x, points[2].y, startColor, endColor);
			shapes[shapeCount].endEdit();

			mapControl.repaint();
		} else if (pointCount == 4) {
			shapes[shapeCount] = ArrowGeometry.createShape(arrowStyle, points[3], points[1], points[2], points[0]);
			shapes[shapeCount].isFinished();
			shapes[shapeCount].setGeometry(points[0].x, points[0].y, points[3].x, points[3].y, startColor, endColor);
			shapes[shapeCount].endEdit();

			mapControl.repaint();
		} else {
			// Fewer than two points leave no shape, so the slot is emptied.
			shapes[shapeCount] = null;
			mapControl.repaint();
		}
		return true;
	}	
	
	@Override
	public void onRemove() {
		onLongPressed();
		drawOnScreen(mapControl.getImageCanvas());
	}

	@Override
	public int getLongPressTolerance() {
		return 10;
	}

	@Override
	public void onLongPressed() {
		// With fewer than two points no shape exists in the slot, so there is nothing to finalize.
		if (pointCount < 2) return;
		shapes[shapeCount].finalizeShape();//箭头结束图形绘制
		if ((pointCount >= 2) && (shapeCount < 999)) shapeCount++;
		pointCount = 0;
		mapControl.repaint();
	}

	@Override
	public int getLongPressTime() {
		return 1000;// 1s
	}
	
}
