/*
 * Callback that draws custom content onto a given canvas.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

/** 自定义绘制
 */
public interface ICustomDraw
{
	void draw(Canvas canvas);
}
