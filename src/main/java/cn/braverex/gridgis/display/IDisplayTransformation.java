/*
 * Converts points both ways between map and screen coordinates, filling the output point passed
 * in. It also holds the visible bounds, a zoom with its list of steps and current step index, and
 * a rotation angle.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;

/**
 * Converts between map and screen coordinates. The zoom is map units per screen pixel.
 */
public interface IDisplayTransformation {
	IPoint fromMapPoint(IPoint mapPoint, IPoint screenPoint);

	IPoint fromMapPoint(double x, double y, IPoint screenPoint);

	IPoint toMapPoint(IPoint screenPoint, IPoint mapPoint);

	IPoint toMapPoint(int x, int y, IPoint mapPoint);

	IEnvelope getDeviceFrame();

	IEnvelope getVisibleBounds();

	void setVisibleBounds(IEnvelope bounds);

	float getZoom();

	void setZoom(float zoom);

	float[] getZooms();

	void setZooms(float[] zooms, byte index);

	byte getZoomIndex();

	void setNextZoom(boolean zoomIn);

	float getAngle();

	void setAngle(float radians);
}
