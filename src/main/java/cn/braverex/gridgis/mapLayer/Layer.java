/*
 * Base class that stores the state ILayer exposes and leaves draw to subclasses. The getters for
 * name, scales, validity and visibility are final. Alpha starts at 255, and clip mode is off until
 * openClipMode is called.
 */
package cn.braverex.gridgis.mapLayer;

import android.graphics.Rect;

public abstract class Layer implements ILayer{

	protected String name;
	protected float maximumScale;
	protected float minimumScale;
	protected boolean valid;
	protected boolean visible;
	protected int alpha;
	/**
	 * Volatile so a cancel() from another thread is seen by a draw in progress; nothing in this
	 * class resets it.
	 */
	protected volatile boolean cancelFlag;
	
	protected boolean clipMode;
	protected Rect clipRect;
	
	public Layer(String name,
			float maximumScale,
			float minimumScale,
			boolean valid,
			boolean visible){
		alpha = 255;
		cancelFlag = false;
		this.name = name;
		this.maximumScale = maximumScale;
		this.minimumScale = minimumScale;
		this.valid = valid;
		this.visible = visible;
	}

	public final float getMaximumScale(){
		return maximumScale;
	}
	
	public final float getMinimumScale(){
		return minimumScale;
	}
	
	public final String getName(){
		return name;	
	}

	public final boolean getValid(){
		return valid;	
	}

	public final boolean getVisible(){
		return visible;
	}
	
	public void setMaximumScale(float maximumScale){
		this.maximumScale = maximumScale;
	}

	public void setMinimumScale(float minimumScale){
		this.minimumScale = minimumScale;
	}

	public final void setName(String name){
		this.name=name;
	}

	public void setValid(boolean valid){
		this.valid = valid;
	}

	public void setVisible(boolean visible){
		this.visible = visible;
	}
	
	
	public void openClipMode(int x1, int y1, int x2, int y2){
		clipMode = true;
		// Builds the android Rect from its left, top, right and bottom edges.
		clipRect = new Rect(x1, y1, x2, y2);
	}
	
	public void closeClipMode(){
		// Only clears the flag; clipRect keeps its last value.
		clipMode = false;
	}

	public void setAlpha(int alpha){
		this.alpha = alpha;
	}
	
	public int getAlpha(){
		return alpha;
	}
	
	public void cancel(){
		cancelFlag = true;
	}
}
