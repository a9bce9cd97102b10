package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;

/**
 * Takes over the non-linear part of a DisplayTransformation: map points are turned into world
 * coordinates before the linear mapping, and back after its inverse.
 */
public interface IDisplayTransformationFilter {
	/** Returns the world point, or null when the map point is out of range. */
	IPoint fromMapPoint(IPoint mapPoint, IPoint screenPoint);

	double fromMapPointX(double x, double y);

	/** Valid right after fromMapPointX for the same point. */
	double fromMapPointY(double x, double y);

	/** Converts the world point held in mapPoint to a map point in place. */
	IPoint toMapPoint(IPoint screenPoint, IPoint mapPoint);

	/** Returns the map point of the world point held in mapPoint. */
	IPoint toMapPoint(int x, int y, IPoint mapPoint);

	IEnvelope getVisibleBounds();

	float getZoom(float zoom);

	void beginZoomRate();

	void endZoomRate();

	void closeOffset();

	void openOffset();

	IEnvelope TransformRect(IEnvelope src, IEnvelope dst, boolean flag);
}
