/*
 * Marker drawn from an Image. It hands out a turned copy for an angle that is not a multiple of
 * 360, and a colour-inverted copy, each built on first request and cached on the symbol.
 */
package cn.braverex.gridgis.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import cn.braverex.gridgis.util.Image;

/**
 * A marker drawn as a picture centred on the point, turned counterclockwise by the angle in
 * degrees.
 */
public class PictureMarkerSymbol extends MarkerSymbol implements IPictureMarkerSymbol {
	protected Image picture;
	/**
	 * Cached turned copy, rebuilt only when the angle differs from turnedAngle, so repeated draws
	 * at one angle reuse one bitmap.
	 */
	private Image turned;
	private float turnedAngle;
	private Image reverse;

	public PictureMarkerSymbol(float size, float angle, int color, float xOffset, float yOffset, Image picture) {
		super(size, angle, color, xOffset, yOffset);
		this.picture = picture;
	}

	@Override
	public Image getPicture() {
		Bitmap b = picture.getBitmap();
		// Float remainder: 0, 360 and -720 all give 0 and return the original, while 45 or 405
		// build a turned copy; a picture with no bitmap is returned unturned.
		if (angle % 360 == 0 || b == null)
			return picture;
		if (turned == null || turnedAngle != angle) {
			Matrix m = new Matrix();
			// Android's Matrix turns clockwise on screen for positive degrees, so the angle is
			// negated.
			m.setRotate(-angle);
			turned = new Image(Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true));
			turned.fileName = picture.fileName;
			turnedAngle = angle;
		}
		return turned;
	}

	@Override
	public Image getReversePicture() {
		Bitmap b = picture.getBitmap();
		if (b == null)
			return picture;
		// Built once; unlike the turned copy, it does not depend on the angle.
		if (reverse == null) {
			Bitmap r = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
			Paint p = new Paint();
			// Each of R, G and B becomes 255 minus itself and alpha is kept, so a red channel of
			// 200 becomes 55.
			p.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
					-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 })));
			new Canvas(r).drawBitmap(b, 0, 0, p);
			reverse = new Image(r);
			reverse.fileName = picture.fileName;
		}
		return reverse;
	}
}
