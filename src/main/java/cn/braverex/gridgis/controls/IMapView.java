/*
 * View surface for the map: its size, repaints and bracketed canvas drawing.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

/** 显示地图控件的视图
 */
public interface IMapView
{
	int getWidth();

	int getHeight();

	void repaint();

	Canvas beginDraw();

	void endDraw(Canvas canvas);
}
