package cn.braverex.gridgis.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** A decoded picture (map symbol or tile) drawn onto a Canvas. */
public class Image {
	/** The file the picture was read from, written back to the map file. */
	public String fileName;
	private Bitmap bitmap;

	public Image() {
	}

	public Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/** Reads the picture file; the only caller passes flag -1 and the flag selects nothing else. */
	public Image(String fileName, int flag) {
		this.fileName = fileName;
		bitmap = BitmapFactory.decodeFile(fileName);
	}

	/** Decodes an encoded image (PNG, JPEG, ...) without alpha; false when it cannot be decoded. */
	public boolean parse(byte[] data, int off, int len) {
		return decode(data, off, len, Bitmap.Config.RGB_565);
	}

	/** Decodes an encoded image keeping its transparency (overlay tiles). */
	public boolean parseWithAlpha(byte[] data, int off, int len) {
		return decode(data, off, len, Bitmap.Config.ARGB_8888);
	}

	private boolean decode(byte[] data, int off, int len, Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		bitmap = BitmapFactory.decodeByteArray(data, off, len, options);
		return bitmap != null;
	}

	/** Draws the picture with its top-left corner at (x, y); paint may be null. */
	public void draw(Canvas canvas, float x, float y, Paint paint) {
		if (bitmap != null)
			canvas.drawBitmap(bitmap, x, y, paint);
	}

	/** Draws the picture scaled into the w x h box whose top-left corner is (x, y). */
	public void draw(Canvas canvas, int x, int y, int w, int h, Paint paint) {
		if (bitmap != null)
			canvas.drawBitmap(bitmap, null, new Rect(x, y, x + w, y + h), paint);
	}

	public int getWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	/** Frees the bitmap. */
	public void clear() {
		if (bitmap != null)
			bitmap.recycle();
		bitmap = null;
	}
}
