package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;

/**
 * World-to-screen mapping: the centre of the visible bounds goes to the centre of the device
 * frame, the zoom is map units per pixel, y grows downwards on the screen, and the angle rotates
 * the picture about the screen centre.
 * <p>
 * The visible bounds are the envelope handed in, kept and changed in place, so the caller's
 * extent follows every zoom and move.
 */
public class DisplayTransformation implements IDisplayTransformation {

	private IEnvelope deviceFrame;
	private IEnvelope visibleBounds;
	private IEnvelope lastVisibleBounds;
	private float zoom;
	private float angle;
	private double cos = 1, sin = 0;
	private float[] zooms;
	private byte zoomIndex;
	private boolean smoothMode;
	private IDisplayTransformationFilter filter;
	/** When true, setVisibleBounds snaps the zoom to the nearest level of the zoom list. */
	public boolean fixZoomLevel;
	private final Point world = new Point();

	public DisplayTransformation(IEnvelope deviceFrame, IEnvelope visibleBounds, IDisplayTransformationFilter filter, int units, boolean smooth) {
		set(deviceFrame, visibleBounds, filter, units, smooth);
	}

	/** Starts over on new frames: no filter, no zoom list, no rotation. */
	public void set(IEnvelope deviceFrame, IEnvelope visibleBounds, IDisplayTransformationFilter filter, int units, boolean smooth) {
		this.deviceFrame = deviceFrame;
		this.visibleBounds = visibleBounds;
		this.filter = filter;
		this.smoothMode = smooth;
		zooms = null;
		zoomIndex = 0;
		lastVisibleBounds = copy(visibleBounds);
		setAngle(0);
		zoom = fitZoom(visibleBounds);
	}

	private static IEnvelope copy(IEnvelope e) {
		return new Envelope(e.getXMin(), e.getXMax(), e.getYMin(), e.getYMax());
	}

	private float fitZoom(IEnvelope e) {
		return (float) Math.max(e.getWidth() / deviceFrame.getWidth(), e.getHeight() / deviceFrame.getHeight());
	}

	public IDisplayTransformationFilter getFilter() {
		return filter;
	}

	public void setFilter(IDisplayTransformationFilter filter) {
		this.filter = filter;
	}

	public boolean isSmoothMode() {
		return smoothMode;
	}

	public void setSmoothMode(boolean smooth) {
		smoothMode = smooth;
	}

	/** Screen point of the world point (wx, wy), by the linear part of the mapping. */
	private IPoint toScreen(double wx, double wy, IPoint screen) {
		double cx = (deviceFrame.getXMin() + deviceFrame.getXMax()) / 2;
		double cy = (deviceFrame.getYMin() + deviceFrame.getYMax()) / 2;
		double du = (wx - (visibleBounds.getXMin() + visibleBounds.getXMax()) / 2) / zoom;
		double dv = ((visibleBounds.getYMin() + visibleBounds.getYMax()) / 2 - wy) / zoom;
		screen.setX(cx + du * cos - dv * sin);
		screen.setY(cy + du * sin + dv * cos);
		return screen;
	}

	/** World point of the screen point (sx, sy): the inverse of toScreen. */
	private IPoint toWorld(double sx, double sy, IPoint map) {
		double dx = sx - (deviceFrame.getXMin() + deviceFrame.getXMax()) / 2;
		double dy = sy - (deviceFrame.getYMin() + deviceFrame.getYMax()) / 2;
		double du = dx * cos + dy * sin;
		double dv = -dx * sin + dy * cos;
		map.setX((visibleBounds.getXMin() + visibleBounds.getXMax()) / 2 + du * zoom);
		map.setY((visibleBounds.getYMin() + visibleBounds.getYMax()) / 2 - dv * zoom);
		return map;
	}

	@Override
	public IPoint fromMapPoint(IPoint mapPoint, IPoint screenPoint) {
		if (filter == null)
			return toScreen(mapPoint.getX(), mapPoint.getY(), screenPoint);
		IPoint w = filter.fromMapPoint(mapPoint, world);
		if (w == null)
			return null;
		return toScreen(w.getX(), w.getY(), screenPoint);
	}

	@Override
	public IPoint fromMapPoint(double x, double y, IPoint screenPoint) {
		if (filter == null)
			return toScreen(x, y, screenPoint);
		double wx = filter.fromMapPointX(x, y);
		return toScreen(wx, filter.fromMapPointY(x, y), screenPoint);
	}

	@Override
	public IPoint toMapPoint(IPoint screenPoint, IPoint mapPoint) {
		toWorld(screenPoint.getX(), screenPoint.getY(), mapPoint);
		if (filter != null)
			filter.toMapPoint(screenPoint, mapPoint);
		return mapPoint;
	}

	@Override
	public IPoint toMapPoint(int x, int y, IPoint mapPoint) {
		toWorld(x, y, mapPoint);
		if (filter != null) {
			IPoint p = filter.toMapPoint(x, y, mapPoint);
			mapPoint.setX(p.getX());
			mapPoint.setY(p.getY());
		}
		return mapPoint;
	}

	/**
	 * The screen box of the map box src when toMap is false, or the map box of the screen box
	 * src when it is true; the result goes into dst. Under rotation it is the box round the
	 * turned corners.
	 */
	public IEnvelope TransformRect(IEnvelope src, IEnvelope dst, boolean toMap) {
		double[] xs = { src.getXMin(), src.getXMax() }, ys = { src.getYMin(), src.getYMax() };
		double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
		Point p = new Point(), q = new Point();
		for (double x : xs)
			for (double y : ys) {
				p.setX(x);
				p.setY(y);
				if (toMap)
					toMapPoint(p, q);
				else if (fromMapPoint(p, q) == null)
					continue;
				xmin = Math.min(xmin, q.getX());
				xmax = Math.max(xmax, q.getX());
				ymin = Math.min(ymin, q.getY());
				ymax = Math.max(ymax, q.getY());
			}
		dst.putCoords(xmin, ymin, xmax, ymax);
		return dst;
	}

	@Override
	public IEnvelope getDeviceFrame() {
		return deviceFrame;
	}

	@Override
	public IEnvelope getVisibleBounds() {
		if (filter != null)
			return filter.getVisibleBounds();
		return visibleBounds;
	}

	/** The visible bounds before the last setVisibleBounds. */
	public IEnvelope getLastVisibleBounds() {
		return lastVisibleBounds;
	}

	/**
	 * Copies bounds into the visible bounds and takes the zoom that shows them whole.
	 */
	@Override
	public void setVisibleBounds(IEnvelope bounds) {
		lastVisibleBounds.putCoords(visibleBounds.getXMin(), visibleBounds.getYMin(), visibleBounds.getXMax(), visibleBounds.getYMax());
		if (bounds != visibleBounds)
			visibleBounds.putCoords(bounds.getXMin(), bounds.getYMin(), bounds.getXMax(), bounds.getYMax());
		zoom = fitZoom(visibleBounds);
		if (fixZoomLevel && zooms != null) {
			byte best = 0;
			for (byte i = 1; i < zooms.length; i++)
				if (Math.abs(Math.log(zooms[i] / zoom)) < Math.abs(Math.log(zooms[best] / zoom)))
					best = i;
			zoomIndex = best;
			setZoom(zooms[best]);
		}
	}

	@Override
	public float getZoom() {
		if (filter != null)
			return filter.getZoom(zoom);
		return zoom;
	}

	/**
	 * Keeps the centre of the visible bounds and resizes them to the device frame at this zoom.
	 */
	@Override
	public void setZoom(float zoom) {
		this.zoom = zoom;
		double cx = (visibleBounds.getXMin() + visibleBounds.getXMax()) / 2;
		double cy = (visibleBounds.getYMin() + visibleBounds.getYMax()) / 2;
		double hw = deviceFrame.getWidth() * zoom / 2, hh = deviceFrame.getHeight() * zoom / 2;
		visibleBounds.putCoords(cx - hw, cy - hh, cx + hw, cy + hh);
	}

	@Override
	public float[] getZooms() {
		return zooms;
	}

	/**
	 * Keeps the list of zoom levels, coarsest first, and the current index; the zoom itself is
	 * not changed. A null list means free zooming.
	 */
	@Override
	public void setZooms(float[] zooms, byte index) {
		this.zooms = zooms;
		zoomIndex = index;
	}

	@Override
	public byte getZoomIndex() {
		return zoomIndex;
	}

	/** Records which level is drawn without changing the zoom. */
	public void setZoomIndexWithoutZoom(byte index) {
		zoomIndex = index;
	}

	/** One level in (finer) or out, kept inside the list. */
	@Override
	public void setNextZoom(boolean zoomIn) {
		if (zooms == null)
			return;
		int i = zoomIndex + (zoomIn ? 1 : -1);
		if (i < 0 || i >= zooms.length)
			return;
		zoomIndex = (byte) i;
		setZoom(zooms[i]);
	}

	@Override
	public float getAngle() {
		return angle;
	}

	@Override
	public void setAngle(float radians) {
		angle = radians;
		cos = Math.cos(radians);
		sin = Math.sin(radians);
	}
}
