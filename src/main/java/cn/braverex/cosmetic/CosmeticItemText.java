/*
 * Single-line text item drawn with the shared paint, whose envelope is a box anchored on the
 * baseline, as wide as the measured text and as tall as one measured full-width glyph. Every
 * change to text, size or position sets the paint's text size before measuring, so the box matches
 * this item's size. It has one control point, its origin, and serializes the text as
 * length-prefixed UTF-8 followed by colour and size.
 */
package cn.braverex.cosmetic;

import android.graphics.Paint;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGText;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class CosmeticItemText extends CosmeticItem {

	/**
	 * One x,y pair in screen coordinates, refilled on each getControlPoint call.
	 */
	private double[] controlPoint = new double[2];
	private String text; 
	private int color;
	private float size;
	public CosmeticItemText() {
		super(0, 0);
		type = CosmeticItemType.Text;
	}
	
	public CosmeticItemText(SVGText svgText) {
		this(svgText.x, svgText.y, svgText.text, svgText.color, svgText.fontSize);
	}
	
	/**
	 * CosmeticItem及其派生类的构造函数
	 * @param x x值
	 * @param y y值
	 * @param text 文本
	 * @param color 文本的颜色
	 * @param size 文本的大小
	 */
	public CosmeticItemText(float x, float y, String text, int color, float size) {
		super(x, y);
		type = CosmeticItemType.Text;
		this.text = text;
		this.color = color;
		this.size = size;
		paint.setTextSize(size);
		// The box spans from y minus the width of one full-width CJK glyph down to the baseline y,
		// and from x to x plus the text width.
		this.envelope.putCoords(x, y - paint.measureText("国"), x + paint.measureText(text), y);
	}
	
	/**
	 * 设置文本
	 * @param text 文本
	 */
	public void setText(String text) {
		this.text = text;
		paint.setTextSize(size);
		this.envelope.putCoords(x, y - paint.measureText("国"), x + paint.measureText(text), y);
	}
	
	/**
	 * 获取文本颜色
	 * @return 文本颜色
	 */
	public int getColor() {
		return color;
	}
	
	/**
	 * 设置文本颜色
	 * @param color 文本颜色
	 */
	public void setColor(int color) {
		this.color = color;
	}
	
	/**
	 * 获取文本大小
	 * @return 文本大小
	 */
	public float getSize() {
		return size;
	}
	
	/**
	 * 设置文本大小
	 * @param size 文本大小
	 */
	public void setSize(float size) {
		this.size = size;
		paint.setTextSize(size);
		this.envelope.putCoords(x, y - paint.measureText("国"), x + paint.measureText(text), y);
	}
	
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		paint.setTextSize(size);
		this.envelope.putCoords(x, y - paint.measureText("国"), x + paint.measureText(text), y);
	}
	
	@Override
	public void draw(IDisplay display) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setTextSize(size);
		// The baseline is lifted by an eighth of the size, e.g. 4 units at size 32, so the glyphs
		// sit slightly above y.
		display.getCanvas().drawText(text, x, y - size / 8, paint);
	}
	
	@Override
	public void move(float dx, float dy) {
		x += dx;
		y += dy;
		setPosition(x, y);
	}
	
	@Override
	public double hitTest(IDisplayTransformation dt, float x, float y) {
		// Subtracting the anchor's screen position puts the tap into the item's local coordinates,
		// where the envelope lives.
		dt.fromMapPoint(parent.getAnchorPoint(), point);
		float xt = x - (float) point.getX();
		float yt = y - (float) point.getY();
		// Inside the box counts as distance 0 and outside as 10000, with strict comparisons, so a
		// tap exactly on an edge is a miss.
		if (envelope.getXMin() < xt 
			&& xt < envelope.getXMax()
			&& envelope.getYMin() < yt
			&& yt < envelope.getYMax()) {
			return 0;
		} else {
			return 10000;
		}
	}
	
	@Override
	public double[] getControlPoint(IDisplayTransformation dt) {
		dt.fromMapPoint(parent.getAnchorPoint(), point);
		controlPoint[0] = x + point.getX();
		controlPoint[1] = y + point.getY();
		return controlPoint;
	}
	
	@Override
	public void setControlPoint(IDisplayTransformation dt, int controlPointIndex, float x, float y) {
		dt.fromMapPoint(parent.getAnchorPoint(), point);
		// The index is ignored because there is only one handle; dragging it moves the whole text.
		setPosition(x - (float) point.getX(), y - (float) point.getY());
	}
	
	@Override
	public byte[] toBinary() {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			byteArrayOutputStream.write(Converter.floatToBytes((float) envelope.getXMin()));
			byteArrayOutputStream.write(Converter.floatToBytes((float) envelope.getYMin()));
			byteArrayOutputStream.write(Converter.floatToBytes((float) envelope.getXMax()));
			byteArrayOutputStream.write(Converter.floatToBytes((float) envelope.getYMax()));
			byteArrayOutputStream.write(Converter.floatToBytes(x));
			byteArrayOutputStream.write(Converter.floatToBytes(y));
			// The text is written as a 2-byte length followed by its UTF-8 bytes, then colour and
			// size.
			byte[] temp = text.getBytes("utf-8");
			byteArrayOutputStream.write(Converter.shortToBytes((short) temp.length));
			byteArrayOutputStream.write(temp);
			byteArrayOutputStream.write(Converter.intToBytes(color));
			byteArrayOutputStream.write(Converter.floatToBytes(size));
			return byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns bytes consumed: 16 envelope, 8 position, 2 length, the text, 4 colour and 4 size, so
	 * 34 plus the text length; e.g. "abc" gives 37.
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
		short length = Converter.bytesToShortLittleEndian(bytes, temp);
		temp += 2;
		try {
			this.text = new String(bytes, temp, length, "utf-8");
			temp += length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		this.color = Converter.bytesToIntLittleEndian(bytes, temp);
		temp += 4;
		this.size = Converter.bytesToFloatLittleEndian(bytes, temp);
		// Restores the paint size so later measuring matches this item; the envelope comes from
		// the stored bytes rather than being measured.
		paint.setTextSize(size);
		return 34 + length;
	}
}
