package cn.braverex.gridgis.display;

/**
 * Told after every map draw.
 */
public interface IDisplayListener {
	void onDisplayNotify(IDisplayTransformation dt, long costMillis);
}
