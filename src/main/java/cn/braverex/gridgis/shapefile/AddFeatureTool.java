/*
 * Lets a user digitize a new feature for a shapefile layer by tapping, dragging and long-pressing
 * on a MapControl. Press and drag events move a screen cursor and a dashed preview. Each release
 * appends map-space vertices, snapped through SnapManager when it is open. submit turns the
 * collected vertices into a point, line, multi-line, polygon or multi-polygon shape, chosen by the
 * layer's shape type and by drawType, and hands it to the IEditListener. confirm then stores that
 * pending feature in the layer, while cancel and undo discard vertices. vertices and vertexCounts
 * stay in step: each release pushes one count holding how many vertices it added.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.view.KeyEvent;
import android.widget.Toast;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.IMapTool2;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.SnapManager;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.ucmap.OpenSourceMapLayer;

import java.util.Vector;

public class AddFeatureTool implements IMapTool, IMapTool2, IEditTool {

	/**
	 * Keeps the map's display transformation for every screen/map conversion and sets up a 1px
	 * anti-aliased stroke with a dash effect for previews. It shows a long Toast when the current
	 * zoom lies outside the layer's scale range or the layer is hidden, because added features
	 * would then not be drawn.
	 */
	public AddFeatureTool(MapControl mapControl, ShapefileLayer layer) {
		this.mapControl = mapControl;
		this.layer = layer;
		vertices = new Vector();
		vertexCounts = new Vector();

		displayTransform = (IDisplayTransformation) mapControl.getDisplay()
				.getDisplayTransformation();
		listener = null;
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(1);
		// Dash pattern alternates 3 pixels drawn and 2 skipped, starting at phase 1.
		dashEffect = new DashPathEffect(new float[] { 3, 2, 3, 2 }, 1);
		offsetX = 0;
		offsetY = 0;
		snapManager = null;
		rotating = false;
		rotateEnabled = false;
		openSourceLayer = null;
		drawType=0;
		// Only layer index 0 is checked; when it is an OpenSourceMapLayer, submit uses it to
		// convert projected vertices to lon/lat.
		if (mapControl.getMap().getLayer(0) instanceof OpenSourceMapLayer) {
			openSourceLayer = (OpenSourceMapLayer) mapControl.getMap()
					.getLayer(0);
		}
		if (((DisplayTransformation) mapControl.getDisplay()
				.getDisplayTransformation()).getFilter() != null) {
			((DisplayTransformation) mapControl.getDisplay()
					.getDisplayTransformation()).getFilter().beginZoomRate();
		}
		float scale = (float) mapControl.getDisplay()
				.getDisplayTransformation().getZoom();
		// The then-branch is empty, so only the out-of-range or hidden case acts. Example: scale
		// range 1000..50000 with zoom 80000 shows the warning.
		if (layer.getMinimumScale() <= scale
				&& scale <= layer.getMaximumScale() && layer.getVisible()) {

		} else {
			Toast toast = Toast.makeText(App.getInstance()
					.getApplicationContext(), "注意：您选择的图层，当前未显示，您会看不到添加之后的要素",
					Toast.LENGTH_LONG);
			toast.show();
		}
		if (((DisplayTransformation) mapControl.getDisplay()
				.getDisplayTransformation()).getFilter() != null) {
			((DisplayTransformation) mapControl.getDisplay()
					.getDisplayTransformation()).getFilter().endZoomRate();
		}
	}

	public SnapManager getSnapManager() {
		return snapManager;
	}
	/**
	 * Values outside 0..2 are ignored and the previous mode stays. For point layers, the first
	 * press resets the mode to 0.
	 */
	public void setType(int type){
		if(type>=0&&type<=2){
			drawType=type;
		}else{
			return;
		}
	}

	/**
	 * These offsets are subtracted from raw pointer coordinates in the press, drag and release
	 * handlers, so screenX/screenY are relative to the map area.
	 */
	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/**
	 * Replaces any existing manager with a fresh one initialised from the map control, then
	 * repaints so its markers appear.
	 */
	public void openSnap() {
		if (snapManager != null) {
			snapManager = null;
		}
		snapManager = new SnapManager();
		snapManager.init(mapControl);
		mapControl.repaint();
	}

	public void closeSnap() {
		snapManager = null;
		mapControl.repaint();
	}

	@Override
	public void setListener(IEditListener listener) {
		this.listener = listener;
	}

	@Override
	public void action() {

	}

	/**
	 * Draws in screen space. When vertices exist, it draws a red cross at each vertex joined by
	 * black segments; otherwise it draws a single cross at the cursor. Then it adds the drag
	 * preview, the snap marker and, while rotating, the rotated picture symbol.
	 */
	@Override
	public void draw(Canvas g) {
		if (hasVertices&&vertices.size()>0) {
			Point lastPoint = new Point();
			displayTransform.fromMapPoint((IPoint) vertices.elementAt(0),
					lastPoint);
			Point currentPoint = new Point();
			paint.setColor(Color.RED);
			g.drawLine((float)(lastPoint.getX() - 5), (float)lastPoint.getY(), (float)(lastPoint
					.getX() + 5), (float)lastPoint.getY(), paint);
			g.drawLine((float)lastPoint.getX(), (float)(lastPoint.getY() - 5), (float)lastPoint
					.getX(), (float)(lastPoint.getY() + 5), paint);
			// Walks consecutive vertex pairs, copying currentPoint into lastPoint so that each
			// vertex is transformed only once.
			for (int i = 0; i < vertices.size() - 1; i++) {
				displayTransform.fromMapPoint(
						(IPoint) vertices.elementAt(i + 1), currentPoint);
				paint.setColor(Color.BLACK);
				g.drawLine((float)lastPoint.getX(), (float)lastPoint.getY(), (float)currentPoint
						.getX(), (float)currentPoint.getY(), paint);
				paint.setColor(Color.RED);
				g.drawLine((float)(currentPoint.getX() - 5), (float)currentPoint.getY(),
						(float)(currentPoint.getX() + 5), (float)currentPoint.getY(), paint);
				g.drawLine((float)currentPoint.getX(), (float)(currentPoint.getY() - 5),
						(float)currentPoint.getX(), (float)(currentPoint.getY() + 5), paint);
				lastPoint.setX(currentPoint.getX());
				lastPoint.setY(currentPoint.getY());
			}
			paint.setColor(Color.BLACK);
		} else {
			paint.setColor(Color.RED);
			g.drawLine(screenX - 5, screenY, screenX + 5, screenY, paint);
			g.drawLine(screenX, screenY - 5, screenX, screenY + 5, paint);

		}

		if (previewing) {
			if (vertices.size() > 0) {
				// Line mode shows a dashed rubber band from the last vertex to the finger.
				if(drawType==0){
					Point lastPoint = new Point();
					displayTransform.fromMapPoint(
							(IPoint) vertices.elementAt(vertices.size() - 1),
							lastPoint);
					paint.setColor(Color.RED);
					paint.setPathEffect(dashEffect);
					g.drawLine((float)lastPoint.getX(), (float)lastPoint.getY(), lastX, lastY, paint);
					paint.setPathEffect(null);
				}else if(drawType==1){
					Point centerPoint = new Point(); 
					displayTransform.fromMapPoint((IPoint)vertices.elementAt(0),
							centerPoint);
					paint.setColor(Color.RED);
					paint.setPathEffect(dashEffect);
					
					// The radius is in screen pixels: the distance from the first vertex's screen
					// position to the finger.
					double distance=Arithmetic.Distance(centerPoint, lastX, lastY);
					g.drawCircle((float)centerPoint.getX(), (float)centerPoint.getY(), (float)distance, paint);
					paint.setPathEffect(null);
				}else if(drawType==2){
					Point currentPoint=new Point();
					// The rectangle is built in map space from the first vertex and the finger's
					// map position. Each corner is then projected back to the screen, reusing
					// currentPoint as scratch.
					displayTransform.toMapPoint(lastX, lastY, currentPoint);
					paint.setColor(Color.RED);
					paint.setPathEffect(dashEffect);
					LineString line=Arithmetic.makeRect((IPoint)vertices.elementAt(0), currentPoint);
					int size=line.getNumPoints();
					Path path=new Path();
					displayTransform.fromMapPoint(line.getPoint(0), currentPoint);
					path.moveTo((float)currentPoint.getX(), (float)currentPoint.getY());
					for(int i=1;i<size;i++){
						displayTransform.fromMapPoint(line.getPoint(i), currentPoint);
						path.lineTo((float)currentPoint.getX(), (float)currentPoint.getY());
					}
					g.drawPath(path, paint);
					paint.setPathEffect(null);
				}
			}
			paint.setColor(Color.RED);
			g.drawLine(lastX - 5, lastY, lastX + 5, lastY, paint);
			g.drawLine(lastX, lastY - 5, lastX, lastY + 5, paint);
		}
		if (snapManager != null) {
			snapManager.draw(g, paint);
			if (snapped) {
				paint.setColor(Color.RED);
				g.drawCircle(snapScreenX, snapScreenY, 10, paint);
				g.drawLine(snapScreenX - 5, snapScreenY, snapScreenX + 5,
						snapScreenY, paint);
				g.drawLine(snapScreenX, snapScreenY - 5, snapScreenX,
						snapScreenY + 5, paint);
			}
		}

		ISymbol symbol;
		// The assignment inside the condition runs only while rotating. The feature is the one
		// built by the last submit, and its picture is drawn centred on the cursor at the current
		// angle.
		if (rotating
				&& (symbol = layer.getRenderer().getSymbolByFeature(feature)) instanceof PictureMarkerSymbol) {
			PictureMarkerSymbol pictureMarkerSymbol = (PictureMarkerSymbol) symbol;
			pictureMarkerSymbol.setAngle(angle);
			pictureMarkerSymbol.getPicture().draw(g, screenX - pictureMarkerSymbol.getPicture().getWidth() / 2,
					screenY - pictureMarkerSymbol.getPicture().getHeight() / 2,null);
		}

	}

	@Override
	public boolean keyPressed(int keyCode) {
		// While key navigation is on, the D-pad nudges the cursor one pixel and the method returns
		// false; otherwise it returns true without moving anything.
		if (keyNavEnabled) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				screenX--;
				this.mapControl.repaint();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				screenX++;
				this.mapControl.repaint();
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				screenY--;
				this.mapControl.repaint();
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				screenY++;
				this.mapControl.repaint();
				break;
			default:
			}
			return false;
		} else {
			return true;
		}

	}

	@Override
	public void pointerDragged(int x, int y, int pointerId, int count) {
		// The angle is in degrees, counter-clockwise from screen right, with screen y flipped.
		// Example: cursor (100,100) dragged to (150,150) gives atan(-50/50) = -45, and since y is
		// below the cursor, 360 is added to give 315.
		if (rotating) {
			angle = (float) ((Math.atan((float) (screenY - y)
					/ (float) (x - screenX)) * 180.0) / Math.PI);
			if (x < screenX) {
				angle += 180;
			} else if (x >= screenX && y > screenY) {
				angle += 360;
			}
			this.mapControl.repaint();
			return;
		}
		// The offset-adjusted position feeds the snap lookup and becomes both the cursor and the
		// preview end point.
		int dx = x - offsetX;
		int dy = y - offsetY;
		if (snapManager != null) {
			Point snapPoint = snapManager.getSnap(dx, dy);
			if (snapPoint != null) {
				Point lastPoint = new Point();
				displayTransform.fromMapPoint(snapPoint, lastPoint);
				snapScreenX = (float) lastPoint.getX();
				snapScreenY = (float) lastPoint.getY();
				snapped = true;
			} else {
				snapped = false;
			}
		}
		previewing = true;
		screenX = dx;
		screenY = dy;
		lastX = dx;
		lastY = dy;
		mapControl.repaint();

	}

	@Override
	public void submit() {
		previewing = false;
		snapped = false;
		rotating = false;
		if (this.shapeType == 1) {
			keyNavEnabled = false;
			Point shape = new Point();
			Point mapPoint = null;
			if (this.snapManager != null) {
				mapPoint = this.snapManager.getSnap((int) this.screenX,
						(int) this.screenY);
			}
			// A snapped map point takes precedence over converting the cursor position.
			if (mapPoint == null) {
				this.displayTransform.toMapPoint(screenX, screenY, shape);
			} else {
				shape.setX(mapPoint.getX());
				shape.setY(mapPoint.getY());
			}

			if (openSourceLayer != null) {
				// An X outside -180..180 is treated as projected. It is converted with toLonLat,
				// getOffset gives a correction at that lon/lat, and the correction is subtracted
				// from the projected coordinates before converting again. The int casts drop
				// fractions.
				if (-180 > shape.getX() || shape.getX() > 180) {
					IPoint wgs = openSourceLayer.toLonLat((int) shape.getX(),
							(int) shape.getY());
					IPoint lonlat = openSourceLayer.getOffset(wgs.getX(),
							wgs.getY());
					wgs = openSourceLayer.toLonLat(
							(int) (shape.getX() - lonlat.getX()), (int) (shape
									.getY() - lonlat.getY()));
					shape.setX(wgs.getX());
					shape.setY(wgs.getY());
				}
			}
			feature = new Feature(shape, null, 0, 0, 0);

			// Only after needRotate: every field value is empty except rotateField, which holds
			// the angle with two decimals (315 becomes "315.00").
			if (rotateEnabled) {
				String[] fieldValues = new String[(layer.getFeatureClass().getFields().length)];
				for (int i = 0; i < fieldValues.length; i++) {
					if (i != rotateField) {
						fieldValues[i] = "";
					} else {
						fieldValues[i] = String.format("%.2f", this.angle);
					}
				}
				feature.setValues(fieldValues);
			}
			if (listener != null) {
				listener.onAddFeature(feature, layer);
			}
		}
		// With fewer than two vertices nothing is built and the collected vertices are kept.
		if (vertices.size() > 1) {
			hasVertices = false;
			if (openSourceLayer != null) {
				int size = vertices.size();
				// Converts the stored Point objects in place, so the vertices list itself holds
				// lon/lat afterwards.
				for (int i = 0; i < size; i++) {
					IPoint shape = (IPoint) vertices.get(i);

					if (-180 > shape.getX() || shape.getX() > 180) {
						IPoint wgs = openSourceLayer.toLonLat((int) shape
								.getX(), (int) shape.getY());
						IPoint lonlat = openSourceLayer.getOffset(wgs.getX(),
								wgs.getY());
						wgs = openSourceLayer
								.toLonLat((int) (shape.getX() - lonlat.getX()),
										(int) (shape.getY() - lonlat.getY()));
						shape.setX(wgs.getX());
						shape.setY(wgs.getY());
					}
				}

			}
			// Produces a plain LineString. Circle mode passes the first vertex and the second
			// vertex to makeCircle; rectangle mode treats them as opposite corners. Vertices are
			// cleared before the listener is notified.
			if (this.shapeType == 3) {
				if(this.drawType==0){
					IPoint pts[] = new IPoint[vertices.size()];
					vertices.copyInto(pts);
					LineString line = new LineString(pts, pts.length, null);
					line.recalcEnvelope();
					feature = new Feature(line, null, 0, 0, 0);

				}else if(this.drawType==1){
					LineString line=Arithmetic.makeCircle((IPoint)vertices.elementAt(0), (IPoint)vertices.elementAt(1), 180);
					feature = new Feature(line, null, 0, 0, 0);
				}else if(this.drawType==2){
					LineString line=Arithmetic.makeRect((IPoint)vertices.elementAt(0), (IPoint)vertices.elementAt(1));
					feature = new Feature(line, null, 0, 0, 0);
				}
				vertices.clear();
				vertexCounts.clear();
				if (listener != null) {
					listener.onAddFeature(feature, layer);
				}
			} else if (this.shapeType == 12) {
				IPoint pts[] = new IPoint[vertices.size()];
				vertices.copyInto(pts);
				vertices.clear();
				vertexCounts.clear();
				LineString line = new LineString(pts, pts.length, null);
				line.recalcEnvelope();
				MultiLineString ml = new MultiLineString(1, null);
				ml.setGeometry(0, line);
				feature = new Feature(ml, null, 0, 0, 0);
				if (listener != null) {
					listener.onAddFeature(feature, layer);
				}
			} else if (this.shapeType == 5) {
				// Closes the ring by appending a copy of the first vertex when the ends differ,
				// e.g. A,B,C becomes A,B,C,A. The extra count of 1 keeps vertexCounts in step.
				if(this.drawType==0){
					int size = vertices.size();
					IPoint start = (IPoint) vertices.elementAt(0);
					IPoint end = (IPoint) vertices.elementAt(size - 1);
					if (start.getX() != end.getX()
							|| start.getY() != end.getY()) {
						vertices.addElement(new Point(start.getX(), start.getY()));
						vertexCounts.addElement(1);
						size++;
					}
					IPoint pts[] = new IPoint[size];
					vertices.copyInto(pts);
					LinearRing line = new LinearRing(pts, pts.length);
					Polygon poly = new Polygon(line);
					poly.recalcEnvelope();
					feature = new Feature(poly, null, 0, 0, 0);
				}else if(this.drawType==1){
					LineString line=Arithmetic.makeCircle((IPoint)vertices.elementAt(0), (IPoint)vertices.elementAt(1), 180);
					Polygon poly = new Polygon(line.toLinearRing());
					feature = new Feature(poly, null, 0, 0, 0);
				}else if(this.drawType==2){
					LineString line=Arithmetic.makeRect((IPoint)vertices.elementAt(0), (IPoint)vertices.elementAt(1));
					Polygon poly = new Polygon(line.toLinearRing());
					poly.recalcEnvelope();
					feature = new Feature(poly, null, 0, 0, 0);
				}
				vertices.clear();
				vertexCounts.clear();
				if (listener != null) {
					listener.onAddFeature(feature, layer);
				}
			} else if (this.shapeType == 10) {
				int size = vertices.size();
				IPoint start = (IPoint) vertices.elementAt(0);
				IPoint end = (IPoint) vertices.elementAt(size - 1);
				if (start.getX() != end.getX() || start.getY() != end.getY()) {
					vertices.addElement(new Point(start.getX(), start.getY()));
					vertexCounts.addElement(1);
					size++;
				}
				IPoint pts[] = new IPoint[size];
				vertices.copyInto(pts);
				vertices.clear();
				vertexCounts.clear();
				LinearRing line = new LinearRing(pts, pts.length);
				Polygon poly = new Polygon(line);
				poly.recalcEnvelope();
				MultiPolygon multiPoly = new MultiPolygon(1, null);
				multiPoly.setGeometry(0, poly);
				feature = new Feature(multiPoly, null, 0, 0, 0);
				if (listener != null) {
					listener.onAddFeature(feature, layer);
				}
			}

		}

	}

	@Override
	public void pointerPressed(int x, int y, int pointerId, int count) {
		int dx = x - offsetX;
		int dy = y - offsetY;
		if (shapeType == 0) {

			if (layer == null)
				return;
			shapeType = layer.getShapeType();
			if (shapeType != 1) {
				hasVertices = true;
			} else {
				drawType=0;
				screenX = dx;
				screenY = dy;
				hasVertices = false;
			}
		}
		pointerDragged(dx + offsetX, dy + offsetY, pointerId, count);
	}

	/**
	 * Turns point placement into two steps: the first release starts rotation, the second submits,
	 * and the angle is written into this field index.
	 */
	public void needRotate(int field) {
		rotateEnabled = true;
		rotateField = field;

	}

	@Override
	public void pointerReleased(int x, int y, int pointerId, int count) {
		int dx = x - offsetX;
		int dy = y - offsetY;
		previewing = false;
		snapped = false;
		if (shapeType == 0)
			return;
		if (shapeType == 1) {
			if (!rotateEnabled) {
				submit();
				return;
			} else {
				if (rotating) {
					submit();
					rotating = false;
					return;
				}
				rotating = true;
			}

		}
		int px = dx + offsetX;
		int py = dy + offsetY;
		// near the screen edge: recenter the map on the tapped point
		if (px > this.displayTransform.getDeviceFrame().getXMax() * .9
				|| px < this.displayTransform.getDeviceFrame().getXMax() * .1
				|| py > this.displayTransform.getDeviceFrame().getYMax() * .9
				|| py < this.displayTransform.getDeviceFrame().getYMax() * .1) {
			Point p = new Point();
			this.displayTransform.toMapPoint(px, py, p);
			IEnvelope env = mapControl.getExtent();
			env.centerAt(p);
			mapControl.refresh(env);
			return;
		}
		boolean found = false;
		if (snapManager != null) {
			Point snapPoint = snapManager.getSnap(dx, dy);
			if (snapPoint != null) {
				// snapToggle flips on every successful snap. A non-null result from getSnaps is
				// added as one run whose count is its size, so undo removes it as a whole.
				snapToggle = !snapToggle;
				Vector snapPoints = snapManager.getSnaps(snapToggle);
				if (snapPoints == null) {
					snapManager.getCrossPoints();// 获取交叉点
					found = true;

					if (shapeType != 1) {
						hasVertices = true;
						vertices.addElement(new Point(snapPoint.getX(),
								snapPoint.getY()));
						vertexCounts.addElement(1);
						keyNavEnabled = false;
					}
				} else {
					found = true;

					if (shapeType != 1) {
						hasVertices = true;
						vertices.addAll(snapPoints);
						vertexCounts.addElement(snapPoints.size());
						keyNavEnabled = false;
					}
					snapManager.getCrossPoints();// 获取交叉点
				}
			} else {
				screenX = dx;
				screenY = dy;

			}
		} else {
			screenX = dx;
			screenY = dy;

		}

		// Key navigation ends up enabled unless the fallback branch below appends a vertex.
		keyNavEnabled = true;

		if (!found && shapeType != 1) {
			hasVertices = true;

			Point p = new Point();
			displayTransform.toMapPoint(screenX, screenY, p);
			vertices.addElement(p);
			vertexCounts.addElement(1);
			keyNavEnabled = false;

		}
		// Circle and rectangle modes finish automatically once their two defining vertices exist.
		if(drawType>0&&vertices.size()==2){
			submit();
		}else
			mapControl.repaint();

	}

	@Override
	public void cancel() {
		previewing = false;
		snapped = false;
		rotating = false;
		keyNavEnabled = false;
		hasVertices = false;
		vertices.clear();
		vertexCounts.clear();
		feature = null;
		mapControl.repaint();
	}

	@Override
	public void confirm() {

		feature = layer.addFeature(feature.getShape(), feature.getValues());
		if (feature != null) {
			mapControl.refresh();
		}
		feature = null;
	}

	@Override
	public boolean redo() {
		return false;
	}

	@Override
	public boolean undo() {
		if (shapeType != 1) {
			if (vertexCounts.size() > 0) {
				int n = (Integer) vertexCounts
						.elementAt(vertexCounts.size() - 1);
				vertexCounts.remove(vertexCounts.size() - 1);

				for (int i = 0; i < n; i++) {
					vertices.remove(vertices.size() - 1);
				}
				
				if (n > 1 && vertices.size() > 0 && snapManager != null) {
					Point shape = new Point();
					mapControl
							.getDisplay()
							.getDisplayTransformation()
							.fromMapPoint(
									(IPoint) vertices
											.elementAt(vertices.size() - 1),
									shape);
					snapManager.getSnap((int) shape.getX(), (int) shape.getY());
					snapManager.getCrossPoints();// 获取交叉点
				}
				mapControl.repaint();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onRemove() {

	}

	@Override
	public int getLongPressTolerance() {
		return 5;
	}

	@Override
	public int getLongPressTime() {
		return 1000;
	}

	/**
	 * A long press finishes the shape with whatever vertices have been collected.
	 */
	@Override
	public void onLongPressed() {
		submit();

	}

	private IDisplayTransformation displayTransform;
	private IEditListener listener;
	/**
	 * The cursor in offset-adjusted screen pixels; also the rotation pivot and the position a
	 * point feature takes.
	 */
	private int screenX, screenY;
	private int lastX, lastY;
	/**
	 * Map-space IPoints in tap order; vertexCounts holds one Integer per release with how many
	 * entries that release added.
	 */
	private Vector vertices;
	private Vector vertexCounts;
	private MapControl mapControl;
	private Paint paint;
	/**
	 * Stays 0 until the first press reads the layer's shape type.
	 */
	private int shapeType;
	private boolean previewing;
	/**
	 * Selects whether draw shows the vertex chain or the lone cursor cross.
	 */
	private boolean hasVertices;
	private boolean keyNavEnabled;
	private PathEffect dashEffect;
	private ShapefileLayer layer;
	private int offsetX;
	private int offsetY;
	private SnapManager snapManager;

	private boolean snapped;
	private float snapScreenX;
	private float snapScreenY;
	private boolean snapToggle = false;

	/**
	 * Rotation angle in degrees, in the range 0 to 360, set while dragging.
	 */
	private float angle;

	/**
	 * The feature built by submit, pending until confirm or cancel.
	 */
	private IFeature feature;

	private boolean rotating;
	private boolean rotateEnabled;
	private int rotateField;

	private OpenSourceMapLayer openSourceLayer;
	private int drawType;// 0画线，1画圆，2画矩形;

}
