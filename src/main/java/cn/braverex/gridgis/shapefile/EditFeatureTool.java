/*
 * Interactive map tool that edits shapefile feature geometry: it moves, inserts and deletes
 * vertices of one selected feature, and drags a whole box-selected group of features. Pointer
 * events drive it. pointerPressed records the start, pointerDragged moves either a screen-space
 * handle (screenX/screenY) or the cloned group geometries, and pointerReleased picks a vertex,
 * inserts or deletes one, or ends a drag through submit and action. The dragging and selecting
 * flags decide whether events go to the Selector or to editing. editFeatures, selectedFeatures and
 * selectedLayers are parallel vectors read by the same index. Every commit clones the feature,
 * changes the clone, exposes it through newFeature while the listener runs, then calls
 * updateFeature with the old and new feature.
 */
package cn.braverex.gridgis.shapefile;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.KeyEvent;

import cn.braverex.gridgis.controls.IMapTool;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.controls.SnapManager;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.display.IPictureMarkerSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.display.SimpleLineSymbol;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.ucmap.OpenSourceMapLayer;

import java.util.Vector;

public class EditFeatureTool implements IMapTool, IEditTool {
	private MapControl mapControl;
	private ShapefileLayer shapefileLayer;
	private IFeature editFeature;
	/**
	 * Shape of the single feature being edited; non-null means vertex handles are drawn and the
	 * next release is hit-tested against it.
	 */
	public IGeometry geometry;
	/**
	 * Index of the picked vertex within its line or ring; -1 when a point or multipoint member is
	 * picked, which also suppresses the rubber-band lines in draw.
	 */
	public int nodeIndex;
	/**
	 * 0 selects the exterior ring; a value n greater than 0 selects interior ring n-1, as read
	 * back in action and in vertex deletion.
	 */
	public int ringIndex;
	/**
	 * Which member of a multi-geometry holds the picked vertex; 0 for single geometries.
	 */
	public int geometryIndex;
	/**
	 * Current screen position of the dragged vertex or point; moved by pointer deltas and D-pad
	 * keys, converted to map coordinates in action.
	 */
	private int screenX;
	private int screenY;
	/**
	 * Screen positions of the picked vertex's neighbours, captured at pick time for the dashed
	 * rubber-band lines; next is only valid when atEndpoint is false.
	 */
	private int prevX;
	private int nextX;
	private int prevY;
	private int nextY;
	/**
	 * True when the picked vertex is the first or last of its line or ring, so draw shows only the
	 * line to prev.
	 */
	private boolean atEndpoint;
	/**
	 * True while a vertex, point or group drag is in progress; a release in this state commits
	 * through submit.
	 */
	private boolean dragging;
	/**
	 * Shared paint whose color, style and path effect are changed and reset during draw.
	 */
	private Paint paint;
	private DashPathEffect dashEffect;
	private SnapManager snapManager;
	/**
	 * Set in pointerDragged when the snap manager finds a target near screenX/screenY; cleared on
	 * release.
	 */
	private boolean snapActive;
	private float snapX;
	private float snapY;
	private IEditListener listener;
	/**
	 * Last pointer position, so each drag event applies only the delta since the previous event.
	 */
	private int lastX;
	private int lastY;
	private Paint highlightPaint;
	public Selector selector;
	/**
	 * True when pointer and key events are also forwarded to the Selector and its rectangle is
	 * drawn.
	 */
	private boolean selecting;
	/**
	 * True between press and release; required for drag handling and for drawing the group
	 * previews.
	 */
	private boolean pressed = false;
	/**
	 * One of the Type_ constants, set through setType.
	 */
	private int mode;
	/**
	 * Clones of the box-selected features, moved during a group drag and written back in action;
	 * index i matches selectedFeatures and selectedLayers.
	 */
	private Vector editFeatures = new Vector();
	private Vector selectedFeatures;
	private Vector selectedLayers;
	/**
	 * Renderer symbols for the box-selected features, filled with the same indexing and passed to
	 * flashFeatures.
	 */
	private Vector symbols = new Vector();
	/**
	 * First map layer when it is an OpenSourceMapLayer; used in action to correct committed
	 * coordinates by that layer's offset.
	 */
	private OpenSourceMapLayer openSourceLayer;

	/**
	 * Edit modes chosen through setType; the constructor starts in Type_MoveNode.
	 */
	public final static int Type_MoveNode = 0;
	public final static int Type_AddNode = 1;
	public final static int Type_DeleteNode = 2;
	public final static int Type_Move = 3;
	/**
	 * Holds the edited clone only while IEditListener.onUpdateFeature runs, so the listener can
	 * read the new version next to the old one it receives; reset to null right after.
	 */
	public IFeature newFeature;

	/**
	 * Type_Move drops any single-feature selection and switches the selector to multiple
	 * selection; the vertex modes switch it back, and add or delete node also turn snapping off.
	 */
	public void setType(int type) {
		this.mode = type;
		switch (mode) {
		case Type_MoveNode:
			selector.closeMultipleSelection();
			break;
		case Type_AddNode:
			selector.closeMultipleSelection();
			this.closeSnap();
			break;
		case Type_DeleteNode:
			selector.closeMultipleSelection();
			this.closeSnap();
			break;
		case Type_Move:
			this.editFeature = null;
			this.shapefileLayer = null;
			this.geometry = null;
			selector.openMultipleSelection(0);
			break;
		}
	}

	/**
	 * 判断屏幕点是否落在线上
	 */
	private boolean isNearLine(int x, int y, LineString geom) {
		// Projects every vertex to screen pixels and builds a screen-space LineString, so
		// LineString.touches compares the given screen point against the line with a tolerance
		// measured on screen rather than in map units.
		boolean flag = false;
		int pCount = geom.getNumPoints();
		double[] coordinates = geom.getPoints();
		double[] points = new double[pCount * 2];
		Point pMap = new Point();
		Point pScreen = new Point();
		IDisplayTransformation transformation = mapControl.getDisplay()
				.getDisplayTransformation();
		for (int i = 0; i < pCount; i++) {
			pMap.setX(coordinates[i * 2]);
			pMap.setY(coordinates[i * 2 + 1]);
			transformation.fromMapPoint(pMap, pScreen);
			points[i * 2] = pScreen.getX();
			points[i * 2 + 1] = pScreen.getY();
		}
		LineString lineString = new LineString(points);
		// The screen point is stored in a Point reused from the loop, since only its coordinates
		// are read.
		pMap.setX(x);
		pMap.setY(y);
		flag = lineString.touches(pMap);
		return flag;
	}

	/**
	 * 插入点
	 */
	private void insertNodeAt(int x, int y, LineString geom) {
		// Converts the tap to map coordinates, finds the nearest point on the line with
		// Arithmetic, and inserts that point into the geometry in place.
		Point ptOfMap = new Point();
		IDisplayTransformation transformation = mapControl.getDisplay()
				.getDisplayTransformation();
		transformation.toMapPoint(x, y, ptOfMap);
		// 取得距此点最近的点
		Point prePoint = null;
		prePoint = (Point) Arithmetic.GetNearestPoint(ptOfMap.getX(),
				ptOfMap.getY(), geom);
		// Arithmetic.getLastPos is read right after GetNearestPoint so it refers to that search;
		// the new vertex goes at that position plus one, just after it.
		geom.addPoint(Arithmetic.getLastPos() + 1, prePoint.getX(),
				prePoint.getY());

	}

	/**
	 * Starts in selection state with no feature, no picked vertex and snapping off.
	 */
	public EditFeatureTool(MapControl mapControl) {
		this.mapControl = mapControl;
		this.nodeIndex = -1;
		this.geometryIndex = -1;
		editFeature = null;
		geometry = null;
		dragging = false;
		shapefileLayer = null;
		paint = new Paint();
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		// Dash pattern of 3 pixels on and 2 off, used for the rubber-band lines to the
		// neighbouring vertices.
		dashEffect = new DashPathEffect(new float[] { 3, 2, 3, 2 }, 1);
		this.highlightPaint = new Paint();
		highlightPaint.setColor(Color.RED);
		this.snapManager = null;
		selector = new Selector(mapControl);
		selecting = true;
		openSourceLayer = null;
		// Only layer 0 is checked for the offset layer.
		if (mapControl.getMap().getLayer(0) instanceof OpenSourceMapLayer) {
			openSourceLayer = (OpenSourceMapLayer) mapControl.getMap()
					.getLayer(0);
		}
		mode = Type_MoveNode;
		this.selectedLayers = null;
	}

	/**
	 * Replaces any existing snap manager with a fresh one bound to the map control, then repaints.
	 */
	public void openSnap() {
		if (snapManager != null) {
			snapManager = null;
		}
		snapManager = new SnapManager();
		snapManager.init(mapControl);
		mapControl.repaint();
	}

	/**
	 * Repaints only when a snap manager was actually removed.
	 */
	public void closeSnap() {
		if (snapManager != null) {
			snapManager = null;
			mapControl.repaint();
		}
	}

	/**
	 * Selects a feature from outside the selector. A point feature (type 1) goes straight into
	 * dragging at its screen position with the selector off; other types only become the edit
	 * target, and a later release picks a vertex.
	 */
	public void setEditFeature(ShapefileLayer layer, IFeature feature) {
		this.editFeature = feature;
		this.shapefileLayer = layer;
		IDisplayTransformation trans = mapControl.getDisplay()
				.getDisplayTransformation();
		if (editFeature != null && shapefileLayer != null) {
			geometry = editFeature.getShape();
			// 1: 点
			if (geometry.getGeometryType() == 1) {
				Point p = new Point();
				trans.fromMapPoint((Point) geometry, p);
				screenX = (int) p.getX();
				screenY = (int) p.getY();
				geometryIndex = 0;
				nodeIndex = -1;
				dragging = true;
				selecting = false;
			}
			mapControl.repaint();
		}
	}

	/**
	 * Commits the current drag, then returns the tool to selection state. A group drag writes
	 * every clone back; otherwise the single picked vertex or point is set to the final screen
	 * position, after snapping and offset correction.
	 */
	public void action() {
		if (dragging) {
			if (editFeatures.size() > 0) {
				int nRecordCount = editFeatures.size();
				// The static begin/end edit and undo calls bracket the whole loop, so all group
				// updates are made as one batch.
				ShapefileLayer.beginEdit();
				ShapefileLayer.beginAddUndo();
				ShapefileLayer layer = null;
				for (int i = 0; i < nRecordCount; i++) {
					// Index i addresses editFeatures, selectedFeatures and selectedLayers
					// together; entries whose layer is not a ShapefileLayer are skipped.
					if (selectedLayers.get(i) instanceof ShapefileLayer) {
						layer = (ShapefileLayer) selectedLayers.get(i);
						if (layer != null) {
							if (listener != null) {
								newFeature = (IFeature) editFeatures.get(i);
								listener.onUpdateFeature(
										(IFeature) selectedFeatures.get(i),
										layer);
								newFeature = null;
							}
							layer.updateFeature(
									(IFeature) selectedFeatures.get(i),
									(IFeature) editFeatures.get(i), true, false);
							layer = null;
						}
					}
				}
				ShapefileLayer.endEdit();
				ShapefileLayer.endAddUndo();
				// Emptying the clones stops draw from painting them and makes the next commit take
				// the single-feature branch.
				editFeatures.clear();
				mapControl.refresh(); // 刷新所有图层
			} else if (editFeature != null) {
				IDisplayTransformation trans = mapControl.getDisplay()
						.getDisplayTransformation();
				Point p = new Point();
				Point snappedPoint = null;
				// A snapped map point, when found for the current screen position, replaces the
				// plain screen-to-map conversion.
				if (snapManager != null) {
					snappedPoint = snapManager.getSnap(screenX, screenY);
				}
				if (snappedPoint == null) {
					trans.toMapPoint(screenX, screenY, p);
				} else {
					p.setX(snappedPoint.getX());
					p.setY(snappedPoint.getY());
				}
				// 处理偏移影像
				if (openSourceLayer != null
						&& (-180 > p.getX() || p.getX() > 180)) {
					IPoint tmpIp = openSourceLayer.toLonLat((int) p.getX(),
							(int) p.getY());
					IPoint tmpIpOffSet = openSourceLayer.getOffset(
							tmpIp.getX(), tmpIp.getY());
					tmpIp = openSourceLayer.toLonLat((int) (p.getX() - tmpIpOffSet.getX()), (int) (p.getY() - tmpIpOffSet
							.getY()));
					p.setX(tmpIp.getX());
					p.setY(tmpIp.getY());
				}

				// The clone is changed instead of the stored feature, so updateFeature receives
				// both the old and the new version.
				IFeature newFeature = editFeature.clone(true, false);
				IGeometry newGeometry = newFeature.getShape();
				switch (newGeometry.getGeometryType()) {

				case 1: { // 点
					((Point) newGeometry).setX(p.getX());
					((Point) newGeometry).setY(p.getY());
					break;
				}
				case 8: { // 多点
					Point curPoint = (Point) ((MultiPoint) newGeometry)
							.getGeometry(geometryIndex);
					curPoint.setX(p.getX());
					curPoint.setY(p.getY());
					break;
				}
				case 3: { // 线
					((LineString) newGeometry).setPoint(nodeIndex, p);
					break;
				}
				case 12: { // 多线
					MultiLineString multiline = (MultiLineString) newGeometry;
					LineString line = (LineString) multiline
							.getGeometry(geometryIndex);
					line.setPoint(nodeIndex, p);
					break;
				}
				case 5: { // 面
					LinearRing ring = null;
					// Picks the ring from ringIndex: 0 means exterior, n means interior ring n-1.
					if (ringIndex == 0) {
						ring = (LinearRing) ((Polygon) newGeometry)
								.getExteriorRing();
					} else {
						ring = (LinearRing) ((Polygon) newGeometry)
								.getInteriorRing(ringIndex - 1);
					}
					// A closed ring repeats its first point as its last, so moving either one
					// writes both. With 5 points (4 distinct plus the closing copy), nodeIndex 4
					// sets indices 0 and 4. A separate Point is used for the last slot.
					if (nodeIndex == 0 || nodeIndex == ring.getNumPoints() - 1) {
						ring.setPoint(0, p);
						ring.setPoint(ring.getNumPoints() - 1, new Point(p
								.getX(), p.getY()));
					} else {
						ring.setPoint(nodeIndex, p);
					}
					break;
				}
				case 10: { // 多面
					MultiPolygon mutilpolygon = (MultiPolygon) newGeometry;
					Polygon polygon = (Polygon) mutilpolygon
							.getGeometry(geometryIndex);
					LinearRing ring = null;
					if (ringIndex == 0) {
						ring = (LinearRing) polygon.getExteriorRing();
					} else {
						ring = (LinearRing) polygon
								.getInteriorRing(ringIndex - 1);
					}
					if (nodeIndex == 0 || nodeIndex == ring.getNumPoints() - 1) {
						ring.setPoint(0, p);
						ring.setPoint(ring.getNumPoints() - 1, new Point(p
								.getX(), p.getY()));
					} else {
						ring.setPoint(nodeIndex, p);
					}
					break;
				}

				// Other geometry types end the drag without any update.
				default: {
					dragging = false;
					return;
				}
				}
				// The bounding envelope is recomputed after the coordinate change.
				newGeometry.recalcEnvelope();
				if (listener != null) {
					this.newFeature = newFeature;
					listener.onUpdateFeature(editFeature, shapefileLayer);
					this.newFeature = null;
				}
				boolean successed = false;
				if (shapefileLayer != null && editFeature != null) {
					successed = shapefileLayer.updateFeature(editFeature,
							newFeature, true, false);
				}
				// On success the clone becomes the edit target, so later edits start from the
				// stored version.
				if (successed) {
					editFeature = null;
					editFeature = newFeature;
					geometry = newGeometry;
					mapControl.refresh();
				}
				// Point features, and any failed update, are deselected after the commit; line and
				// polygon features stay selected for further vertex edits.
				if (!successed || newGeometry.getGeometryType() == 1) {
					geometry = null;
					editFeature = null;
				}
			}
			dragging = false;
		}
		selecting = true;
	}

	/**
	 * pressed is cleared before action so the group previews are no longer drawn, and the selector
	 * is reset after the commit.
	 */
	public void submit() {
		this.pressed = false;
		this.action();
		selector.reset();
	}

	/**
	 * Returns true only when a single-feature selection existed and was dropped.
	 */
	public boolean unSelect() {
		if (geometry == null) {
			return false;
		} else {
			dragging = false;
			geometry = null;
			editFeature = null;
			mapControl.repaint();
			return true;
		}
	}

	/**
	 * Paints layers in order: group drag previews, vertex handles of the selected feature, the
	 * drag marker with rubber bands, the selector rectangle, then the snap indicator.
	 */
	public void draw(Canvas canvas) {

		// 绘制选择图形
		if (editFeatures.size() > 0 && pressed == true) {
			Display mapDisplay = (Display) mapControl.getDisplay();
			int nRecordCount = editFeatures.size();
			Canvas oldCanvas = mapDisplay.getCanvas();
			// The display draws to its own canvas, so it is pointed at this canvas for the
			// previews and restored afterwards.
			mapDisplay.setCanvas(canvas);
			for (int i = 0; i < nRecordCount; i++) {
				IGeometry geom = ((IFeature) editFeatures.get(i)).getShape();
				// Each clone is styled with its own layer's renderer, found by the same index.
				ISymbol renderSymbol = ((IFeatureLayer) selectedLayers.get(i))
						.getRenderer().getSymbolByFeature(
								(IFeature) editFeatures.get(i));
				switch (geom.getGeometryType()) {
				case 1: // 点
				case 8: // 多点
					if (renderSymbol instanceof PictureMarkerSymbol) {
						mapDisplay.DrawImagePoint(geom,
								(PictureMarkerSymbol) renderSymbol);
					} else {
						mapDisplay.DrawPoint(geom, (MarkerSymbol) renderSymbol);
					}
					break;
				case 3: // 线
				case 12: // 多线
					if (renderSymbol instanceof SimpleLineSymbol) {
						mapDisplay.DrawSimpleline(geom,
								(SimpleLineSymbol) renderSymbol);
					} else {
						mapDisplay.DrawPolyline(geom, (LineSymbol) renderSymbol);
					}
					break;
				case 5: // 面
				case 10: // 多面
					mapDisplay.DrawPolygon(geom, (FillSymbol) renderSymbol);
					break;
				default:
					break;
				}
			}
			mapDisplay.setCanvas(oldCanvas);
		}

		if (geometry != null) {
			// ARGB 0xC0000000 is black with alpha 0xC0, a partly transparent fill for the handles.
			paint.setColor(0xC0000000);
			paint.setStyle(Paint.Style.FILL);
			Point p = new Point();
			IDisplayTransformation trans = mapControl.getDisplay()
					.getDisplayTransformation();
			switch (geometry.getGeometryType()) {
			case 1: {
				trans.fromMapPoint((Point) geometry, p);
				// 绘制选中符号
				ISymbol renderSymbol = null;
				// Half-size of 5 pixels gives a 10 by 10 square around the point.
				float symWidth = 5;
				float symHeight = 5;
				renderSymbol = shapefileLayer.getRenderer().getSymbolByFeature(
						editFeature);
				// Picture symbols are shown selected by drawing the reverse picture centered on
				// the point, then the normal picture centered over it.
				if(renderSymbol instanceof PictureMarkerSymbol)
				{
					PictureMarkerSymbol newSymbol = (PictureMarkerSymbol)renderSymbol;
					int width = newSymbol.getReversePicture().getWidth();
					int height = newSymbol.getReversePicture().getHeight();
					newSymbol.getReversePicture().draw(canvas, (int)p.getX()-width/2, (int)p.getY()-height/2, null);
					newSymbol.getPicture().draw(canvas, (int)p.getX()-newSymbol.getPicture().getWidth()/2, (int)p.getY()-newSymbol.getPicture().getHeight()/2, null);
				}
				else
				{
					canvas.drawRect((float) (p.getX() - symWidth), (float) (p
							.getY() - symHeight), (float) (p.getX() + symWidth),
							(float) (p.getY() + symHeight), paint);
				}
				break;
			}
			case 3: {
				LineString line = (LineString) geometry;
				// Every vertex gets a 10 by 10 square handle centered on its screen position.
				for (int k = 0; k < line.getNumPoints(); k++) {
					trans.fromMapPoint(line.getPoint(k), p);
					canvas.drawRect((float) (p.getX() - 5), (float) (p.getY() - 5),
							(float) (p.getX() + 5), (float) (p.getY() + 5), paint);
				}
				break;
			}
			case 8: {
				MultiPoint mutilPoint = (MultiPoint) geometry;
				int numPoint = mutilPoint.getNumGeometries();
				for (int k = 0; k < numPoint; k++) {
					Point p1 = (Point) mutilPoint.getGeometry(k);
					trans.fromMapPoint(p1, p);
					canvas.drawRect((float) (p.getX() - 5), (float) (p.getY() - 5),
							(float) (p.getX() + 5), (float) (p.getY() + 5), paint);
				}
				break;
			}

			// Polygon handles cover the exterior ring and then each interior ring.
			case 5: {
				Polygon polygon = (Polygon) geometry;
				LinearRing ring = (LinearRing) polygon.getExteriorRing();
				for (int j = 0; j < ring.getNumPoints(); j++) {
					trans.fromMapPoint(ring.getPoint(j), p);
					canvas.drawRect((float) (p.getX() - 5), (float) (p.getY() - 5),
							(float) (p.getX() + 5), (float) (p.getY() + 5), paint);
				}
				int numInteriorRing = polygon.getNumInteriorRing();
				for (int i = 0; i < numInteriorRing; i++) {
					ring = (LinearRing) polygon.getInteriorRing(i);
					int numInteriorRingPoint = ring.getNumPoints();
					for (int j = 0; j < numInteriorRingPoint; j++) {
						trans.fromMapPoint(ring.getPoint(j), p);
						canvas.drawRect((float) (p.getX() - 5),
								(float) (p.getY() - 5), (float) (p.getX() + 5),
								(float) (p.getY() + 5), paint);
					}
				}
				break;
			}
			case 12: {
				MultiLineString multiLine = (MultiLineString) geometry;
				int numLineString = multiLine.getNumGeometries();
				for (int k = 0; k < numLineString; k++) {
					LineString line = (LineString) multiLine.getGeometry(k);
					int numLineStringPoint = line.getNumPoints();
					for (int l = 0; l < numLineStringPoint; l++) {
						trans.fromMapPoint(line.getPoint(l), p);
						canvas.drawRect((float) (p.getX() - 5),
								(float) (p.getY() - 5), (float) (p.getX() + 5),
								(float) (p.getY() + 5), paint);
					}
				}

				break;
			}
			case 10: {
				MultiPolygon multiPolygon = (MultiPolygon) geometry;
				int numPolygon = multiPolygon.getNumGeometries();
				for (int k = 0; k < numPolygon; k++) {
					Polygon polygon = (Polygon) multiPolygon.getGeometry(k);
					LinearRing ring = (LinearRing) polygon.getExteriorRing();
					for (int j = 0; j < ring.getNumPoints(); j++) {
						trans.fromMapPoint(ring.getPoint(j), p);
						canvas.drawRect((float) (p.getX() - 5),
								(float) (p.getY() - 5), (float) (p.getX() + 5),
								(float) (p.getY() + 5), paint);
					}
					int numInteriorRing = polygon.getNumInteriorRing();
					for (int i = 0; i < numInteriorRing; i++) {
						ring = (LinearRing) polygon.getInteriorRing(i);
						int numInteriorRingPoint = ring.getNumPoints();
						for (int j = 0; j < numInteriorRingPoint; j++) {
							trans.fromMapPoint(ring.getPoint(j), p);
							canvas.drawRect((float) (p.getX() - 5),
									(float) (p.getY() - 5), (float) (p.getX() + 5),
									(float) (p.getY() + 5), paint);
						}
					}
				}
				break;
			}
			}
		}
		// While a vertex is dragged, dashed red lines join the dragged position to the previous
		// neighbour and, for a middle vertex, to the next one, showing the new edges before
		// commit.
		if (dragging && mode == Type_MoveNode) {
			paint.setColor(Color.RED);
			if (nodeIndex != -1) {
				paint.setPathEffect(dashEffect);
				canvas.drawLine(screenX, screenY, prevX, prevY, paint);
				if (!atEndpoint)
					canvas.drawLine(screenX, screenY, nextX, nextY, paint);
				paint.setPathEffect(null);
			}
			// 绘制选中符号
			ISymbol renderSymbol = null;
			renderSymbol = shapefileLayer.getRenderer().getSymbolByFeature(
					editFeature);
			// A picture symbol is drawn centered at the drag position; other symbols get a 10 by
			// 10 square.
			if(renderSymbol instanceof IPictureMarkerSymbol)
			{
				IPictureMarkerSymbol newSymbol = (IPictureMarkerSymbol)renderSymbol;
				newSymbol.getPicture().draw(canvas, screenX-newSymbol.getPicture().getWidth()/2, screenY-newSymbol.getPicture().getHeight()/2, null);
			}
			else
			{
				canvas.drawRect(screenX - 5, screenY - 5, screenX + 5,
						screenY + 5, paint);
			}
			// Color goes back to black after the drag marker.
			paint.setColor(Color.BLACK);
		}
		// 绘制选择框
		if (selecting)
			selector.draw(canvas);

		// The snap target is marked by a circle of radius 10 with a small crosshair at its screen
		// position.
		if (snapManager != null && snapActive) {
			snapManager.draw(canvas, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.RED);
			canvas.drawCircle(snapX, snapY, 10, paint);
			canvas.drawLine(snapX - 5, snapY, snapX + 5, snapY, paint);
			canvas.drawLine(snapX, snapY - 5, snapX, snapY + 5, paint);
		}
	}

	public void cancel() {

	}

	public void confirm() {

	}

	/**
	 * Undo and redo only drop the current selection and report false.
	 */
	public boolean undo() {
		unSelect();
		return false;
	}

	public boolean redo() {
		unSelect();
		return false;
	}

	public void setListener(IEditListener listener) {
		this.listener = listener;
	}

	/**
	 * While dragging, the D-pad nudges the dragged position by one pixel per press and the method
	 * returns false; otherwise it returns true. The selector also gets the key when selecting is
	 * on.
	 */
	public boolean keyPressed(int keyCode) {
		if (selecting)
			selector.keyPressed(keyCode);
		if (dragging) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				screenX--;
				mapControl.repaint();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				screenX++;
				mapControl.repaint();
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				screenY--;
				mapControl.repaint();
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				screenY++;
				mapControl.repaint();
				break;
			}
			return false;
		}
		return true;
	}

	/**
	 * Requires both dragging and pressed. In Type_Move with clones present, the pointer delta is
	 * turned into a map delta and every clone is offset by it. Otherwise the screen handle moves
	 * by the pixel delta.
	 */
	public void pointerDragged(int x, int y, int id, int cnt) {
		if (selecting)
			selector.pointerDragged(x, y, id, cnt);
		IDisplayTransformation trans = mapControl.getDisplay()
				.getDisplayTransformation();
		if (dragging && pressed) {
			if (mode == Type_Move && editFeatures.size() > 0) {
				Point pt = new Point();
				trans.toMapPoint(x, y, pt);
				Point ptPre = new Point();
				trans.toMapPoint(lastX, lastY, ptPre);
				// Example: last pointer (100,100) maps to (10,20) and the current one (110,100)
				// maps to (12,20), so every clone shifts by (2,0).
				double offsetX = pt.getX() - ptPre.getX();
				double offsetY = pt.getY() - ptPre.getY();
				int nRecordCount = editFeatures.size();
				for (int i = 0; i < nRecordCount; i++) {
					IGeometry geom = ((IFeature) editFeatures.get(i))
							.getShape();
					geom.offset(offsetX, offsetY);
				}
			} else {
				screenX += (x - lastX);
				screenY += (y - lastY);
			}
			// Storing the position keeps each later delta incremental.
			lastX = x;
			lastY = y;
			mapControl.repaint();
		}
		// Snapping is checked against the dragged position only when the selector is not active.
		if (snapManager != null && !selecting) {
			Point snapped = snapManager.getSnap(screenX, screenY);
			if (snapped != null) {
				Point p = new Point();
				trans.fromMapPoint(snapped, p);
				snapX = (float) p.getX();
				snapY = (float) p.getY();
				snapActive = true;
			} else {
				snapActive = false;
			}
		}
	}

	/**
	 * Records the press position as the base for drag deltas and arms drag handling through
	 * pressed.
	 */
	public void pointerPressed(int x, int y, int id, int cnt) {
		if (selecting)
			selector.pointerPressed(x, y, id, cnt);
		lastX = x;
		lastY = y;
		Point p = new Point();
		IDisplayTransformation trans = mapControl.getDisplay()
				.getDisplayTransformation();
		trans.toMapPoint(x, y, p);
		pressed = true;
	}

	/**
	 * Release either commits an active drag, or, after the selector has handled the release,
	 * hit-tests the selected feature, inserts or deletes a vertex, or takes over the selector's
	 * new selection.
	 */
	public void pointerReleased(int x, int y, int id, int cnt) {
		pressed = false;
		snapActive = false;
		// A release that ends a drag commits it and does nothing else.
		if (dragging) {
			submit();
			return;
		} else if (selecting) {
			selector.pointerReleased(x, y, id, cnt);
		}

		// The tap position is in screen pixels; each vertex is projected to screen and compared
		// with Point.touches.
		if (geometry != null && !dragging) {
			Point p = new Point(selector.getX(), selector.getY());
			boolean flag = false;
			IDisplayTransformation trans = mapControl.getDisplay()
					.getDisplayTransformation();
			// Move and delete modes hit-test vertices; add-node mode tests edges instead.
			if (mode != Type_AddNode) {
				Point p1 = new Point();
				switch (geometry.getGeometryType()) {

				case 1: {
					trans.fromMapPoint((Point) geometry, p1);
					if (p1.touches(p)) {
						screenX = (int) p1.getX();
						screenY = (int) p1.getY();
						geometryIndex = 0;
						nodeIndex = -1;
						flag = true;
					}
					break;
				}
				case 3: {
					LineString line = (LineString) geometry;
					// The first vertex within reach wins, and the search stops there.
					for (int k = 0; k < line.getNumPoints(); k++) {
						trans.fromMapPoint(line.getPoint(k), p1);
						if (p1.touches(p)) {
							screenX = (int) p1.getX();
							screenY = (int) p1.getY();
							geometryIndex = 0;
							nodeIndex = k;

							// Endpoints have one neighbour. For a 4-point line, a hit at k=0 takes
							// point 1 as prev, k=3 takes point 2, and a middle k takes both k-1
							// and k+1.
							if (k == 0) {
								trans.fromMapPoint(line.getPoint(1), p1);
								prevX = (int) p1.getX();
								prevY = (int) p1.getY();
								atEndpoint = true;
							} else if (k == line.getNumPoints() - 1) {
								trans.fromMapPoint(line.getPoint(line
										.getNumPoints() - 2), p1);
								prevX = (int) p1.getX();
								prevY = (int) p1.getY();
								atEndpoint = true;
							} else {
								trans.fromMapPoint(line.getPoint(k - 1), p1);
								prevX = (int) p1.getX();
								prevY = (int) p1.getY();
								trans.fromMapPoint(line.getPoint(k + 1), p1);
								nextX = (int) p1.getX();
								nextY = (int) p1.getY();
								atEndpoint = false;
							}
							flag = true;
							break;
						}
					}
					break;
				}

				case 8: {
					MultiPoint mutilPoint = (MultiPoint) geometry;
					int numPoint = mutilPoint.getNumGeometries();
					for (int k = 0; k < numPoint; k++) {
						Point point = (Point) mutilPoint.getGeometry(k);
						trans.fromMapPoint(point, p1);
						if (p1.touches(p)) {
							screenX = (int) p1.getX();
							screenY = (int) p1.getY();
							geometryIndex = k;
							nodeIndex = -1;
							flag = true;
							break;
						}
					}
					break;
				}

				case 5: {
					Polygon polygon = (Polygon) geometry;
					LinearRing ring = (LinearRing) polygon.getExteriorRing();
					// The exterior ring is searched first; interior rings are searched only when
					// no exterior vertex was hit, and ringIndex records which ring matched.
					for (int j = 0; j < ring.getNumPoints(); j++) {
						trans.fromMapPoint(ring.getPoint(j), p1);
						if (p1.touches(p)) {
							screenX = (int) p1.getX();
							screenY = (int) p1.getY();
							geometryIndex = 0;
							ringIndex = 0;
							nodeIndex = j;

							if (j == 0) {
								trans.fromMapPoint(ring.getPoint(1), p1);
								prevX = (int) p1.getX();
								prevY = (int) p1.getY();
								atEndpoint = true;
							} else if (j == ring.getNumPoints() - 1) {
								trans.fromMapPoint(ring.getPoint(ring
										.getNumPoints() - 2), p1);
								prevX = (int) p1.getX();
								prevY = (int) p1.getY();
								atEndpoint = true;
							} else {
								trans.fromMapPoint(ring.getPoint(j - 1), p1);
								prevX = (int) p1.getX();
								prevY = (int) p1.getY();
								trans.fromMapPoint(ring.getPoint(j + 1), p1);
								nextX = (int) p1.getX();
								nextY = (int) p1.getY();
								atEndpoint = false;
							}
							flag = true;
							break;
						}
					}
					// 找不到则判断内环
					if (!flag) {
						int numInteriorRing = polygon.getNumInteriorRing();
						for (int i = 0; i < numInteriorRing; i++) {
							ring = (LinearRing) polygon.getInteriorRing(i);
							int numInteriorRingPoint = ring.getNumPoints();
							for (int j = 0; j < numInteriorRingPoint; j++) {
								trans.fromMapPoint(ring.getPoint(j), p1);
								if (p1.touches(p)) {
									screenX = (int) p1.getX();
									screenY = (int) p1.getY();
									geometryIndex = 0;
									ringIndex = i + 1;
									nodeIndex = j;

									if (j == 0) {
										trans.fromMapPoint(ring.getPoint(1), p1);
										prevX = (int) p1.getX();
										prevY = (int) p1.getY();
										atEndpoint = true;
									} else if (j == ring.getNumPoints() - 1) {
										trans.fromMapPoint(ring.getPoint(ring
												.getNumPoints() - 2), p1);
										prevX = (int) p1.getX();
										prevY = (int) p1.getY();
										atEndpoint = true;
									} else {
										trans.fromMapPoint(ring.getPoint(j - 1),
												p1);
										prevX = (int) p1.getX();
										prevY = (int) p1.getY();
										trans.fromMapPoint(ring.getPoint(j + 1),
												p1);
										nextX = (int) p1.getX();
										nextY = (int) p1.getY();
										atEndpoint = false;
									}
									flag = true;
									break;
								}
								if (flag) {
									break;
								}
							}
							if (flag) {
								break;
							}
						}
					}
					break;
				}

				case 12: {
					MultiLineString multiLine = (MultiLineString) geometry;
					int numLineString = multiLine.getNumGeometries();
					// Members are searched in order; geometryIndex and nodeIndex record the first
					// vertex hit.
					for (int k = 0; k < numLineString; k++) {
						LineString line = (LineString) multiLine.getGeometry(k);
						int numLineStringPoint = line.getNumPoints();
						for (int l = 0; l < numLineStringPoint; l++) {
							trans.fromMapPoint(line.getPoint(l), p1);
							if (p1.touches(p)) {
								screenX = (int) p1.getX();
								screenY = (int) p1.getY();
								geometryIndex = k;
								nodeIndex = l;

								if (l == 0) {
									trans.fromMapPoint(line.getPoint(1), p1);
									prevX = (int) p1.getX();
									prevY = (int) p1.getY();
									atEndpoint = true;
								} else if (l == line.getNumPoints() - 1) {
									trans.fromMapPoint(line.getPoint(line
											.getNumPoints() - 2), p1);
									prevX = (int) p1.getX();
									prevY = (int) p1.getY();
									atEndpoint = true;
								} else {
									trans.fromMapPoint(line.getPoint(l - 1), p1);
									prevX = (int) p1.getX();
									prevY = (int) p1.getY();
									trans.fromMapPoint(line.getPoint(l + 1), p1);
									nextX = (int) p1.getX();
									nextY = (int) p1.getY();
									atEndpoint = false;
								}
								flag = true;
								break;
							}
						}
						if (flag) {
							break;
						}
					}

					break;
				}
				case 10: {
					MultiPolygon multiPolygon = (MultiPolygon) geometry;
					int numPolygon = multiPolygon.getNumGeometries();
					// Each polygon is searched exterior ring first, then its interior rings, and
					// the first hit ends the search.
					for (int k = 0; k < numPolygon; k++) {
						Polygon polygon = (Polygon) multiPolygon.getGeometry(k);
						LinearRing ring = (LinearRing) polygon
								.getExteriorRing();
						for (int j = 0; j < ring.getNumPoints(); j++) {
							trans.fromMapPoint(ring.getPoint(j), p1);
							if (p1.touches(p)) {
								screenX = (int) p1.getX();
								screenY = (int) p1.getY();
								geometryIndex = k;
								ringIndex = 0;
								nodeIndex = j;

								if (j == 0) {
									trans.fromMapPoint(ring.getPoint(1), p1);
									prevX = (int) p1.getX();
									prevY = (int) p1.getY();
									atEndpoint = true;
								} else if (j == ring.getNumPoints() - 1) {
									trans.fromMapPoint(ring.getPoint(ring
											.getNumPoints() - 2), p1);
									prevX = (int) p1.getX();
									prevY = (int) p1.getY();
									atEndpoint = true;
								} else {
									trans.fromMapPoint(ring.getPoint(j - 1), p1);
									prevX = (int) p1.getX();
									prevY = (int) p1.getY();
									trans.fromMapPoint(ring.getPoint(j + 1), p1);
									nextX = (int) p1.getX();
									nextY = (int) p1.getY();
									atEndpoint = false;
								}
								flag = true;
								break;
							}
							if (flag) {
								break;
							}
						}
						if (flag) {
							break;
						}
						// 找不到则判断内环
						int numInteriorRing = polygon.getNumInteriorRing();
						for (int i = 0; i < numInteriorRing; i++) {
							ring = (LinearRing) polygon.getInteriorRing(i);
							int numInteriorRingPoint = ring.getNumPoints();
							for (int j = 0; j < numInteriorRingPoint; j++) {
								trans.fromMapPoint(ring.getPoint(j), p1);
								if (p1.touches(p)) {
									screenX = (int) p1.getX();
									screenY = (int) p1.getY();
									geometryIndex = k;
									ringIndex = i + 1;
									nodeIndex = j;

									if (j == 0) {
										trans.fromMapPoint(ring.getPoint(1), p1);
										prevX = (int) p1.getX();
										prevY = (int) p1.getY();
										atEndpoint = true;
									} else if (j == ring.getNumPoints() - 1) {
										trans.fromMapPoint(ring.getPoint(ring
												.getNumPoints() - 2), p1);
										prevX = (int) p1.getX();
										prevY = (int) p1.getY();
										atEndpoint = true;
									} else {
										trans.fromMapPoint(ring.getPoint(j - 1),
												p1);
										prevX = (int) p1.getX();
										prevY = (int) p1.getY();
										trans.fromMapPoint(ring.getPoint(j + 1),
												p1);
										nextX = (int) p1.getX();
										nextY = (int) p1.getY();
										atEndpoint = false;
									}
									flag = true;
									break;
								}
								if (flag) {
									break;
								}
							}
							if (flag) {
								break;
							}
						}
						if (flag) {
							break;
						}
					}
					break;
				}
				// Types without a case leave flag false, so nothing is picked.
				default: {
					break;
				}
				}
			} else {
				// 响应插入新点事件
				if (editFeature != null) {
					IFeature newFeature = editFeature.clone(true, false);
					IGeometry newGeometry = newFeature.getShape();
					switch (newGeometry.getGeometryType()) {
					case 3: {
						LineString line = (LineString) newGeometry;
						if (isNearLine(selector.getX(), selector.getY(), line)) {
							insertNodeAt(selector.getX(), selector.getY(), line);
							flag = true;
						}
						break;
					}
					case 5: {
						Polygon polygon = (Polygon) newGeometry;
						LinearRing ring = (LinearRing) polygon
								.getExteriorRing();
						// The exterior ring is tried first; interior rings are tried only when it
						// was missed, stopping at the first one hit.
						if (isNearLine(selector.getX(), selector.getY(), ring)) {
							insertNodeAt(selector.getX(), selector.getY(), ring);
							flag = true;
						} else if (polygon.getNumInteriorRing() > 0) {
							int numInteriorRing = polygon.getNumInteriorRing();
							for (int i = 0; i < numInteriorRing; i++) {
								ring = (LinearRing) polygon.getInteriorRing(i);
								if (isNearLine(selector.getX(), selector.getY(),
										ring)) {
									insertNodeAt(selector.getX(), selector
											.getY(), ring);
									flag = true;
									break;
								}
							}
						}

						break;
					}
					case 10: {
						MultiPolygon multiPolygon = (MultiPolygon) newGeometry;
						int numPolygon = multiPolygon.getNumGeometries();
						for (int k = 0; k < numPolygon; k++) {
							Polygon polygon = (Polygon) multiPolygon
									.getGeometry(k);
							LinearRing ring = (LinearRing) polygon
									.getExteriorRing();
							// A hit on a polygon's exterior ring ends the search over all
							// polygons.
							if (isNearLine(selector.getX(), selector.getY(),
									ring)) {
								insertNodeAt(selector.getX(), selector.getY(),
										ring);
								flag = true;
								break;
							} else if (polygon.getNumInteriorRing() > 0) {
								int numInteriorRing = polygon
										.getNumInteriorRing();
								for (int i = 0; i < numInteriorRing; i++) {
									ring = (LinearRing) polygon
											.getInteriorRing(i);
									if (isNearLine(selector.getX(), selector
											.getY(), ring)) {
										insertNodeAt(selector.getX(), selector
												.getY(), ring);
										flag = true;
										break;
									}
								}
							}
						}
						break;
					}
					case 12: {
						MultiLineString multiLine = (MultiLineString) newGeometry;
						int numLineString = multiLine.getNumGeometries();
						for (int k = 0; k < numLineString; k++) {
							LineString line = (LineString) multiLine
									.getGeometry(k);
							if (isNearLine(selector.getX(), selector.getY(),
									line)) {
								insertNodeAt(selector.getX(), selector.getY(),
										line);
								flag = true;
								break;
							}
						}
						break;
					}
					default: {
						break;
					}
					}
					// A successful insertion is committed like a drag: the listener sees the
					// clone, updateFeature stores it, and the tool goes back to selection whether
					// or not the update succeeded.
					if (flag) {
						if (listener != null) {
							this.newFeature = newFeature;
							listener.onUpdateFeature(editFeature, shapefileLayer);
							this.newFeature = null;
						}
						boolean successed = false;
						if (shapefileLayer != null && editFeature != null) {
							successed = shapefileLayer.updateFeature(
									editFeature, newFeature, true, false);
						}
						if (successed) {
							editFeature = null;
							editFeature = newFeature;
							geometry = newGeometry;
							mapControl.refresh();
						}
						selecting = true;
						dragging = false;
						return;
					}
				}
			}
			// After a vertex hit, move mode starts a drag (the selector is turned off), and delete
			// mode removes that vertex from a clone and commits it.
			if (flag) {
				if (mode == Type_MoveNode) {
					selecting = false;
					dragging = true;
					mapControl.repaint();
					return;
				} else if (mode == Type_DeleteNode) {
					IFeature newFeature = editFeature.clone(true, false);
					IGeometry newGeometry = newFeature.getShape();
					flag = true;
					switch (newGeometry.getGeometryType()) {
					case 3: {
						LineString line = (LineString) newGeometry;
						line.removePoint(nodeIndex);
						break;
					}
					case 12: {
						MultiLineString multiLineString = (MultiLineString) newGeometry;
						LineString line = (LineString) multiLineString
								.getGeometry(geometryIndex);
						line.removePoint(nodeIndex);
						break;
					}
					case 5: {
						LinearRing ring = null;
						if (ringIndex == 0) {
							ring = (LinearRing) ((Polygon) newGeometry)
									.getExteriorRing();
						} else {
							ring = (LinearRing) ((Polygon) newGeometry)
									.getInteriorRing(ringIndex - 1);
						}
						// For a closed ring, deleting the first or last point removes index 0 and
						// copies the new first point into the last slot. A,B,C,D,A becomes
						// B,C,D,B.
						if (nodeIndex == 0 || nodeIndex == ring.getNumPoints() - 1) {
							ring.removePoint(0);
							ring.setPoint(ring.getNumPoints() - 1, new Point(ring
									.getPoint(0).getX(), ring.getPoint(0).getY()));
						} else {
							ring.removePoint(nodeIndex);
						}
						break;
					}
					case 10: {
						MultiPolygon mutilpolygon = (MultiPolygon) newGeometry;
						Polygon polygon = (Polygon) mutilpolygon
								.getGeometry(geometryIndex);
						LinearRing ring = null;
						if (ringIndex == 0) {
							ring = (LinearRing) polygon.getExteriorRing();
						} else {
							ring = (LinearRing) polygon
									.getInteriorRing(ringIndex - 1);
						}
						if (nodeIndex == 0 || nodeIndex == ring.getNumPoints() - 1) {
							ring.removePoint(0);
							ring.setPoint(ring.getNumPoints() - 1, new Point(ring
									.getPoint(0).getX(), ring.getPoint(0).getY()));
						} else {
							ring.removePoint(nodeIndex);
						}
						break;
					}
					// Point and multipoint shapes have no case here, so nothing is deleted or
					// committed.
					default: {
						flag = false;
						break;
					}
					}
					if (flag) {
						if (listener != null) {
							this.newFeature = newFeature;
							listener.onUpdateFeature(editFeature, shapefileLayer);
							this.newFeature = null;
						}
						boolean successed = false;
						if (shapefileLayer != null && editFeature != null) {
							successed = shapefileLayer.updateFeature(
									editFeature, newFeature, true, false);
						}
						if (successed) {
							editFeature = null;
							editFeature = newFeature;
							geometry = newGeometry;
							mapControl.refresh();
						}
					}
				}
				return;
			}
		}
		// Reached when the tap hit no vertex or edge, or when no feature was selected.
		if (dragging) {
			return;
		}
		if (selecting) {
			/*
			 * 处理单选事件 1、选择一个点 ，设置相关变量为选中点状态 2、选中一个线, 判断是否点击线节点，或者选择点
			 * 3、选中一个面，判断是否点击线节点，或者选择点
			 */
			editFeature = selector.getSelectedFeature();
			if (editFeature != null) {
				geometry = editFeature.getShape();// 开始选中状态
			} else {
				geometry = null;
			}
			shapefileLayer = (ShapefileLayer) selector.getSelectedLayer();
			selectedFeatures = selector.getSelectedFeatures();
			selectedLayers = selector.getSelectedLayers();
			// Without a single feature, any box-selected features become a group: each is cloned
			// for dragging, and the original shapes are flashed with their symbols.
			if (editFeature == null || shapefileLayer == null) {
				/*
				 * 处理框选的多个要素
				 */
				editFeatures.clear();
				if (selectedFeatures.size() > 0) {
					Vector geoms = new Vector();
					symbols.clear();
					int nRecordCount = selectedFeatures.size();
					for (int i = 0; i < nRecordCount; i++) {
						editFeatures.add(((IFeature) selectedFeatures.get(i))
								.clone(true, false));
						geoms.add(((IFeature) selectedFeatures.get(i)).getShape());
						symbols.add(((IFeatureLayer) selectedLayers.get(i))
								.getRenderer().getSymbolByFeature(
										(IFeature) selectedFeatures.get(i)));
					}
					mapControl.flashFeatures(geoms, symbols, 100);
					// The tool now waits in dragging state; the next press and drag moves the
					// clones, and the release commits them.
					dragging = true;
					selecting = false;
				} else
					mapControl.repaint();
				return;
			} else if (mode == Type_AddNode || mode == Type_DeleteNode) {
				// 点要素不能增删节点
				if (editFeature.getShape().getGeometryType() == 1
						|| editFeature.getShape().getGeometryType() == 8) {
					editFeature = null;
					shapefileLayer = null;
					geometry = null;
					return;
				}
			}
			geometry = editFeature.getShape();
			// A single point feature goes straight into dragging at its screen position, as in
			// setEditFeature.
			if (geometry.getGeometryType() == 1) {
				Point p2 = new Point();
				IDisplayTransformation trans = mapControl.getDisplay().getDisplayTransformation();
				trans.fromMapPoint((Point) geometry, p2);
				screenX = (int) p2.getX();
				screenY = (int) p2.getY();
				geometryIndex = 0;
				nodeIndex = -1;
				dragging = true;
				selecting = false;
			}
			mapControl.repaint();
		}
	}
}
