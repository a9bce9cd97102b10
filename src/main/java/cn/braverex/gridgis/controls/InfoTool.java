/*
 * Identifies the feature under a released tap and passes its field names and attribute values to a
 * listener. While pointer events arrive, a Selector draws and adjusts the pick point. On release,
 * the Selector's position replaces the raw one. Three passes then search the map's visible,
 * selectable feature layers, each from the highest layer index down: points first, then lines,
 * then polygons. The first hit sets ft, featureClass, featureLayer and layerIndex together, and
 * action reads all four, loading attributes on demand when the feature has none yet.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.geometry.IMultiLineString;
import cn.braverex.gridgis.geometry.IMultiPoint;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.ISpatialRelation;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.gridMap.IMap;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.shapefile.IShapefileLayer;
import cn.braverex.gridgis.shapefile.Selector;

public class InfoTool implements IMapTool {
	/**
	 * Feature found by the last pointerReleased. It is cleared at the start of each release, so it
	 * stays null when nothing is hit, and action then does nothing.
	 */
	public IFeature ft;
	public Selector selector;
	/**
	 * Extra screen pixels added to half the marker size when hit-testing single points.
	 */
	public int pointTolerance = 0;

	private MapControl mapControl;
	/**
	 * Last pick position in screen pixels, after the selector's correction; read through getX and
	 * getY.
	 */
	private int x;
	private int y;
	private boolean selecting;
	private IInfoToolListener listener;
   	private IFeatureLayer featureLayer;
	private IFeatureClass featureClass;
	/**
	 * Index of the hit layer, which action passes to DataProvider.loadOtherAttribute for layers
	 * that are not shapefile layers; the byte cast keeps only the low eight bits of the index.
	 */
	private byte layerIndex;
	private Paint paint;

	public InfoTool(MapControl mapControl,IInfoToolListener listener) {
		this.mapControl = mapControl;
		this.listener = listener;			
		mapControl.getDisplay();
		
		paint = new Paint();
		paint.setColor(Color.RED);
		
		selector = new Selector(mapControl);
		selector.setMode(1);
		// Only set here, so every pointer and key event goes through the selector.
		selecting=true;
	}

	public void draw(Canvas g) {
		if(selecting) 
			selector.draw(g);
	}

	public void action() {

		if(ft==null || listener==null)
			return;
		
		String[] fvalues = ft.getValues();
		// Attributes load lazily. A shapefile layer fills them into the feature itself, so they
		// are read again afterwards. Other layers return them from the shared DataProvider, keyed
		// by layerIndex and ft.
		if (fvalues==null) {
			if (this.featureLayer instanceof IShapefileLayer) {
				((IShapefileLayer)this.featureLayer).loadFeatureAttribute(ft);
				fvalues= ft.getValues();
			} else {
				fvalues = DataProvider.getDataProvider().loadOtherAttribute(layerIndex,ft);
			}
		} 
		// featureClass comes from the same hit as ft, so the names and values describe one layer.
		String[] fieldNames = featureClass.getFields();
		listener.notify(mapControl, featureLayer, ft, fieldNames, fvalues);		
	}

	public boolean keyPressed(int keyCode) {
		if (selecting)
			selector.keyPressed(keyCode);
		// Always reports the key as consumed, whether or not the selector used it.
		return true;
	}

	public void pointerDragged(int x1, int y1,int x2, int y2) {
		if (selecting)
			selector.pointerDragged(x1,y1,x2,y2);
		mapControl.repaint();
	}

	public void pointerPressed(int x1, int y1,int x2, int y2) {
		if (selecting)
			selector.pointerPressed(x1,y1,x2,y2);
		mapControl.repaint();
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void pointerReleased(int x1, int y1,int x2, int y2) {
		boolean b=false;		
		int w;

		if(selecting){
			selector.pointerReleased(x1,y1,x2,y2);
			// The selector's position, not the raw release point, becomes the pick point; it is
			// read before reset runs.
			x1=selector.getX();
			y1=selector.getY();
			selector.reset();
		}
		x = x1;
		y = y1;
		mapControl.repaint();
		ft = null;
		
		// mapPoint holds screen pixels despite its name. Point and line shapes are moved to screen
		// space to be compared with it, while the polygon pass moves it back to map space instead.
		Point mapPoint = new Point(x1, y1);
		IMap map = this.mapControl.getMap();
		IDisplayTransformation trans = this.mapControl.getDisplay().getDisplayTransformation();
		IFeatureLayer hitLayer = null;
		IFeatureClass hitFeatureClass = null;
		int hitIndex = 0;
		int numLayers = map.getLayerCount();
		int index;
		// 依次查找点图层、线图层、面图层，点优先于线，线优先于面
		for (index = numLayers - 1; index >= 0; index--) {
			ILayer layer = map.getLayer(index);
			if (!(layer instanceof IFeatureLayer)) continue;
			if (!layer.getVisible())  continue;
			IFeatureLayer featureLayer = (IFeatureLayer) layer;
			if (!featureLayer.getSelectable())  continue;
			// hitLayer and hitFeatureClass are overwritten for every candidate layer; they name
			// the hit only because the loop breaks as soon as b turns true.
			hitLayer = featureLayer;
			hitFeatureClass = featureLayer.getFeatureClass();
			switch (hitFeatureClass.getShapeType()) {
			
			case 1: // 点
				IPoint pt = new Point();
				for (int j = 0; j < hitFeatureClass.getFeatureCount(); j++) {
					IFeature ftemp = hitFeatureClass.getFeature(j);
					IGeometry shape = ftemp.getShape();
					if (shape instanceof IMultiPoint){
						b = false;
						ftemp = hitFeatureClass.getFeature(j);
						Point destPt = null;
						destPt = new Point();
						MultiPoint mpt = ((MultiPoint) ftemp.getShape());
						for (int i = 0; i < mpt.getNumGeometries(); i++) {
							trans.fromMapPoint((IPoint) mpt.getGeometry(i), destPt);
							if (destPt.touches(mapPoint)) {
								b = true;
								break;
							}
						}
						if (b) {
							hitIndex = j;
							break;
						}
					} else {
						ISymbol sym = featureLayer.getRenderer()
								.getSymbolByFeature(hitFeatureClass.getFeature(j));
						w = 0;
						if (sym instanceof IMarkerSymbol) {
							w = (int) ((IMarkerSymbol) sym).getSize();
						} 
						// Half the marker size plus the tolerance gives the half-width of a
						// square. For example, size 10 and tolerance 2 give w = 7, so a point
						// drawn at (100, 100) is hit for x and y strictly between 93 and 107.
						// Non-marker symbols give w = pointTolerance alone.
						w = w / 2 + pointTolerance;
						trans.fromMapPoint((IPoint) shape, pt);
						int px = (int) pt.getX();
						int py = (int) pt.getY();
						if ((px - w < x) && (x < px + w) && (py - w < y)
								&& (y < py + w)) {
							b = true;
							hitIndex = j;
							break;
						}
					}
				}
				break;
			// Every shape is cast to MultiPoint; the first feature with a part that touches the
			// pick point wins.
			case 8: { // 多点
				Point screenPt = new Point();
				for (int j = 0; j < hitFeatureClass.getFeatureCount(); j++) {
					MultiPoint mpt = (MultiPoint) hitFeatureClass.getFeature(j).getShape();
					for (int i = 0; i < mpt.getNumGeometries(); i++) {
						trans.fromMapPoint((IPoint) mpt.getGeometry(i), screenPt);
						if (((ISpatialRelation) screenPt).touches(mapPoint)) {
							b = true;
							break;
						}
					}
					if (b) {
						hitIndex = j;
						break;
					}
				}
				break;
			}
			default:
				break;
			}
			if (b) break;
		}
		// Each pass records its hit and returns, so the line and polygon passes run only when the
		// earlier passes found nothing.
		if (b) {
			layerIndex = (byte) index;
			featureClass = hitFeatureClass;
			ft = featureClass.getFeature(hitIndex);
			this.featureLayer = hitLayer;
			action();
			return;
		}

		for (index = numLayers - 1; index >= 0; index--) {
			ILayer layer = map.getLayer(index);
			if (!(layer instanceof IFeatureLayer)) continue;
			if (!layer.getVisible())  continue;
			IFeatureLayer featureLayer = (IFeatureLayer) layer;
			if (!featureLayer.getSelectable())  continue;
			hitLayer = featureLayer;
			hitFeatureClass = featureLayer.getFeatureClass();
			switch (hitFeatureClass.getShapeType()) {
			case 3: // 线

				ILineString spPl = null;
				for (int i = 0; i < hitFeatureClass.getFeatureCount(); i++) {
					IFeature ftemp = hitFeatureClass.getFeature(i);
					IGeometry shape = ftemp.getShape();
					if (shape instanceof IMultiLineString) {
						b = false;
						ftemp = hitFeatureClass.getFeature(i);
						MultiLineString mpLineSring = (MultiLineString) ftemp
								.getShape();
						for (int j = 0; j < mpLineSring.getNumGeometries(); j++) {
							spPl = (ILineString) (mpLineSring.getGeometry(j));
							IPoint[] pts = null;
							// Each part is rebuilt as a LineString of screen points, so touches
							// compares it with the pick point in pixels; a plain line string below
							// follows the same path.
							pts = new IPoint[spPl.getNumPoints()];
							for (int k = 0; k < pts.length; k++) {
								pts[k] = new Point();
								trans.fromMapPoint(spPl.getPoint(k), pts[k]);
							}
							spPl = new LineString(pts, pts.length, null);
							if (((ISpatialRelation) spPl).touches(mapPoint)) {
								hitIndex = i;
								b=true;
								break;
							}
						}
						if (b) break;
					} else {
						spPl = (ILineString) shape;
						IPoint[] pts = null;
						pts = new IPoint[spPl.getNumPoints()];
						for (int k = 0; k < pts.length; k++) {
							pts[k] = new Point();
							trans.fromMapPoint(spPl.getPoint(k), pts[k]);
						}
						spPl = new LineString(pts, pts.length, null);
						if (((ISpatialRelation) spPl).touches(mapPoint)) {
							b=true;
							hitIndex = i;
							break;
						}
					}
				}
				break;
			default:
				break;
			}
			if (b) break;
		}
		if (b) {
			layerIndex = (byte) index;
			featureClass = hitFeatureClass;
			ft = featureClass.getFeature(hitIndex);
			this.featureLayer = hitLayer;
			action();
			return;
		}

		for (index = numLayers - 1; index >= 0; index--) {
			ILayer layer = map.getLayer(index);
			if (!(layer instanceof IFeatureLayer)) continue;
			if (!layer.getVisible())  continue;
			IFeatureLayer featureLayer = (IFeatureLayer) layer;
			if (!featureLayer.getSelectable())  continue;
			hitLayer = featureLayer;
			hitFeatureClass = featureLayer.getFeatureClass();
			switch (hitFeatureClass.getShapeType()) {
			case 5: // 面
				Point pt = new Point();
				Polygon poly = null;
				for (int i = 0; i < hitFeatureClass.getFeatureCount(); i++) {
					IFeature ftemp = hitFeatureClass.getFeature(i);
					IGeometry shape = ftemp.getShape();
					if (shape instanceof MultiPolygon) {
						b = false;
						ftemp = hitFeatureClass.getFeature(i);
						Point destPt = null;
						destPt = new Point();
						MultiPolygon mpolygon = (MultiPolygon) ftemp
								.getShape();
						for (int j = 0; j < mpolygon.getNumGeometries(); j++) {
							poly = (Polygon) mpolygon.getGeometry(j);
							// Polygons are tested in map space: the pick point is moved back with
							// toMapPoint and checked with contains, so no pixel tolerance applies.
							trans.toMapPoint(mapPoint, destPt);
							b = poly.contains(destPt);
							if (b){
								hitIndex = i;
								break;
							}
						}
						if (b) break;	
					} else {
						poly = (Polygon) shape;
						trans.toMapPoint(mapPoint, pt);
						b = poly.contains(pt);
						if (b) {
							hitIndex = i;
							break;
						}
					}
				}
				break;
			default:
				break;
			}
			if (b) break;
		}
		// When no pass hits, ft stays null, the other hit fields keep the previous hit, and the
		// listener is not called.
		if (b) {
			layerIndex = (byte) index;
			featureClass = hitFeatureClass;
			ft = featureClass.getFeature(hitIndex);
			this.featureLayer = hitLayer;
			action();
			return;
		}
	}
}
