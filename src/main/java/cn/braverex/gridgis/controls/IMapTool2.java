package cn.braverex.gridgis.controls;

/** 支持长按与移除通知的地图工具
 */
public interface IMapTool2
{
	void onRemove();

	/** @return 长按时允许的移动像素，不大于 0 时不检测长按 */
	int getLongPressTolerance();

	/** @return 长按时间，毫秒 */
	int getLongPressTime();

	void onLongPressed();
}
