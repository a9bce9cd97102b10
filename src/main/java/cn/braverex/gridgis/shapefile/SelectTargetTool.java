/*
 * Lets the user pick two features, a first and a second target, by tapping the map, and highlights
 * each with its own line and fill symbols. Pointer events go to a Selector in mode 2, which does
 * the hit-testing and shows its magnifier. On release, the selector's result is copied into
 * whichever slot `target` names. selectTarget1 and selectTarget2 switch that slot, reset clears
 * both, and draw paints the stored features before handing the canvas to the selector.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;

import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;

public class SelectTargetTool implements IMapTool {
	protected MapControl mapControl;
	protected Display display;
	protected IFeatureLayer layer1;
	protected IFeature ft1;
	protected IFeatureLayer layer2;
	protected IFeature ft2;
	
	/**
	 * Slot the next release writes to; pointerReleased acts only on 1 or 2.
	 */
	protected int target = 1;
	
	protected LineSymbol ls1;
	protected LineSymbol ls2;
	protected FillSymbol fs1;
	protected FillSymbol fs2;
	
	public Selector selector;
	public SelectTargetTool(MapControl mapControl) {
		this.mapControl = mapControl;
		display = (Display) mapControl.getDisplay();
		selector = new Selector(mapControl);
		selector.setMode(2);
		
		ls1 = new LineSymbol(4.0f,0x80DA251D);
		ls2 = new LineSymbol(4.0f,0x800093DD);
		fs1 = new FillSymbol(0x80DA251D,null);
		fs2 = new FillSymbol(0x800093DD,null);
	}
	

	
	public void reset() {
		target = 1;
		
		ft1 = null;
		layer1 = null;
		ft2 = null;
		layer2 = null;
	}
	
	
	public void selectTarget1() {
		target = 1;
	}
	
	public void selectTarget2() {
		target = 2;
	}

	public void action() {
	}

	public void draw(Canvas canvas) {
		Canvas tempCanvas;
		// The Display draws onto its own canvas, so it is pointed at the given canvas for the two
		// highlights and restored afterwards.
		tempCanvas = display.getCanvas();
		display.setCanvas(canvas);
		if(ft1!=null) {
			IGeometry geo;
			geo = ft1.getShape();
			// 3/12: lines, 5/10: polygons
			switch(geo.getGeometryType()) {
			case 3:
			case 12:
				display.DrawPolyline(geo, ls1);
				break;
			case 5:
			case 10:
				display.DrawPolygon(geo, fs1);
				break;
			}
		}
		// Drawn after the first target, so where both overlap the second target's symbol lies on
		// top.
		if(ft2!=null) {
			IGeometry geo;
			geo = ft2.getShape();
			switch(geo.getGeometryType()) {
			case 3:
			case 12:
				display.DrawPolyline(geo, ls2);
				break;
			case 5:
			case 10:
				display.DrawPolygon(geo, fs2);
				break;
			}
		}
		display.setCanvas(tempCanvas);
		
		// Drawn after the highlights so the magnifier or rubber band appears above them.
		selector.draw(canvas);
		
	}

	public boolean keyPressed(int keyCode) {
		return false;
	}

	public void pointerDragged(int x, int y, int button, int buttonState) {
		selector.pointerDragged(x, y, button, buttonState);

	}

	public void pointerPressed(int x, int y, int button, int buttonState) {
		selector.pointerPressed(x, y, button, buttonState);
	}

	public void pointerReleased(int x, int y, int button, int buttonState) {
		selector.pointerReleased(x, y, button, buttonState);
		
		IFeatureLayer layer;
		IFeature ft;
		layer = selector.getSelectedLayer();
		// A tapped point feature is ignored outright: the current slot keeps its previous feature
		// and layer.
		if((ft=selector.getSelectedFeature())!=null) {
			// point features (1/8) cannot be a target
			if(ft.getShape().getGeometryType()==1||ft.getShape().getGeometryType()==8) {
				return;
			}
		}
		
		// Otherwise the slot takes the selector's result even when it is null, which clears it; a
		// repaint is requested only for a non-null hit.
		if(target==1) {
			layer1 = layer;
			ft1 = ft;
			if(ft1!=null) {
				mapControl.repaint();
			}
		}else if(target==2) {
			layer2 = layer;
			ft2 = ft;
			if(ft2!=null) {
				mapControl.repaint();
			}
		}
	}

	

}
