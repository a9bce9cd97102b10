/*
 * Android surface view that works like MapView but takes its shared control from
 * MapControl.getMapControl2 and builds its own with the four-argument MapControl constructor.
 * Painting takes no lock, so repaint and beginDraw/endDraw calls from different threads are not
 * serialized. The holder callback is dropped when the surface is destroyed and added again when
 * the window becomes visible.
 */
package cn.braverex.gridgis.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MapView2 extends SurfaceView implements SurfaceHolder.Callback,IMapView {

    private SurfaceHolder holder;//与SurfaceView相关联的SurfaceHolder
    private MapControl mapControl;
    private IMapViewListener listener;
    private int width,height;
    private boolean shared = true;	//为true时通过MapControl.getMapControl2获取共享的MapControl
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		
		if (isInEditMode()) {
			width = w;
			height = h;		
			return;
		}
		
		if (shared) {
			mapControl = MapControl.getMapControl2(this,w,h);
		}
		// A control held from setMapControl or an earlier size change is reused when shared is
		// false or no shared control exists; a new one is built only when none is held.
		if (mapControl == null) {
			mapControl = new MapControl(this,w,h,0);
		} else {
			if (mapControl != null) {
				try {
					// Polls every 200 ms, blocking the calling thread, so setSize runs only after
					// the control's refresh thread has stopped.
					while (this.mapControl.getRefreshManager().isThreadRunning())
						Thread.sleep(200);
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			mapControl.setSize(w,h);
			if (mapControl.getMap()!=null) {
				mapControl.refresh();
			}
		}
		if (listener != null) listener.onSizeChanged(w, h, oldw, oldh);
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void setListener(IMapViewListener listener) {
		this.listener = listener;
	}

	public MapControl getMapControl() {
		return mapControl;
	}
	
	public void setMapControl(MapControl control) {
		mapControl = control;
	}
	
	public void draw(Canvas canvas) {
        //设置font的尺寸和颜色
        //在画布上书写文本，指定了x,y坐标

		if (mapControl != null) mapControl.drawTo(canvas);
		
		if (isInEditMode()) {
			Paint paint = new Paint();
	        paint.setTextSize(30);
	        paint.setColor(Color.RED);
	        String s1 = "UCMap地图控件";
	        float w1 = paint.measureText(s1);
	        String s2 = "国";
	        float w2 = paint.measureText(s2);
			// The baseline uses one character's width as an approximate text height; for example,
			// height 400 and a 30-pixel character give y = 185.
			canvas.drawText(s1, (width-w1)/2, (height-w2)/2, paint);
		}
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent msg){
		if (mapControl != null) mapControl.keyPressed(keyCode);
		return super.onKeyUp(keyCode, msg);
	}

	public boolean onTouchEvent(MotionEvent event) {
		
		float xp = event.getX();
		float yp = event.getY();
		int x1 = -1, y1 = -1;
		int x2 = -1, y2 = -1;
		// A single pointer leaves x2 and y2 at -1. With more, the pointer at index 0 fills x1/y1
		// when its id is 0, otherwise x2/y2, and index 1 fills the other pair.
		int count = event.getPointerCount();
		if (count == 1) {
			x1 = (int)event.getX(0);
			y1 = (int)event.getY(0);
		} else if (event.getPointerId(0) == 0) {
				x1 = (int)event.getX(0);
				y1 = (int)event.getY(0);
				x2 = (int)event.getX(1);
				y2 = (int)event.getY(1);
		} else {
				x2 = (int)event.getX(0);
				y2 = (int)event.getY(0);
				x1 = (int)event.getX(1);
				y1 = (int)event.getY(1);
			}
			 
		// getAction is not masked, so secondary pointer down and up events reach no case.
		// Returning true on ACTION_DOWN keeps the rest of the gesture coming to this view.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mapControl.pointerPressed(x1, y1, x2, y2);
			return true;
		case MotionEvent.ACTION_MOVE:
			mapControl.pointerDragged(x1, y1, x2, y2);
			break;
		case MotionEvent.ACTION_UP:
			mapControl.pointerReleased(x1, y1, x2, y2);
			break;
		}
		return super.onTouchEvent(event);
	}
	
	public MapView2(Context context, AttributeSet attrs, boolean shared) {
		this(context, attrs);
    	if (!isInEditMode()) System.loadLibrary("UCMAP");
    	// Applied after the two-argument constructor has set shared to true, so the caller's value
    	// is the one kept.
    	this.shared = shared;
	}
	
	public MapView2(Context context, AttributeSet attrs) {
		super(context, attrs);
    	if (!isInEditMode()) System.loadLibrary("UCMAP");
		this.setFocusableInTouchMode(true);
		this.requestFocusFromTouch();
		holder = this.getHolder();//获得
		holder.addCallback(this);
		this.shared = true;
	}
	
	public void repaint() {
		Canvas canvas = null;
		try {
			canvas = holder.lockCanvas();
			if(canvas!=null) draw(canvas);
		}finally {
			if (canvas!=null) holder.unlockCanvasAndPost(canvas);
		}
	}
	
	/**
	 * No lock is taken. The canvas may be null, and endDraw posts only a non-null one.
	 */
	public Canvas beginDraw() {
		Canvas canvas = holder.lockCanvas();
		return canvas;
	}
	
	public void endDraw(Canvas c) {
		if (c!=null)  holder.unlockCanvasAndPost(c);
	}
	
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	/**
	 * Paints the first frame when the surface exists, and again each time it is recreated while
	 * the callback is registered.
	 */
	public void surfaceCreated(SurfaceHolder arg0) {
		Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            if(canvas!=null)  draw(canvas);
        } finally {
            if (canvas != null)  holder.unlockCanvasAndPost(canvas);
        }
	}

	public void surfaceDestroyed(SurfaceHolder arg0) {
		// Removed while the surface is gone; onWindowVisibilityChanged adds it back.
		holder.removeCallback(this);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// Before super, which recreates the surface, so surfaceCreated paints it again.
		if (visibility == VISIBLE) holder.addCallback(this);
		super.onWindowVisibilityChanged(visibility);
	}

}
