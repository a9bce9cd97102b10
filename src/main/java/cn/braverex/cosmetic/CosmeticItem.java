/*
 * Abstract base for the drawable parts of a Cosmetic: subclasses draw themselves, write and read a
 * binary record, and expose screen-space control points and a hit distance for editing, with x and
 * y held as offsets from the parent's anchor.
 */
package cn.braverex.cosmetic;

import android.graphics.Paint;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Point;

/**
 * 用于显示图标标识
 */
public abstract class CosmeticItem {
	/**
	 * Record kind set by subclasses: 2 for circle, 3 for ellipse.
	 */
	protected int type;
	protected Point point = new Point();
	protected Envelope envelope = new Envelope();
	protected float x, y;
	protected Cosmetic parent;
	/**
	 * Shared by every item, so each draw sets the style it needs before drawing.
	 */
	protected static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public void setParent(Cosmetic parent) {
		this.parent = parent;
	}

	public Cosmetic getParent() {
		return parent;
	}

	public CosmeticItem(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Envelope getEnvelope() {
		return envelope;
	}

	public int getType() {
		return type;
	}

	public abstract void draw(IDisplay display);

	public abstract byte[] toBinary();

	/**
	 * Returns the number of bytes consumed from offset.
	 */
	public abstract int fromBinary(byte[] data, int offset);

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	/**
	 * 获取用于编辑的图标控制点
	 * 
	 * @return 屏幕坐标系中的点，格式为(x0,y0,x1,y1....)
	 */
	public abstract double[] getControlPoint(
			IDisplayTransformation displayTransformation);

	/**
	 * 设置编辑的图标控制点
	 */
	public abstract void setControlPoint(
			IDisplayTransformation displayTransformation, int index, float x,
			float y);

	/**
	 * 计算点与该子图标的距离，用于判断是否命中
	 */
	public abstract double hitTest(
			IDisplayTransformation displayTransformation, float x, float y);

	public abstract void move(float shiftX, float shiftY);
}
