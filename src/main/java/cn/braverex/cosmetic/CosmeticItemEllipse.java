/*
 * Ellipse part of a cosmetic, drawn from a RectF that every position or semi-axis change rebuilds
 * together with the envelope; both span centre ± rx horizontally and ± ry vertically. Its binary
 * record has the same layout as the circle's, with a separate ry after rx. It exposes no control
 * points and returns a fixed hit distance, so it takes no part in handle editing.
 */
package cn.braverex.cosmetic;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.RectF;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGEllipse;

import java.io.ByteArrayOutputStream;

public class CosmeticItemEllipse extends CosmeticItem {
	/**
	 * Horizontal and vertical semi-axes; e.g. centre (0,0), rx 30 and ry 10 give bounds (-30,-10)
	 * to (30,10).
	 */
	private float rx, ry;
	/**
	 * 0 fills, any other value strokes.
	 */
	private int paintType;
	private int color;
	private float strokeWidth;
	private Paint.Cap strokeCap;
	private Paint.Join strokeJoin;
	private float[] dash;
	private DashPathEffect dashEffect;
	/**
	 * Oval drawn by draw(), kept equal to the envelope.
	 */
	private RectF bounds = new RectF();

	/**
	 * Copies every style field of the parsed SVG ellipse through the full constructor.
	 */
	public CosmeticItemEllipse(SVGEllipse svgEllipse) {
		this(svgEllipse.x, svgEllipse.y, svgEllipse.rx, svgEllipse.ry,
				svgEllipse.paintType, svgEllipse.color, svgEllipse.strokeWidth,
				svgEllipse.strokeCap, svgEllipse.strokeJoin, svgEllipse.dash);
	}

	public CosmeticItemEllipse(float x, float y, float rx, float ry,
			int paintType, int color, float strokeWidth, Cap strokeCap,
			Join strokeJoin, float[] dash) {
		super(x, y);
		this.type = 3;
		this.rx = rx;
		this.ry = ry;
		this.paintType = paintType;
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.strokeCap = strokeCap;
		this.strokeJoin = strokeJoin;
		this.dash = dash;
		if (dash != null)
			this.dashEffect = new DashPathEffect(dash, 1.0f);
		this.envelope.putCoords(x - rx, y - ry, x + rx, y + ry);
		this.bounds.set(x - rx, y - ry, x + rx, y + ry);
	}

	/**
	 * Zeroed item for fromBinary; bounds stay an all-zero rectangle until a read or a position
	 * change.
	 */
	public CosmeticItemEllipse() {
		super(0, 0);
		this.type = 3;
	}

	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		this.envelope.putCoords(x - rx, y - ry, x + rx, y + ry);
		this.bounds.set(x - rx, y - ry, x + rx, y + ry);
	}

	public float getRx() {
		return rx;
	}

	public float getRy() {
		return ry;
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

	/**
	 * Each semi-axis setter rebuilds both rectangles from the current centre.
	 */
	public void setRx(float rx) {
		this.rx = rx;
		this.envelope.putCoords(x - rx, y - ry, x + rx, y + ry);
		this.bounds.set(x - rx, y - ry, x + rx, y + ry);
	}

	public void setRy(float ry) {
		this.ry = ry;
		this.envelope.putCoords(x - rx, y - ry, x + rx, y + ry);
		this.bounds.set(x - rx, y - ry, x + rx, y + ry);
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
			display.getCanvas().drawOval(bounds, paint);
		} else {
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeCap(strokeCap);
			paint.setStrokeJoin(strokeJoin);
			if (dashEffect != null)
				paint.setPathEffect(dashEffect);
			paint.setColor(color);
			display.getCanvas().drawOval(bounds, paint);
			// Restores the shared paint's cap and join for whatever draws next.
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
			outputStream.write(Converter.floatToBytes(rx));
			outputStream.write(Converter.floatToBytes(ry));
			// One byte each for paintType, cap, join and dash count; the other values take four
			// bytes.
			outputStream.write(paintType);
			outputStream.write(Converter.intToBytes(color));
			outputStream.write(Converter.floatToBytes(strokeWidth));
			// Same ids as the circle record: ROUND 1 and SQUARE 2 for caps, MITER 1 and ROUND 2
			// for joins, anything else 0.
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
		this.rx = Converter.bytesToFloatLittleEndian(data, offset);
		offset += 4;
		this.ry = Converter.bytesToFloatLittleEndian(data, offset);
		offset += 4;
		this.paintType = data[offset++];
		this.color = Converter.bytesToIntLittleEndian(data, offset);
		offset += 4;
		this.strokeWidth = Converter.bytesToFloatLittleEndian(data, offset);
		offset += 4;
		// Unknown ids keep the previous cap or join.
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
		// Signed byte count; zero or values above 127 keep the existing dash.
		int len = data[offset++];
		if (len > 0) {
			dash = new float[len];
			for (int i = 0; i < len; ++i) {
				dash[i] = Converter.bytesToFloatLittleEndian(data, offset);
				offset += 4;
			}
			dashEffect = new DashPathEffect(dash, 1.0f);
		}
		// The oval is rebuilt from centre and semi-axes, while the envelope keeps the values read
		// from the record; e.g. x 5, rx 2 give an oval from 3 to 7 whatever xMin was stored.
		bounds.set(x - rx, y - ry, x + rx, y + ry);
		// 44 fixed bytes, the circle's 40 plus 4 for ry, then 4 per dash value; e.g. three dash
		// values give 56.
		return 44 + (len << 2);
	}

	@Override
	public double[] getControlPoint(IDisplayTransformation displayTransformation) {
		// Offers no handles: the result is null for every ellipse.
		return null;
	}

	@Override
	public void setControlPoint(IDisplayTransformation displayTransformation,
			int index, float x, float y) {
	}

	@Override
	public double hitTest(IDisplayTransformation displayTransformation,
			float x, float y) {
		// Fixed value whatever the point.
		return 1000.0;
	}

	@Override
	public void move(float shiftX, float shiftY) {
		this.x += shiftX;
		this.y += shiftY;
		// Uses the base setPosition, so both rectangles are refreshed here explicitly.
		super.setPosition(x, y);
		this.envelope.putCoords(x - rx, y - ry, x + rx, y + ry);
		this.bounds.set(x - rx, y - ry, x + rx, y + ry);
	}
}
