/*
 * Tool that receives key and pointer events, each carrying two pointers' coordinates, and draws
 * itself on the screen canvas.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

/** 地图工具：接收控件转发的按键与触点事件，并在屏幕上绘制
 */
public interface IMapTool
{
	void action();

	void draw(Canvas canvas);

	/** @return true 时控件继续执行默认的方向键平移 */
	boolean keyPressed(int keyCode);

	void pointerPressed(int x1, int y1, int x2, int y2);

	void pointerDragged(int x1, int y1, int x2, int y2);

	void pointerReleased(int x1, int y1, int x2, int y2);
}
