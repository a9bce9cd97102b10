/*
 * Lets the user pick a cosmetic from the layer by tapping it and reshape it by dragging one of
 * nine screen handles. A release with no drag selects, keeps or clears the cosmetic under the
 * finger and asks it for its handle positions. A press picks the nearest handle within the app's
 * press tolerance, and each drag moves that handle through setControlPoint and repaints. The
 * release that ends a drag saves the cosmetic. The layer is fetched once in the constructor, so
 * CosmeticLayer must be initialised before the tool is built.
 */
package cn.braverex.cosmetic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;

public class CosmeticTransformTool implements IMapTool{
	private MapControl 		mapControl;
	private IDisplayTransformation 	transform;
	private CosmeticLayer	layer;
	private Cosmetic		selected;
	/**
	 * Screen coordinates of the nine handles as x,y pairs, with handle i at 2i and 2i+1, refreshed
	 * after each selection and each drag step.
	 */
	private double[]		handles;
	/**
	 * -1 while no handle is held, otherwise a value from 0 to 8.
	 */
	private int				activeHandle;
	private boolean			dragging;
	
	private Paint paint;
	
	public CosmeticTransformTool (MapControl mapControl) {
		this.activeHandle = -1;
		this.mapControl = mapControl;
		this.transform = mapControl.getDisplay().getDisplayTransformation();
		
		this.layer = CosmeticLayer.getCosmeticLayer();
		
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void action() {
	}

	@Override
	public void draw(Canvas canvas) {
		if (this.selected == null) return;
		
		for (int i = 0; i < 9; ++i)
		{
			float x = (float)this.handles[(i<<1)];
			float y = (float)this.handles[(i<<1)+1];
			if (0 <= i && i <= 3)		// 控制点 0-3 画成正方形
			{
				this.paint.setColor(Color.BLACK);
				this.paint.setStyle(Style.STROKE);
				canvas.drawRect(x-5, y-5, x+5, y+5, this.paint);
				this.paint.setColor(Color.GREEN);
				this.paint.setStyle(Style.FILL);
				canvas.drawRect(x-5, y-5, x+5, y+5, this.paint);
			}
			else if (4 <= i && i <= 7)	// 控制点 4-7 画成圆形
			{
				this.paint.setColor(Color.BLACK);
				this.paint.setStyle(Style.STROKE);
				canvas.drawCircle(x, y, 5, this.paint);
				this.paint.setColor(Color.RED);
				this.paint.setStyle(Style.FILL);
				canvas.drawCircle(x, y, 5, this.paint);
			}
			else		// 控制点 8 画成菱形
			{
				Path p = new Path();
				
				// The diamond is 10 pixels wide and 14 tall, so it stands out from the 10-pixel
				// squares and circles.
				p.moveTo(x, y-7);
				p.lineTo(x+5, y);
				p.lineTo(x, y+7);
				p.lineTo(x-5, y);
				p.lineTo(x, y-7);

				this.paint.setColor(Color.BLACK);
				this.paint.setStyle(Style.STROKE);
				canvas.drawPath(p, this.paint);
				this.paint.setColor(Color.YELLOW);
				this.paint.setStyle(Style.FILL);
				canvas.drawPath(p, this.paint);
			}
		}
	}

	@Override
	public boolean keyPressed(int key) {
		return false;
	}

	@Override
	public void pointerDragged(int x, int y, int deltaX, int deltaY) {
		if (this.activeHandle == -1 || this.selected == null)
			return;
		
		this.handles = this.selected.setControlPoint(this.transform, this.activeHandle, x, y);
		
		mapControl.repaint();
		
		this.dragging = true;
	}

	@Override
	public void pointerPressed(int x, int y, int deltaX, int deltaY) {
		this.dragging = false;
		
		if (this.selected == null) return;
		
		this.activeHandle = -1;
		
		// 查找最近的控制点
		double mindist = Double.MAX_VALUE;
		// Only a strictly smaller distance replaces the current best, so ties go to the lower
		// handle index.
		for (int i = 0; i < 9; ++i)
		{
			double dist = Arithmetic.Distance(x, y, (float)this.handles[(i<<1)], (float)this.handles[(i<<1)+1]);
			if (mindist > dist)
			{
				this.activeHandle = i;
				mindist = dist;
			}
		}
		
		// 判断是否小于可以激活容错值
		if (mindist > App.getInstance().pressTolerance)
		{
			this.activeHandle = -1;
		}
		
		if (this.activeHandle != -1) mapControl.repaint();
		
	}

	@Override
	public void pointerReleased(int x, int y, int deltaX, int deltaY) {
		// 释放控制点
		if (this.dragging)
		{
			this.dragging = false;

			mapControl.refresh();

			// The database is written once per drag gesture, here, and not on every move.
			this.layer.updateCosmetic(this.selected);
			return;
		}
		
		// 控制点处于激活
		if (this.activeHandle != -1) return;
		
		// 释放时，判断是否选中了注记，若选中了就进行处理
		Cosmetic p = this.layer.selectCosmetic(this.transform, x, y);
		// Tapping the cosmetic that is already selected keeps its handles, tapping a different one
		// replaces them, and a miss clears the selection.
		if (p != null && this.selected != p)
		{
			this.selected = p;
			this.handles = p.getControlPoint(this.transform);
			this.activeHandle = -1;
		}
		else if (p == null)
		{
			this.selected = null;
			this.activeHandle = -1;
		}

		this.mapControl.repaint();
	}



}
