/*
 * Shared behaviour for arrow shapes: builds outline and handle points lazily through the
 * subclass's buildPoints and buildSampledPoints, fills the outline with a linear colour gradient,
 * and draws and hit-tests the handles. setGeometry must run before drawShape, because drawing
 * writes into the gradient points it creates. findHandle sets the selection that hasSelection
 * reports and drawShape highlights.
 */
package cn.braverex.arrow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;

import java.util.List;

abstract class BaseArrow implements ArrowShape {
	private int startColor;
	private int endColor;

	protected List points;
	/**
	 * Handle positions in map coordinates, built together with points.
	 */
	private java.util.List sampledPoints;

	protected boolean showHandles = false;

	/**
	 * Direction flags from setGeometry that choose which bounding-box corner the gradient starts
	 * at.
	 */
	private boolean xIncreasing;
	private boolean yIncreasing;
	private Point gradientStart; // 渐变开始点
	private Point gradientEnd; // 渐变结束点
	private int selectedIndex = -1;

	@Override
	public boolean hasSelection() {
		return selectedIndex != -1;
	}

	/**
	 * 查询选中的点
	 * 
	 * @return 选中点的序号，未选中时为 -1
	 */
	@Override
	public int findHandle(IDisplayTransformation displayTransformation, int x, int y) {
		selectedIndex = -1;
		// Handles can be hit only while shown; otherwise the selection stays cleared.
		if (!showHandles) return -1;
		if (this.points == null) {
			this.sampledPoints = buildSampledPoints();
			this.points = buildPoints();
		}		
		if ((this.sampledPoints == null) || (this.sampledPoints.size() == 0)) return -1;
		
		int pntNum = this.sampledPoints.size();

		Point screenPt = new Point();
		Point mapPt = new Point();
		Point pressedPoint = new Point(x, y);

		float pressTolerance = App.getInstance().pressTolerance;

		for (int k = 0; k < pntNum; k++) {
			screenPt.setX((float) ((ArrowPoint) this.sampledPoints.get(k)).x);
			screenPt.setY((float) ((ArrowPoint) this.sampledPoints.get(k)).y);

			// Here screenPt holds the handle's map coordinates and mapPt receives its screen
			// position, which is compared with the tap in pixels; the first handle within
			// pressTolerance wins.
			displayTransformation.fromMapPoint(screenPt, mapPt);
			// 确定该点即为选中点
			if (Arithmetic.Distance(mapPt, pressedPoint) < pressTolerance) {

				this.selectedIndex = k;
				return k;
			}
		}
		return -1;
	}

	/**
	 * 设置几何图形
	 */
	@Override
	public void setGeometry(double x1, double y1, double x2, double y2,
			int iStartColor, int iEndColor) {
		// Only the colours and the direction from (x1,y1) to (x2,y2) last; drawShape overwrites
		// both gradient points with bounding-box corners.
		gradientStart = new Point((float) x1, (float) y1);
		gradientEnd = new Point((float) x2, (float) y2);
		this.startColor = iStartColor;
		this.endColor = iEndColor;

		xIncreasing = (x1 < x2);
		yIncreasing = (y1 < y2);
	}

	/**
	 * 画图形
	 */
	@Override
	public void drawShape(IDisplayTransformation displayTransformation, Canvas canvas, Paint paint) {
		if (this.points == null) {
			this.sampledPoints = buildSampledPoints();
			this.points = buildPoints();
		}
		
		if ((this.points == null) || (this.points.size() == 0)) return;

		Path path = new Path();

		IPoint screenPt = new Point();
		Point mapPt = new Point((float) ((ArrowPoint) this.points.get(0)).x, (float) ((ArrowPoint) this.points.get(0)).y);
		displayTransformation.fromMapPoint(mapPt, screenPt);
		path.moveTo((float) screenPt.getX(), (float) screenPt.getY());

		int ptsCount = this.points.size();

		// The outline's bounding box is tracked in map coordinates while the path is built in
		// screen coordinates.
		double xMin = mapPt.getX();
		double xMax = mapPt.getX();
		double yMin = mapPt.getY();
		double yMax = mapPt.getY();
		for (int i = 1; i < ptsCount; i++) {
			mapPt.setX(((ArrowPoint) this.points.get(i)).x);
			mapPt.setY(((ArrowPoint) this.points.get(i)).y);
			if(mapPt.getX() < xMin)
				xMin = mapPt.getX();
			if(mapPt.getX() > xMax)
				xMax = mapPt.getX();
			if(mapPt.getY() < yMin)
				yMin = mapPt.getY();
			if(mapPt.getY() > yMax)
				yMax = mapPt.getY();

			displayTransformation.fromMapPoint(mapPt, screenPt);
			path.lineTo((float) screenPt.getX(), (float) screenPt.getY());
		}
		// Example: setGeometry from (0,0) to (10,5) with an outline spanning x 1..9 and y -2..7
		// gives a gradient from (1,-2) to (9,7); reversed setGeometry points swap the ends.
		if (this.xIncreasing) {
			gradientStart.setX(xMin);
			gradientEnd.setX(xMax);
		} else {
			gradientStart.setX(xMax);
			gradientEnd.setX(xMin);
		}
		if (this.yIncreasing) {
			gradientStart.setY(yMin);
			gradientEnd.setY(yMax);
		} else {
			gradientStart.setY(yMax);
			gradientEnd.setY(yMin);
		}
		
		paint.setStyle(Paint.Style.FILL);
		
		// mapPt is reused here to hold the screen position of the gradient start.
		displayTransformation.fromMapPoint(gradientStart, mapPt);
		displayTransformation.fromMapPoint(gradientEnd, screenPt);		
		Shader mShader = new LinearGradient(
				(float) mapPt.getX(),
				(float) mapPt.getY(),
				(float) screenPt.getX(),
				(float) screenPt.getY(),
				this.startColor, this.endColor, Shader.TileMode.MIRROR);
		paint.setShader(mShader);
		canvas.drawPath(path, paint);
		// Clearing the shader lets the same paint draw solid handle circles.
		paint.setShader(null);
		
		// Handles are 5-pixel circles, green when selected and yellow otherwise, each outlined in
		// black; the paint is left black in stroke style afterwards.
		if ((showHandles) && (this.sampledPoints != null) && (this.sampledPoints.size() > 0)) {
			int pntNum = this.sampledPoints.size();
			for (int k = 0; k < pntNum; k++) {
				mapPt.setX((float) ((ArrowPoint) this.sampledPoints.get(k)).x);
				mapPt.setY((float) ((ArrowPoint) this.sampledPoints.get(k)).y);

				displayTransformation.fromMapPoint(mapPt, screenPt);
				if (this.selectedIndex == k)
					paint.setColor(Color.GREEN);
				else
					paint.setColor(Color.YELLOW);

				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle((float) screenPt.getX(), (float) screenPt.getY(), 5.0F, paint);
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawCircle((float) screenPt.getX(), (float) screenPt.getY(), 5.0F, paint);
			}
		}
	}
}
