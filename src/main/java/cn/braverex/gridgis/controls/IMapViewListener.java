/*
 * Notified with the new and old width and height when the view resizes.
 */
package cn.braverex.gridgis.controls;

/** 视图大小变化的监听
 */
public interface IMapViewListener
{
	void onSizeChanged(int w, int h, int oldw, int oldh);
}
