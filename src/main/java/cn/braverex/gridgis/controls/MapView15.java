/*
 * Android view that loads the UCMAP native library and builds a MapControl on its first size
 * change. It then passes draws, key releases and touch down, move and up events to that control,
 * with touch positions cut to whole pixels.
 */
package cn.braverex.gridgis.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class MapView15 extends MapView{
	private MapControl mapControl;

	static{
		System.loadLibrary("UCMAP");
	}
	
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
    	// the map control is created once the view knows its size
    	if(mapControl == null){
			// Later size changes reach it through MapView.onSizeChanged below, as the shared control.
			mapControl = new MapControl(this,w,h);
		}

        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    public MapControl getMapControl() {
		return mapControl;
	}

	@Override
	public void setMapControl(MapControl mapControl) {
		this.mapControl = mapControl;
	}

    @Override 
    protected void onDraw(Canvas canvas) 
    {
        super.onDraw(canvas);
        // Until the first size change there is no control, so only the base view draws.
        if(mapControl != null){
        	mapControl.paint(canvas);
        }
    }
    
    @Override
    public boolean onKeyUp(int paramInt, KeyEvent paramKeyEvent) {
        if( mapControl!= null){
        	mapControl.keyPressed(paramInt);
        }
        return super.onKeyUp(paramInt, paramKeyEvent);
    }
    
    @Override 
	public boolean onTouchEvent(MotionEvent event) 
	{  
		int x = (int)event.getX();
		int y = (int)event.getY();
		
		switch(event.getAction()) 
		{  
		case MotionEvent.ACTION_DOWN: 
			// Returning true on down claims the gesture, so Android goes on to deliver the move
			// and up events; those also reach the base handler.
			mapControl.pointerPressed(x,y,-1,-1);
			return true;
			
		case MotionEvent.ACTION_MOVE:
			mapControl.pointerDragged(x,y,-1,-1);
		  	break;
		  	
		case MotionEvent.ACTION_UP:
			mapControl.pointerReleased(x,y,-1,-1);
			break;  
		case MotionEvent.ACTION_CANCEL: 
			break;  
		}  
		return super.onTouchEvent(event);
	}  
  
	public MapView15(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Being focusable in touch mode lets the view keep focus after a touch, so onKeyUp keeps
		// receiving key releases.
		this.setFocusableInTouchMode(true);  
		this.requestFocusFromTouch();  
   }
}
