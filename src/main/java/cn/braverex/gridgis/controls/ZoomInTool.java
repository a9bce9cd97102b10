/*
 * Zooms the map in by one step, either on command or centered where the pointer is released. If
 * the display transformation has no zoom list, it calls expand on the current extent and refreshes
 * to that extent. Otherwise it asks the transformation for the next zoom level, and it drops the
 * request while the refresh thread is running.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;

import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.Point;

/** 放大工具
 */
public class ZoomInTool implements IMapTool
{
	/** 控件
	 */
	private MapControl mapControl;
	
	/** 放大工具构造方法
	 * @param mapControl 控件
	 */
	public ZoomInTool(MapControl mapControl)
	{
		this.mapControl = mapControl;
	}
	
	@Override
	public void action()
	{
		if(mapControl.getDisplay().getDisplayTransformation().getZooms()==null)
		{
			IEnvelope env = mapControl.getExtent();
			env.expand(-0.5, -0.5, false);
			mapControl.refresh(env);
		}
		else
		{
			// While a refresh is running, the request is ignored, not queued.
			if (mapControl.getRefreshManager().isThreadRunning())
			{
			}
			else
			{
				mapControl.getDisplay().getDisplayTransformation()
						.setNextZoom(true);
				mapControl.refresh();
			}
		}
	}

	@Override
	public void draw(Canvas canvas)
	{}
	
	@Override
	public void pointerDragged(int x, int y, int padding, int scrollY)
	{}
	
	@Override
	public void pointerPressed(int x, int y, int padding, int scrollY)
	{}
	
	@Override
	public void pointerReleased(int x, int y, int padding, int scrollY)
	{
		IEnvelope env = null;
		// The released screen point becomes the new center: it is converted to map coordinates and
		// the extent is centered on it before the refresh.
		if(mapControl.getDisplay().getDisplayTransformation().getZooms()==null)
		{
			env = mapControl.getExtent();
			env.expand(-0.5, -0.5, false);
			Point pt = new Point();
			mapControl.getDisplay().getDisplayTransformation()
					.toMapPoint(x, y, pt);
			env.centerAt(pt);
			mapControl.refresh(env);
		}
		else
		{
			if (!mapControl.getRefreshManager().isThreadRunning())
			{
				Point pt = new Point();
				mapControl.getDisplay().getDisplayTransformation()
						.toMapPoint(x, y, pt);
				// Passing true here, and false in ZoomOutTool, is the only difference from zooming
				// out.
				mapControl.getDisplay().getDisplayTransformation()
						.setNextZoom(true);
				env = mapControl.getExtent();
				env.centerAt(pt);
				mapControl.refresh(env);
			}
		}
	}
	
	@Override
	public boolean keyPressed(int keyCode)
	{
		// Always reports the key as handled, though nothing is done with it.
		return true;
	}
}
