/*
 * Lists what every map layer offers: drawing onto a display, a scale range, a name, validity and
 * visibility flags, a clip rectangle, alpha and cancellation.
 */
package cn.braverex.gridgis.mapLayer;

import cn.braverex.gridgis.display.IDisplay;

public abstract interface ILayer{


	public abstract void draw(IDisplay display);
	public abstract float getMaximumScale();
	public abstract void setMaximumScale(float maximumScale);
	public abstract float getMinimumScale();
	public abstract void setMinimumScale(float minimumScale);
	public abstract String getName();
	public abstract void setName(String name);
	public abstract boolean getValid();
	public abstract void setValid(boolean valid);	
	public abstract boolean getVisible();
	public abstract void setVisible(boolean visible);	
	public abstract boolean delete();
	
	
	/**
	 * Corner coordinates of the clip rectangle in the order left, top, right, bottom.
	 */
	public abstract void openClipMode(int x1, int y1, int x2, int y2);
	
	public abstract void closeClipMode();
	
	public abstract void setAlpha(int alpha);

	public abstract int getAlpha();
	
	public abstract void cancel();
	
}
