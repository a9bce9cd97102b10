/*
 * Rectangle cosmetic item, optionally with rounded corners, that is filled or stroked on the
 * display canvas, can be resized by dragging its corners, and can be saved to bytes. Position x,y
 * plus width and height hold the geometry; every method that changes them rewrites the envelope to
 * the box from (x, y) to (x + width, y + height). Corner handles are reported and edited in screen
 * coordinates by adding or subtracting the parent's anchor point after the display transformation
 * maps it. toBinary and fromBinary share one field order, so a field added to one must also be
 * added to the other and to the byte count fromBinary returns.
 */
package cn.braverex.cosmetic;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.RectF;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGRect;

import java.io.ByteArrayOutputStream;

public class CosmeticItemRect extends CosmeticItem {
	
	private float width, height;
	/**
	 * Corner radii; when both are 0 a plain rectangle is drawn, and when only one is 0 draw uses
	 * the other for both axes.
	 */
	private float rx, ry;
	private int color;
	
	/**
	 * 0 fills the shape; any other value strokes the outline using the stroke fields below, which
	 * fill mode ignores.
	 */
	private int paintType;
	private float strokeWidth;
	/**
	 * Dash intervals are kept next to dashEffect so toBinary can write them; the constructors and
	 * setDash rebuild the effect from them.
	 */
	private float[] dash;
	private Cap strokeCap;
	private Join strokeJoin;
	private DashPathEffect dashEffect;
	
	/**
	 * Four corner handles as x,y pairs in screen coordinates: top-left, top-right, bottom-right,
	 * bottom-left. The same array is refilled and returned on each getControlPoint call.
	 */
	private double[] controlPoint = new double[8];
	
	/**
	 * Creates a rectangle at the origin whose size, style and colour stay zero or null until
	 * fromBinary or the setters fill them.
	 */
	public CosmeticItemRect() {
		super(0, 0);
		type = CosmeticItemType.Rect;
	}

	/**
	 * 构造函数
	 * @param x x坐标
	 * @param y y坐标
	 * @param width 宽度
	 * @param height 高度
	 * @param rx x轴圆角半径
	 * @param ry y轴圆角半径
	 * @param paintType 类型<p/>填充或画线
	 * @param color 颜色<p/>需要精确到透明度
	 * @param strokeWidth 线宽
	 * @param strokeCap 线端样式
	 * @param strokeJoin 连接处样式
	 * @param dash 虚线
	 */
	public CosmeticItemRect(float x, float y, float width, float height, float rx, float ry,
			int paintType, int color, float strokeWidth, Cap strokeCap, Join strokeJoin, float[] dash) {
		super(x, y);
		type = CosmeticItemType.Rect;

		this.width = width;
		this.height = height;
		this.rx = rx;
		this.ry = ry;
		this.paintType = paintType;
		this.color = color;
		this.strokeWidth = strokeWidth;
		this.strokeCap = strokeCap;
		this.strokeJoin = strokeJoin;
		this.dash = dash;
		// A null dash leaves dashEffect null, so draw strokes a solid line; a non-null pattern
		// starts with phase 1.
		if (dash != null)
			dashEffect = new DashPathEffect(dash, 1);
		// Example: x=10, y=20, width=100, height=50 gives an envelope from (10, 20) to (110, 70).
		this.envelope.putCoords(x, y, width + x, height + y);
	}

	public CosmeticItemRect(SVGRect svgRect) {
		this(svgRect.x, svgRect.y, svgRect.width, svgRect.height, svgRect.rx, svgRect.ry,
				svgRect.paintType, svgRect.color, svgRect.strokeWidth, svgRect.strokeCap, svgRect.strokeJoin, svgRect.dash);
	}
	
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		// The envelope is recomputed here because it depends on width and height, which only this
		// class holds.
		this.envelope.putCoords(x, y, width + x, height + y);
	}

	/**
	 * 获取宽
	 * @return 宽
	 */
	public float getWidth() {
		return width;
	}
	
	/**
	 * 获取高
	 * @return 高
	 */
	public float getHeight() {
		return height;
	}
	
	/**
	 * 获取x轴圆角半径
	 * @return x轴圆角半径
	 */
	public float getRx() {
		return rx;
	}
	
	/**
	 * 获取y轴圆角半径
	 * @return y轴圆角半径
	 */
	public float getRy() {
		return ry;
	}
	
	/**
	 * 获取颜色
	 * @return 颜色值<p/>需要根据透明度来计算。
	 */
	public int getColor() {
		return color;
	}
	
	public float[] getDash() {
		return dash;
	}
	
	/**
	 * 获取画图类型
	 * @return 0表示填充，其他值表示画线.
	 */
	public int getPaintType() {
		return paintType;
	}
	
	/**
	 * 获取线宽
	 * @return 线宽
	 */
	public float getStrokeWidth() {
		return strokeWidth;
	}
	
	/**
	 * 获取线端样式
	 * @return 线端样式
	 */
	public Cap getStrokeCap() {
		return strokeCap;
	}
	
	/**
	 * 获取连接处样式
	 * @return 连接处样式
	 */
	public Join getStrokeJoin() {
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
	 * 设置宽度
	 * @param width 宽度
	 */
	public void setWidth(float width) {
		this.width = width;
		this.envelope.putCoords(x, y, x + width, y + height);
	}
	
	/**
	 * 设置高度
	 * @param height 高度
	 */
	public void setHeight(float height) {
		this.height = height;
		this.envelope.putCoords(x, y, x + width, y + height);
	}
	
	/**
	 * 设置x轴圆角半径
	 * @param rx x轴圆角半径
	 */
	public void setRx(float rx) {
		this.rx = rx;
	}
	
	/**
	 * 设置y轴圆角半径
	 * @param ry y轴圆角半径
	 */
	public void setRy(float ry) {
		this.ry = ry;
	}
	
	/**
	 * 设置颜色
	 * @param color 颜色值
	 */
	public void setColor(int color) {
		this.color = color;
	}
	
	/**
	 * 设置虚线
	 * @param dash 虚线数组<p/>实线、断开、实线、断开...
	 */
	public void setDash(float[] dash) {
		// The array is kept by reference, not copied.
		this.dash = dash;
		if (dash != null)
			dashEffect = new DashPathEffect(dash, 1);
		else
			dashEffect = null;
	}
	
	@Override
	public void draw(IDisplay display) {
		if (paintType == 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color);
			// Example: rx=6, ry=0 draws every corner with radius 6 on both axes.
			if (rx == 0 && ry == 0)
				display.getCanvas().drawRect(x, y, x + width, y + height, paint);
			else
				display.getCanvas().drawRoundRect(new RectF(x, y, x + width, y + height), rx == 0 ? ry : rx, ry == 0 ? rx : ry, paint);
		} else {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setStrokeCap(strokeCap);
			paint.setStrokeJoin(strokeJoin);
			if (dashEffect != null)
				paint.setPathEffect(dashEffect);
			paint.setColor(color);
			if (rx == 0 && ry == 0)
				display.getCanvas().drawRect(x, y, x + width, y + height, paint);
			else
				display.getCanvas().drawRoundRect(new RectF(x, y, x + width, y + height), rx == 0 ? ry : rx, ry == 0 ? rx : ry, paint);
			// Cap and join go back to BUTT and BEVEL after drawing, so the next use of this paint
			// does not inherit this item's stroke style.
			paint.setStrokeCap(Cap.BUTT);
			paint.setStrokeJoin(Paint.Join.BEVEL);
		}
	}
	
	@Override
	public double[] getControlPoint(IDisplayTransformation dt) {
		// Maps the parent's anchor from map to screen coordinates into the reusable point; adding
		// it turns the item's local offsets into screen positions.
		dt.fromMapPoint(parent.getAnchorPoint(), point);
		float xt = (float) (x + point.getX());
		float yt = (float) (y + point.getY());
		// Example: x=10, y=20, width=100, height=50 with the anchor at screen (300, 400) yields
		// corners (310,420), (410,420), (410,470), (310,470).
		controlPoint[0] = xt;
		controlPoint[1] = yt;
		controlPoint[2] = xt + width;
		controlPoint[3] = yt;
		controlPoint[4] = xt + width;
		controlPoint[5] = yt + height;
		controlPoint[6] = xt;
		controlPoint[7] = yt + height;
		return controlPoint;
	}
	
	@Override
	public void setControlPoint(IDisplayTransformation dt, int controlPointIndex, float x, float y) {
		// Subtracting the anchor's screen position turns the dragged point into the same local
		// coordinates that x and y use.
		dt.fromMapPoint(parent.getAnchorPoint(), point);
		x -= (float) point.getX();
		y -= (float) point.getY();
		// Each case moves one corner and keeps the opposite corner fixed; indices follow the order
		// of getControlPoint. Any other index changes nothing but the envelope refresh.
		switch (controlPointIndex) {
		case 0: {
			// Example: x=10, y=10, width=100, height=50 dragged to (20, 5) gives offsets 10 and
			// -5, so x=20, y=5, width=90, height=55, and the bottom-right stays at (110, 60).
			double offsetX = x - this.x;
			double offsetY = y - this.y;
			this.x = x;
			this.y = y;
			width -= offsetX;
			height -= offsetY;
		}break;
		// Top-right handle: the bottom and left edges stay fixed, so height grows by however far
		// the top moved up.
		case 1:	height += this.y - y; this.y = y; width = x - this.x; break;
		case 2: width = x - this.x; height = y - this.y; break;
		// Bottom-left handle: the right and top edges stay fixed, so width grows by however far
		// the left edge moved left.
		case 3: width += this.x - x; this.x = x; height = y - this.y; break;
		}
		this.envelope.putCoords(this.x, this.y, this.x + width, this.y + height);
	}
	
	@Override
	public double hitTest(IDisplayTransformation dt, float x, float y) {
		// Refreshes controlPoint with the current corners; this also overwrites point, which is
		// then reused to hold the tested position.
		getControlPoint(dt);
		point.setX(x);
		point.setY(y);
		double[] points = new double[10];
		System.arraycopy(controlPoint, 0, points, 0, 8);
		// Repeating the first corner closes the ring so the edge from bottom-left back to top-left
		// is tested too.
		points[8] = points[0];
		points[9] = points[1];
		LineString lineString = new LineString(points);
		// The result is whatever Arithmetic.GetNearest returns for the point against the outline;
		// whether the point lies inside is not checked.
		return Arithmetic.GetNearest(point, lineString);
	}
	
	@Override
	public void move(float dx, float dy) {
		x += dx;
		y += dy;
		setPosition(x, y);
	}
	
	@Override
	public byte[] toBinary() {
		// Layout: four envelope floats, x, y, width, height, rx, ry, one byte of paintType, the
		// colour int, strokeWidth, one byte each for the cap and join codes, a one-byte dash
		// count, then the dash floats.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			byteArrayOutputStream.write(Converter.floatToBytes((float) envelope.getXMin()));
			byteArrayOutputStream.write(Converter.floatToBytes((float) envelope.getYMin()));
			byteArrayOutputStream.write(Converter.floatToBytes((float) envelope.getXMax()));
			byteArrayOutputStream.write(Converter.floatToBytes((float) envelope.getYMax()));
			byteArrayOutputStream.write(Converter.floatToBytes(x));
			byteArrayOutputStream.write(Converter.floatToBytes(y));
			byteArrayOutputStream.write(Converter.floatToBytes(width));
			byteArrayOutputStream.write(Converter.floatToBytes(height));
			byteArrayOutputStream.write(Converter.floatToBytes(rx));
			byteArrayOutputStream.write(Converter.floatToBytes(ry));
			byteArrayOutputStream.write(this.paintType);
			byteArrayOutputStream.write(Converter.intToBytes(color));
			byteArrayOutputStream.write(Converter.floatToBytes(strokeWidth));
			// Cap codes are 0 BUTT, 1 ROUND, 2 SQUARE and join codes 0 BEVEL, 1 MITER, 2 ROUND; a
			// null or other value is saved as 0.
			int cap = 0;
			if (strokeCap == Cap.ROUND) cap = 1;
			else if (strokeCap == Cap.SQUARE) cap = 2;
			int join = 0;
			if (strokeJoin == Join.MITER) join = 1;
			else if (strokeJoin == Join.ROUND) join = 2;
			byteArrayOutputStream.write(cap);
			byteArrayOutputStream.write(join);

			if (dash != null) {
				byteArrayOutputStream.write(dash.length);
				for (int i = 0; i < dash.length; i++)
					byteArrayOutputStream.write(Converter.floatToBytes(dash[i]));
			} else {
				byteArrayOutputStream.write(0);
			}
			return byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads the layout written by toBinary, little-endian, starting at offset, and returns the
	 * number of bytes consumed so the caller can advance to the next record.
	 */
	@Override
	public int fromBinary(byte[] bytes, int offset) {
		int temp = offset;
		envelope.setXMin(Converter.bytesToFloatLittleEndian(bytes, temp));
		temp += 4;
		envelope.setYMin(Converter.bytesToFloatLittleEndian(bytes, temp));
		temp += 4;
		envelope.setXMax(Converter.bytesToFloatLittleEndian(bytes, temp));
		temp += 4;
		envelope.setYMax(Converter.bytesToFloatLittleEndian(bytes, temp));
		temp += 4;
		x = Converter.bytesToFloatLittleEndian(bytes, temp);
		temp += 4;
		y = Converter.bytesToFloatLittleEndian(bytes, temp);
		temp += 4;
		width = Converter.bytesToFloatLittleEndian(bytes, temp);
		temp += 4;
		height = Converter.bytesToFloatLittleEndian(bytes, temp);
		temp += 4;
		rx = Converter.bytesToFloatLittleEndian(bytes, temp);
		temp += 4;
		ry = Converter.bytesToFloatLittleEndian(bytes, temp);
		temp += 4;
		paintType = bytes[temp++];
		color = Converter.bytesToIntLittleEndian(bytes, temp);
		temp += 4;
		strokeWidth = Converter.bytesToFloatLittleEndian(bytes, temp);
		temp += 4;
		byte cap = bytes[temp++];
		// A code outside 0 to 2 leaves the current cap unchanged, and the same holds for the join
		// below.
		switch (cap) {
		case 0: strokeCap = Cap.BUTT; break;
		case 1: strokeCap = Cap.ROUND; break;
		case 2: strokeCap = Cap.SQUARE; break;
		}
		byte join = bytes[temp++];
		switch (join) {
		case 0: strokeJoin = Join.BEVEL; break;
		case 1: strokeJoin = Join.MITER; break;
		case 2: strokeJoin = Join.ROUND; break;
		}

		int length = bytes[temp++];
		if (length > 0) {
			dash = new float[length];
			for (int i = 0; i < length; i++) {
				dash[i] = Converter.bytesToFloatLittleEndian(bytes, temp);
				temp += 4;
			}
			dashEffect = new DashPathEffect(dash, 1);
		}
		// The fixed part is 16 bytes of envelope, 24 for six floats, 1 for paint type, 4 for
		// colour, 4 for stroke width and 3 single bytes, 52 in all, plus 4 per dash value; e.g. 2
		// dash values give 60.
		return 52 + (length << 2);
	}
}
