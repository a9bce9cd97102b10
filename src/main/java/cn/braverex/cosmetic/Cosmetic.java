package cn.braverex.cosmetic;

import android.graphics.Canvas;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.util.Converter;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * One annotation on the map: items placed in screen pixels around an anchor point in map units.
 * The whole may be scaled (scaleX, scaleY) and then rotated (angle, degrees) about a centre, which
 * is a pixel offset from the anchor like the items' own offsets.
 */
public class Cosmetic {
	/**
	 * Pixels within which a tap hits an item or the cosmetic's box.
	 */
	private static final float TOLERANCE = 10;

	private int id;
	private boolean visible;
	private float zoom;
	private IPoint anchorPoint;
	private Vector items = new Vector();
	private Envelope envelope;

	private float angle;
	private float scaleX = 1, scaleY = 1;
	private float centerX, centerY;

	/**
	 * The last transformation given to this cosmetic; toScreenPoint and fromScreenPoint place the
	 * anchor on the screen with it.
	 */
	private IDisplayTransformation transformation;
	private Point point = new Point();
	private double[] controlPoints = new double[18];

	public Cosmetic(int id, boolean visible, float zoom, IPoint anchorPoint) {
		this.id = id;
		this.visible = visible;
		this.zoom = zoom;
		this.anchorPoint = anchorPoint;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public boolean getVisible() {
		return visible;
	}

	public float getZoom() {
		return zoom;
	}

	public IPoint getAnchorPoint() {
		return anchorPoint;
	}

	public void addCosmeticItem(CosmeticItem item) {
		item.setParent(this);
		items.add(item);
		recalcEnvelope();
	}

	public CosmeticItem getCosmeticItem(int index) {
		return (CosmeticItem) items.get(index);
	}

	public int getCosmeticItemCount() {
		return items.size();
	}

	/**
	 * The union of the items' envelopes, in pixel offsets from the anchor.
	 */
	public void recalcEnvelope() {
		envelope = null;
		for (int i = 0; i < items.size(); i++) {
			Envelope e = ((CosmeticItem) items.get(i)).getEnvelope();
			if (e == null)
				continue;
			if (envelope == null)
				envelope = new Envelope(e.getXMin(), e.getXMax(), e.getYMin(), e.getYMax());
			else
				envelope.union(e);
		}
	}

	public boolean isTransformed() {
		return angle != 0 || scaleX != 1 || scaleY != 1;
	}

	private IPoint anchorOnScreen() {
		return transformation.fromMapPoint(anchorPoint, point);
	}

	/**
	 * Screen point of the untransformed cosmetic (anchor on screen plus an offset) to where it is
	 * drawn.
	 */
	public void toScreenPoint(double x, double y, IPoint out) {
		IPoint a = anchorOnScreen();
		double ox = a.getX() + centerX, oy = a.getY() + centerY;
		double dx = (x - ox) * scaleX, dy = (y - oy) * scaleY;
		double r = Math.toRadians(angle), c = Math.cos(r), s = Math.sin(r);
		out.setX(ox + c * dx - s * dy);
		out.setY(oy + s * dx + c * dy);
	}

	/**
	 * The inverse of toScreenPoint.
	 */
	public void fromScreenPoint(float x, float y, IPoint out) {
		IPoint a = anchorOnScreen();
		double ox = a.getX() + centerX, oy = a.getY() + centerY;
		double r = Math.toRadians(angle), c = Math.cos(r), s = Math.sin(r);
		double dx = x - ox, dy = y - oy;
		out.setX(ox + (c * dx + s * dy) / scaleX);
		out.setY(oy + (-s * dx + c * dy) / scaleY);
	}

	public void draw(IDisplay display) {
		transformation = display.getDisplayTransformation();
		IPoint a = anchorOnScreen();
		Canvas canvas = display.getCanvas();
		canvas.save();
		// items draw at their offsets, so the canvas is moved to the anchor
		canvas.translate((float) a.getX(), (float) a.getY());
		canvas.rotate(angle, centerX, centerY);
		canvas.scale(scaleX, scaleY, centerX, centerY);
		for (int i = 0; i < items.size(); i++) {
			((CosmeticItem) items.get(i)).draw(display);
			// the items share one Paint: a dash must not reach the next item
			CosmeticItem.paint.setPathEffect(null);
		}
		canvas.restore();
	}

	/**
	 * True when (x, y) falls within the cosmetic's box, widened by TOLERANCE pixels.
	 */
	public boolean hitTest(IDisplayTransformation dt, int x, int y) {
		transformation = dt;
		if (envelope == null)
			return false;
		Point p = new Point();
		fromScreenPoint(x, y, p);
		IPoint a = anchorOnScreen();
		double ox = p.getX() - a.getX(), oy = p.getY() - a.getY();
		return envelope.getXMin() - TOLERANCE <= ox && ox <= envelope.getXMax() + TOLERANCE
				&& envelope.getYMin() - TOLERANCE <= oy && oy <= envelope.getYMax() + TOLERANCE;
	}

	/**
	 * The item nearest to (x, y) by its own hitTest, if nearer than TOLERANCE pixels; else null.
	 */
	public CosmeticItem selectCosmeticItem(IDisplayTransformation dt, int x, int y) {
		transformation = dt;
		CosmeticItem nearest = null;
		double min = TOLERANCE;
		for (int i = 0; i < items.size(); i++) {
			CosmeticItem item = (CosmeticItem) items.get(i);
			double d = item.hitTest(dt, x, y);
			if (d < min) {
				min = d;
				nearest = item;
			}
		}
		return nearest;
	}

	/**
	 * The 9 transform handles on the screen, x and y alternating: 0-3 the box's corners (scale),
	 * 4-7 the middles of its top, right, bottom and left sides (stretch), 8 a point 20 pixels above
	 * the top side (rotate).
	 */
	public double[] getControlPoint(IDisplayTransformation dt) {
		transformation = dt;
		if (envelope == null)
			recalcEnvelope();
		if (envelope == null)
			return null;
		IPoint a = anchorOnScreen();
		double ax = a.getX(), ay = a.getY();
		for (int i = 0; i < 8; i++) {
			toScreenPoint(ax + handleX(i), ay + handleY(i), point);
			controlPoints[i << 1] = point.getX();
			controlPoints[(i << 1) + 1] = point.getY();
		}
		// the rotate handle continues the line from the centre through the top side's middle
		toScreenPoint(ax + centerX, ay + centerY, point);
		double dx = controlPoints[8] - point.getX(), dy = controlPoints[9] - point.getY();
		double len = Math.sqrt(dx * dx + dy * dy);
		double r = Math.toRadians(angle);
		controlPoints[16] = controlPoints[8] + (len == 0 ? Math.sin(r) * 20 : dx * 20 / len);
		controlPoints[17] = controlPoints[9] + (len == 0 ? -Math.cos(r) * 20 : dy * 20 / len);
		return controlPoints;
	}

	private double handleX(int i) {
		return i == 0 || i == 3 || i == 7 ? envelope.getXMin() : i == 4 || i == 6
				? (envelope.getXMin() + envelope.getXMax()) / 2 : envelope.getXMax();
	}

	private double handleY(int i) {
		return i < 2 || i == 4 ? envelope.getYMin() : i == 5 || i == 7
				? (envelope.getYMin() + envelope.getYMax()) / 2 : envelope.getYMax();
	}

	/**
	 * Moves handle index to the screen point (x, y) and returns the new handles. Corners scale
	 * both ways and side handles one way, about the centre; handle 8 rotates about it.
	 */
	public double[] setControlPoint(IDisplayTransformation dt, int index, int x, int y) {
		transformation = dt;
		if (envelope == null)
			return null;
		if (!isTransformed()) {
			centerX = (float) (envelope.getXMin() + envelope.getXMax()) / 2;
			centerY = (float) (envelope.getYMin() + envelope.getYMax()) / 2;
		}
		IPoint a = anchorOnScreen();
		double px = x - a.getX() - centerX, py = y - a.getY() - centerY;
		if (index == 8) {
			angle = (float) Math.toDegrees(Math.atan2(px, -py));
		} else {
			double r = Math.toRadians(angle), c = Math.cos(r), s = Math.sin(r);
			double lx = c * px + s * py, ly = -s * px + c * py;
			double hx = handleX(index) - centerX, hy = handleY(index) - centerY;
			if (index != 4 && index != 6 && hx != 0)
				scaleX = (float) (lx / hx);
			if (index != 5 && index != 7 && hy != 0)
				scaleY = (float) (ly / hy);
		}
		return getControlPoint(dt);
	}

	/**
	 * Layout, little-endian: anchor x, y (doubles); angle, scaleX, scaleY, centerX, centerY
	 * (floats); the item count (int); then per item its type byte and its own record.
	 */
	public byte[] toBinary() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(Converter.doubleToBytes(anchorPoint.getX()));
			out.write(Converter.doubleToBytes(anchorPoint.getY()));
			out.write(Converter.floatToBytes(angle));
			out.write(Converter.floatToBytes(scaleX));
			out.write(Converter.floatToBytes(scaleY));
			out.write(Converter.floatToBytes(centerX));
			out.write(Converter.floatToBytes(centerY));
			out.write(Converter.intToBytes(items.size()));
			for (int i = 0; i < items.size(); i++) {
				CosmeticItem item = (CosmeticItem) items.get(i);
				out.write(item.getType());
				out.write(item.toBinary());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return out.toByteArray();
	}

	/**
	 * Reads what toBinary wrote, replacing the anchor, transform and items; returns the bytes read.
	 */
	public int fromBinary(byte[] data) {
		anchorPoint = new Point(Converter.bytesToDoubleLittleEndian(data, 0), Converter.bytesToDoubleLittleEndian(data, 8));
		angle = Converter.bytesToFloatLittleEndian(data, 16);
		scaleX = Converter.bytesToFloatLittleEndian(data, 20);
		scaleY = Converter.bytesToFloatLittleEndian(data, 24);
		centerX = Converter.bytesToFloatLittleEndian(data, 28);
		centerY = Converter.bytesToFloatLittleEndian(data, 32);
		int n = Converter.bytesToIntLittleEndian(data, 36);
		int i = 40;
		items.clear();
		for (int k = 0; k < n; k++) {
			CosmeticItem item;
			switch (data[i++]) {
			case CosmeticItemType.Rect: item = new CosmeticItemRect(); break;
			case CosmeticItemType.Line: item = new CosmeticItemLine(); break;
			case CosmeticItemType.Circle: item = new CosmeticItemCircle(); break;
			case CosmeticItemType.Ellipse: item = new CosmeticItemEllipse(); break;
			case CosmeticItemType.Path: item = new CosmeticItemPath(); break;
			case CosmeticItemType.Text: item = new CosmeticItemText(); break;
			default: item = new CosmeticItemSvg(); break;
			}
			i += item.fromBinary(data, i);
			item.setParent(this);
			items.add(item);
		}
		recalcEnvelope();
		return i;
	}
}
