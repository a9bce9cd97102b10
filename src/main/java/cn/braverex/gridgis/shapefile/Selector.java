/*
 * Hit-tests map features under the pointer and, for single taps, shows a magnifier while the
 * pointer is down. Press records the start point and opens the magnifier, drag moves it and
 * repaints, and release closes it and runs the selection, whose result callers then read through
 * the getters. Single taps search layers for points, then lines, then areas, keeping the first hit
 * in ft and layer. Multiple selection instead fills the parallel fts and layers vectors with
 * features inside or touching a rectangle or circle. Modes of 10 and above also forward pointer
 * events and drawing to a PanTool.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.PanTool;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.so.SpatialOperator;

import java.util.Vector;

public class Selector implements IMapTool {
	protected MapControl mapControl;
	/**
	 * True between press and release; draw shows the magnifier or rubber band only then.
	 */
	protected boolean dragged;
	/**
	 * Latest pointer position, updated on press, every drag and release; in multiple selection it
	 * is the moving rectangle corner or the circle's rim point.
	 */
	protected int x;
	protected int y;
	/**
	 * Screen offset handed to each new magnifier, so setOffset must be called before a press to
	 * affect that press.
	 */
	protected int xoffset;
	protected int yoffset;

	protected Paint paint;
	protected IFeature ft;
	protected IFeatureLayer layer;


	// 0: ShapefileLayer only, 2: any IShapefileLayer, 1/11: no selection, >=10: also pans
	protected int mode;

	/**
	 * Extra amount added to a point layer's marker size when hit-testing point features; line and
	 * area hits pass zero.
	 */
	public int pointTolerance = 0;
	
	protected boolean isMulti;
	// 0: rectangle, 1: circle
	protected int multiType;
	/**
	 * Press position, fixed for the whole gesture: the rectangle's fixed corner or the circle's
	 * centre.
	 */
	protected int x2;
	protected int y2;
	/**
	 * Multiple-selection results: fts and layers grow together, so the layer at index i owns the
	 * feature at index i; both are cleared on every selecting release.
	 */
	protected Vector fts;
	protected Vector layers;
	
	/**
	 * Created only by setMode with a value of 10 or more; every use is guarded by mode>=10.
	 */
	protected PanTool panTool;
	
	public Selector(MapControl mapControl) {
		super();
		this.mapControl = mapControl;
		dragged = false;
		xoffset = 0;
		yoffset = 0;
		
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStyle(Style.STROKE);
		
		mode = 0;
		fts = new Vector();
		layers = new Vector();
		isMulti = false;
		multiType = 0;
		
		magnifierView = null;
	}
	
	public void openMultipleSelection(int type) {
		isMulti = true;
		multiType = type;
	}
	
	public void closeMultipleSelection() {
		isMulti = false;
	}
	
	public boolean isMultipleSelection() {
		return isMulti;
	}
	
	public int getX2() {
		return x2;
	}
	
	public int getY2() {
		return y2;
	}
	
	public Vector getSelectedFeatures() {
		return fts;
	}
	
	public Vector getSelectedLayers() {
		return layers;
	}
	

	public void reset() {
		// Parks the last pointer position at -100 and ends any gesture, closing the magnifier the
		// same way a release does.
		x = -100;
		y = -100;
		dragged = false;
		
		if(magnifierView!=null) {
			if(magnifierView!=null) {
				Bitmap bmp;
				bmp = magnifierView.getBitmap();
				bmp.recycle();
				magnifierView = null;
				mapControl.repaint();
			}
		}
	}
	
	public void setMode(int mode) {
		this.mode = mode;
		// A new PanTool is made on each call with mode 10 or above; lowering the mode later leaves
		// the old one in place but no longer reached.
		if(this.mode>=10) {
			panTool = new PanTool(mapControl);
		}
	}
	
	public void setOffset(int x, int y) {
		xoffset = x;
		yoffset = y;
	}

	public void setSelectedFeature(IFeature feature) {
		ft = feature;
	}

	public void setSelectedLayer(IFeatureLayer layer) {
		this.layer = layer;
	}

	public IFeature getSelectedFeature() {
		return ft;
	}

	public IFeatureLayer getSelectedLayer() {
		return layer;
	}
	
	public int getX() {
		return x;
	}
	
	public int getY() {
		return y;
	}

	public void action() {
	}

	public void draw(Canvas canvas) {
		if(mode>=10) {
			panTool.draw(canvas);
		}
		
		if(dragged==false) {
			return;
		}
		if(isMultipleSelection()==false) {
			if(magnifierView!=null) {
				magnifierView.draw(canvas);
			}
		}else {
			// The rectangle spans from the current point to the press point; the circle is centred
			// on the press point with the distance to the current point as radius, so press
			// (100,100) and current (130,140) give radius 50.
			switch(multiType) {
			case 0:
				canvas.drawRect(x,y,x2,y2, paint);
				break;
			case 1:
				double radius = Arithmetic.Distance(x,y,x2,y2);
				canvas.drawCircle(x2, y2, (float) radius, paint);
				break;
			}
			
		
		}
	
	}

	public boolean keyPressed(int keyCode) {
		return false;
	}

	public void pointerDragged(int x, int y, int button, int buttonState) {
		this.x = x;
		this.y = y;
		// Below mode 10 a drag only moves the magnifier in single selection and repaints so the
		// rubber band follows; from mode 10 the drag pans instead.
		if(mode<10) {
			if(isMultipleSelection()==false) {
				if(magnifierView!=null) {
					magnifierView.setCenter(x,y);
				}
			}
			
			mapControl.repaint();
		}else {
			panTool.pointerDragged(x, y, button, buttonState);
		}
	}
	
	
	/**
	 * Non-null only between a press and its release, and only for single selection outside pan
	 * modes.
	 */
	protected LoupeDrawer magnifierView;
	private float magnifierFactor = 1.0f;
	private float magnifierLineWidth;

	// 设置放大镜的功能放大因子
	public void setMagnifierFactor(float factor) {
		magnifierFactor = factor;
	}

	public void setMagnifierLineWidth(float linewidth) {
		magnifierLineWidth = linewidth;
	}

	public void pointerPressed(int x, int y, int button, int buttonState) {
		this.x = x;
		this.y = y;
		x2 = x;
		y2 = y;
		dragged = true;
		// The magnifier is made once per press and samples the map's cache bitmap around the
		// pointer.
		if(isMultipleSelection()==false&&mode<10&&magnifierView==null) {
			magnifierView = new LoupeDrawer(magnifierFactor);
			magnifierView.setStrokeWidth(magnifierLineWidth);
			magnifierView.setBitmap(mapControl.getCache()); // 获取地图以备绘制
			magnifierView.setOffset(xoffset, yoffset); // 获取相对屏幕坐标
			magnifierView.setCenter(x, y); // 获取鼠标点击位置

			mapControl.repaint();
		}
		if(mode>=10) {
			panTool.pointerPressed(x, y, button, buttonState);
		}
	}

	public void pointerReleased(int x, int y, int button, int buttonState) {
		this.x = x;
		this.y = y;
		// The magnifier's bitmap is recycled and the view dropped before selecting, so draw stops
		// using it.
		dragged = false;
		if(magnifierView!=null) {
			Bitmap bmp;
			bmp = magnifierView.getBitmap();
			bmp.recycle();
			magnifierView = null;
			mapControl.repaint();
		}
		
		if(mode>=10) {
			panTool.pointerReleased(x, y, button, buttonState);
		}
		// Modes 1 and 11 stop here, so they only magnify or pan and keep the previous selection
		// untouched.
		if(mode!=1&&mode!=11) {
			IDisplayTransformation dt;
			dt = mapControl.getDisplay().getDisplayTransformation();
			IShapefileLayer shapelayer = null;
			int layercount = mapControl.getMap().getLayerCount();
			ILayer layer = null;
			
			// Results from the previous gesture are cleared first, so a release that hits nothing
			// leaves ft and layer null.
			ft = null;
			this.layer = null;
			fts.clear();
			layers.clear();
			
			if(isMultipleSelection()) {
				SpatialOperator so = new SpatialOperator();
				switch(multiType) {
				case 0:
					IEnvelope env;
					// Ten numbers form a closed five-vertex ring in map units from mp1 (mapped
					// current point) and mp2 (mapped press point); press at map (0,0) and release
					// at (5,3) give 5,3 5,0 0,0 0,3 5,3.
					double[] box = new double[10];
					Point p1 = new Point(this.x,this.y);
					Point p2 = new Point(this.x2,this.y2);
					Point mp1 = new Point();
					Point mp2 = new Point();
					dt.toMapPoint(p1, mp1);
					dt.toMapPoint(p2, mp2);
					box[0] = mp1.getX();
					box[1] = mp1.getY();
					box[2] = mp1.getX();
					box[3] = mp2.getY();
					box[4] = mp2.getX();
					box[5] = mp2.getY();
					box[6] = mp2.getX();
					box[7] = mp1.getY();
					box[8] = mp1.getX();
					box[9] = mp1.getY();
					LinearRing ring;
					Polygon pg;
					ring = new LinearRing(box);
					pg = new Polygon(ring);
					pg.recalcEnvelope();
					// The envelope drives each layer's coarse selectFeature query; the exact
					// polygon tests below then filter its candidates.
					env = pg.getEnvelope();
					for(int j=0; j<layercount; j++) {
						layer = (ILayer) mapControl.getMap().getLayer(j);
						shapelayer = null;
						// Layers that do not match the mode's layer class, or are not selectable,
						// are skipped.
						if(((mode==0||mode==10)&&layer instanceof ShapefileLayer)||((mode==2||mode==12)&&layer instanceof IShapefileLayer)) {
							shapelayer = (IShapefileLayer) layer;
						}
						if(shapelayer==null) {
							continue;
						}
						if(((IFeatureLayer)layer).getSelectable()==false) {
							continue;
						}
						
						int count;
						Vector selfts;
						selfts = shapelayer.selectFeature(env);
						count = selfts.size();
						// Shape type 1 features count only when wholly inside the shape; type 3
						// also when they intersect it; type 5 also when they contain it, so a
						// small box inside a polygon still picks it. Other shape types add
						// nothing.
						switch(((IFeatureLayer) layer).getShapeType()) {
						case 1:
							IFeature ft;
							for(int m=0; m<count; m++) {
								ft = (IFeature) selfts.get(m);
								if(so.contains(pg, ft.getShape())) {
									fts.add(ft);
									layers.add(layer);
								}
							}
							break;
						case 3:
							IFeature ft2;
							for(int m=0; m<count; m++) {
								ft2 = (IFeature) selfts.get(m);
								if(so.contains(pg, ft2.getShape())) {
									fts.add(ft2);
									layers.add(layer);
								}else if(so.intersects(pg, ft2.getShape())) {
									fts.add(ft2);
									layers.add(layer);
								}
							}
							break;
						case 5:
							IFeature ft3;
							for(int m=0; m<count; m++) {
								ft3 = (IFeature) selfts.get(m);
								if(so.contains(pg, ft3.getShape())) {
									fts.add(ft3);
									layers.add(layer);
								}else if(so.intersects(pg, ft3.getShape())) {
									fts.add(ft3);
									layers.add(layer);
								}else if(so.contains(ft3.getShape(), pg)) {
									fts.add(ft3);
									layers.add(layer);
								}
							}
							break;
						}
					}
					
					break;
				case 1:
					IEnvelope env2;
					Point cp1 = new Point(this.x,this.y);
					Point cp2 = new Point(this.x2,this.y2);
					Point ccp1 = new Point();
					Point ccp2 = new Point();
					dt.toMapPoint(cp1, ccp1);
					dt.toMapPoint(cp2, ccp2);
					// The circle polygon is built from the mapped press point and mapped current
					// point, matching the circle drawn on screen, and is filtered by the same
					// per-shape-type rules as the rectangle.
					LineString ring2 = Arithmetic.makeCircle(ccp2, ccp1, 180);
					Polygon pg2;
					pg2 = new Polygon(ring2.toLinearRing());
					pg2.recalcEnvelope();
					env2 = pg2.getEnvelope();
					for(int j=0; j<layercount; j++) {
						layer = (ILayer) mapControl.getMap().getLayer(j);
						shapelayer = null;
						if(((mode==0||mode==10)&&layer instanceof ShapefileLayer)||((mode==2||mode==12)&&layer instanceof IShapefileLayer)) {
							shapelayer = (IShapefileLayer) layer;
						}
						if(shapelayer==null) {
							continue;
						}
						if(((IFeatureLayer)layer).getSelectable()==false) {
							continue;
						}
						
						int count;
						Vector selfts;
						selfts = shapelayer.selectFeature(env2);
						count = selfts.size();
						switch(((IFeatureLayer) layer).getShapeType()) {
						case 1:
							IFeature ft;
							for(int m=0; m<count; m++) {
								ft = (IFeature) selfts.get(m);
								if(so.contains(pg2, ft.getShape())) {
									fts.add(ft);
									layers.add(layer);
								}
							}
							break;
						case 3:
							IFeature ft2;
							for(int m=0; m<count; m++) {
								ft2 = (IFeature) selfts.get(m);
								if(so.contains(pg2, ft2.getShape())) {
									fts.add(ft2);
									layers.add(layer);
								}else if(so.intersects(pg2, ft2.getShape())) {
									fts.add(ft2);
									layers.add(layer);
								}
							}
							break;
						case 5:
							IFeature ft3;
							for(int m=0; m<count; m++) {
								ft3 = (IFeature) selfts.get(m);
								if(so.contains(pg2, ft3.getShape())) {
									fts.add(ft3);
									layers.add(layer);
								}else if(so.intersects(pg2, ft3.getShape())) {
									fts.add(ft3);
									layers.add(layer);
								}else if(so.contains(ft3.getShape(), pg2)) {
									fts.add(ft3);
									layers.add(layer);
								}
							}
							break;
						}
					}
					break;
				}
				// Multiple selection ends here, leaving ft and layer null.
				return;
			}
			
			
			
			//point
			for(int i=layercount-1; i>=0; i--) {
				layer = (ILayer) mapControl.getMap().getLayer(i);
				shapelayer = null;
				if(((mode==0||mode==10)&&layer instanceof ShapefileLayer)||((mode==2||mode==12)&&layer instanceof IShapefileLayer)) {
					shapelayer = (IShapefileLayer) layer;
				}
				if(shapelayer==null) {
					continue;
				}
				if(((IFeatureLayer)layer).getSelectable()==false) {
					continue;
				}
				if(!(((IFeatureLayer) layer).getFeatureClass().getShapeType()==1||((IFeatureLayer) layer).getFeatureClass().getShapeType()==8)){
					continue;
				}
				
				// The renderer's symbol for a null feature gives the marker size; a non-marker
				// symbol leaves it at 0, so only pointTolerance widens the hit. A marker of size
				// 12 with pointTolerance 4 tests within 16.
				ISymbol ss=((IFeatureLayer) layer).getRenderer().getSymbolByFeature(null);
				int symbolsize = 0;
				if(ss instanceof IMarkerSymbol) {
					symbolsize = (int)(((IMarkerSymbol)ss).getSize());
				}
				ft = shapelayer.selectFeature(dt, this.x, this.y, symbolsize+this.pointTolerance);
				if(ft!=null) {
					this.layer = (IFeatureLayer) layer;
					break;
				}
			}
			// A point hit ends the search, so lines and areas under it are never reported.
			if(ft!=null) {
				return;
			}
			
			//line
			for(int i=layercount-1; i>=0; i--) {
				layer = (ILayer) mapControl.getMap().getLayer(i);
				shapelayer = null;
				if(((mode==0||mode==10)&&layer instanceof ShapefileLayer)||((mode==2||mode==12)&&layer instanceof IShapefileLayer)) {
					shapelayer = (IShapefileLayer) layer;
				}
				if(shapelayer==null) {
					continue;
				}
				if(((IFeatureLayer)layer).getSelectable()==false) {
					continue;
				}
				if(!(((IFeatureLayer)layer).getFeatureClass().getShapeType()==3||((IFeatureLayer)layer).getFeatureClass().getShapeType()==12)){
					continue;
				}
				// Lines and areas add no extra tolerance to the hit test.
				ft = shapelayer.selectFeature(dt, this.x, this.y, 0);
				if(ft!=null) {
					this.layer = (IFeatureLayer) layer;
					break;
				}
			}
			if(ft!=null) {
				return;
			}
			
			//area
			for(int i=layercount-1; i>=0; i--) {
				layer = (ILayer) mapControl.getMap().getLayer(i);
				shapelayer = null;
				if(((mode==0||mode==10)&&layer instanceof ShapefileLayer)||((mode==2||mode==12)&&layer instanceof IShapefileLayer)) {
					shapelayer = (IShapefileLayer) layer;
				}
				if(shapelayer==null) {
					continue;
				}
				if(((IFeatureLayer)layer).getSelectable()==false) {
					continue;
				}
				if(!(((IFeatureLayer) layer).getFeatureClass().getShapeType()==5||((IFeatureLayer)layer).getFeatureClass().getShapeType()==10)) {
					continue;
				}
				
				ft = shapelayer.selectFeature(dt, this.x, this.y, 0);
				if(ft!=null) {
					this.layer = (IFeatureLayer) layer;
					break;
				}
			}
		}
	}

}
