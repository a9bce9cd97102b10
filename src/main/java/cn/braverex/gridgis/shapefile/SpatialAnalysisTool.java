/*
 * Lets the user pick two features through the inherited target selection, hands both layers and
 * features to a listener, and draws the geometry it returns. pointerReleased moves from the first
 * target to the second and calls submit once both are chosen.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.geometry.IGeometry;

public class SpatialAnalysisTool extends SelectTargetTool{
	private ISpatialAnalysisToolListener listener;
	private FillSymbol fillSymbol;
	private LineSymbol lineSymbol;
	
	private IGeometry resultGeometry;
	
	public SpatialAnalysisTool(MapControl mapControl, ISpatialAnalysisToolListener proc) {
		super(mapControl);
		this.listener = proc;
		
		lineSymbol = new LineSymbol(4, 0x80009240);
		fillSymbol = new FillSymbol(0x80009240, null);
	}
	
	@Override
	public void draw(Canvas canvas) {
		if(resultGeometry != null) {
			Canvas oldCanvas = display.getCanvas();
			display.setCanvas(canvas);
			// Types 3 and 12 are drawn as polylines and types 5 and 10 as polygons; any other type
			// is not drawn, and the display's own canvas is restored afterwards.
			switch(resultGeometry.getGeometryType()) {
			case 3:
			case 12:
				display.DrawPolyline(resultGeometry, lineSymbol);
				break;
			case 5:
			case 10:
				display.DrawPolygon(resultGeometry, fillSymbol);
				break;
			}
			display.setCanvas(oldCanvas);
		}
		super.draw(canvas);
	}
	
	public void submit() {
		if(ft1 == null || layer1 == null || ft2 == null || layer2 == null)
			return;
		if(listener != null) {
			// Attributes are loaded only when missing, and only for shapefile layers, before the
			// listener runs.
			if(ft1.getValues() == null && layer1 instanceof IShapefileLayer) {
				((IShapefileLayer)layer1).loadFeatureAttribute(ft1);
			}
			if(ft2.getValues() == null && layer2 instanceof IShapefileLayer) {
				((IShapefileLayer)layer2).loadFeatureAttribute(ft2);
			}
			resultGeometry = listener.onSubmit(layer1, ft1, layer2, ft2);
			reset();
			mapControl.repaint();
		}
	}
	
	@Override
	public void pointerReleased(int x, int y, int pointerNumber, int metaState) {
		super.pointerReleased(x, y, pointerNumber, metaState);
		if(target == 1) {
			if(ft1 != null && layer1 != null) {
				target++;
			}
		}
		else if(target == 2) {
			// Picking the first feature again as the second target resets the selection.
			if(ft2 != null && ft1 == ft2) {
				reset();
			}
			if(ft1 != null && layer1 != null &&
					ft2 != null && layer2 != null) {
				target = 1;
				submit();
				// Returning here keeps the new result geometry; every other release path clears it
				// before repainting.
				return;
			}
		}
		resultGeometry = null;
		mapControl.repaint();
	}
}
