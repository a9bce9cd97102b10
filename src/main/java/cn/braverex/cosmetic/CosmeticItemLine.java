/*
 * Models one straight cosmetic line: the start point is the inherited x, y, the end point is endX,
 * endY, and the inherited envelope is rebuilt over both ends whenever either end moves. draw
 * strokes the segment on the display canvas with the inherited paint, using this item's width,
 * cap, join, colour and optional dash. toBinary and fromBinary share a fixed byte order: envelope,
 * both ends, colour, width, cap code, join code, dash count, then the dash values. Control points
 * and hit testing shift the stored coordinates by the parent's anchor on screen, and go through
 * the parent's screen conversion when the parent is transformed.
 */
package cn.braverex.cosmetic;

import android.graphics.DashPathEffect;
import android.graphics.Paint;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGLine;

import java.io.ByteArrayOutputStream;

public class CosmeticItemLine extends CosmeticItem {
	private int color;
	private float[] dash;
	private float endX, endY;
	private float strokeWidth;
	private Paint.Cap strokeCap;
	private Paint.Join strokeJoin;
	/**
	 * Built with phase 1 from dash whenever a non-null dash is set; null means draw applies no
	 * path effect of its own.
	 */
	private DashPathEffect dashEffect;
	/**
	 * Reused on every getControlPoint call as start x, start y, end x, end y, so each call
	 * overwrites the array a caller got from the previous call.
	 */
	private double[] controlPoints = new double[4];

	public CosmeticItemLine(SVGLine svgLine) {
		this(svgLine.x1, svgLine.y1, svgLine.x2, svgLine.y2, svgLine.color,
				svgLine.strokeWidth, svgLine.strokeCap, svgLine.strokeJoin,
				svgLine.dash);
	}

	public CosmeticItemLine(float x1, float y1, float x2, float y2, int color,
			float strokeWidth, Paint.Cap strokeCap, Paint.Join strokeJoin, float[] dash) {
		super(x1, y1);
		endX = x2;
		endY = y2;
		// Type 1 marks a line item; the path item sets 4.
		type = 1;
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.strokeCap = strokeCap;
		this.strokeJoin = strokeJoin;
		this.dash = dash;
		if (dash != null)
			dashEffect = new DashPathEffect(dash, 1);
		envelope.putCoords(x1, y1, x2, y2);
	}

	/**
	 * Leaves the end point, styles and dash unset so that fromBinary can fill them.
	 */
	public CosmeticItemLine() {
		super(0, 0);
		type = 1;
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		// The start moved, so the envelope is rebuilt from the new start and the unchanged end.
		envelope.putCoords(x, y, endX, endY);
	}

	public int getColor() {
		return color;
	}

	public float[] getDash() {
		return dash;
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

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public void setStrokeCap(Paint.Cap cap) {
		this.strokeCap = cap;
	}

	public void setStrokeJoin(Paint.Join join) {
		this.strokeJoin = join;
	}

	public void setPosition2(float x2, float y2) {
		endX = x2;
		endY = y2;
		envelope.putCoords(x, y, endX, endY);
	}

	public void setColor(int color) {
		this.color = color;
	}

	/**
	 * Keeps dashEffect in step with dash; null clears both.
	 */
	public void setDash(float[] dash) {
		this.dash = dash;
		if (dash != null)
			dashEffect = new DashPathEffect(dash, 1);
		else
			dashEffect = null;
	}

	@Override
	public void draw(IDisplay display) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setStrokeCap(strokeCap);
		paint.setStrokeJoin(strokeJoin);
		if (dashEffect != null)
			paint.setPathEffect(dashEffect);
		paint.setColor(color);
		display.getCanvas().drawLine(x, y, endX, endY, paint);
		// After drawing, cap and join go back to BUTT and BEVEL on the inherited paint.
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setStrokeJoin(Paint.Join.BEVEL);
	}

	@Override
	public byte[] toBinary() {
		ByteArrayOutputStream byteO = new ByteArrayOutputStream();
		try {
			// Layout: 16 bytes of envelope, 16 bytes of endpoints, 4 colour, 4 width, 1 cap, 1
			// join, 1 dash count, then 4 bytes per dash value.
			byteO.write(Converter.floatToBytes((float) envelope.getXMin()));
			byteO.write(Converter.floatToBytes((float) envelope.getYMin()));
			byteO.write(Converter.floatToBytes((float) envelope.getXMax()));
			byteO.write(Converter.floatToBytes((float) envelope.getYMax()));
			byteO.write(Converter.floatToBytes(x));
			byteO.write(Converter.floatToBytes(y));
			byteO.write(Converter.floatToBytes(endX));
			byteO.write(Converter.floatToBytes(endY));
			byteO.write(Converter.intToBytes(color));
			byteO.write(Converter.floatToBytes(strokeWidth));
			// Cap codes: ROUND 1, SQUARE 2, and BUTT or any other value 0; fromBinary uses the
			// same codes.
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
				// The count takes one byte, because ByteArrayOutputStream.write(int) keeps only
				// the low 8 bits.
				byteO.write(dash.length);
				for (int i = 0; i < dash.length; i++) {
					byteO.write(Converter.floatToBytes(dash[i]));
				}
			} else
				byteO.write(0);
			return byteO.toByteArray();
		} catch (Exception e) {
			// Any exception is printed and the method returns null instead of a partial array.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int fromBinary(byte[] bytes, int i) {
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
		endX = Converter.bytesToFloatLittleEndian(bytes, i);
		i += 4;
		endY = Converter.bytesToFloatLittleEndian(bytes, i);
		i += 4;
		color = Converter.bytesToIntLittleEndian(bytes, i);
		i += 4;
		strokeWidth = Converter.bytesToFloatLittleEndian(bytes, i);
		i += 4;
		// Codes outside 0 to 2 leave the current cap unchanged; the join switch below works the
		// same way.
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
		// The count is read as a signed byte; zero or less leaves dash and dashEffect as they
		// were.
		int length = bytes[i++];
		if (length > 0) {
			dash = new float[length];
			for (int j = 0; j < length; j++) {
				dash[j] = Converter.bytesToFloatLittleEndian(bytes, i);
				i += 4;
			}
			dashEffect = new DashPathEffect(dash, 1);
		}
		// Returns the bytes consumed: 43 fixed bytes (ten 4-byte fields plus three single bytes)
		// and 4 per dash value, e.g. two dash values give 51.
		return (length << 2) + 43;
	}

	@Override
	public double[] getControlPoint(IDisplayTransformation trans) {
		trans.fromMapPoint(parent.getAnchorPoint(), point);
		if (!parent.isTransformed()) {
			controlPoints[0] = x + point.getX();
			controlPoints[1] = y + point.getY();
			controlPoints[2] = endX + point.getX();
			controlPoints[3] = endY + point.getY();
		} else {
			// The anchor is copied out first because toScreenPoint overwrites the scratch point.
			double x0 = point.getX();
			double y0 = point.getY();
			parent.toScreenPoint(x + x0, y + y0, point);
			controlPoints[0] = point.getX();
			controlPoints[1] = point.getY();
			parent.toScreenPoint(endX + x0, endY + y0, point);
			controlPoints[2] = point.getX();
			controlPoints[3] = point.getY();
		}
		return controlPoints;
	}

	@Override
	public void setControlPoint(IDisplayTransformation trans, int index,
			float x, float y) {
		// Inverse of getControlPoint: index 0 moves the start and any other index moves the end,
		// each stored relative to the anchor.
		trans.fromMapPoint(parent.getAnchorPoint(), point);
		if (!parent.isTransformed()) {
			if (index == 0)
				setPosition((float) (x - point.getX()),
						(float) (y - point.getY()));
			else
				setPosition2((float) (x - point.getX()),
						(float) (y - point.getY()));
		} else {
			double x0 = point.getX();
			double y0 = point.getY();
			parent.fromScreenPoint(x, y, point);
			if (index == 0)
				setPosition((float) (point.getX() - x0),
						(float) (point.getY() - y0));
			else
				setPosition2((float) (point.getX() - x0),
						(float) (point.getY() - y0));
		}
	}

	@Override
	public double hitTest(IDisplayTransformation trans, float x, float y) {
		// The screen point is made relative to the anchor, then measured against the segment by
		// Arithmetic.GetNearest.
		trans.fromMapPoint(parent.getAnchorPoint(), point);
		point.setX(x - point.getX());
		point.setY(y - point.getY());
		double[] ps = new double[4];
		ps[0] = this.x;
		ps[1] = this.y;
		ps[2] = endX;
		ps[3] = endY;
		LineString line = new LineString(ps);
		return Arithmetic.GetNearest(point, line);
	}

	@Override
	public void move(float x, float y) {
		// The compound assignments update the fields first; setPosition then rebuilds the envelope
		// with the old end, and setPosition2 corrects it with the moved end.
		this.setPosition(this.x += x, this.y += y);
		this.setPosition2(this.endX += x, this.endY += y);
	}
}
