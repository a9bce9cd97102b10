/*
 * Circle part of a cosmetic, filled or stroked, whose envelope is rebuilt as the square around
 * centre and radius whenever position or radius changes. It serialises to a 40-byte record plus
 * four bytes per dash value. It offers two handles for editing: the centre, and a radius handle
 * whose offset from the centre persists, so dragging it resizes the circle.
 */
package cn.braverex.cosmetic;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGCircle;

import java.io.ByteArrayOutputStream;

public class CosmeticItemCircle extends CosmeticItem {
	private float radius;
	/**
	 * 0 draws a filled disc; any other value draws an outline with the stroke settings.
	 */
	private int paintType;
	private int color;
	private float strokeWidth;
	private Paint.Cap strokeCap;
	private Paint.Join strokeJoin;
	private float[] dash;
	private DashPathEffect dashEffect;
	/**
	 * Radius handle offset from the centre, written only by setControlPoint and getControlPoint.
	 */
	private float controlX, controlY;
	/**
	 * Reused by every getControlPoint call, so a caller holding the returned array sees it
	 * overwritten by the next call.
	 */
	private double[] controlPoints = new double[4];

	public CosmeticItemCircle(SVGCircle svgCircle) {
		this(svgCircle.x, svgCircle.y, svgCircle.r, svgCircle.paintType,
				svgCircle.color, svgCircle.strokeWidth, svgCircle.strokeCap,
				svgCircle.strokeJoin, svgCircle.dash);
	}

	public CosmeticItemCircle(float x, float y, float radius, int paintType,
			int color, float strokeWidth, Cap strokeCap, Join strokeJoin,
			float[] dash) {
		super(x, y);
		this.type = 2;
		this.radius = radius;
		this.paintType = paintType;
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.strokeCap = strokeCap;
		this.strokeJoin = strokeJoin;
		this.dash = dash;
		if (dash != null)
			this.dashEffect = new DashPathEffect(dash, 1.0f);
		this.envelope.putCoords(x - radius, y - radius, x + radius, y + radius);
	}

	/**
	 * Blank item for fromBinary to fill in.
	 */
	public CosmeticItemCircle() {
		super(0, 0);
		this.type = 2;
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		this.envelope.putCoords(x - radius, y - radius, x + radius, y + radius);
	}

	public float getRadius() {
		return radius;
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

	public void setStrokeCap(Cap strokeCap) {
		this.strokeCap = strokeCap;
	}

	public void setStrokeJoin(Join strokeJoin) {
		this.strokeJoin = strokeJoin;
	}

	public void setRadius(float radius) {
		this.radius = radius;
		this.envelope.putCoords(x - radius, y - radius, x + radius, y + radius);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setDash(float[] dash) {
		this.dash = dash;
		if (dash != null) {
			this.dashEffect = new DashPathEffect(dash, 1.0f);
		} else {
			this.dashEffect = null;
		}
	}

	@Override
	public void draw(IDisplay display) {
		if (this.paintType == 0) {
			paint.setStyle(Style.FILL);
			paint.setColor(color);
			display.getCanvas().drawCircle(x, y, radius, paint);
		} else {
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeCap(strokeCap);
			paint.setStrokeJoin(strokeJoin);
			if (dashEffect != null)
				paint.setPathEffect(dashEffect);
			paint.setColor(color);
			display.getCanvas().drawCircle(x, y, radius, paint);
			// The paint is shared, so cap and join go back to BUTT and BEVEL after stroking.
			paint.setStrokeCap(Cap.BUTT);
			paint.setStrokeJoin(Join.BEVEL);
		}
	}

	@Override
	public byte[] toBinary() {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			outputStream
					.write(Converter.floatToBytes((float) envelope.getXMin()));
			outputStream
					.write(Converter.floatToBytes((float) envelope.getYMin()));
			outputStream
					.write(Converter.floatToBytes((float) envelope.getXMax()));
			outputStream
					.write(Converter.floatToBytes((float) envelope.getYMax()));

			outputStream.write(Converter.floatToBytes(x));
			outputStream.write(Converter.floatToBytes(y));
			outputStream.write(Converter.floatToBytes(radius));
			// These are single bytes (low eight bits): paintType here, then the cap id, join id
			// and dash count.
			outputStream.write(paintType);
			outputStream.write(Converter.intToBytes(color));
			outputStream.write(Converter.floatToBytes(strokeWidth));
			// Cap ids are ROUND 1, SQUARE 2, BUTT or anything else 0; join ids are MITER 1, ROUND
			// 2, otherwise 0; fromBinary maps them back.
			int capId = 0;
			if (strokeCap == Paint.Cap.ROUND)
				capId = 1;
			else if (strokeCap == Paint.Cap.SQUARE)
				capId = 2;
			int joinId = 0;
			if (strokeJoin == Paint.Join.MITER)
				joinId = 1;
			else if (strokeJoin == Paint.Join.ROUND)
				joinId = 2;
			outputStream.write(capId);
			outputStream.write(joinId);
			if (dash != null) {
				outputStream.write(dash.length);
				for (int i = 0; i < dash.length; ++i) {
					outputStream.write(Converter.floatToBytes(dash[i]));
				}
			} else {
				outputStream.write(0);
			}
			return outputStream.toByteArray();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public int fromBinary(byte[] data, int offset) {
		envelope.setXMin(Converter.bytesToFloatLittleEndian(data, offset));
		offset += 4;
		envelope.setYMin(Converter.bytesToFloatLittleEndian(data, offset));
		offset += 4;
		envelope.setXMax(Converter.bytesToFloatLittleEndian(data, offset));
		offset += 4;
		envelope.setYMax(Converter.bytesToFloatLittleEndian(data, offset));
		offset += 4;

		this.x = Converter.bytesToFloatLittleEndian(data, offset);
		offset += 4;
		this.y = Converter.bytesToFloatLittleEndian(data, offset);
		offset += 4;
		this.radius = Converter.bytesToFloatLittleEndian(data, offset);
		offset += 4;
		this.paintType = data[offset++];
		this.color = Converter.bytesToIntLittleEndian(data, offset);
		offset += 4;
		this.strokeWidth = Converter.bytesToFloatLittleEndian(data, offset);
		offset += 4;
		// An id outside 0..2 leaves the current cap unchanged; the same holds for the join below.
		switch (data[offset++]) {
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
		switch (data[offset++]) {
		case 0:
			strokeJoin = Join.BEVEL;
			break;
		case 1:
			strokeJoin = Join.MITER;
			break;
		case 2:
			strokeJoin = Join.ROUND;
			break;
		}
		// Read as a signed byte: a count of 0 or above 127 leaves dash and dashEffect as they
		// were.
		int len = data[offset++];
		if (len > 0) {
			dash = new float[len];
			for (int i = 0; i < len; ++i) {
				dash[i] = Converter.bytesToFloatLittleEndian(data, offset);
				offset += 4;
			}
			dashEffect = new DashPathEffect(dash, 1.0f);
		}
		// 40 fixed bytes (envelope 16, x/y/radius 12, paintType 1, color 4, strokeWidth 4, then
		// cap, join and count 1 each) plus 4 per dash value; e.g. two dash values give 48.
		return 40 + (len << 2);
	}

	@Override
	public double[] getControlPoint(IDisplayTransformation displayTransformation) {
		// Converts the parent's anchor to screen so the centre handle is anchor plus item offset;
		// e.g. anchor at (200,300), x=10, y=-5 and radius 20 give centre (210,295) and, before any
		// resize, radius handle (230,295).
		displayTransformation.fromMapPoint(parent.getAnchorPoint(), point);
		float cx = (float) (x + point.getX());
		float cy = (float) (y + point.getY());
		controlPoints[0] = cx;
		controlPoints[1] = cy;
		// (0,0) means the radius handle was never placed. It starts at the right edge of the
		// circle and later stays where it was last dropped, relative to the centre.
		if (controlX == 0 && controlY == 0) {
			controlX = radius;
			controlY = 0;
		}
		controlPoints[2] = cx + controlX;
		controlPoints[3] = cy + controlY;
		return controlPoints;
	}

	@Override
	public void setControlPoint(IDisplayTransformation displayTransformation,
			int index, float x, float y) {
		displayTransformation.fromMapPoint(parent.getAnchorPoint(), point);
		// Turns the screen point back into an offset from the anchor, reversing getControlPoint.
		float x1 = x - (float) point.getX();
		float y1 = y - (float) point.getY();
		// Index 0 moves the centre, 1 resizes; other indexes do nothing.
		if (index == 0) {
			this.setPosition(x1, y1);
		} else if (index == 1) {
			// E.g. centre offset (10,-5), anchor (200,300), drop at (240,335): x1=40, y1=35,
			// radius becomes 50 and the handle offset (30,40).
			float dis = (float) Arithmetic.Distance(this.x, this.y, x1, y1);
			this.setRadius(dis);
			// Stored relative to the centre, so it follows the circle.
			this.controlX = x1 - this.x;
			this.controlY = y1 - this.y;
		}
	}

	@Override
	public double hitTest(IDisplayTransformation displayTransformation,
			float x, float y) {
		displayTransformation.fromMapPoint(parent.getAnchorPoint(), point);
		float x1 = x - (float) point.getX();
		float y1 = y - (float) point.getY();
		double dis = Arithmetic.Distance(this.x, this.y, x1, y1);
		// Distance from the circumference, not the centre: radius 20 and a point 15 from the
		// centre give 5, while the centre itself gives 20.
		return Math.abs(radius - dis);
	}

	@Override
	public void move(float shiftX, float shiftY) {
		this.x += shiftX;
		this.y += shiftY;
		// Re-applies the new position through setPosition so the envelope follows.
		this.setPosition(x, y);
	}
}
