/*
 * Draws a circular magnifier: a scaled copy of a bitmap, clipped to a circle at the center point,
 * then a grey ring and a red crosshair over it. The constructor scales the radius and
 * magnification by zoomLevel. Callers set the bitmap, center and offset before calling draw, which
 * does nothing while no bitmap is set.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

final class LoupeDrawer {

	private Path path = new Path();
	private Matrix matrix = new Matrix();
	private int radius = 40;
	private Bitmap bitmap;
	private float scale = 1.5f;
	private float zoomLevel = 1;
	private float centerX, centerY;
	private int offsetX, offsetY;
	private Paint paint;
	private float strokeWidth;

	public LoupeDrawer(float zoomLevel) {
		// For example, zoomLevel 2 gives radius 80, scale 2.5 and a default crosshair stroke of 2.
		radius = (int) (radius * zoomLevel);
		scale +=zoomLevel -1;
		this.zoomLevel = zoomLevel;
		this.strokeWidth = zoomLevel;
		// The clip circle sits in local coordinates centered at (radius, radius), so draw must
		// translate before clipping.
		path.addCircle(radius, radius, radius, Path.Direction.CW);
		matrix.setScale(scale, scale);
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
	}
	
	public void setStrokeWidth(float strokeWidth){
		this.strokeWidth = strokeWidth;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public void setCenter(float centerX, float centerY) {
		this.centerX = centerX;
		this.centerY = centerY;
	}

	public void draw(Canvas canvas) {
		if (bitmap == null)
			return;

		canvas.save();
		// Moves the origin so the clip circle's center lands on the center point minus the offset.
		canvas.translate(centerX - radius - offsetX, centerY - radius - offsetY);
		canvas.clipPath(path);
		// Shifts the scaled bitmap so that its point (centerX, centerY) lands on the circle's
		// center: radius - centerX*scale + centerX*scale = radius.
		canvas.translate(radius - centerX * scale, radius - centerY * scale);
		canvas.drawBitmap(bitmap, matrix, paint);
		// Restoring removes the clip and both translations, so the ring and crosshair are drawn in
		// plain canvas coordinates.
		canvas.restore();

		paint.setColor(0xffc0c0c0);
		paint.setStrokeWidth(3 + zoomLevel);
		canvas.drawCircle(centerX - offsetX, centerY - offsetY, radius, paint);
		paint.setColor(0xffff0000);
		paint.setStrokeWidth(strokeWidth);
		// Each crosshair arm reaches half the radius on either side of the center.
		int distance = radius / 2;
		canvas.drawLine(centerX - distance - offsetX, centerY - offsetY,
				centerX + distance - offsetX, centerY - offsetY, paint);
		canvas.drawLine(centerX - offsetX, centerY - distance - offsetY,
				centerX - offsetX, centerY + distance - offsetY, paint);
	}
}
