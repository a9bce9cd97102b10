/*
 * Cosmetic item that keeps the raw SVG bytes it was built from and draws them as one picture
 * scaled into its bounds. The constructors and fromBinary each load those bytes, build an SVGImage
 * with the given scale, angle and colour swap, and derive envelope and bounds from the image size
 * at (x, y); setPosition keeps both in step afterwards. The static split instead turns an SVG
 * document into separate editable items, one per supported element. This item has no control
 * points and a fixed hit-test result.
 */
package cn.braverex.cosmetic;

import android.graphics.RectF;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.SVGCircle;
import cn.braverex.gridgis.util.SVGEllipse;
import cn.braverex.gridgis.util.SVGImage;
import cn.braverex.gridgis.util.SVGLine;
import cn.braverex.gridgis.util.SVGObject;
import cn.braverex.gridgis.util.SVGPath;
import cn.braverex.gridgis.util.SVGRect;
import cn.braverex.gridgis.util.SVGText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CosmeticItemSvg extends CosmeticItem {

	/**
	 * Destination box for the picture, matching the envelope; Canvas.drawPicture stretches the
	 * picture to fill it.
	 */
	private RectF bounds;
	/**
	 * Original SVG source, held so toBinary can write it out and fromBinary can rebuild the image
	 * from it.
	 */
	private byte[] data;
	private SVGImage image;
	
	/**
	 * Each element becomes the item class matching its runtime type; an element of any other type
	 * leaves a null at its index, so callers must skip nulls. Returns null when parsing yields
	 * null or no elements.
	 */
	public static CosmeticItem[] split(InputStream inputStream, int width, int height) {
		SVGObject[] objects = SVGImage.getSVGObjects(inputStream, width, height);
		if (objects == null) return null;
		int n = objects.length;
		if (n == 0) return null;
		CosmeticItem[] items = new CosmeticItem[n];
		for (int i = 0; i < n; i++) {
			SVGObject object = objects[i];
			if (object instanceof SVGRect) {
				items[i] = new CosmeticItemRect((SVGRect) object);
			} else if (object instanceof SVGLine) {
				items[i] = new CosmeticItemLine((SVGLine) object);
			} else if (object instanceof SVGCircle) {
				items[i] = new CosmeticItemCircle((SVGCircle) object);
			} else if (object instanceof SVGEllipse) {
				items[i] = new CosmeticItemEllipse((SVGEllipse) object);
			} else if (object instanceof SVGPath) {
				items[i] = new CosmeticItemPath((SVGPath) object);
			} else if (object instanceof SVGText) {
				items[i] = new CosmeticItemText((SVGText) object);
			}
		}
		return items;
	}

	/**
	 * Creates an item with no image, data or bounds; fromBinary must run before draw or
	 * setPosition, which dereference them.
	 */
	public CosmeticItemSvg() {
		super(0, 0);
		type = CosmeticItemType.Svg;
	}
	
	/**
	 * CosmeticItem及其派生类的构造函数
	 * @param x x值
	 * @param y y值
	 * @param path 符号图片的路径
	 * @param rateX x缩放比例
	 * @param rateY y缩放比例
	 * @param angle 旋转角度
	 * @param originalColor 原色
	 * @param replaceColor 替换色
	 */
	public CosmeticItemSvg(float x, float y, String path, float rateX, float rateY, float angle, int originalColor, int replaceColor) {
		super(x, y);
		try {
			// The whole file is read into data in one read sized by the file length; a failure
			// only prints the stack trace, and the image is still built from the path.
			File file = new File(path);
			int fileLength = (int) file.length();
			FileInputStream  fis = new FileInputStream(path);
			data = new byte[fileLength];
			fis.read(data);
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		type = CosmeticItemType.Svg;
		image = new SVGImage(path, rateX, rateY, angle, originalColor, replaceColor);
		this.envelope = new Envelope(x, x + image.getWidth(), y, y + image.getHeight());
		this.bounds = new RectF(x, y, x + image.getWidth(), y + image.getHeight());
	}

	/**
	 * CosmeticItem及其派生类的构造函数
	 * @param x x值
	 * @param y y值
	 * @param svg SVG图片的输入流
	 * @param rateX x缩放比例
	 * @param rateY y缩放比例
	 * @param angle 旋转角度
	 * @param originalColor 原色
	 * @param replaceColor 替换色
	 */
	public CosmeticItemSvg(float x, float y, InputStream svg, float rateX, float rateY, float angle, int originalColor, int replaceColor) {
		super(x, y);
		try {
			// Copies the stream to its end in 4096-byte chunks; the stream is not closed here, so
			// the caller keeps ownership of it.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = svg.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			data = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}

		type = CosmeticItemType.Svg;
		// The image is parsed from the copied bytes rather than from svg, which has already been
		// read to its end.
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		image = new SVGImage(bais, rateX, rateY, angle, originalColor, replaceColor);
		this.envelope = new Envelope(x, x + image.getWidth(), y, y + image.getHeight());
		this.bounds = new RectF(x, y, x + image.getWidth(), y + image.getHeight());
	}

	/**
	 * 获取SVGImage对象
	 * @return SVGImage
	 */
	public SVGImage getSVGImage() {
		return this.image;
	}
	
	@Override
	public void setPosition(float x, float y) {
		super.setPosition(x, y);
		// Bounds and envelope both move to the new origin while keeping the image size.
		bounds.set(x, y, x + image.getWidth(), y + image.getHeight());
		envelope.putCoords(x, y, x + image.getWidth(), y + image.getHeight());
	}
	
	@Override
	public void draw(IDisplay display) {
		display.getCanvas().drawPicture(image.getPicture(), bounds);
	}
	
	@Override
	public void move(float dx, float dy) {
		x += dx;
		y += dy;
		setPosition(x, y);
	}
	
	@Override
	public double hitTest(IDisplayTransformation dt, float x, float y) {
		// A constant 1000 whatever the point; no distance to the picture is measured.
		return 1000;
	}
	
	@Override
	public double[] getControlPoint(IDisplayTransformation dt) {
		// No handles: callers get null instead of an array, and setControlPoint below does
		// nothing.
		return null;
	}
	
	@Override
	public void setControlPoint(IDisplayTransformation dt, int controlPointIndex, float x, float y) {
	}
	
	@Override
	public byte[] toBinary() {
		// Layout: four envelope floats, x, y, rateX, rateY, angle, the original and replacement
		// colour ints, a 4-byte data length, then the SVG bytes themselves.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			byteArrayOutputStream.write(Converter.floatToBytes((float) envelope.getXMin()));
			byteArrayOutputStream.write(Converter.floatToBytes((float) envelope.getYMin()));
			byteArrayOutputStream.write(Converter.floatToBytes((float) envelope.getXMax()));
			byteArrayOutputStream.write(Converter.floatToBytes((float) envelope.getYMax()));
			byteArrayOutputStream.write(Converter.floatToBytes(x));
			byteArrayOutputStream.write(Converter.floatToBytes(y));
			byteArrayOutputStream.write(Converter.floatToBytes(image.getRateX()));
			byteArrayOutputStream.write(Converter.floatToBytes(image.getRateY()));
			byteArrayOutputStream.write(Converter.floatToBytes(image.getAngle()));
			byteArrayOutputStream.write(Converter.intToBytes(image.getOriginalColor()));
			byteArrayOutputStream.write(Converter.intToBytes(image.getReplaceColor()));
			int length = data.length;
			byteArrayOutputStream.write(Converter.intToBytes(length));
			byteArrayOutputStream.write(data);
			return byteArrayOutputStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads the toBinary layout, little-endian, from offset and returns the number of bytes
	 * consumed.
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
		float rateX = Converter.bytesToFloatLittleEndian(bytes, temp);
		temp += 4;
		float rateY = Converter.bytesToFloatLittleEndian(bytes, temp);
		temp += 4;
		float angle = Converter.bytesToFloatLittleEndian(bytes, temp);
		temp += 4;
		int originalColor = Converter.bytesToIntLittleEndian(bytes, temp);
		temp += 4;
		int replaceColor = Converter.bytesToIntLittleEndian(bytes, temp);
		temp += 4;

		int length = Converter.bytesToIntLittleEndian(bytes, temp);
		temp += 4;
		data = new byte[length];
		System.arraycopy(bytes, temp, data, 0, length);
		ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, length);
		image = new SVGImage(bais, rateX, rateY, angle, originalColor, replaceColor);
		// The envelope values read from the first 16 bytes are overwritten here by one computed
		// from the rebuilt image.
		envelope = new Envelope(x, x + image.getWidth(), y, y + image.getHeight());
		bounds = new RectF(x, y, x + image.getWidth(), y + image.getHeight());
		try {
			bais.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// 48 fixed bytes (16 envelope, 8 position, 12 scale and angle, 8 colours, 4 length) plus
		// the SVG; e.g. a 1000-byte SVG consumes 1048.
		return 48 + length;
	}
}
