/*
 * Edits cosmetics on the map through handles. A Selector first turns a tap into a point, and a
 * release on an item selects it and fetches its control points. A later release on one of those
 * handles arms that handle. Drags then move a red marker, and the next release writes the marker
 * back through setControlPoint before the layer is updated. The selecting flag decides whether
 * pointer events and drawing go to the Selector: it goes false after each Selector release, and a
 * commit, a handle miss or an item pick set it true again.
 */
package cn.braverex.cosmetic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.shapefile.Selector;

public class CosmeticEditTool implements IMapTool {
	private MapControl mapControl;
	private IDisplayTransformation displayTransformation;
	private CosmeticLayer cosmeticLayer;
	private Cosmetic selectedCosmetic;
	private CosmeticItem selectedItem;
	/**
	 * Screen-space handle coordinates as x0,y0,x1,y1..., the array returned by the selected item
	 * and fetched again after each commit.
	 */
	private double[] controlPoints;
	private Paint paint;

	/**
	 * Index of the armed handle, or -1 when none; pointX/pointY hold where its marker is drawn,
	 * and lastX/lastY the previous absolute pointer position used for drag deltas.
	 */
	private int dragIndex = -1;
	private int pointX, pointY;
	private int lastX, lastY;

	private Point point = new Point();
	
	public Selector selector;
	private boolean selecting;

	public CosmeticEditTool(MapControl mapControl) {
		this.mapControl = mapControl;
		this.displayTransformation = mapControl.getDisplay()
				.getDisplayTransformation();
		this.cosmeticLayer = CosmeticLayer.getCosmeticLayer();
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.paint.setStyle(Paint.Style.FILL);
		selector = new Selector(mapControl);
		selector.setMode(1);
		selecting = true;
	}

	@Override
	public void action() {
	}

	@Override
	public boolean keyPressed(int keyCode) {
		return false;
	}

	@Override
	public void pointerDragged(int xAbs, int yAbs, int x, int y) {
		if(selecting)selector.pointerDragged(xAbs, yAbs, x, y);
		if (dragIndex != -1) {
			// Moves the marker by the pointer delta, e.g. last 100, now 112: pointX grows by 12.
			pointX = pointX + xAbs - lastX;
			pointY = pointY + yAbs - lastY;
			lastX = xAbs;
			lastY = yAbs;
			mapControl.repaint();
		}
	}

	@Override
	public void pointerPressed(int xAbs, int yAbs, int x, int y) {
		if(selecting)selector.pointerPressed(xAbs, yAbs, x, y);
		lastX = xAbs;
		lastY = yAbs;
	}

	@Override
	public void pointerReleased(int x, int y, int xAbs, int yAbs) {
		if(selecting){
			selector.pointerReleased(x, y, xAbs, yAbs);
			// While selecting, the hit tests below use the Selector's point in place of the raw
			// arguments.
			x = selector.getX();
			y = selector.getY();
			selecting = false;
		}
		// A handle armed on an earlier release: this release commits its new position, recomputes
		// the parent envelope and stores the cosmetic in the layer.
		if (dragIndex != -1) {
			selectedItem.setControlPoint(displayTransformation, dragIndex,
					pointX, pointY);
			controlPoints = selectedItem.getControlPoint(displayTransformation);
			selectedCosmetic.recalcEnvelope();
			cosmeticLayer.updateCosmetic(selectedCosmetic);
			dragIndex = -1;
			selecting = true;
			mapControl.refresh();
			return;
		}
		if (controlPoints != null) {
			// The hit box is a square of side pressTolerance around each handle, with strict
			// bounds; e.g. tolerance 40 and handle (100,50): (115,40) hits, (120,50) does not.
			float distance = App.getInstance().pressTolerance / 2.0F;
			dragIndex = -1;
			for (int i = 0; i < controlPoints.length / 2; ++i) {
				if (controlPoints[2 * i] - distance < x
						&& x < controlPoints[2 * i] + distance
						&& controlPoints[2 * i + 1] - distance < y
						&& y < controlPoints[2 * i + 1] + distance) {
					dragIndex = i;
					displayTransformation.fromMapPoint(controlPoints[2 * i],
							controlPoints[2 * i + 1], point);
					pointX = (int)controlPoints[2 * i];
					pointY = (int)controlPoints[2 * i + 1];
					break;
				}
			}
			// Returning leaves selecting false, so the following drag only moves the marker.
			if (dragIndex != -1){
				mapControl.repaint();
				return;
			}
			selecting = true;
		}
		// No handle was hit, so try picking a cosmetic, then one of its items; missing every
		// cosmetic keeps the current selection.
		Cosmetic cosmetic = cosmeticLayer.selectCosmetic(
				displayTransformation, x, y);
		if (cosmetic != null) {
			CosmeticItem item = cosmetic.selectCosmeticItem(
					displayTransformation, x, y);
			if (item != null) {
				selectedCosmetic = cosmetic;
				selectedItem = item;
				controlPoints = selectedItem
						.getControlPoint(displayTransformation);
				selecting = true;
			} else {
				selectedCosmetic = null;
				selectedItem = null;
				controlPoints = null;
				selecting = true;
			}
		}
		mapControl.repaint();
	}

	@Override
	public void draw(Canvas canvas) {
		if (selectedCosmetic != null) {
			for (int i = 0; i < controlPoints.length / 2; ++i) {
				float x = (float) controlPoints[i << 1];
				float y = (float) controlPoints[(i << 1) + 1];
				paint.setColor(0xC0000000);
				paint.setStyle(Paint.Style.FILL);
				// A 10-pixel square per handle, dark translucent fill with a white outline.
				canvas.drawRect(x - 5, y - 5, x + 5, y + 5, paint);
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(x - 5, y - 5, x + 5, y + 5, paint);
			}
		}
		if (dragIndex != -1) {
			paint.setColor(0xFFFF0000);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(pointX - 5, pointY - 5, pointX + 5,
					pointY + 5, paint);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(pointX - 5, pointY - 5, pointX + 5,
					pointY + 5, paint);
		}
		if(selecting)selector.draw(canvas);
	}
}
