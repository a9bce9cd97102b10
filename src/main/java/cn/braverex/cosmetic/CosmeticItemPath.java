/*
 * Models a cosmetic item whose shape is a CosmeticPath built from SVG path commands, drawn filled
 * when paintType is 0 and stroked otherwise. importPath turns each SVG control point into a path
 * element chosen by its command letter. setPosition, setControlPoint and move edit the path and
 * then call makePath so the drawable path stays current. getControlPoint lists the screen
 * positions of the editable elements and records their path indices in pointIndices;
 * setControlPoint depends on those indices, so getControlPoint must run before it. The binary form
 * places the path's own encoding between the position and the style bytes.
 */
package cn.braverex.cosmetic;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGControlPoint;
import cn.braverex.gridgis.util.SVGPath;

import java.io.ByteArrayOutputStream;

public class CosmeticItemPath extends CosmeticItem {
	private CosmeticPath path;
	private int paintType;// 0-fill, otherwise stroke
	private int color;
	private float[] dash;
	private float strokeWidth;
	private Paint.Cap strokeCap;
	private Paint.Join strokeJoin;
	private DashPathEffect dashEffect;
	/**
	 * Two screen coordinates per editable element, rebuilt by each getControlPoint call; it is
	 * null until the first call.
	 */
	private double[] controlPoints;
	/**
	 * pointIndices[k] is the index in the path of control point k.
	 */
	private int[] pointIndices;

	public CosmeticItemPath(SVGPath svgPath) {
		// The path passed here is null; importPath builds it straight after.
		this(0, 0, null, svgPath.paintType, svgPath.color, svgPath.strokeWidth,
				svgPath.strokeCap, svgPath.strokeJoin, svgPath.dash);
		importPath(svgPath);
		type = 4;
	}

	/**
	 * Replaces the whole path. A command letter not listed below adds no element, H and V keep
	 * only one coordinate, and the item's position becomes the first SVG point.
	 */
	public void importPath(SVGPath svgPath) {
		int lenP = svgPath.points.size();
		path = null;
		path = new CosmeticPath();
		for (int j = 0; j < lenP; j++) {
			SVGControlPoint point = (SVGControlPoint) svgPath.points.elementAt(j);
			if (j == 0) {
				x = point.x;
				y = point.y;
			}
			switch (point.type) {
			case 'M':
			case 'm':
				path.addPoint(new CosmeticPoint(point.type, point.x, point.y));
				break;
			case 'L':
			case 'l':
				path.addPoint(new CosmeticLine(point.type, point.x, point.y));
				break;
			case 'H':
			case 'h':
				path.addPoint(new CosmeticMarker(point.type, point.x));
				break;
			case 'V':
			case 'v':
				path.addPoint(new CosmeticMarker(point.type, point.y));
				break;
			case 'S':
			case 's':
				path.addPoint(new CosmeticRect(point.type, point.x2, point.y2,
						point.x, point.y));
				break;
			case 'A':
			case 'a':
				path.addPoint(new CosmeticBox(point.x, point.y, point.x1,
						point.y1, point.x2, point.i1, point.i2));
				break;
			case 'C':
			case 'c':
				path.addPoint(new CosmeticPath2(point.type, point.x1, point.y1,
						point.x2, point.y2, point.x, point.y));
				break;
			case 'Z':
			case 'z':
				path.addPoint(new CosmeticEnd());
				break;
			}
		}
		// Must run after the elements are added, or the drawable path would not include them.
		path.makePath();
	}

	/**
	 * path may be null, as the SVG constructor passes it, but setPosition, draw and toBinary
	 * dereference it, so it has to be set before they run.
	 */
	public CosmeticItemPath(float x, float y, CosmeticPath path,
			int paintType, int color, float strokeWidth, Paint.Cap strokeCap,
			Paint.Join strokeJoin, float[] dash) {
		super(x, y);
		type = 4;
		this.path = path;
		this.paintType = paintType;
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.strokeCap = strokeCap;
		this.strokeJoin = strokeJoin;
		this.dash = dash;
		if (dash != null)
			dashEffect = new DashPathEffect(dash, 1);
	}

	/**
	 * The path stays null until fromBinary creates one.
	 */
	public CosmeticItemPath() {
		super(0, 0);
		type = 4;
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		path.movePoint(0, x, y);
		path.makePath();
	}

	public CosmeticPath getPath() {
		return path;
	}

	public int getColor() {
		return color;
	}

	public float[] getDash() {
		return dash;
	}

	public int getPaintType() {
		return paintType;
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public Paint.Cap getStrokeCap() {
		return strokeCap;
	}

	public Paint.Join getStrokeJoin() {
		return strokeJoin;
	}

	public void setPaintType(int paintType) {
		this.paintType = paintType;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setStrokeCap(Paint.Cap cap) {
		this.strokeCap = cap;
	}

	public void setStrokeJoin(Paint.Join join) {
		this.strokeJoin = join;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setDash(float[] dash) {
		this.dash = dash;
		if (dash != null)
			dashEffect = new DashPathEffect(dash, 1);
		else
			dashEffect = null;
	}

	@Override
	public void draw(IDisplay display) {
		// A fill uses only the colour; width, cap, join and dash are ignored.
		if (paintType == 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			display.getCanvas().drawPath(path.getPath(), paint);
		} else {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeCap(strokeCap);
			paint.setStrokeJoin(strokeJoin);
			if (dashEffect != null)
				paint.setPathEffect(dashEffect);
			paint.setColor(color);
			display.getCanvas().drawPath(path.getPath(), paint);
			paint.setStrokeCap(Paint.Cap.BUTT);
			paint.setStrokeJoin(Paint.Join.BEVEL);
		}
	}

	@Override
	public byte[] toBinary() {
		ByteArrayOutputStream byteO = new ByteArrayOutputStream();
		try {
			// The envelope field is replaced by the path's envelope so that the header describes
			// the current shape.
			envelope = path.getEnvelope();
			byteO.write(Converter.floatToBytes((float) envelope.getXMin()));
			byteO.write(Converter.floatToBytes((float) envelope.getYMin()));
			byteO.write(Converter.floatToBytes((float) envelope.getXMax()));
			byteO.write(Converter.floatToBytes((float) envelope.getYMax()));
			byteO.write(Converter.floatToBytes(x));
			byteO.write(Converter.floatToBytes(y));
			byteO.write(path.toBinary());
			// paintType takes one byte, written after the path's variable-length bytes.
			byteO.write(paintType);
			byteO.write(Converter.intToBytes(color));
			byteO.write(Converter.floatToBytes(strokeWidth));
			int strokeCap0 = 0;
			if (strokeCap == Paint.Cap.ROUND)
				strokeCap0 = 1;
			else if (strokeCap == Paint.Cap.SQUARE)
				strokeCap0 = 2;
			int strokeJoin0 = 0;
			if (strokeJoin == Paint.Join.MITER)
				strokeJoin0 = 1;
			else if (strokeJoin == Paint.Join.ROUND)
				strokeJoin0 = 2;
			byteO.write(strokeCap0);
			byteO.write(strokeJoin0);
			if (dash != null) {
				byteO.write(dash.length);
				for (int i = 0; i < dash.length; i++) {
					byteO.write(Converter.floatToBytes(dash[i]));
				}
			} else
				byteO.write(0);
			return byteO.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int fromBinary(byte[] bytes, int i) {
		// The path part has a variable length, so the consumed count is taken as the difference
		// from this start offset.
		int oldI = i;
		envelope.setXMin(Converter.bytesToFloatLittleEndian(bytes, i));
		i += 4;
		envelope.setYMin(Converter.bytesToFloatLittleEndian(bytes, i));
		i += 4;
		envelope.setXMax(Converter.bytesToFloatLittleEndian(bytes, i));
		i += 4;
		envelope.setYMax(Converter.bytesToFloatLittleEndian(bytes, i));
		i += 4;
		x = Converter.bytesToFloatLittleEndian(bytes, i);
		i += 4;
		y = Converter.bytesToFloatLittleEndian(bytes, i);
		i += 4;
		path = new CosmeticPath();
		// Advances i by the value path.fromBinary returns, then gives the path the envelope just
		// read before rebuilding its drawable.
		i += path.fromBinary(bytes, i);
		path.setEnvelope(envelope);
		path.makePath();
		// Read as a signed byte; draw only treats 0 as fill.
		paintType = bytes[i++];
		color = Converter.bytesToIntLittleEndian(bytes, i);
		i += 4;
		strokeWidth = Converter.bytesToFloatLittleEndian(bytes, i);
		i += 4;
		switch (bytes[i++]) {
		case 0:
			strokeCap = Paint.Cap.BUTT;
			break;
		case 1:
			strokeCap = Paint.Cap.ROUND;
			break;
		case 2:
			strokeCap = Paint.Cap.SQUARE;
			break;
		}
		switch (bytes[i++]) {
		case 0:
			strokeJoin = Paint.Join.BEVEL;
			break;
		case 1:
			strokeJoin = Paint.Join.MITER;
			break;
		case 2:
			strokeJoin = Paint.Join.ROUND;
			break;
		}
		int length = bytes[i++];
		if (length > 0) {
			dash = new float[length];
			for (int j = 0; j < length; j++) {
				dash[j] = Converter.bytesToFloatLittleEndian(bytes, i);
				i += 4;
			}
			dashEffect = new DashPathEffect(dash, 1);
		}
		// Unlike the line item, whose count is fixed, this count depends on the path's length.
		return (i - oldI);
	}

	@Override
	public Envelope getEnvelope() {
		if (path == null)
			return null;
		return path.getEnvelope();
	}

	@Override
	public double[] getControlPoint(IDisplayTransformation trans) {
		// Recomputed from the current path and view on every call.
		int len = path.getPointCount();
		// The first pass only counts, so both arrays can be sized exactly. For example, M, L, Z
		// gives two control points with pointIndices {0, 1}, because Z is skipped.
		int n = 0;
		// only points with an editable coordinate (M, L, S, C, A) get a control point
		for (int i = 0; i < len; i++) {
			switch (path.getPoint(i).kind) {
			case 'M':
			case 'm': {
				n++;
			}
				break;
			case 'L':
			case 'l': {
				n++;
			}
				break;
			case 'S':
			case 's': {
				n++;
			}
				break;
			case 'C':
			case 'c': {
				n++;
			}
				break;
			case 'A':
			case 'a': {
				n++;
			}
				break;
			}
		}
		controlPoints = new double[n << 1];
		pointIndices = new int[n];
		int m = 0;
		// x0 and y0 hold the anchor because toScreenPoint overwrites this.point; the local point
		// inside each case shadows the field.
		trans.fromMapPoint(parent.getAnchorPoint(), point);
		double x0 = point.getX();
		double y0 = point.getY();
		for (int i = 0; i < len; i++) {
			switch (path.getPoint(i).kind) {
			case 'M':
			case 'm': {
				CosmeticPoint point = (CosmeticPoint) path.getPoint(i);
				if (!parent.isTransformed()) {
					controlPoints[m << 1] = point.x + this.point.getX();
					controlPoints[(m << 1) + 1] = point.y + this.point.getY();
				} else {
					parent.toScreenPoint(point.x + x0, point.y + y0, this.point);
					controlPoints[m << 1] = this.point.getX();
					controlPoints[(m << 1) + 1] = this.point.getY();
				}
				pointIndices[m] = i;
				m++;
			}
				break;
			case 'L':
			case 'l': {
				CosmeticLine line = (CosmeticLine) path.getPoint(i);
				if (!parent.isTransformed()) {
					controlPoints[m << 1] = line.x + this.point.getX();
					controlPoints[(m << 1) + 1] = line.y + this.point.getY();
				} else {
					parent.toScreenPoint(line.x + x0, line.y + y0, this.point);
					controlPoints[m << 1] = this.point.getX();
					controlPoints[(m << 1) + 1] = this.point.getY();
				}
				pointIndices[m] = i;
				m++;
			}
				break;
			case 'S':
			case 's': {
				// For S elements the handle is rect.right and rect.bottom.
				CosmeticRect rect = (CosmeticRect) path.getPoint(i);
				if (!parent.isTransformed()) {
					controlPoints[m << 1] = rect.right + this.point.getX();
					controlPoints[(m << 1) + 1] = rect.bottom + this.point.getY();
				} else {
					parent.toScreenPoint(rect.right + x0, rect.bottom + y0,
							this.point);
					controlPoints[m << 1] = this.point.getX();
					controlPoints[(m << 1) + 1] = this.point.getY();
				}
				pointIndices[m] = i;
				m++;
			}
				break;
			case 'C':
			case 'c': {
				// For C elements the handle is controlX and controlY.
				CosmeticPath2 path2 = (CosmeticPath2) path.getPoint(i);
				if (!parent.isTransformed()) {
					controlPoints[m << 1] = path2.controlX + this.point.getX();
					controlPoints[(m << 1) + 1] = path2.controlY
							+ this.point.getY();
				} else {
					parent.toScreenPoint(path2.controlX + x0, path2.controlY
							+ y0, this.point);
					controlPoints[m << 1] = this.point.getX();
					controlPoints[(m << 1) + 1] = this.point.getY();
				}
				pointIndices[m] = i;
				m++;
			}
				break;
			case 'A':
			case 'a': {
				// For A elements the handle is box.x and box.y.
				CosmeticBox box = (CosmeticBox) path.getPoint(i);
				if (!parent.isTransformed()) {
					controlPoints[m << 1] = box.x + this.point.getX();
					controlPoints[(m << 1) + 1] = box.y + this.point.getY();
				} else {
					parent.toScreenPoint(box.x + x0, box.y + y0, this.point);
					controlPoints[m << 1] = this.point.getX();
					controlPoints[(m << 1) + 1] = this.point.getY();
				}
				pointIndices[m] = i;
				m++;
			}
				break;
			}
		}
		return controlPoints;
	}

	@Override
	public void setControlPoint(IDisplayTransformation trans, int index,
			float x, float y) {
		// The cached screen position is updated first, so controlPoints matches the drag before
		// the path changes.
		controlPoints[index << 1] = x;
		controlPoints[(index << 1) + 1] = y;
		trans.fromMapPoint(parent.getAnchorPoint(), point);
		float dx, dy;
		if (!parent.isTransformed()) {
			dx = x - (float) point.getX();
			dy = y - (float) point.getY();
		} else {
			double x0 = point.getX();
			double y0 = point.getY();
			parent.fromScreenPoint(x, y, point);
			dx = (float) (point.getX() - x0);
			dy = (float) (point.getY() - y0);
		}
		// index is mapped back to a path element through pointIndices from the last
		// getControlPoint call; an index outside that call's count throws.
		path.movePoint(pointIndices[index], dx, dy);
		path.makePath();
	}

	@Override
	public double hitTest(IDisplayTransformation trans, float x, float y) {
		// Rebuilds controlPoints and treats them as a polyline in screen coordinates, so the raw
		// x, y are compared without subtracting the anchor.
		this.getControlPoint(trans);
		LineString line = new LineString(controlPoints);
		point.setX(x);
		point.setY(y);
		return Arithmetic.GetNearest(point, line);
	}

	@Override
	public void move(float x, float y) {
		// makePath must follow so that the drawable shows the moved path.
		path.move(x, y);
		path.makePath();
	}
}
