/*
 * Custom drawing with one call for the screen, one for the map cache.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

/** 自定义绘制：画在屏幕上，或画进地图缓存
 */
public interface ICustomDraw2
{
	void drawOnScreen(Canvas canvas);

	void drawOnMapCache(Canvas canvas);
}
