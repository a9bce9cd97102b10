/*
 * Android surface view that shows a MapControl and forwards size, key and touch events to it. When
 * the view is sized, it takes the shared control from MapControl.getMapControl or builds its own,
 * then resizes and refreshes it once the control's refresh thread has stopped. Painting goes
 * through the SurfaceHolder, and drawLock serializes repaint with each beginDraw/endDraw pair.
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

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MapView extends SurfaceView implements SurfaceHolder.Callback,IMapView {

    private SurfaceHolder holder;//与SurfaceView相关联的SurfaceHolder
    private MapControl mapControl;
    private IMapViewListener listener;
    private int width,height;
    private boolean shared = true;	//为true时通过MapControl.getMapControl获取共享的MapControl
	/**
	 * Held from lockCanvas until unlockCanvasAndPost. A ReentrantLock must be released by the
	 * thread that took it, so endDraw must run on the same thread as beginDraw.
	 */
	private Lock drawLock = new ReentrantLock();

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// In layout editors only the size is kept, for the label drawn in draw, and
		// super.onSizeChanged is skipped.
		if (isInEditMode()) {
			width = w;
			height = h;		
			return;
		}
		
		if (shared) {
			mapControl = MapControl.getMapControl(this,w,h);
		}
		// When shared is false or no shared control exists, a control held from setMapControl or
		// an earlier size change is reused; a new one is built only when none is held.
		if (mapControl == null) {
			mapControl = new MapControl(this,w,h);
		} else {
			if (mapControl != null) {
				try {
					// Polls every 200 ms, blocking the calling thread, so setSize runs only after
					// the refresh thread has stopped.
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
			// The baseline uses the width of one character as an approximate text height; for
			// example, height 400 and a 30-pixel character give y = 185.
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
		// With one pointer, x2 and y2 stay at -1. With two or more, the pointer at index 0 goes to
		// x1/y1 if its id is 0, otherwise to x2/y2; only indexes 0 and 1 are read.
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
			 
		// getAction is not masked, so secondary pointer down and up events match no case; only the
		// first touch down, moves and the final up reach the control. Returning true on
		// ACTION_DOWN keeps the gesture's later events coming to this view.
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
	
	public MapView(Context context, AttributeSet attrs, boolean shared) {
		this(context, attrs);
    	if (!isInEditMode()) System.loadLibrary("UCMAP");
    	// The two-argument constructor has already set shared to true, so the argument is applied
    	// after it.
    	this.shared = shared;
	}
	
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
    	if (!isInEditMode()) System.loadLibrary("UCMAP");
		this.setFocusableInTouchMode(true);
		this.requestFocusFromTouch();
		holder = this.getHolder();//获得
		holder.addCallback(this);
		this.shared = true;
	}
	
	public void repaint() {
		drawLock.lock();
		Canvas canvas = null;
		try {
			canvas = holder.lockCanvas();
			if(canvas!=null) draw(canvas);
		}finally {
			if (canvas!=null) holder.unlockCanvasAndPost(canvas);
			drawLock.unlock();
		}
	}
	
	/**
	 * Returns with drawLock held even when lockCanvas gives null, so endDraw must always follow to
	 * release it.
	 */
	public Canvas beginDraw() {
		drawLock.lock();
		Canvas canvas = holder.lockCanvas();
		return canvas;
	}
	
	public void endDraw(Canvas c) {
		if (c!=null)  holder.unlockCanvasAndPost(c);
		drawLock.unlock();
	}
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
	}

	public void surfaceCreated(SurfaceHolder arg0) {
		// Paints the first frame once the surface exists; this path does not take drawLock.
		Canvas canvas = null;
        try {
            canvas = holder.lockCanvas();
            if(canvas!=null)  draw(canvas);
        } finally {
            if (canvas != null)  holder.unlockCanvasAndPost(canvas);
        }
	}

	public void surfaceDestroyed(SurfaceHolder arg0) {
	}

}
