/*
 * Draws map features and their labels onto an Android Canvas through one shared Paint. Single
 * points are converted to screen pixels with DisplayTransformation, and whole line strings with
 * NewDisplayTransformation, which returns a float array whose first element is the vertex count
 * followed by x,y pairs. Multi-part geometries (type codes 8, 10 and 12, cast to MultiPoint,
 * MultiPolygon and MultiLineString) are drawn by recursing over their parts. Labels are placed
 * greedily: each candidate box is tested against a ScreenGrid occupancy mask, drawn only if free,
 * then marked, and placed labels are remembered per layer and feature oid so that clearGrid(dx,
 * dy, ...) can shift, redraw or drop them after a pan. setDisplayTransformation must run before
 * any labelling because it sets the device size and label metrics and creates the grid, and
 * beginDraw hands the transformation to the line helper, which the constructor does not do.
 */
package cn.braverex.gridgis.display;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.indexing.GridID;
import cn.braverex.gridgis.indexing.ScreenGrid;
import cn.braverex.gridgis.util.Image;
import cn.braverex.gridgis.util.LineStyle;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * 实现IDisplay接口的绘图类
 */
public final class Display implements IDisplay {

	/**
	 * One label already placed on screen, kept in labelCache so a later pan can move, redraw or
	 * discard it. The first constructor builds a single line anchored at left and baseline top,
	 * the second a stacked pair, and the third a label that follows a line through pathPoints.
	 * clearGrid picks its branch from the drawn flag, which only the path constructor sets to
	 * true.
	 */
	class LabelEntry {
		int left;
		int top;
		String text;
		String text2;
		int height;
		/**
		 * Set from labelDescent when the entry is made; clearGrid rebuilds the stacked box as top
		 * t - height - dy and bottom t + height - dy, the same box label() tested.
		 */
		int dy;
		int color;
		boolean drawn;// 为true表示沿线标注，使用pathPoints
		/**
		 * Holds Integer values in pairs, x then y, one pair per character cell; clearGrid
		 * overwrites them in place with the shifted positions.
		 */
		Vector pathPoints; // 按照标签顺序绘制的标签点
		/**
		 * Rotation in degrees, applied about the first cell or about each cell in turn depending
		 * on alongPath.
		 */
		double rotation;
		/**
		 * When true, clearGrid redraws character j at cell j; when false, it redraws the whole
		 * text once at the first cell.
		 */
		boolean alongPath; // 沿曲线绘制标签，每个字单独写
		LabelEntry(int left, int top, String text, int height, int color) {
			this.left = left;
			this.top = top;
			this.text = text;
			this.height = height;
			this.color = color;
			drawn = false;
		}
		LabelEntry(int left, int top, String text, String text2, int height, int dy, int color) {
			this.left = left;
			this.top = top;
			this.text = text;
			this.text2 = text2;
			this.height = height;
			this.dy = dy;
			this.color = color;
			drawn = false;
		}		
		LabelEntry(Vector pathPoints, boolean alongPath, double rotation, String text, int height, int color) {
			this.text = text;
			this.height = height;
			this.color = color;
			this.pathPoints = pathPoints;
			this.alongPath = alongPath;
			this.rotation = rotation;
			drawn = true;
		}
	}

	/**
	 * Filled by bufferLine and bufferLineAlternate. Up to 100 paths are held, then merged into one
	 * Path and drawn in a single call when the buffer fills.
	 */
	private Path[] pathBuffer = new Path[100];
	private int pathCount = 0;
	/**
	 * Stores x,y pairs for lines that reduced to one vertex. It is drawn with drawPoints once it
	 * reaches 2000 floats, which is 1000 points; flushBuffers draws whatever is left.
	 */
	private float[] pointBuffer = new float[2000];
	private int pointCount = 0;

	/**
	 * 绘图区的画布
	 */
	private Canvas canvas;
	/**
	 * Shared by every drawing method. Colour, style, stroke width, shader, shadow layer, path
	 * effect and text size are changed in place and mostly not restored, so each caller sets what
	 * it needs first.
	 */
	private Paint paint;
	/**
	 * Both the constructor and setDisplayTransformation cast the argument to
	 * DisplayTransformation, so any other IDisplayTransformation implementation raises
	 * ClassCastException there.
	 */
	private DisplayTransformation transformation;

	private int labelColor;
	private int labelShadowColor = Color.WHITE;
	/**
	 * Also serves as the side of the square cell reserved for each character of a line label.
	 */
	private int labelHeight;// textsize: pixel
	/**
	 * Spacing between characters along a line, counted in entries of the grid-cell list returned
	 * by plIndex; both label-size setters make it equal to labelHeight.
	 */
	private int labelSpacing;
	/**
	 * A quarter of labelHeight; baselines are lifted by it so descenders stay inside the reserved
	 * box.
	 */
	private int labelDescent;
	
	private int labelLocation = 0; //标注图层标注的位置，2 表示标注在点的下方

	/**
	 * Taken from the device frame's maximum x and y; clipPolylineToScreen clips against
	 * 0..deviceWidth and 0..deviceHeight.
	 */
	private int deviceWidth, deviceHeight; // 屏幕宽高

	/**
	 * The margin box is inset by half a label height and the extent box is outset by the same
	 * amount. In clearGrid, labels still inside the margins are only re-registered, labels
	 * reaching past them are redrawn, and labels wholly beyond the extent are dropped. With
	 * labelHeight 16 and width 480, the margins run 8..472 and the extent runs -8..488.
	 */
	private int marginLeft, marginTop, marginRight, marginBottom;
	private int extentLeft, extentTop, extentRight, extentBottom;
	
	/**
	 * Read once by the constructor; being static and mutable, a change affects only displays
	 * constructed afterwards.
	 */
	public static int DEFAULT_FONT_SIZE = 16;
	/**
	 * Static offsets added to the bitmap shader matrix in the SVG polygon fill. They shift the
	 * tile pattern for every instance at once.
	 */
	public static int OffsetY = 0;
	public static int OffsetX = 0;

	/**
	 * Turns a LineString into the count-prefixed screen array used by the line, polygon and buffer
	 * methods; beginDraw gives it the current transformation.
	 */
	private NewDisplayTransformation transformHelper;
	/**
	 * Reused by fillGrid for every feature, so that loop allocates no point objects.
	 */
	private IPoint tempPoint = new Point();
	
	/**
	 * Label code treats a true result from getGrid as an occupied box and marks boxes with
	 * setGrid(true, left, top, right, bottom). The grid is created by setDisplayTransformation and
	 * is null until then.
	 */
	private ScreenGrid screenGrid;
	
	/**
	 * Maps the layerKey passed to label() (boxed to Integer) to a Hashtable from feature oid to
	 * LabelEntry.
	 */
	private Hashtable labelCache = new Hashtable(); //为不同图层存放各自的标注
	
	/**
	 * Point labelling compares this against 2 only; every other value gives the right-then-left
	 * placement.
	 */
	public void setLabelLocation(int labelLocation) {
		this.labelLocation = labelLocation;
	}
 
	@Override
	public Canvas getCanvas() {
		return canvas;
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

    public Paint getPaint() {
		return paint;
	}

	/**
	 * Sets up an anti-aliased fill paint at the default text size. screenGrid, device size and
	 * label metrics stay unset until setDisplayTransformation is called.
	 */
	public Display(Canvas canvas, IDisplayTransformation transformation) {
		this.canvas = canvas;
		this.transformation = (DisplayTransformation) transformation;
		paint = new Paint(0);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(DEFAULT_FONT_SIZE);
		setLabelShadowColor(labelShadowColor);
		transformHelper = new NewDisplayTransformation();
	}

	@Override
	public void setLabelColor(int color) {
		labelColor = color;
	}

	/**
	 * Reserves grid space around each point of a point class so labels placed later keep clear of
	 * the point symbols. The gap is halved and used on every side of the point's cell; gap 10
	 * reserves a square from 5 cells before to 5 cells after in each direction.
	 */
	@Override
	public final void fillGrid(IFeatureClass ftlCalss, int gap) {

		// Only shape type 1 is handled, since each shape is then cast to IPoint.
		if (ftlCalss.getShapeType() != 1)
			return;
		int cnt = ftlCalss.getFeatureCount();
		gap /= 2;
		for (int i = 0; i < cnt; i++) {
			IFeature ftl = ftlCalss.getFeature(i);
			IPoint pt = (IPoint) ftl.getShape();
			transformation.fromMapPoint(pt, tempPoint);
			// setGrid is called as (left, top, right, bottom), so gridy is used as the horizontal
			// coordinate and gridx as the vertical one, the same as everywhere else in this class.
			GridID id = screenGrid.ptIndex(tempPoint);
			screenGrid.setGrid(true, id.gridy - gap, id.gridx - gap, id.gridy + gap, id.gridx + gap);
		}
	}

	@Override
	public final void clearGrid() {
		// Resets the occupancy mask and empties each layer's cache while keeping the per-layer
		// tables, so later label calls reuse them.
		screenGrid.clearGrid();
		Enumeration em = labelCache.elements();
		while (em.hasMoreElements()) {
			Hashtable cache = (Hashtable) em.nextElement();
			cache.clear();
		}
	}
	/**
	 * 在指定画布上标注要素类
	 * @param shadowCanvas 
	 * @param fc 
	 * @param fieldIndex 要作为标注的字段
	 * @param gap 袖珍图与文字的间隙
	 * @param textpx 文字的大小，单位像素数
	 */
	public void labelFeatureClass(Canvas shadowCanvas,IFeatureClass fc, int fieldIndex, int gap, int textpx){ 
		// Temporarily swaps in the given canvas, labelHeight and text size, runs an uncached
		// labelling pass, and then restores all three. labelDescent and labelSpacing are not
		// swapped and keep the values of the main size. The clearGrid call also empties every
		// layer cache, and fillGrid runs before label so the point positions are reserved before
		// any text is placed.
		Canvas oldCanvas = getCanvas(); 
		setCanvas(shadowCanvas);
		int oldLabelHeight = labelHeight;
		float oldTextSize = paint.getTextSize();
		labelHeight = textpx;
		paint.setTextSize(textpx);
		clearGrid();
		fillGrid(fc,gap);
		label(fc,fieldIndex, gap);
		setCanvas(oldCanvas);
		labelHeight = oldLabelHeight;
		paint.setTextSize(oldTextSize);
	}
	
	@Override
	public final void clearGrid(int dx, int dy, int width, int height) {
		// Called after the view has moved by (dx, dy). It rebuilds the occupancy mask from
		// scratch, blocks two regions computed from the offset and labelHeight, then walks every
		// cached label. Each label is shifted by the offset; those now wholly outside the extent
		// are removed, those that had reached past the margins are redrawn at the new spot, and
		// every surviving label is marked in the grid again so new labels avoid it.
		screenGrid.clearGrid();
		screenGrid.setGrid(true, dx, dy, dx + width, (int) labelHeight);
		screenGrid.setGrid(true, dx, dy, (int) labelHeight, dy + height);
		paint.setStyle(Paint.Style.FILL);
		Enumeration em = labelCache.elements();
		while (em.hasMoreElements()) {
			Hashtable cache = (Hashtable)em.nextElement();
			if (cache.isEmpty())
				continue;
			// Every entry in a layer is measured at the text size of whichever entry Hashtable
			// enumerates first, so one layer's cached labels are expected to share one height.
			paint.setTextSize(((LabelEntry)cache.elements().nextElement()).height);
			// An explicit Iterator is used because expired labels are removed with i.remove()
			// during the walk.
			for (Iterator i = cache.entrySet().iterator(); i.hasNext();)  {
				LabelEntry le = (LabelEntry)((Map.Entry)i.next()).getValue();
				if (!le.drawn) {
					int len = (int) paint.measureText(le.text);
					if (le.text2 == null) { 
						// The test uses the position before shifting. A label with left 5 and
						// marginLeft 8 reached the edge, so it is redrawn after the move; one
						// fully inside is only shifted and re-registered.
						if (le.left < marginLeft || le.top - le.height < marginTop
								|| le.left + len > marginRight || le.top > marginBottom) {
							le.left += dx;
							le.top += dy;
							int l = le.left, t = le.top;
							// Tests the shifted box against the extent. With extentRight 488, a
							// label whose left is now 500 lies fully off screen and is dropped
							// from the cache.
							if (l > extentRight || t - le.height > extentBottom 
									|| l + len < extentLeft || t < extentTop) {
								i.remove();
								continue;
							}
							// Draws a hard outline by painting the text four times, one pixel
							// left, up, down and right, in the shadow colour, then once in the
							// label colour on top.
							paint.setColor(labelShadowColor);
							canvas.drawText(le.text, l - 1, t, paint);
							canvas.drawText(le.text, l, t - 1, paint);
							canvas.drawText(le.text, l, t + 1, paint);
							canvas.drawText(le.text, l + 1, t, paint);
							paint.setColor(le.color);
							canvas.drawText(le.text, l, t, paint);
						}
						else {
							le.left += dx;
							le.top += dy;
						}
						int l = le.left, t = le.top;
						// Runs whether or not the label was redrawn, so every surviving
						// single-line label blocks its own box again.
						screenGrid.setGrid(true, l, t - le.height, l + len, t);
					}
					else {
						// A stacked label is as wide as its wider line, and its box spans
						// labelHeight + dy above the anchor and labelHeight - dy below it.
						int len2 = (int) paint.measureText(le.text2);
						int maxlen = len > len2 ? len : len2;
						if (le.left < marginLeft || le.top - le.height - le.dy < marginTop
							|| le.left + maxlen > marginRight || le.top + le.height - le.dy > marginBottom) {
							le.left += dx;
							le.top += dy;
							int l = le.left, t = le.top;
							if (l > extentRight || t - le.height - le.dy > extentBottom 
									|| l + maxlen < extentLeft || t + le.height - le.dy < extentTop) {
								i.remove();
								continue;
							}
							drawStackedLabel(le.text, le.text2, l, t, le.color, len, len2);
						}
						else {
							le.left += dx;
							le.top += dy;
						}
						int l = le.left, t = le.top;
						screenGrid.setGrid(true, l, t - le.height - le.dy, l + maxlen, t + le.height - le.dy);
					}
				}
				else {
					// withoutNeedLabel stays true only if every cell was inside the margin box
					// before the shift, and then the cells are just re-marked. allOut stays true
					// only if every shifted cell lies wholly outside the extent, and then the
					// entry is removed.
					boolean withoutNeedLabel = true;
					int cnt = le.pathPoints.size() / 2;
					boolean allOut = true;
					for (int j = 0; j < cnt; j++) {
						int x = (Integer)le.pathPoints.elementAt(2 * j);
						int y = (Integer)le.pathPoints.elementAt(2 * j + 1);
						if (x < marginLeft || y - le.height < marginTop || x + le.height > marginRight
								|| y > marginBottom)
							withoutNeedLabel = false;
						// The shifted coordinates are written back into pathPoints, boxed as
						// Integer, so the next pan starts from the new position.
						x += dx;
						y += dy;
						le.pathPoints.set(2 * j, x);
						le.pathPoints.set(2 * j + 1, y);
						if (x > extentRight || y - le.height > extentBottom 
								|| x + le.height < extentLeft || y < extentTop)
							continue;
						allOut = false;
					}
					if (allOut) {
						i.remove();
						continue;
					}
					if (withoutNeedLabel) {
						for (int j = 0; j < cnt; j++) {
							// Each cell reserves a labelHeight square around its stored point:
							// left is x - height/2 and the baseline is y + height/2.
							int l = (Integer)le.pathPoints.elementAt(2 * j) - le.height / 2;
							int t = (Integer)le.pathPoints.elementAt(2 * j + 1) + le.height / 2;
							screenGrid.setGrid(true, l, t - le.height, l + le.height, t);
						}
					}
					else {
						for (int j = 0; j < cnt; j++) {
							int l = (Integer)le.pathPoints.elementAt(2 * j) - le.height / 2;
							int t = (Integer)le.pathPoints.elementAt(2 * j + 1) + le.height / 2;
							// One character per cell: substring j..j+1 is drawn rotated about cell
							// j's centre, with save and restore so the rotation does not carry
							// over to the next character.
							if (le.alongPath) {
									canvas.save();
									canvas.rotate((float) le.rotation, (Integer)le.pathPoints.elementAt(2 * j),
											(Integer)le.pathPoints.elementAt(2 * j + 1));
									paint.setColor(labelShadowColor);
									canvas.drawText(le.text, j, j + 1, l - 1, t, paint);
									canvas.drawText(le.text, j, j + 1, l, t - 1, paint);
									canvas.drawText(le.text, j, j + 1, l, t + 1, paint);
									canvas.drawText(le.text, j, j + 1, l + 1, t, paint);
									paint.setColor(le.color);
									canvas.drawText(le.text, j, j + 1, l, t, paint);
									canvas.restore();
							}
							screenGrid.setGrid(true, l, t - le.height, l + le.height, t);
						}
						// Text containing Latin letters or digits is drawn as one string, rotated
						// about the first cell.
						if (!le.alongPath) {
							int l = (Integer)le.pathPoints.elementAt(0) - le.height / 2;
							int t = (Integer)le.pathPoints.elementAt(1) + le.height / 2;
							canvas.save();
							canvas.rotate((float) le.rotation, (Integer)le.pathPoints.elementAt(0),
									(Integer)le.pathPoints.elementAt(1));
							paint.setColor(labelShadowColor);
							canvas.drawText(le.text, l - 1, t, paint);
							canvas.drawText(le.text, l, t - 1, paint);
							canvas.drawText(le.text, l, t + 1, paint);
							canvas.drawText(le.text, l + 1, t, paint);
							paint.setColor(le.color);
							canvas.drawText(le.text, l, t, paint);
							canvas.restore();
						}
					}
				}
			}
		}
	}
	/**
	 * 对单个点作标注
	 * @param feature 
	 * @param fieldIndex
	 */
	@Override
	public void labelFeature(IFeature feature, int fieldIndex){
		// Labels one feature at a single anchor without reading or writing labelCache, so a
		// feature labelled here is tried again on every pass. A fieldIndex of -1 takes the feature
		// name instead of a field value. An empty or null value, or a null shape, draws nothing.
		String value = fieldIndex == -1 ? feature.getName() : feature.getValue(fieldIndex);
		IGeometry shape = feature.getShape();
		if (value == null || value.length() == 0 || shape == null)
			return;
		// Anchored on the first part: a point, the middle vertex of a line, else its box's centre.
		switch (shape.getGeometryType()) {
			// Only the first part of a multi-part shape is used; any other geometry code leaves
			// the shape unchanged.
			case 8: shape = ((MultiPoint) shape).getGeometry(0); break;
			case 10: shape = ((MultiPolygon) shape).getGeometry(0); break;
			case 12: shape = ((MultiLineString) shape).getGeometry(0); break;
		}
		IPoint pt;
		if (shape instanceof IPoint)
			pt = (IPoint) shape;
		else if (shape instanceof LineString)
			pt = ((LineString) shape).getPoint(((LineString) shape).getNumPoints() / 2);
		else {
			// The envelope is recalculated before it is read, so the box reflects the current
			// vertices.
			shape.recalcEnvelope();
			IEnvelope e = shape.getEnvelope();
			pt = new Point((e.getXMin() + e.getXMax()) / 2, (e.getYMin() + e.getYMax()) / 2);
		}
		IPoint pmap = new Point();
		transformation.fromMapPoint(pt, pmap);
		paint.setStyle(Paint.Style.FILL);
		int len = (int) paint.measureText(value);
		// The text is centred horizontally on the anchor, and the baseline sits (height -
		// descent)/2 below it so the text is centred vertically. With height 16, descent 4 and y
		// 200, the baseline is 206 and the tested box runs 190..206.
		int l = (int) pmap.getX() - len / 2;
		int t = (int) pmap.getY() + (labelHeight - labelDescent) / 2;
		if (!screenGrid.getGrid(l, t - labelHeight, l + len, t)) {
			drawShadowText(value, l, t, labelColor);
			screenGrid.setGrid(true, l, t - labelHeight, l + len, t);
		}
	}

	// 带阴影绘制单行文字
	private void drawShadowText(String text, int left, int top, int color) {
		// Gives a soft shadow of radius 3 offset by (3, 3) in the shadow colour. Clearing the
		// shadow layer afterwards stops it applying to whatever the paint draws next.
		paint.setShadowLayer(3, 3, 3, labelShadowColor);
		paint.setColor(color);
		canvas.drawText(text, left, top, paint);
		paint.setShadowLayer(0, 0, 0, 0);
	}
	
    /**
     * Draws value over value2 with a one-pixel divider between them; the wider line starts at left
     * and the narrower one is centred under or over it. With top 100, labelHeight 16 and descent
     * 4, the first baseline is 96, the divider is at y 100 and the second baseline is 100 + 12 + 4
     * = 116.
     */
    private void drawStackedLabel(String text, String text2, int left,
			                      int top, int color, int len, int len2) {
		int t = top, l;
		// If the first line is 60 px wide and the second 40, the second starts at left + (60 -
		// 40)/2 = left + 10.
		if (len > len2) {
			t -= labelDescent;
			paint.setColor(labelShadowColor);
			canvas.drawText(text, left - 1, t, paint);
			canvas.drawText(text, left, t - 1, paint);
			canvas.drawText(text, left, t + 1, paint);
			canvas.drawText(text, left + 1, t, paint);
			paint.setColor(color);
			canvas.drawText(text, left, t, paint);
			t += labelDescent;
			// The stroke width is set to 1 for the divider, which spans the wider line; the paint
			// keeps width 1 afterwards.
			paint.setStrokeWidth(1);
			canvas.drawLine(left, t, left + len, t, paint);
			t += labelHeight - labelDescent + 4;
			l = left + (len - len2) / 2;
			paint.setColor(labelShadowColor);
			canvas.drawText(text2, l - 1, t, paint);
			canvas.drawText(text2, l, t - 1, paint);
			canvas.drawText(text2, l, t + 1, paint);
			canvas.drawText(text2, l + 1, t, paint);
			paint.setColor(color);
			canvas.drawText(text2, l, t, paint);
		}
		else {
			t -= labelDescent;
			l = left + (len2 - len) / 2;
			paint.setColor(labelShadowColor);
			canvas.drawText(text, l - 1, t, paint);
			canvas.drawText(text, l, t - 1, paint);
			canvas.drawText(text, l, t + 1, paint);
			canvas.drawText(text, l + 1, t, paint);
			paint.setColor(color);
			canvas.drawText(text, l, t, paint);
			t += labelDescent;
			paint.setStrokeWidth(1);
			canvas.drawLine(left, t, left + len2, t, paint);
			t += labelHeight - labelDescent + 4;
			paint.setColor(labelShadowColor);
			canvas.drawText(text2, left - 1, t, paint);
			canvas.drawText(text2, left, t - 1, paint);
			canvas.drawText(text2, left, t + 1, paint);
			canvas.drawText(text2, left + 1, t, paint);
			paint.setColor(color);
			canvas.drawText(text2, left, t, paint);
		}
	}

	/**
	 * 标注在画完图以后处理，基于屏蔽网格的方式来防止标注的重叠，
	 * 已标注的要素按图层缓存
	 * 
	 * @param ftlCalss
	 */
	@Override
	public void label(IFeatureClass ftlCalss, final int fieldIndex,
			final int gap, int layerKey) {		
		// Returns without drawing when the class is null or fieldIndex is past the field count; -1
		// selects each feature's name.
		if (ftlCalss == null || !(fieldIndex == -1 || fieldIndex < ftlCalss.getFields().length))
			return;
		// The per-layer cache is created on first use. Features already in it are skipped, so a
		// feature drawn since the last clearGrid() is not drawn again by this method;
		// clearGrid(dx, dy, ...) redraws it instead.
		Hashtable cache = (Hashtable)labelCache.get(layerKey);
		if (cache == null) {
			cache = new Hashtable();
			labelCache.put(layerKey, cache);
		}
		IFeature ftl;
		String value;
		IPoint pt, pmap = new Point();
		// Any exception in the pass, such as a ClassCastException from an unexpected shape, is
		// printed and ends the pass. Labels drawn and cached before it stay.
		try { 
		paint.setColor(labelColor);
		paint.setStyle(Paint.Style.FILL);
		// Shape type 1 is labelled beside points, 3 along lines and 5 inside polygons; 0 and any
		// other code draw nothing.
		switch (ftlCalss.getShapeType()) {
			case 0:
				break;
			case 1:
				int cnt = ftlCalss.getFeatureCount();
				// Half the gap separates the point from the nearest edge of its label.
				final int gap2 = gap / 2;
				for (int i = 0; i < cnt; i++) {
					ftl = ftlCalss.getFeature(i);
					if (fieldIndex == -1)
						value = ftl.getName();
					else
						value = ftl.getValue(fieldIndex);
					if (value == null || value.length() == 0)
						continue;
					if (cache.get(ftl.getOid()) != null)
						continue;
					pt = (IPoint) ftl.getShape();
					transformation.fromMapPoint(pt, pmap);
					String value2 = ftl.getName2();
					int len = (int) paint.measureText(value);
					// Placement below the point applies only to single-line labels; a stacked
					// label goes through the right-then-left placement even when labelLocation is
					// 2.
					if (labelLocation == 2 && value2 == null) {
						int l = ((int) pmap.getX()) - len / 2;
						// The baseline is labelHeight + gap/2 below the point, so the box top sits
						// gap/2 below it. With y 100, height 16 and gap 10, the baseline is 121
						// and the box runs 105..121.
						int t = ((int) pmap.getY()) + labelHeight + gap2;
						if (!screenGrid.getGrid(l, t - labelHeight, l + len, t)) {
							paint.setColor(labelShadowColor);
							canvas.drawText(value, l - 1, t, paint);
							canvas.drawText(value, l, t - 1, paint);
							canvas.drawText(value, l, t + 1, paint);
							canvas.drawText(value, l + 1, t, paint);
							paint.setColor(labelColor);
							canvas.drawText(value, l, t, paint);
							screenGrid.setGrid(true, l, t - labelHeight, l + len, t);
							cache.put(ftl.getOid(), new LabelEntry(l, t, value, labelHeight, labelColor));
						}
					}
					else {
						// The first try puts the label's left edge gap/2 to the right of the
						// point; on success, continue skips the left-side try.
						int l = ((int) pmap.getX()) + gap2;
						int t = ((int) pmap.getY());
						if (value2 == null) {
							t += (labelHeight - labelDescent) / 2;
							if (!screenGrid.getGrid(l, t - labelHeight, l + len, t)) {
								drawShadowText(value, l, t, labelColor);
								screenGrid.setGrid(true, l, t - labelHeight, l + len, t);
								cache.put(ftl.getOid(), new LabelEntry(l, t, value, labelHeight, labelColor));
								continue;
							}
						}
						else {
							int len2 = (int) paint.measureText(value2);
							int maxlen = len > len2 ? len : len2;
							// The stacked box runs from labelHeight + labelDescent above the
							// anchor to labelHeight - labelDescent below it. With y 100, height 16
							// and descent 4, that is 80..112.
							if (!screenGrid.getGrid(l, t - labelHeight - labelDescent, l + maxlen, t + labelHeight - labelDescent)) {
								drawStackedLabel(value, value2, l, t, labelColor, len, len2);
								screenGrid.setGrid(true, l, t - labelHeight - labelDescent, l + maxlen, t + labelHeight - labelDescent);
								cache.put(ftl.getOid(), new LabelEntry(l, t, value, value2, labelHeight, labelDescent, labelColor));
								continue;
							}
						}
						// Reached only when the right side was blocked. The label's right edge
						// then ends gap/2 left of the point. If this side is blocked too, nothing
						// is drawn or cached, so the feature is tried again on the next pass.
						if (value2 == null) {
							l = ((int) pmap.getX()) - gap2 - len;
							t = (int) pmap.getY();
							t += (labelHeight - labelDescent) / 2;
							if (!screenGrid.getGrid(l, t - labelHeight, l + len, t)) {
								drawShadowText(value, l, t, labelColor);
								screenGrid.setGrid(true, l, t - labelHeight, l + len, t);
								cache.put(ftl.getOid(), new LabelEntry(l, t, value, labelHeight, labelColor));
							}
						}
						else {
							int len2 = (int) paint.measureText(value2);
							int maxlen = len > len2 ? len : len2;
							l = ((int) pmap.getX()) - gap2 - maxlen;
							t = (int) pmap.getY();
							if (!screenGrid.getGrid(l, t - labelHeight - labelDescent, l + maxlen, t + labelHeight - labelDescent)) {
								drawStackedLabel(value, value2, l, t, labelColor, len, len2);
								screenGrid.setGrid(true, l, t - labelHeight - labelDescent, l + maxlen, t + labelHeight - labelDescent);
								cache.put(ftl.getOid(), new LabelEntry(l, t, value, value2, labelHeight, labelDescent, labelColor));
							}
						}
					}
				}
				break;
			case 3:
				cnt = ftlCalss.getFeatureCount();
				for (int i = 0; i < cnt; i++) {
					ftl = ftlCalss.getFeature(i);
					if (fieldIndex == -1)
						value = ftl.getName();
					else
						value = ftl.getValue(fieldIndex);
					if (value == null || value.length() == 0)
						continue;
					// Multi-line strings are handed to labelFeature, which labels the middle
					// vertex of their first part and does not cache the result.
					if (ftl.getShape().getGeometryType() == 12) {
						labelFeature(ftl, fieldIndex);
						continue;
					}
					if (cache.get(ftl.getOid()) != null)
						continue;
					LineString line = (LineString) ftl.getShape();
					// Element 0 of the screen array is the vertex count; lines with fewer than two
					// vertices get no label.
					float[] shapePoints = transformHelper.toScreenPoints(line);
				
					int count = (int) shapePoints[0];
					if (count < 2)
						continue;
					int valueLen = value.length();
					

					// Each visible piece of the clipped line is labelled on its own, so a line
					// leaving and re-entering the screen can get one label per piece. Each success
					// is stored under the same oid and replaces the previous entry.
					Vector lineVec = clipPolylineToScreen(shapePoints);
					for (int index = 0; index < lineVec.size(); index++) {
						valueLen = value.length();
						Vector plineIndex = (Vector) lineVec.elementAt(index);
						// A piece must span more than one spacing step per character: a
						// 3-character label with spacing 16 needs more than 48 nodes. The same
						// test is repeated on the cell list itself.
						int nodeCount = screenGrid.getPlIndexNodeCount(plineIndex);
						if (nodeCount <= valueLen * labelSpacing)
							continue;
						Vector pl = screenGrid.plIndex(plineIndex);

						if (pl == null || pl.size() <= 0)
							continue;
						if (pl.size() <= value.length() * labelSpacing)
							continue;

						double angle;
						boolean needRotate;
						int x, y;
						// If any character is an ASCII letter or digit, the text is later drawn as
						// one rotated string at the first cell instead of one character per cell.
						boolean bExistsEnLabel = false;

						char[] valueChar = value.toCharArray();
						for (int j = 0; j < valueLen; j++) {
							char chari = valueChar[j];
							if ('a' <= chari && chari <= 'z')
								bExistsEnLabel = true;
							else if ('A' <= chari && chari <= 'Z')
								bExistsEnLabel = true;
							else if ('0' <= chari && chari <= '9')
								bExistsEnLabel = true;
							if (bExistsEnLabel)
								break;
						}
						// Collects the cells accepted for the characters. A single blocked cell
						// sets contain and abandons the whole piece.
						Vector valGrdPt = new Vector(value.length());
						boolean contain = false;
						int gridXMin = 0, gridXMax = 0;
						GridID beginPt = (GridID) pl.elementAt(0);
						GridID endPt = (GridID) pl.elementAt(pl.size() - 1);
						// Compares the spread of gridy with the spread of gridx between the first
						// and last cell to choose the axis. The branch then walks the list in
						// whichever direction makes the chosen coordinate increase. Every walk
						// starts near the middle of the list and steps labelSpacing entries, so
						// the characters sit centred on the piece.
						if (Math.abs(endPt.gridy - beginPt.gridy) > Math.abs(endPt.gridx - beginPt.gridx))// 竖直放置
						{
							if (beginPt.gridy > endPt.gridy) // 自下至上绘制
							{
								// With 50 cells, 3 characters and spacing 16, a backward walk
								// starts at 25 + 16 = 41 and visits 41, 25 and 9, while a forward
								// walk starts at 9 and visits 9, 25 and 41.
								gridXMax = pl.size() / 2 + (int) ((valueLen - 1)/ 2.0f * labelSpacing);
								for (int k = gridXMax; k >= 0; k -= labelSpacing) {
									// The pre-decrement stops the walk after value.length() cells;
									// the loop bounds also stop it at either end of the list.
									if (--valueLen < 0)
										break;
									GridID testPt = (GridID) pl.elementAt(k);
									// Tests a labelHeight square centred on the cell; gridy and
									// gridx here already hold the square's left edge and baseline.
									int gridy = testPt.gridy - labelHeight / 2, gridx = testPt.gridx + labelHeight / 2;
									if (screenGrid.getGrid(gridy,										
											gridx - labelHeight,
											gridy + labelHeight, gridx)) {
										contain = true;
										break;
									} else
										valGrdPt.addElement(testPt);
								}
							} else							// 自上至下绘制
							{
								gridXMin = pl.size() / 2 - (int) ((value.length() - 1) / 2.0f
										* labelSpacing);
								for (int k = gridXMin; k < pl.size(); k += labelSpacing) {
									if (--valueLen < 0)
										break;
									GridID testPt = (GridID) pl.elementAt(k);
									int gridy = testPt.gridy - labelHeight / 2, gridx = testPt.gridx + labelHeight / 2;
									if (screenGrid.getGrid(gridy,										
											gridx - labelHeight,
											gridy + labelHeight, gridx)) {
										contain = true;
										break;
									} else
										valGrdPt.addElement(testPt);
								}
							}
						}
						else					// 水平方向放置
						{
							if (beginPt.gridx > endPt.gridx) // 从后至前绘制
							{
								gridXMax = pl.size() / 2 + (int) ((value.length() - 1)
										/ 2.0f * labelSpacing);
						
								for (int k = gridXMax; k >= 0; k -= labelSpacing) {
									if (--valueLen < 0)
										break;
									GridID testPt = (GridID) pl.elementAt(k);
									int gridy = testPt.gridy - labelHeight / 2, gridx = testPt.gridx + labelHeight / 2;
									if (screenGrid.getGrid(gridy,										
											gridx - labelHeight,
											gridy + labelHeight, gridx)) {
										contain = true;
										break;
									} else
										valGrdPt.addElement(testPt);
								}
							}
							else											// 从前至后绘制
							{
								gridXMin = pl.size() / 2 - (int) ((value.length() - 1) / 2.0f
										* labelSpacing);
								
								for (int k = gridXMin; k < pl.size(); k += labelSpacing) {
									if (--valueLen < 0)
										break;
									GridID testPt = (GridID) pl.elementAt(k);
									int gridy = testPt.gridy - labelHeight / 2, gridx = testPt.gridx + labelHeight / 2;
									if (screenGrid.getGrid(gridy,										
											gridx - labelHeight,
											gridy + labelHeight, gridx)) {
										contain = true;
										break;
									} else
										valGrdPt.addElement(testPt);
								}
							}
						}
						// From here on, valueLen is the number of accepted cells. If the walk ran
						// off the list early, only that many characters are drawn.
						if (contain || (valueLen = valGrdPt.size()) == 0)
							continue;
						Vector lblLinePoints = new Vector();
						beginPt = (GridID) valGrdPt.get(0);
						endPt = (GridID) valGrdPt.get(valueLen - 1);
						// The angle in degrees from the first to the last accepted cell is
						// atan(Δgridx / Δgridy). Cells (100, 200) and (148, 248) give atan(1) =
						// 45°. Equal gridy values divide a double by zero, which gives infinity
						// and an angle of ±90°.
						angle = Math.atan((double) (endPt.gridx - beginPt.gridx) / (endPt.gridy - beginPt.gridy)) / Math.PI * 180;
						needRotate = angle != 0.0;
						
						// Reverses the cell order in this one configuration so that character k
						// goes to entry k of the reversed list. The single & evaluates both sides
						// but gives the same result as &&.
						if (beginPt.gridy > endPt.gridy & beginPt.gridx < endPt.gridx)
					        Collections.reverse(valGrdPt);
					
						for (int k = 0; k < valueLen; k++) {
							GridID testPt = (GridID) valGrdPt.elementAt(k);
							x = testPt.gridy - labelHeight / 2;
							y = testPt.gridx + labelHeight / 2;
							String chr = value.substring(k, k + 1);
							// Only text without Latin letters or digits is drawn per character,
							// each rotated about its own cell.
							if (!bExistsEnLabel) {
								if (needRotate) {
									canvas.save();
									canvas.rotate((float) angle, testPt.gridy,
											testPt.gridx);
								}

								paint.setShadowLayer(3, 3, 3, labelShadowColor); 
								paint.setColor(labelColor);
									canvas.drawText(chr, x, y, paint);
								paint.setShadowLayer(0, 0, 0, 0); 

								if (needRotate) {
									canvas.restore();
								}
							}
							// Every accepted cell is marked, whether its character was drawn here
							// or the whole string is drawn later.
							screenGrid.setGrid(true, x, y - labelHeight, x
									+ labelHeight, y);
							// Stores the cell's gridy then gridx as boxed Integers, the pairs that
							// clearGrid later reads and shifts.
							lblLinePoints.addElement((int) testPt.gridy);
							lblLinePoints.addElement((int) testPt.gridx);
						}
						// The entry records alongPath as the opposite of bExistsEnLabel, so
						// clearGrid redraws the label the same way it was drawn here.
						cache.put(ftl.getOid(), new LabelEntry(lblLinePoints,
								!bExistsEnLabel, angle, value, labelHeight,
								labelColor));
						if (bExistsEnLabel) {
							// The whole string starts half a cell left of and below the first
							// cell's centre, the same offset each single character uses.
							x = ((GridID) valGrdPt.elementAt(0)).gridy - (labelHeight / 2);
							y = (((GridID) valGrdPt.elementAt(0)).gridx) + (labelHeight / 2);
							String enLine = value;
							if (needRotate) {
								canvas.save();
								canvas.rotate((float) angle,
										((GridID) valGrdPt.elementAt(0)).gridy,
										((GridID) valGrdPt.elementAt(0)).gridx);
							}

							paint.setShadowLayer(3, 3, 3, labelShadowColor); 
							paint.setColor(labelColor);
								canvas.drawText(enLine, x, y,paint); 
							paint.setShadowLayer(0, 0, 0, 0); 
							if (needRotate) {
								canvas.restore();
							}
						}
						valGrdPt.removeAllElements();
					}
				}
				break;
			case 5:
				cnt = ftlCalss.getFeatureCount();
				for (int i = 0; i < cnt; i++) {
					ftl = ftlCalss.getFeature(i);
					if (fieldIndex == -1)
						value = ftl.getName();
					else
						value = ftl.getValue(fieldIndex);
					if (value == null || value.length() == 0)
						continue;
					if (cache.get(ftl.getOid()) != null)
						continue;
					ftl.getExtent();
					Polygon[] polygons;
					int numofPolygon = 1;
					// A plain polygon (code 5) is labelled once. Otherwise the shape is cast to
					// MultiPolygon and each part gets its own attempt; the cache keeps the entry
					// of the last part placed for that oid.
					if (ftl.getShape().getGeometryType() != 5) {
						MultiPolygon mPolygon = (MultiPolygon) ftl.getShape();
						numofPolygon = mPolygon.getNumGeometries();
						polygons = new Polygon[numofPolygon];
						for (int j = 0; j < numofPolygon; j++)
							polygons[j] = (Polygon) mPolygon.getGeometry(j);
					} else {
						polygons = new Polygon[1];
						polygons[0] = (Polygon) ftl.getShape();
					}
					IPoint curPt = new Point();
					Point ptCurPt = new Point();
					Polygon pn;
					for (int index = 0; index < numofPolygon; index++) {
						pn = polygons[index];
						pn.recalcEnvelope();
						boolean gotIt;
						gotIt = false;
						// 先准备从中间水平线上取中点
						double horY = (pn.getEnvelope().getYMin() + pn.getEnvelope().getYMax())
								/ 2;
						// Four ways of finding an inside point are tried in order: clipping to the
						// horizontal midline, clipping to the vertical midline, then a
						// segment-intersection test against each midline. The first three accept
						// exactly two crossings and the last accepts two or more, using the first
						// two. The midpoint of the pair becomes the anchor, and a part where all
						// four fail is skipped.
						Vector intersect1 = new Vector();
						clipEdgesToHorizontal(horY, pn, intersect1);
						// With exactly two crossings, the stretch of midline between them lies
						// inside the exterior ring, so their midpoint does too; interior rings are
						// not consulted.
						if (intersect1.size() == 2) {
							gotIt = true;
							IPoint pnt1 = (IPoint) intersect1.elementAt(0);
							IPoint pnt2 = (IPoint) intersect1.elementAt(1);
							curPt.setX((pnt1.getX() + pnt2.getX()) / 2);
							curPt.setY(pnt1.getY());
						}
						// 先准备从中间垂直线上取中点
						if (!gotIt) {
							intersect1.clear();
							double verX = (pn.getEnvelope().getXMin() + pn.getEnvelope().getXMax())
									/ 2;
							clipEdgesToVertical(verX, pn, intersect1);
							if (intersect1.size() == 2) {
								gotIt = true;
								IPoint pnt1 = (IPoint) intersect1.elementAt(0);
								IPoint pnt2 = (IPoint) intersect1.elementAt(1);
								curPt.setX(pnt1.getX());
								curPt.setY((pnt1.getY() + pnt2.getY()) / 2);
							}
						}

						if (!gotIt) {
							// 从中间使水平线去切该多边形
							intersect1.clear();
							collectHorizontalCrossings(horY, pn, intersect1);
							if (intersect1.size() == 2) {
								gotIt = true;
								IPoint pnt1 = (IPoint) intersect1.elementAt(0);
								IPoint pnt2 = (IPoint) intersect1.elementAt(1);
								curPt.setX((pnt1.getX() + pnt2.getX()) / 2);
								curPt.setY(pnt1.getY());
							}
						}
						if (!gotIt && intersect1.size() != 2) {
							intersect1.clear();
							double verX = (pn.getEnvelope().getXMin() + pn.getEnvelope().getXMax())
									/ 2;
							collectVerticalCrossings(verX, pn, intersect1);
							if (intersect1.size() > 1) {
								IPoint pnt1 = (IPoint) intersect1.elementAt(0);
								IPoint pnt2 = (IPoint) intersect1.elementAt(1);
								curPt.setX(pnt1.getX());
								curPt.setY((pnt1.getY() + pnt2.getY()) / 2);
							} else
								continue;
						}
					
						// The anchor goes through the grid index, and its gridy becomes the centre
						// x of the text and its gridx the y before the baseline shift.
						transformation.fromMapPoint(curPt, ptCurPt);
						GridID id = screenGrid.ptIndex(ptCurPt);
						String value2 = ftl.getName2();
						int l = id.gridy - (int) paint.measureText(value) / 2;
						int t = (int) id.gridx;
						int len = (int) paint.measureText(value);
						if (value2 == null) {
							t += (labelHeight - labelDescent) / 2;
							if (!screenGrid.getGrid(l, t - labelHeight, l + len, t)) {
								drawShadowText(value, l, t, labelColor);
								screenGrid.setGrid(true, l, t - labelHeight, l + len, t);
								cache.put(ftl.getOid(), new LabelEntry(l, t, value, labelHeight, labelColor));
							}
						}
						else {
							int len2 = (int) paint.measureText(value2);
							int maxlen = len > len2 ? len : len2;
							if (!screenGrid.getGrid(l, t - labelHeight - labelDescent, l + maxlen, t + labelHeight - labelDescent)) {
								drawStackedLabel(value, value2, l, t, labelColor, len, len2);
								screenGrid.setGrid(true, l, t - labelHeight - labelDescent, l + maxlen, t + labelHeight - labelDescent);
								cache.put(ftl.getOid(), new LabelEntry(l, t, value, value2, labelHeight, labelDescent, labelColor));
							}
						}
					}
				}

		}
		} catch (Exception e) {
		    e.printStackTrace();	
		} 
	}

	/**
	 * 标注要素类，不缓存标注结果
	 * 
	 * @param ftlCalss
	 * @param fieldIndex
	 * @param gap
	 */
	@Override
	public void label(IFeatureClass ftlCalss, final int fieldIndex, final int gap) {
		// Does the same placement as the cached overload but never reads or writes labelCache, so
		// every feature is tried on each call; labelFeatureClass relies on this. Per-character
		// line labels get the four-offset outline instead of a blurred shadow.
		if (ftlCalss == null || !(fieldIndex == -1 || fieldIndex < ftlCalss.getFields().length))
			return;
		IFeature ftl;
		String value;
		IPoint pt, pmap = new Point();
		try { 
		paint.setColor(labelColor);
		paint.setStyle(Paint.Style.FILL);
		switch (ftlCalss.getShapeType()) {
			case 0:
				break;
			case 1:
				int cnt = ftlCalss.getFeatureCount();
				final int gap2 = gap / 2;
				for (int i = 0; i < cnt; i++) {
					ftl = ftlCalss.getFeature(i);
					if (fieldIndex == -1)
						value = ftl.getName();
					else
						value = ftl.getValue(fieldIndex);
					if (value == null || value.length() == 0)
						continue;
					pt = (IPoint) ftl.getShape();
					transformation.fromMapPoint(pt, pmap);
					screenGrid.ptIndex(pmap);
					String value2 = ftl.getName2();
					int len = (int) paint.measureText(value);
					int l = ((int) pmap.getX()) + gap2;
					int t = ((int) pmap.getY());
					// With labelLocation 2, every point label goes below the point, and only value
					// is drawn even when the feature has a second name.
					if (labelLocation == 2) {
						l = ((int) pmap.getX()) - len / 2;
						t += labelHeight + gap2;
						if (!screenGrid.getGrid(l, t - labelHeight, l + len, t)) {
							paint.setColor(labelShadowColor);
							canvas.drawText(value, l - 1, t, paint);
							canvas.drawText(value, l, t - 1, paint);
							canvas.drawText(value, l, t + 1, paint);
							canvas.drawText(value, l + 1, t, paint);
							paint.setColor(labelColor);
							canvas.drawText(value, l, t, paint);
							screenGrid.setGrid(true, l, t - labelHeight, l + len, t);
						}						
					}
					else {
						l = ((int) pmap.getX()) + gap2;
						t = ((int) pmap.getY());
						if (value2 == null) {
							t += (labelHeight - labelDescent) / 2;
							// On success, continue skips the left-side attempt; both sides blocked
							// means no label for this feature in this call.
							if (!screenGrid.getGrid(l, t - labelHeight, l + len, t)) {
								drawShadowText(value, l, t, labelColor);
								screenGrid.setGrid(true, l, t - labelHeight, l + len, t);
								continue;
							}
						}
						else {
							int len2 = (int) paint.measureText(value2);
							int maxlen = len > len2 ? len : len2;
							if (!screenGrid.getGrid(l, t - labelHeight - labelDescent, l + maxlen, t + labelHeight - labelDescent)) {
								drawStackedLabel(value, value2, l, t, labelColor, len, len2);
								screenGrid.setGrid(true, l, t - labelHeight - labelDescent, l + maxlen, t + labelHeight - labelDescent);
								continue;
							}
						}
						if (value2 == null) {
							l = ((int) pmap.getX()) - gap2 - len;
							t = (int) pmap.getY();
							t += (labelHeight - labelDescent) / 2;
							if (!screenGrid.getGrid(l, t - labelHeight, l + len, t)) {
								drawShadowText(value, l, t, labelColor);
								screenGrid.setGrid(true, l, t - labelHeight, l + len, t);
							}
						}
						else {
							int len2 = (int) paint.measureText(value2);
							int maxlen = len > len2 ? len : len2;
							l = ((int) pmap.getX()) - gap2 - maxlen;
							t = (int) pmap.getY();
							if (!screenGrid.getGrid(l, t - labelHeight - labelDescent, l + maxlen, t + labelHeight - labelDescent)) {
								drawStackedLabel(value, value2, l, t, labelColor, len, len2);
								screenGrid.setGrid(true, l, t - labelHeight - labelDescent, l + maxlen, t + labelHeight - labelDescent);
							}
						}
					}
				}
				break;
			case 3:
				cnt = ftlCalss.getFeatureCount();
				for (int i = 0; i < cnt; i++) {
					ftl = ftlCalss.getFeature(i);
					if (fieldIndex == -1)
						value = ftl.getName();
					else
						value = ftl.getValue(fieldIndex);
					if (value == null || value.length() == 0)
						continue;
					// As in the cached pass, multi-line strings go to labelFeature, which labels
					// the middle vertex of their first part.
					if (ftl.getShape().getGeometryType() == 12) {
						labelFeature(ftl, fieldIndex);
						continue;
					}
					LineString line = (LineString) ftl.getShape();
					float[] shapePoints = transformHelper.toScreenPoints(line);
					int count = (int) shapePoints[0];
					if (count < 2)
						continue;
					int valueLen = value.length();
					

					// Clipping, length checks, cell walk and angle follow the cached pass; the
					// difference is that nothing is recorded for later pans.
					Vector lineVec = clipPolylineToScreen(shapePoints);
					for (int index = 0; index < lineVec.size(); index++) {
						valueLen = value.length();
						Vector plineIndex = (Vector) lineVec.elementAt(index);
						int nodeCount = screenGrid.getPlIndexNodeCount(plineIndex);
						if (nodeCount <= valueLen * labelSpacing)
							continue;
						Vector pl = screenGrid.plIndex(plineIndex);

						if (pl == null || pl.size() <= 0)
							continue;
						if (pl.size() <= value.length() * labelSpacing)
							continue;

						double angle;
						boolean needRotate;
						int x, y;
						boolean bExistsEnLabel = false;

						char[] valueChar = value.toCharArray();
						for (int j = 0; j < valueLen; j++) {
							char chari = valueChar[j];
							if ('a' <= chari && chari <= 'z')
								bExistsEnLabel = true;
							else if ('A' <= chari && chari <= 'Z')
								bExistsEnLabel = true;
							else if ('0' <= chari && chari <= '9')
								bExistsEnLabel = true;
							if (bExistsEnLabel)
								break;
						}
						Vector valGrdPt = new Vector(value.length());
						boolean contain = false;
						int gridXMin = 0, gridXMax = 0;
						GridID beginPt = (GridID) pl.elementAt(0);
						GridID endPt = (GridID) pl.elementAt(pl.size() - 1);
						if (Math.abs(endPt.gridy - beginPt.gridy) > Math.abs(endPt.gridx - beginPt.gridx))// 竖直放置
						{
							if (beginPt.gridy > endPt.gridy) // 自下至上绘制
							{
								gridXMax = pl.size() / 2 + (int) ((valueLen - 1) / 2.0f * labelSpacing);
								for (int k = gridXMax; k >= 0; k -= labelSpacing) {
									if (--valueLen < 0)
										break;
									GridID testPt = (GridID) pl.elementAt(k);
									int gridy = testPt.gridy - labelHeight / 2, gridx = testPt.gridx + labelHeight / 2;
									if (screenGrid.getGrid(gridy, gridx - labelHeight, gridy+ labelHeight, gridx)) {
										contain = true;
										break;
									} else
										valGrdPt.addElement(testPt);
								}
							} else							// 自上至下绘制
							{
								gridXMin = pl.size() / 2 - (int) ((value.length() - 1) / 2.0f* labelSpacing);
								for (int k = gridXMin; k < pl.size(); k += labelSpacing) {
									if (--valueLen < 0)
										break;
									GridID testPt = (GridID) pl.elementAt(k);
									int gridy = testPt.gridy - labelHeight / 2, gridx = testPt.gridx + labelHeight / 2;
									if (screenGrid.getGrid(gridy, gridx - labelHeight,	gridy + labelHeight, gridx)) {
										contain = true;
										break;
									} else
										valGrdPt.addElement(testPt);
								}
							}
						}
						else					// 水平方向放置
						{
							if (beginPt.gridx > endPt.gridx) // 从后至前绘制
							{
								gridXMax = pl.size() / 2 + (int) ((value.length() - 1)	/ 2.0f * labelSpacing);						
								for (int k = gridXMax; k >= 0; k -= labelSpacing) {
									if (--valueLen < 0)
										break;
									GridID testPt = (GridID) pl.elementAt(k);
									int gridy = testPt.gridy - labelHeight / 2, gridx = testPt.gridx + labelHeight / 2;
									if (screenGrid.getGrid(gridy, gridx - labelHeight,
											gridy + labelHeight, gridx)) {
										contain = true;
										break;
									} else
										valGrdPt.addElement(testPt);
								}
							}
							else											// 从前至后绘制
							{
								gridXMin = pl.size() / 2 - (int) ((value.length() - 1) / 2.0f* labelSpacing);
								
								for (int k = gridXMin; k < pl.size(); k += labelSpacing) {
									if (--valueLen < 0)
										break;
									GridID testPt = (GridID) pl.elementAt(k);
									int gridy = testPt.gridy - labelHeight / 2, gridx = testPt.gridx + labelHeight / 2;
									if (screenGrid.getGrid(gridy, gridx - labelHeight,  gridy + labelHeight, gridx)) {
										contain = true;
										break;
									} else
										valGrdPt.addElement(testPt);
								}
							}
						}
						if (contain || (valueLen = valGrdPt.size()) == 0)
							continue;
						beginPt = (GridID) valGrdPt.get(0);
						endPt = (GridID) valGrdPt.get(valueLen - 1);
						angle = Math.atan((double) (endPt.gridx - beginPt.gridx) / (endPt.gridy - beginPt.gridy)) / Math.PI * 180;
						needRotate = angle != 0.0;
						
						if (beginPt.gridy > endPt.gridy & beginPt.gridx < endPt.gridx)
					        Collections.reverse(valGrdPt);

					
						for (int k = 0; k < valueLen; k++) {
							GridID testPt = (GridID) valGrdPt.elementAt(k);
							x = testPt.gridy - labelHeight / 2;
							y = testPt.gridx + labelHeight / 2;
							// Each character gets the one-pixel outline in the shadow colour
							// before it is drawn in the label colour; the rotation wraps both so
							// the outline turns with the glyph.
							paint.setColor(labelShadowColor);
							String chr = value.substring(k, k + 1);
							if (!bExistsEnLabel) {
								if (needRotate) {
									canvas.save();
									canvas.rotate((float) angle, testPt.gridy,testPt.gridx);
								}
								canvas.drawText(chr, x - 1, y, paint);
								canvas.drawText(chr, x, y - 1, paint);
								canvas.drawText(chr, x, y + 1, paint);
								canvas.drawText(chr, x + 1, y, paint);
								paint.setColor(labelColor);
								canvas.drawText(chr, x, y, paint);
								if (needRotate) {
									canvas.restore();
								}
							}
							// Cells are marked even when the text is drawn as one string, so later
							// labels avoid every cell the walk accepted.
							screenGrid.setGrid(true, x, y - labelHeight, x+ labelHeight, y);
						}
						// Latin or digit text is drawn whole from the first accepted cell,
						// outlined the same way and rotated by the same angle.
						if (bExistsEnLabel) {
							x = ((GridID) valGrdPt.elementAt(0)).gridy - (labelHeight / 2);
							y = (((GridID) valGrdPt.elementAt(0)).gridx) + (labelHeight / 2);
							paint.setColor(labelShadowColor);
							String enLine = value;
							if (needRotate) {
								canvas.save();
								canvas.rotate((float) angle,((GridID) valGrdPt.elementAt(0)).gridy,
										((GridID) valGrdPt.elementAt(0)).gridx);
							}

							canvas.drawText(enLine, x - 1, y, paint);
							canvas.drawText(enLine, x, y - 1, paint);
							canvas.drawText(enLine, x, y + 1, paint);
							canvas.drawText(enLine, x + 1, y, paint);
							paint.setColor(labelColor);
							canvas.drawText(enLine, x, y, paint);

							if (needRotate) {
								canvas.restore();
							}
						}
						valGrdPt.removeAllElements();
					}
				}
				break;
			case 5:
				cnt = ftlCalss.getFeatureCount();
				for (int i = 0; i < cnt; i++) {
					ftl = ftlCalss.getFeature(i);
					if (fieldIndex == -1)
						value = ftl.getName();
					else
						value = ftl.getValue(fieldIndex);
					if (value == null || value.length() == 0)
						continue;
					Polygon[] polygons;
					int numofPolygon = 1;
					// Parts of a multipolygon are labelled independently, so one feature can
					// receive several labels in one call.
					if (ftl.getShape().getGeometryType() != 5) {
						MultiPolygon mPolygon = (MultiPolygon) ftl.getShape();
						numofPolygon = mPolygon.getNumGeometries();
						polygons = new Polygon[numofPolygon];
						for (int j = 0; j < numofPolygon; j++)
							polygons[j] = (Polygon) mPolygon.getGeometry(j);
					} else {
						polygons = new Polygon[1];
						polygons[0] = (Polygon) ftl.getShape();
					}
					IPoint curPt = new Point();
					Point ptCurPt = new Point();
					Polygon pn;
					for (int index = 0; index < numofPolygon; index++) {
						pn = polygons[index];
						pn.recalcEnvelope();
						boolean gotIt;
						gotIt = false;
						// 先准备从中间水平线上取中点
						double horY = (pn.getEnvelope().getYMin() + pn.getEnvelope().getYMax())	/ 2;
						Vector intersect1 = new Vector();
						// The anchor search is the same four-step sequence as the cached pass.
						clipEdgesToHorizontal(horY, pn, intersect1);
						if (intersect1.size() == 2) {
							gotIt = true;
							IPoint pnt1 = (IPoint) intersect1.elementAt(0);
							IPoint pnt2 = (IPoint) intersect1.elementAt(1);
							curPt.setX((pnt1.getX() + pnt2.getX()) / 2);
							curPt.setY(pnt1.getY());
						}
						// 先准备从中间垂直线上取中点
						if (!gotIt) {
							intersect1.clear();
							double verX = (pn.getEnvelope().getXMin() + pn.getEnvelope().getXMax())	/ 2;
							clipEdgesToVertical(verX, pn, intersect1);
							if (intersect1.size() == 2) {
								gotIt = true;
								IPoint pnt1 = (IPoint) intersect1.elementAt(0);
								IPoint pnt2 = (IPoint) intersect1.elementAt(1);
								curPt.setX(pnt1.getX());
								curPt.setY((pnt1.getY() + pnt2.getY()) / 2);
							}
						}

						if (!gotIt) {
							// 从中间使水平线去切该多边形
							intersect1.clear();
							collectHorizontalCrossings(horY, pn, intersect1);
							if (intersect1.size() == 2) {
								gotIt = true;
								IPoint pnt1 = (IPoint) intersect1.elementAt(0);
								IPoint pnt2 = (IPoint) intersect1.elementAt(1);
								curPt.setX((pnt1.getX() + pnt2.getX()) / 2);
								curPt.setY(pnt1.getY());
							}
						}
						if (!gotIt && intersect1.size() != 2) {
							intersect1.clear();
							double verX = (pn.getEnvelope().getXMin() + pn.getEnvelope().getXMax())/ 2;
							collectVerticalCrossings(verX, pn, intersect1);
							if (intersect1.size() > 1) {
								IPoint pnt1 = (IPoint) intersect1.elementAt(0);
								IPoint pnt2 = (IPoint) intersect1.elementAt(1);
								curPt.setX(pnt1.getX());
								curPt.setY((pnt1.getY() + pnt2.getY()) / 2);
							} else
								continue;
						}

						transformation.fromMapPoint(curPt, ptCurPt);
						// The text width is measured before the grid lookup because the left edge
						// centres the text on the anchor.
						int len = (int) paint.measureText(value);
						GridID id = screenGrid.ptIndex(ptCurPt);
						String value2 = ftl.getName2();
						int l = id.gridy - len / 2;
						int t = (int) id.gridx;
						len = (int) paint.measureText(value);
						if (value2 == null) {
							t += (labelHeight - labelDescent) / 2;
							// Single-line labels are tested against a box from labelHeight above
							// the baseline down to the baseline.
							if (!screenGrid.getGrid(l, t - labelHeight , l + len, t)) {
								drawShadowText(value, l, t, labelColor);
								screenGrid.setGrid(true, l, t - labelHeight, l + len, t);
							}
						}
						else {
							int len2 = (int) paint.measureText(value2);
							int maxlen = len > len2 ? len : len2;
							if (!screenGrid.getGrid(l, t - labelHeight - labelDescent, l + maxlen, t + labelHeight - labelDescent)) {
								drawStackedLabel(value, value2, l, t, labelColor, len, len2);
								screenGrid.setGrid(true, l, t - labelHeight - labelDescent, l + maxlen, t + labelHeight - labelDescent);
							}
						}
					}
				}

		}
	} catch (Exception e) {
	    e.printStackTrace();	
	} 
		
	}
	
	/**
	 * Builds a horizontal segment one unit wider than the envelope on each side, so it spans the
	 * whole ring. Every exterior-ring edge that Arithmetic.Intersect reports as crossing it
	 * contributes its intersection at horY. The ring is treated as closed, with n = numPoints - 1
	 * edges.
	 */
	private void collectHorizontalCrossings(double horY, Polygon poly,
			Vector Intersections) {
		Point p1 = new Point(poly.getEnvelope().getXMin() - 1, horY), p2 = new Point(
				poly.getEnvelope().getXMax() + 1, horY);
		LinearRing ptLinearRing = (LinearRing) poly.getExteriorRing();
		ptLinearRing.getPoint(0);
		int n = ptLinearRing.getNumPoints() - 1;

		for (int i = 0; i < n; i++) {// 假定第一个与最后一个点是相同的,在这里只考虑前n-1个点之间边界
			IPoint pt2 = ptLinearRing.getPoint(i);
			IPoint pt3 = ptLinearRing.getPoint(i + 1);
			if (Arithmetic.Intersect(p1, p2, pt2, pt3)) {
				// Interpolates along the edge to find the x where it meets horY.
				Intersections.addElement(intersectAtY((float) pt2.getX(), (float) pt2.getY(),
						(float) pt3.getX(), (float) pt3.getY(), (float) horY));
			}
		}
	}

	/**
	 * Outcodes in the manner of Cohen-Sutherland clipping are computed against a box spanning the
	 * envelope's width, from its bottom up to horY. Vertices can only get code 0 (at or below
	 * horY) or 8 (above it), so an edge joining a 0 vertex to an 8 vertex crosses the midline
	 * once. For a square with y from 0 to 10 and horY 5, each side from y 0 to y 10 adds a
	 * crossing at y 5, and the top edge (both ends coded 8) adds none.
	 */
	private void clipEdgesToHorizontal(double horY, Polygon poly,
			Vector Intersections) {
		double minX = poly.getEnvelope().getXMin(), minY = poly.getEnvelope()
				.getYMin(), maxX = poly.getEnvelope().getXMax(), maxY = horY;

		LinearRing ptLinearRing = (LinearRing) poly.getExteriorRing();
		IPoint prePoint = ptLinearRing.getPoint(0);
		// The ring is treated as closed: the last vertex repeats the first, so only numPoints - 1
		// edges are walked.
		int n = ptLinearRing.getNumPoints() - 1;// 假定第一个与最后一个点是相同的
		short sid = 0, sdid;

		if (prePoint.getX() < minX) {
			sid += 1;
		}

		if (prePoint.getY() < minY) {
			sid += 4;
		}

		if (prePoint.getX() > maxX) {
			sid += 2;
		}

		if (prePoint.getY() > maxY) {
			// The strict comparison codes a vertex lying exactly on horY as 0, so an edge ending
			// on the midline still counts as crossing when its other end is above.
			sid += 8;
		}
		for (int i = 0; i < n; i++)
		{
			IPoint pt1 = ptLinearRing.getPoint(i);
			IPoint curPoint = ptLinearRing.getPoint(i + 1);
			double x2 = curPoint.getX();
			double y2 = curPoint.getY();

			sdid = 0;
			if (x2 < minX)
				sdid = 1;
			if (y2 < minY)
				sdid += 4;
			if (x2 > maxX)
				sdid += 2;
			if (y2 > maxY)
				sdid += 8;

			// When both ends share a bit, both are above the midline, and sid already equals sdid,
			// so skipping the update changes nothing.
			if ((sid & sdid) == 0) {
				switch (sid | sdid) {
				case 8:// 边与中间水平线相交
					Intersections.addElement(intersectAtY((float) pt1.getX(), (float) pt1.getY(),
							(float) x2, (float) y2, (float) horY));
					break;
				}
				sid = sdid;
			}
		}
	}

	private void collectVerticalCrossings(double verX, Polygon poly,
			Vector Intersections) {
		// The vertical counterpart of collectHorizontalCrossings: a segment at verX reaching one
		// unit beyond the envelope's y range, tested against each exterior edge.
		Point p1 = new Point(verX, poly.getEnvelope().getYMin() - 1), p2 = new Point(
				verX, poly.getEnvelope().getYMax() + 1);
		LinearRing ptLinearRing = (LinearRing) poly.getExteriorRing();
		ptLinearRing.getPoint(0);
		int n = ptLinearRing.getNumPoints() - 1;// 假定第一个与最后一个点是相同的
		for (int i = 0; i < n; i++)
		{
			IPoint pt2 = ptLinearRing.getPoint(i);
			IPoint pt3 = ptLinearRing.getPoint(i + 1);
			if (Arithmetic.Intersect(p1, p2, pt2, pt3)) {
				// Interpolates the y at which the edge meets verX.
				Intersections.addElement(intersectAtX((float) pt2.getX(), (float) pt2.getY(),
						(float) pt3.getX(), (float) pt3.getY(), (float) verX));
			}
		}
	}

	/**
	 * The same outcode scheme against a box from the envelope's left edge to verX; vertices right
	 * of verX get code 2, and an edge joining codes 0 and 2 crosses the vertical midline.
	 */
	private void clipEdgesToVertical(double verX, Polygon poly,
			Vector Intersections) {

		double minX = poly.getEnvelope().getXMin(), minY = poly.getEnvelope()
				.getYMin(), maxX = verX, maxY = poly.getEnvelope().getYMax();
		LinearRing ptLinearRing = (LinearRing) poly.getExteriorRing();
		IPoint prePoint = ptLinearRing.getPoint(0);
		int n = ptLinearRing.getNumPoints() - 1;// 假定第一个与最后一个点是相同的
		short sid = 0, sdid;

		if (prePoint.getX() < minX) {
			sid += 1;
		}

		if (prePoint.getY() < minY) {
			sid += 4;
		}

		if (prePoint.getX() > maxX) {
			sid += 2;
		}

		if (prePoint.getY() > maxY) {
			sid += 8;
		}
		for (int i = 0; i < n; i++)
		{
			IPoint pt1 = ptLinearRing.getPoint(i);
			IPoint curPoint = ptLinearRing.getPoint(i + 1);
			double x2 = curPoint.getX();
			double y2 = curPoint.getY();

			sdid = 0;
			if (x2 < minX)
				sdid = 1;
			if (y2 < minY)
				sdid += 4;
			if (x2 > maxX)
				sdid += 2;
			if (y2 > maxY)
				sdid += 8;

			if ((sid & sdid) == 0) {
				switch (sid | sdid) {
				// A code of 2 for one end and 0 for the other means the edge crosses verX exactly
				// once.
				case 2:// 边与中间垂直线相交
					Intersections.addElement(intersectAtX((float) pt1.getX(), (float) pt1.getY(),
							(float) x2, (float) y2, (float) verX));
					break;
				}
				sid = sdid;
			}
		}
	}

	/**
	 * 按屏幕范围裁减这条折线
	 * 
	 * @param linePoints
	 *            顶点个数和对应各个顶点的屏幕坐标
	 * @return 裁减后位于屏幕内的各段点集
	 */
	private Vector clipPolylineToScreen(float[] linePoints) {
		// Splits the polyline into runs that lie inside the 0..deviceWidth by 0..deviceHeight
		// screen using outcodes: 1 for x < 0, 2 for x > width, 4 for y < 0 and 8 for y > height.
		// (x2, y2) is the previous vertex and (x1, y1) the current one. lowVec collects the run in
		// progress as IPoints, and highVec receives each finished run.
		float x1 = 0, y1 = 0, x2 = linePoints[1], y2 = linePoints[2];
		int highCount = (int) linePoints[0] - 1;
		Vector highVec = new Vector(), lowVec = new Vector();
		short sid = 0, sdid = 0;

		if (x2 < 0) {
			sid += (short) 0x0001;
		}

		if (y2 < 0) {
			sid += (short) 0x0004;
		}

		if (x2 > deviceWidth) {
			sid += (short) 0x0002;
		}

		if (y2 > deviceHeight) {
			sid += (short) 0x0008;
		}

		for (int k = 0; k < highCount; ++k) {
			// Addition binds tighter than the shift, so the index is 2(k+1) + 1: the x of vertex
			// k+1 in the count-prefixed array, with its y just after it.
			x1 = linePoints[(k + 1 << 1) + 1];
			y1 = linePoints[(k + 1 << 1) + 2];
			sdid = 0;
			if (x1 < 0) {
				sdid += 0x0001;
			}
			if (y1 < 0) {
				sdid += 0x0004;
			}
			if (x1 > deviceWidth) {
				sdid += 0x0002;
			}
			if (y1 > deviceHeight) {
				sdid += 0x0008;
			}
			// Both ends lie beyond the same screen edge, so the segment cannot be visible: the run
			// in progress is closed and the walk moves on.
			if ((sid & sdid) != 0) {
				if (lowVec.size() != 0) {
					highVec.addElement(lowVec);
					lowVec = new Vector();
				}

				x2 = x1;
				y2 = y1;
				sid = sdid;
				continue;
			}
			// A previous vertex inside the screen is added before any boundary point, so each
			// inside vertex joins its run exactly once.
			if (sid == 0) {
				lowVec.addElement(new Point(x2, y2));
			}
			// The combined code tells which edges the segment may cross. For a one-bit code, a
			// segment leaving the screen (sid 0) adds its exit point and closes the run, and a
			// segment entering adds its entry point to start a new run. With width 480, going from
			// (100, 100) to (600, 100) adds (100, 100) and then (480, 100), and the run closes.
			switch (sid | sdid) {
			case 0x0000:
				break;
			case 0x0001:
				IPoint aaa = intersectAtX(x2, y2, x1, y1, 0);
				if (sid == 0) {
					lowVec.addElement(aaa);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else
					lowVec.addElement(aaa);
				break;
			case 0x0002:
				IPoint bbb = intersectAtX(x2, y2, x1, y1, deviceWidth);
				if (sid == 0) {
					lowVec.addElement(bbb);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else
					lowVec.addElement(bbb);
				break;
			// One end is left of the screen and the other right of it, so the segment crosses both
			// vertical edges and forms a complete two-point run.
			case 0x0003:
				lowVec.addElement(intersectAtX(x2, y2, x1, y1, 0));
				lowVec.addElement(intersectAtX(x2, y2, x1, y1, deviceWidth));
				highVec.addElement(lowVec);
				lowVec = new Vector(2);
				break;
			case 0x0004:
				IPoint ccc = intersectAtY(x2, y2, x1, y1, 0);
				if (sid == 0) {
					lowVec.addElement(ccc);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else
					lowVec.addElement(ccc);
				break;
			// The left bit and the y < 0 bit are involved. If one end is inside, the crossing is
			// on x = 0 unless that point lies above the screen, in which case it is on y = 0. If
			// both ends are outside, the segment either misses the corner or cuts across it; it is
			// kept as a two-point run only when its x = 0 crossing has y > 0.
			case 0x0005:
				IPoint ddd;
				if (sid == 0 || sdid == 0) {
					ddd = intersectAtX(x2, y2, x1, y1, 0);
					if (ddd.getY() < 0)
						ddd = intersectAtY(x2, y2, x1, y1, 0);
				} else {
					ddd = intersectAtX(x2, y2, x1, y1, 0);
					if (ddd.getY() > 0) {
						// Add current intersection
						lowVec.addElement(ddd);
						// Add counter intersection
						lowVec.addElement(intersectAtY(x2, y2, x1, y1, 0));
						highVec.addElement(lowVec);
						lowVec = new Vector(2);
					}
					break;
				}
				if (sid == 0) {
					lowVec.addElement(ddd);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else
					lowVec.addElement(ddd);
				break;
			case 0x0006:
				IPoint eee;
				if (sid == 0 || sdid == 0) {
					eee = intersectAtX(x2, y2, x1, y1, deviceWidth);
					if (eee.getY() < 0)
						eee = intersectAtY(x2, y2, x1, y1, 0);
				} else {
					eee = intersectAtX(x2, y2, x1, y1, deviceWidth);
					if (eee.getY() > 0) {
						// Add current intersection
						lowVec.addElement(eee);
						// Add counter intersection
						lowVec.addElement(intersectAtY(x2, y2, x1, y1, 0));
						highVec.addElement(lowVec);
						lowVec = new Vector(2);
					}
					break;
				}
				if (sid == 0) {
					lowVec.addElement(eee);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else
					lowVec.addElement(eee);
				break;
			// Codes with three bits compute all three candidate crossings and keep the two that
			// fall strictly within their screen edge; if fewer than two qualify, nothing is added.
			// Cases b, d and e below work the same way.
			case 0x0007:
				IPoint hhhh = intersectAtY(x2, y2, x1, y1, 0);
				IPoint ppp0 = intersectAtX(x2, y2, x1, y1, 0);
				IPoint ppp1 = intersectAtX(x2, y2, x1, y1, deviceWidth);

				boolean p0 = (hhhh.getX() > 0)
						&& (hhhh.getX() < deviceWidth);
				boolean p1 = (ppp0.getY() > 0)
						&& (ppp0.getY() < deviceHeight);
				boolean p2 = (ppp1.getY() > 0)
						&& (ppp1.getY() < deviceHeight);

				if (p0 && p1) {
					lowVec.addElement(hhhh);
					lowVec.addElement(ppp0);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else if (p0 && p2) {
					lowVec.addElement(hhhh);
					lowVec.addElement(ppp1);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else if (p1 && p2) {
					lowVec.addElement(ppp0);
					lowVec.addElement(ppp1);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				}
				break;
			case 0x0008:
				IPoint fff = intersectAtY(x2, y2, x1, y1, deviceHeight);
				if (sid == 0) {
					lowVec.addElement(fff);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else
					lowVec.addElement(fff);
				break;
			case 0x0009:
				IPoint ggg;
				if (sid == 0 || sdid == 0) {
					ggg = intersectAtX(x2, y2, x1, y1, 0);
					if (ggg.getY() >= deviceHeight)
						ggg = intersectAtY(x2, y2, x1, y1, deviceHeight);
				} else {
					ggg = intersectAtX(x2, y2, x1, y1, 0);
					if (ggg.getY() < deviceHeight) {
						// Add current intersection
						lowVec.addElement(ggg);
						// Add counter intersection
						lowVec.addElement(intersectAtY(x2, y2, x1, y1,
								deviceHeight));
						highVec.addElement(lowVec);
						lowVec = new Vector(2);
					}
					break;
				}
				if (sid == 0) {
					lowVec.addElement(ggg);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else
					lowVec.addElement(ggg);
				break;
			case 0x000a:
				IPoint hhh;
				if (sid == 0 || sdid == 0) {
					hhh = intersectAtX(x2, y2, x1, y1, deviceWidth);
					if (hhh.getY() >= deviceHeight)
						hhh = intersectAtY(x2, y2, x1, y1, deviceHeight);
				} else {
					hhh = intersectAtX(x2, y2, x1, y1, deviceWidth);
					if (hhh.getY() < deviceHeight) {
						// Add current intersection
						lowVec.addElement(hhh);
						// Add counter intersection
						lowVec.addElement(intersectAtY(x2, y2, x1, y1,
								deviceHeight));
						highVec.addElement(lowVec);
						lowVec = new Vector(2);
					}
					break;
				}
				if (sid == 0) {
					lowVec.addElement(hhh);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else
					lowVec.addElement(hhh);
				break;
			case 0x000b:
				IPoint iii2 = intersectAtY(x2, y2, x1, y1, deviceHeight);
				IPoint iii0 = intersectAtX(x2, y2, x1, y1, 0);
				IPoint iii1 = intersectAtX(x2, y2, x1, y1, deviceWidth);

				boolean p3 = (iii2.getX() > 0)
						&& (iii2.getX() < deviceWidth);
				boolean p4 = (iii0.getY() > 0)
						&& (iii0.getY() < deviceHeight);
				boolean p5 = (iii1.getY() > 0)
						&& (iii1.getY() < deviceHeight);

				if (p3 && p4) {
					lowVec.addElement(iii2);
					lowVec.addElement(iii0);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else if (p3 && p5) {
					lowVec.addElement(iii2);
					lowVec.addElement(iii1);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else if (p4 && p5) {
					lowVec.addElement(iii0);
					lowVec.addElement(iii1);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				}
				break;
			case 0x000c:
				lowVec.addElement(intersectAtY(x2, y2, x1, y1, deviceHeight));
				lowVec.addElement(intersectAtY(x2, y2, x1, y1, 0));
				highVec.addElement(lowVec);
				lowVec = new Vector(2);
				break;
			case 0x000d:
				IPoint jjj0 = intersectAtX(x2, y2, x1, y1, 0);
				IPoint jjj1 = intersectAtY(x2, y2, x1, y1, deviceHeight);
				IPoint jjj2 = intersectAtY(x2, y2, x1, y1, 0);

				boolean p6 = (jjj0.getY() > 0)
						&& (jjj0.getY() < deviceHeight);
				boolean p7 = (jjj1.getX() > 0)
						&& (jjj1.getX() < deviceWidth);
				boolean p8 = (jjj2.getX() > 0)
						&& (jjj2.getX() < deviceWidth);

				if (p6 && p7) {
					lowVec.addElement(jjj0);
					lowVec.addElement(jjj1);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else if (p6 && p8) {
					lowVec.addElement(jjj0);
					lowVec.addElement(jjj2);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else if (p7 && p8) {
					lowVec.addElement(jjj1);
					lowVec.addElement(jjj2);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				}
				break;
			case 0x000e:
				IPoint kkk0 = intersectAtX(x2, y2, x1, y1, deviceWidth);
				IPoint kkk1 = intersectAtY(x2, y2, x1, y1, deviceHeight);
				IPoint kkk2 = intersectAtY(x2, y2, x1, y1, 0);

				boolean p9 = (kkk0.getY() > 0)
						&& (kkk0.getY() < deviceHeight);
				boolean p10 = (kkk1.getX() > 0)
						&& (kkk1.getX() < deviceWidth);
				boolean p11 = (kkk2.getX() > 0)
						&& (kkk2.getX() < deviceWidth);

				if (p9 && p10) {
					lowVec.addElement(kkk0);
					lowVec.addElement(kkk1);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else if (p9 && p11) {
					lowVec.addElement(kkk0);
					lowVec.addElement(kkk2);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				} else if (p10 && p11) {
					lowVec.addElement(kkk1);
					lowVec.addElement(kkk2);
					highVec.addElement(lowVec);
					lowVec = new Vector(2);
				}
				break;
			// Each end lies in a diagonally opposite corner region. Two crossings are picked
			// according to whether the corner with code 9 is involved; if the fallback crossing
			// lies off its edge, the segment misses the screen and break adds nothing.
			case 0x000f:
				IPoint lll0, lll1;
				if (sid != 0x0009 && sdid != 0x0009) {
					lll0 = intersectAtX(x2, y2, x1, y1, 0);
					if (lll0.getY() > 0 && lll0.getY() < deviceHeight)
						lll1 = intersectAtY(x2, y2, x1, y1, deviceHeight);
					else {
						lll0 = intersectAtY(x2, y2, x1, y1, 0);
						if (lll0.getX() < 0 || lll0.getX() > deviceWidth)
							break;
						lll1 = intersectAtX(x2, y2, x1, y1, deviceWidth);
					}
				} else {
					lll0 = intersectAtX(x2, y2, x1, y1, 0);
					if (lll0.getY() > 0 && lll0.getY() < deviceHeight)
						lll1 = intersectAtY(x2, y2, x1, y1, 0);
					else {
						lll0 = intersectAtY(x2, y2, x1, y1, deviceHeight);
						if (lll0.getX() < 0 || lll0.getX() > deviceWidth)
							break;
						lll1 = intersectAtX(x2, y2, x1, y1, deviceWidth);
					}
				}
				lowVec.addElement(lll0);
				lowVec.addElement(lll1);
				highVec.addElement(lowVec);
				lowVec = new Vector(2);
				break;
			}
			// The current vertex becomes the previous one for the next segment.
			sid = sdid;
			x2 = x1;
			y2 = y1;
		}

		// sdid still holds the last vertex's code, so a last vertex inside the screen ends the
		// final run. That run is added to highVec only if it is not empty.
		if (sdid == 0) {
			lowVec.addElement(new Point(x1, y1));
		}

		if (lowVec.size() > 0) {
			highVec.addElement(lowVec);
		}
		return highVec;
	}

	/**
	 * Finds the point at x = newX on the line through the two points by linear interpolation; (0,
	 * 0) to (10, 20) at newX 5 gives y 10. A horizontal segment returns y1 directly.
	 */
	private static IPoint intersectAtX(float x1, float y1, float x2,
			float y2, float newX) {
		IPoint retVal = new Point();
		retVal.setX(newX);
		if (y1 == y2) {
			retVal.setY(y1);
		} else {
			retVal.setY(((newX - x1) / (x2 - x1)) * (y2 - y1) + y1);
		}
		return retVal;
	}

	/**
	 * The counterpart of intersectAtX at y = newY; a vertical segment returns x1 directly, with no
	 * division.
	 */
	private static IPoint intersectAtY(float x1, float y1, float x2,
			float y2, float newY) {
		IPoint retVal = new Point();
		retVal.setY(newY);
		if (x1 == x2) {
			retVal.setX(x1);
		} else {
			retVal.setX((newY - y1) / (y2 - y1) * (x2 - x1) + x1);
		}
		return retVal;
	}

	@Override
	public final void DrawCross(IPoint pCenterPt) {
		paint.setColor(Color.RED);
		canvas.drawLine((int) pCenterPt.getX() - 5,
				(int) pCenterPt.getY(), (int) pCenterPt.getX() + 5,
				(int) pCenterPt.getY(), paint);
		canvas.drawLine((int) pCenterPt.getX(),
				(int) pCenterPt.getY() - 5, (int) pCenterPt.getX(),
				(int) pCenterPt.getY() + 5, paint);
	}

	@Override
	public final void DrawImage(IPoint mapPoint, Image image) {
		IPoint pt = new Point();
		transformation.fromMapPoint(mapPoint, pt);
		image.draw(canvas, (int) pt.getX(), (int) pt.getY()
				- image.getHeight(), paint);
	}

	@Override
	public final void DrawImageNoTrans(int x, int y, Image image) {
		image.draw(canvas, x, y - image.getHeight(), paint);
	}

	@Override
	public final void DrawImagePoint(IGeometry geometry, Image image) {
		if (geometry.getGeometryType() == 8) {
			MultiPoint mp = (MultiPoint) geometry;
			for (int i = 0; i < mp.getNumGeometries(); i++)
				DrawImagePoint(mp.getGeometry(i), image);
			return;
		}
		if (geometry.getGeometryType() != 1)
			return;
		IPoint pt = new Point();
		transformation.fromMapPoint((IPoint) geometry, pt);
		image.draw(canvas, (int) pt.getX() - image.getWidth() / 2,
				(int) pt.getY() - image.getHeight() / 2, paint);
	}

	/**
	 * Draws a picture centred on (x, y). Marker offsets are applied only when the symbol is also a
	 * MarkerSymbol.
	 */
	private final void drawPictureMarker(float x, float y, IPictureMarkerSymbol pms) {
		if (pms instanceof MarkerSymbol) {
			MarkerSymbol ms = (MarkerSymbol) pms;
			if (ms.getXOffset() != 0)
				x += ms.getXOffset();
			if (ms.getYOffset() != 0)
				y += ms.getYOffset();
		}
		pms.getPicture().draw(canvas,
				x - pms.getPicture().getWidth() / 2,
				y - pms.getPicture().getHeight() / 2, paint);
	}

	@Override
	public final void DrawImagePoint(IGeometry mapPoint, IPictureMarkerSymbol pms) {
		if (mapPoint.getGeometryType() == 8) {
			MultiPoint mp = (MultiPoint) mapPoint;
			for (int i = 0; i < mp.getNumGeometries(); i++)
				DrawImagePoint(mp.getGeometry(i), pms);
			return;
		}
		if (mapPoint.getGeometryType() != 1)
			return;
		IPoint pt = new Point();
		transformation.fromMapPoint((IPoint) mapPoint, pt);
		if (pms instanceof MarkerSymbol) {
			MarkerSymbol ms = (MarkerSymbol) pms;
			if (ms.getXOffset() != 0)
				pt.setX(pt.getX() + ms.getXOffset());
			if (ms.getYOffset() != 0)
				pt.setY(pt.getY() + ms.getYOffset());
		}
		pms.getPicture().draw(canvas,
				(int) pt.getX() - pms.getPicture().getWidth() / 2,
				(int) pt.getY() - pms.getPicture().getHeight() / 2, paint);
	}

	/**
	 * Fills a circle of diameter getSize() in the symbol colour, outlines it 1 pixel wide in
	 * rgb(128, 0, 128), then returns the paint to FILL style. Offsets are applied unconditionally.
	 */
	private final void drawCircleMarker(float x, float y, IMarkerSymbol pms) {
		x += pms.getXOffset();
		y += pms.getYOffset();
		paint.setColor(pms.getColor());
		float radius = pms.getSize() / 2.0f;
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(x, y, radius, paint);
		paint.setColor(Color.rgb(128, 0, 128));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawCircle(x, y, radius, paint);
		paint.setStyle(Paint.Style.FILL);
	}
	
	@Override
	public final void DrawPoint(IGeometry geometry, IMarkerSymbol pms) {
		if (geometry.getGeometryType() == 8) {
			MultiPoint mp = (MultiPoint) geometry;
			for (int i = 0; i < mp.getNumGeometries(); i++)
				DrawPoint(mp.getGeometry(i), pms);
			return;
		}
		IPoint pt = new Point();
		transformation.fromMapPoint((IPoint) geometry, pt);
		if (pms.getXOffset() != 0)
			pt.setX(pt.getX() + pms.getXOffset());
		if (pms.getYOffset() != 0)
			pt.setY(pt.getY() + pms.getYOffset());
		paint.setColor(pms.getColor());
		float radius = pms.getSize() / 2.0f;
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle((float) pt.getX(), (float) pt.getY(), radius, paint);
		paint.setColor(Color.rgb(128, 0, 128));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		canvas.drawCircle((float) pt.getX(), (float) pt.getY(), radius, paint);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public final void DrawPolygon(IGeometry geometry, SVGFillSymbol fillSymbol) {
		if (geometry.getGeometryType() == 10) {
			MultiPolygon mp = (MultiPolygon) geometry;
			for (int i = 0; i < mp.getNumGeometries(); i++)
				DrawPolygon(mp.getGeometry(i), 
						    fillSymbol);
			return;
		}

		IPolygon p = (IPolygon) geometry;
		LineString lr = (LineString) p.getExteriorRing();

		// REPEAT in both directions tiles the bitmap over the whole path.
		BitmapShader shader = new BitmapShader(fillSymbol.getSVGImage().getBitmap(), Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		Matrix matrix = new Matrix();
		// Translating the shader by the static offsets shifts where the tile grid starts,
		// independent of the polygon's position.
		matrix.postTranslate(OffsetX, OffsetY);
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
		paint.setStyle(Paint.Style.FILL);
		float[] screenpt = transformHelper.toScreenPoints(lr);
		int pointCount = (int) screenpt[0];
		// Rings with more than two screen vertices become a closed path; anything smaller is drawn
		// as a single point at the first vertex, still using the shader.
		if (pointCount > 2) {
			Path path = new Path();
			path.moveTo(screenpt[1], screenpt[2]);
			for (int i = 1; i < pointCount; i++)
				path.lineTo(screenpt[1 + (i << 1)], screenpt[2 + (i << 1)]);
			path.close();

			// 有内环时按奇偶规则填充
			if (p.getNumInteriorRing() > 0) {
				// With even-odd filling, areas enclosed by an interior ring as well as the
				// exterior one are covered twice and left unfilled.
				path.setFillType(Path.FillType.EVEN_ODD);
				for (int i = 0; i < p.getNumInteriorRing(); i++) {
					LineString ir = (LineString) p.getInteriorRing(i);
					screenpt = transformHelper.toScreenPoints(ir);
					pointCount = (int) screenpt[0];
					// Interior rings are added when they have at least two vertices, a lower
					// threshold than the exterior ring's.
					if (pointCount > 1) {
						path.moveTo(screenpt[1], screenpt[2]);
						for (int j = 1; j < pointCount; j++)
							path.lineTo(screenpt[1 + (j << 1)],
									    screenpt[2 + (j << 1)]);
						path.close();
					}
				}
			}
			canvas.drawPath(path, paint);
		} else
			canvas.drawPoint(screenpt[1], screenpt[2], paint);
		// The shader is cleared before the outline so the outline and later drawing use flat
		// colour instead of the bitmap.
		paint.setShader(null);
		// The outline is drawn only when the symbol has one with positive width, around the
		// exterior ring and then each interior ring.
		if (fillSymbol.getOutline() != null && fillSymbol.getOutline().getWidth() > 0) {			
			DrawPolyline((LineString) p.getExteriorRing(), fillSymbol.getOutline());				
			for (int i = 0; i < p.getNumInteriorRing(); i++)
				DrawPolyline((LineString) p.getInteriorRing(i),	fillSymbol.getOutline());
		}
	}

	@Override
	public final void DrawPolygon(IGeometry geometry, IFillSymbol fillSymbol) {
		if (geometry.getGeometryType() == 10) {
			MultiPolygon mp = (MultiPolygon) geometry;
			for (int i = 0; i < mp.getNumGeometries(); i++)
				DrawPolygon(mp.getGeometry(i),
						    fillSymbol);
			return;
		}

		IPolygon p = (IPolygon) geometry;
		LineString lr = (LineString) p.getExteriorRing();	

		paint.setColor(fillSymbol.getColor());
		paint.setStyle(Paint.Style.FILL);
		float[] screenpt = transformHelper.toScreenPoints(lr);
		int pointCount = (int) screenpt[0];
		if (pointCount > 2) {
			Path path = new Path();
			path.moveTo(screenpt[1], screenpt[2]);
			for (int i = 1; i < pointCount; i++)
				path.lineTo(screenpt[1 + (i << 1)], screenpt[2 + (i << 1)]);
			path.close();

			// 有内环时按奇偶规则填充
			if (p.getNumInteriorRing() > 0) {
				path.setFillType(Path.FillType.EVEN_ODD);
				for (int i = 0; i < p.getNumInteriorRing(); i++) {
					LineString ir = (LineString) p.getInteriorRing(i);
					screenpt = transformHelper.toScreenPoints(ir);
					pointCount = (int) screenpt[0];
					if (pointCount > 1) {
						path.moveTo(screenpt[1], screenpt[2]);
						for (int j = 1; j < pointCount; j++)
							path.lineTo(screenpt[1 + (j << 1)],
									    screenpt[2 + (j << 1)]);
						path.close();
					}
				}
			}

			canvas.drawPath(path, paint);
		} else
			canvas.drawPoint(screenpt[1], screenpt[2], paint);
		
		if (fillSymbol.getOutline() != null && fillSymbol.getOutline().getWidth() > 0) {			
			DrawPolyline((LineString) p.getExteriorRing(), fillSymbol.getOutline());				
			for (int i = 0; i < p.getNumInteriorRing(); i++)
				DrawPolyline((LineString) p.getInteriorRing(i),	fillSymbol.getOutline());
		}
	}
	
	// 计算折线两侧距离为offset的平行线顶点，分别写入p1和p2
	private static void computeOffsetLines(float[] p, int np,
			  							    float[] p1, float[] p2, int offset) {
	    // p has the count-prefixed layout of toScreenPoints with np vertices; p1 and p2 each need
	    // 2*np floats and receive one plain x,y pair per input vertex. For each candidate pair,
	    // the point whose cross product with the segment direction is positive goes to p1, so p1
	    // and p2 stay on fixed sides of the line. The pair is symmetric, so the sign of offset
	    // does not change the results. A segment (0, 0) to (10, 0) with offset 2 gives r = -20, so
	    // p1 gets (0, -2) and p2 gets (0, 2).
	    int segnum = np - 1;
	    int j = 0, k = 0;
	    double last = 0;
	
	    for (int i = 0; i < segnum; i++) {
	        if (i == 0) {
	            float x0 = p[2 * i + 1];
	            float y0 = p[2 * i + 2];
	            float x1 = p[2 * (i + 1) + 1];
	            float y1 = p[2 * (i + 1) + 2];
	
	            // Nudging x makes a vertical segment not exactly vertical, so the slope passed to
	            // atan is finite.
	            if (x0 == x1)
	                x0 += 0.0001f;
	            double d = Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
	            double dy = (y0 - y1) / d;
	            double dx = (x1 - x0) / d;
	            // (dy, dx) is the unit normal of the first segment; the start vertex is pushed
	            // offset pixels along it in both directions.
	            float xn0 = (float) (x0 + offset * dy);
	            float yn0 = (float) (y0 + offset * dx);
	            float xn1 = (float) (x0 - offset * dy);
	            float yn1 = (float) (y0 - offset * dx);
	            double r = (xn0 - x0) * (y1 - y0) - (yn0 - y0) * (x1 - x0);
	
	            if (r > 0) {
	                p1[2 * j] = xn0;
	                p1[2 * j + 1] = yn0;
	                j++;
	                p2[2 * k] = xn1;
	                p2[2 * k + 1] = yn1;
	                k++;
	            } else {
	                p1[2 * j] = xn1;
	                p1[2 * j + 1] = yn1;
	                j++;
	                p2[2 * k] = xn0;
	                p2[2 * k + 1] = yn0;
	                k++;
	            }
	
	            last = Math.atan((double) (y0 - y1) / (x0 - x1));
	        } else {
	           float x0 = p[2 * (i - 1) + 1];
	           float x1 = p[2 * i + 1];
	           float y1 = p[2 * i + 2];
	           float x2 = p[2 * (i + 1) + 1];
	           float y2 = p[2 * (i + 1) + 2];
	           if (x0 == x1)
	               x1 += 0.0001f;
	
	           if (x2 == x1)
	               x2 += 0.0001f;
	
	           // At an interior vertex the offset point lies on the bisector of the two segments.
	           // dist is the miter length that keeps the point offset away from both. On a
	           // straight line (0, 0), (10, 0), (20, 0), the product (x2 - x1)(x0 - x1) is
	           // negative, so alpha1 = π/2 and dist = offset / cos 0 = offset, giving (10,
	           // ±offset).
	           double alpha0 = Math.atan((double) (y2 - y1) / (x2 - x1));
	
	           double alpha1;
	           if ((x2 - x1) * (x0 - x1) > 0)
	               alpha1 = (alpha0 + last) / 2;
	           else
	               alpha1 = (alpha0 + last + Math.PI) / 2;
	
	           double dist;
	           if ((x2 - x1) * (x0 - x1) > 0)
	               dist = Math.abs(offset / Math.sin((alpha0 - last)
	                       / 2));
	           else
	               dist = offset / Math.cos((alpha0 - last) / 2);
	
	           float xn0 = (float) (x1 + dist * Math.cos(alpha1));
	           float yn0 = (float) (y1 + dist * Math.sin(alpha1));
	           float xn1 = (float) (x1 - dist * Math.cos(alpha1));
	           float yn1 = (float) (y1 - dist * Math.sin(alpha1));
	
	           double r2 = (xn0 - x1) * (y2 - y1) - (yn0 - y1) * (x2 - x1);
	
	           if (r2 > 0) {
	               p1[2 * j] = xn0;
	               p1[2 * j + 1] = yn0;
	               j++;
	               p2[2 * k] = xn1;
	               p2[2 * k + 1] = yn1;
	               k++;
	           } else {
	               p1[2 * j] = xn1;
	               p1[2 * j + 1] = yn1;
	               j++;
	               p2[2 * k] = xn0;
	               p2[2 * k + 1] = yn0;
	               k++;
	           }
	
	           // The next interior vertex needs this segment's angle as its previous-segment
	           // angle.
	           last = alpha0;
	        }
	        // On the last segment the end vertex is offset along that segment's own normal, so
	        // with a single segment both ends are produced in the same pass.
	        if (i == segnum - 1) {
	            float x0 = p[2 * i + 1];
	            float y0 = p[2 * i + 2];
	            float x1 = p[2 * (i + 1) + 1];
	            float y1 = p[2 * (i + 1) + 2];
	
	            if (x0 == x1)
	                x0 += 0.0001f;
	            double d = Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
	            double dy = (y0 - y1) / d;
	            double dx = (x1 - x0) / d;
	            float xn0 = (float) (x1 + offset * dy);
	            float yn0 = (float) (y1 + offset * dx);
	            float xn1 = (float) (x1 - offset * dy);
	            float yn1 = (float) (y1 - offset * dx);
	            double r = (xn0 - x1) * (y1 - y0) - (yn0 - y1) * (x1 - x0);
	
	            if (r > 0) {
	                p1[2 * j] = xn0;
	                p1[2 * j + 1] = yn0;
	                j++;
	                p2[2 * k] = xn1;
	                p2[2 * k + 1] = yn1;
	                k++;
	            } else {
	                p1[2 * j] = xn1;
	                p1[2 * j + 1] = yn1;
	                j++;
	                p2[2 * k] = xn0;
	                p2[2 * k + 1] = yn0;
	                k++;
	            }
	        }
	    }
	}
	
	@Override
	public final void DrawSimpleline(IGeometry geometry, ISimpleLineSymbol symbol) {
		if (geometry.getGeometryType() == 12) {
			MultiLineString ms = (MultiLineString) geometry;
			for (int i = 0; i < ms.getNumGeometries(); i++)
				DrawSimpleline(ms.getGeometry(i), symbol);
			return;
		}
		if (geometry.getGeometryType() == 3
				|| geometry.getGeometryType() == 4) {			
			int side, pointCount;
			float[] points;
			switch (symbol.getStyle()) {
			// Draws the path twice: first width + 2 in color2, then the symbol width in the main
			// colour, leaving a one-pixel border of color2 on each side.
			case 0:
			    ILineSymbol oLineSymbol = (ILineSymbol) symbol;
			    side = (int)oLineSymbol.getWidth();
			    LineString ls1 = (LineString) geometry;
			    points = transformHelper.toScreenPoints(ls1);
			    pointCount = (int)points[0];
			    if (pointCount > 1) {
			        Path path = new Path();
			        path.moveTo(points[1], points[2]);
			        for (int i = 1; i < pointCount; i++)
			            path.lineTo(points[1 + (i << 1)], points[2 + (i << 1)]);
			        paint.setStyle(Paint.Style.STROKE);
			        paint.setStrokeWidth(side + 2);
			        paint.setColor(symbol.getColor2());
			        canvas.drawPath(path, paint);
			        paint.setStrokeWidth(side);
			        paint.setColor(oLineSymbol.getColor());
			        canvas.drawPath(path, paint);
			    }
			    else {
			    	paint.setColor(symbol.getColor2());
			    	canvas.drawPoint(points[1], points[2], paint);
			    }
			    return;
			// Lines narrower than 3 pixels are not drawn. createLinePath paints the line at full
			// width in the symbol colour, then the same path is drawn again 2 pixels narrower in
			// white with 12-on, 12-off dashes.
			case 1:
				oLineSymbol = (ILineSymbol) symbol;
				side = (int)oLineSymbol.getWidth();
				if(side<3) return;
				LineString ls = (LineString) geometry;
				pointCount = ls.getNumPoints() - 1;
				if(pointCount <= 0)
					return;
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(oLineSymbol.getColor());
				paint.setStrokeWidth(side);
				Path path = createLinePath(ls);
				paint.setColor(Color.WHITE );
				paint.setStrokeWidth(side - 2);
				DashPathEffect dashLine = new DashPathEffect(new float[]{12,12},1);
				paint.setPathEffect(dashLine);
				if (path != null)
				    canvas.drawPath(path, paint);
				paint.setPathEffect(null);
				return;
			// The dash-dot effect is set before delegating, and DrawPolyline keeps the paint's
			// path effect, so the delegated line comes out dashed.
			case 2:
				dashLine = new DashPathEffect(new float[]{10,6,2,6},1);
				paint.setPathEffect(dashLine);
				DrawPolyline(geometry, (LineSymbol) symbol);
				paint.setPathEffect(null);
				return;				
			case 3:
				dashLine = new DashPathEffect(new float[]{8,6,8,6},1);
				paint.setPathEffect(dashLine);
				DrawPolyline(geometry, (LineSymbol) symbol);
				paint.setPathEffect(null);
				return;
			// The symbol's width is set to 5 for a dotted pass and then restored, and the line is
			// drawn again solid at its own width on top of the dots.
			case 4:
				paint.setColor(((LineSymbol) symbol).getColor());
				dashLine = new DashPathEffect(new float[]{1,1.5f,1,15},1);
			    paint.setPathEffect(dashLine);
			    
				float ptwidth1 = ((ILineSymbol) symbol).getWidth();
				((ILineSymbol) symbol).setWidth(5);
				DrawPolyline(geometry, (ILineSymbol) symbol);
				paint.setPathEffect(null);
				((ILineSymbol) symbol).setWidth(ptwidth1);
				DrawPolyline(geometry, (ILineSymbol) symbol);
			    return;
			// Same two-pass scheme as style 4, with one-on, nine-off dots.
			case 5:
				paint.setColor(((LineSymbol) symbol).getColor());
				dashLine = new DashPathEffect(new float[]{1,9},1);
			    paint.setPathEffect(dashLine);
			    
				float ptwidth = ((ILineSymbol) symbol).getWidth();
				((ILineSymbol) symbol).setWidth(5);
				DrawPolyline(geometry, (ILineSymbol) symbol);
				paint.setPathEffect(null);
				((ILineSymbol) symbol).setWidth(ptwidth);
				DrawPolyline(geometry, (ILineSymbol) symbol);
				return;
			case 6:
				LineString linestring =  (LineString) geometry;
				points = transformHelper.toScreenPoints(linestring);
			
				pointCount = (int) points[0];
				if(pointCount>1){	
					float[] x1Y1 = new float[2*pointCount];
					float[] x2Y2 = new float[2*pointCount];
					
					computeOffsetLines(points,pointCount,x1Y1,x2Y2, 2 );
					paint.setColor(((LineSymbol) symbol).getColor());
					paint.setStyle(Paint.Style.STROKE);
                    dashLine = new DashPathEffect(new float[]{1,5},1);
				    paint.setPathEffect(dashLine);
	                paint.setStrokeWidth(4);
	                drawOffsetPath(x1Y1);
	                dashLine = new DashPathEffect(new float[]{7,11},1);
				    paint.setPathEffect(dashLine);
	                drawOffsetPath(x2Y2);
	                paint.setPathEffect(null);
					paint.setStrokeWidth(1);
					drawPolylinePath(points);
				}
				else
					canvas.drawPoint(points[1], points[2], paint);
			
				return;
			}
		}
	}
	//多重线的绘制
	@Override
	public void DrawPolyline(IGeometry geometry, SVGLineSymbol lineSymbol) {
		// Draws each LineStyle layer of the symbol in order; a layer can run along the centre line
		// or at an offset on one or both sides. Multi-line strings recurse; codes other than 3, 4
		// and 12 draw nothing.
		if (geometry.getGeometryType() == 12) {
			MultiLineString ms = (MultiLineString) geometry;
			for (int i = 0; i < ms.getNumGeometries(); i++)
				DrawPolyline(ms.getGeometry(i), lineSymbol);
			return;
		}		
		if (geometry.getGeometryType() != 3
				&& geometry.getGeometryType() != 4)
			return;
		LineString linestring =  (LineString) geometry;
		float[] points = transformHelper.toScreenPoints(linestring);
	
		int pointCount = (int) points[0];
		if(pointCount>1){	
			// Each offset array holds one x,y pair per vertex, with no count in front, which is
			// the layout drawOffsetPath expects.
			final int length = pointCount << 1;
			final LineStyle[] lineStyles = lineSymbol.getLineStyles();
			final int styleCount = lineStyles.length;
			paint.setStyle(Paint.Style.STROKE);
			
			for (int i = 0; i < styleCount; i++) {
				LineStyle ls = lineStyles[i];
				if (ls.offset == 0) {
					// A layer whose colour differs from the symbol's original colour keeps it; a
					// layer with the original colour takes the symbol's current colour, so
					// recolouring the symbol changes only those layers.
					paint.setColor(ls.color != lineSymbol.getOriginalColor() ? ls.color : lineSymbol.getColor());
					if (ls.dash != null) {
						DashPathEffect dash = new DashPathEffect(ls.dash, 1);
						paint.setPathEffect(dash);
					}
					else
						paint.setPathEffect(null);
					paint.setStrokeWidth(ls.width);
					drawPolylinePath(points);
				}
				else {
					// With a friend style, the layer draws its p1 side and the friend style draws
					// the p2 side, each with its own colour, dash and width.
					if (ls.friendStyle != null) {
						float[] x1y1 = new float[length];
						float[] x2y2 = new float[length];						
						computeOffsetLines(points, pointCount, x1y1, x2y2, ls.offset);
						paint.setColor(ls.color != lineSymbol.getOriginalColor() ? ls.color : lineSymbol.getColor());
						if (ls.dash != null) {
							DashPathEffect dash = new DashPathEffect(ls.dash, 1);
							paint.setPathEffect(dash);
						}
						else
							paint.setPathEffect(null);
						paint.setStrokeWidth(ls.width);			
						drawOffsetPath(x1y1);
						paint.setColor(ls.friendStyle.color != lineSymbol.getOriginalColor() ? ls.friendStyle.color : lineSymbol.getColor());
						if (ls.friendStyle.dash != null) {
							DashPathEffect dash = new DashPathEffect(ls.friendStyle.dash, 1);
							paint.setPathEffect(dash);
						}
						else
							paint.setPathEffect(null);
						paint.setStrokeWidth(ls.friendStyle.width);
						drawOffsetPath(x2y2);
					}
					else {
						float[] x1y1 = new float[length];
						float[] x2y2 = new float[length];
						computeOffsetLines(points, pointCount, x1y1, x2y2,	ls.offset);
						paint.setColor(ls.color != lineSymbol.getOriginalColor() ? ls.color : lineSymbol.getColor());
						if (ls.dash != null) {
							DashPathEffect dash = new DashPathEffect(ls.dash, 1);
							paint.setPathEffect(dash);
						}
						else
							paint.setPathEffect(null);
						paint.setStrokeWidth(ls.width);
						// Without a friend, the sign of offset picks the side: positive draws p1
						// and negative draws p2, since the arrays themselves do not depend on that
						// sign.
						if (ls.offset > 0)
							drawOffsetPath(x1y1);
						else
							drawOffsetPath(x2y2);								
					}
				}
			}			
		}
		else
			canvas.drawPoint(points[1], points[2], paint);
		// The path effect is cleared so later drawing is not dashed by the last layer.
		paint.setPathEffect(null);

	}
	
	//沿线按间隔绘制标记符号
	@Override
	public final void DrawPolyline(IGeometry geometry, MarkerLineSymbol mlSymbol) {
		// Places the symbol's marker at fixed screen-pixel intervals along the line, starting
		// offset pixels from the first vertex. Multi-line strings recurse; codes other than 3, 4
		// and 12 draw nothing.
		if (geometry.getGeometryType() == 12) {
			MultiLineString ms = (MultiLineString) geometry;
			for (int i = 0; i < ms.getNumGeometries(); i++)
				DrawPolyline(ms.getGeometry(i), mlSymbol);
			return;
		}
		if (geometry.getGeometryType() != 3
				&& geometry.getGeometryType() != 4)
			return;
		LineString linestring =  (LineString) geometry;
		float[] points = transformHelper.toScreenPoints(linestring);
		int pointCount = (int) points[0];
		if(pointCount>1){
			    int index = 0;
			    float[] shapePoints = points;
				int numPoints = (int) shapePoints[0];
				// The total screen length sizes the placement array: (int)(total / interval) + 2
				// slots.
				double length, lengthSum = 0;
				for (int i = 1; i <= numPoints - 1; i++)
					lengthSum += Arithmetic.Distance(shapePoints[1 + ((i - 1) << 1)],
							shapePoints[1 + (((i - 1) << 1) + 1)],
							shapePoints[1 + (i << 1)],
							shapePoints[1 + ((i << 1) + 1)]);
				float interval = mlSymbol.getInterval();
				float offset = mlSymbol.getOffset();
				length = offset;
				Placement[] pms = new Placement[(int) (lengthSum / interval) + 2];
				numPoints = (int) shapePoints[0];
				for (int i = 0; i < numPoints - 1; i++) {
					double segLength;
					segLength = Arithmetic.Distance(shapePoints[1 + (i << 1)],
							shapePoints[1 + ((i << 1) + 1)],
							shapePoints[1 + ((i + 1) << 1) ],
							shapePoints[1 + (((i + 1) << 1) + 1)]);
					final double sin = (shapePoints[1 + (((i + 1) << 1) + 1)] - shapePoints[1 + ((i << 1) + 1)])
							/ segLength;
					final double cos = (shapePoints[1 + ((i + 1) << 1)] - shapePoints[1 + (i << 1)]) / segLength;
					// The marker angle in degrees comes from the segment's slope and gets 180
					// added when the segment runs toward larger x.
					float angle = (float) (Math.atan((shapePoints[1 + (((i + 1) << 1) + 1)] - shapePoints[1 + ((i << 1) + 1)])
							/ (shapePoints[1 + ((i + 1) << 1)] - shapePoints[1 + (i << 1)])) * 180 / Math.PI);
					if (shapePoints[1 + ((i + 1) << 1)] > shapePoints[1 + (i << 1)])
						angle += 180;
					// Markers fall every interval along the segment. The leftover distance carries
					// into the next segment, so spacing stays even across vertices. With offset 5,
					// interval 20 and two 30-pixel segments, markers land at 5 and 25 on the first
					// segment and at 15 on the second, which is 45 along the line.
					while (length < segLength) {
						double x = shapePoints[1 + (i << 1)] + length * cos;
						double y = shapePoints[1 + ((i << 1) + 1)] + length * sin;
						pms[index++] = new Placement(x, y, angle);
						length += interval;
					}
					length -= segLength;
				}
				ISymbol symbol = mlSymbol.getMarker();
				// Picture markers, simple markers and multi-layer symbols are handled separately.
				// When rotation is on, each marker's angle is set to the negated segment angle and
				// the original angle is restored afterwards.
				if (symbol instanceof IPictureMarkerSymbol) {
					IPictureMarkerSymbol pms1 = (IPictureMarkerSymbol) symbol;
					if (!mlSymbol.getRotateMarker()) {
						for (int i = 0; i < index; i++) {
							drawPictureMarker((float) pms[i].x, (float) pms[i].y, pms1);
						}
					}
					else {
						MarkerSymbol ms = (MarkerSymbol) symbol;
						final float oldAngle = ms.getAngle();
						for (int i = 0; i < index; i++) {
							ms.setAngle(-pms[i].angle);
							drawPictureMarker((float) pms[i].x, (float) pms[i].y, pms1);
						}
						ms.setAngle(oldAngle);
					}
				}
				else if (symbol instanceof MarkerSymbol) {
					MarkerSymbol ms1 = (MarkerSymbol) symbol;
					if (!mlSymbol.getRotateMarker())
						for (int i = 0; i < index; i++) {
							drawCircleMarker((float) pms[i].x, (float) pms[i].y, ms1);
						}
					else {
						final float oldAngle = ms1.getAngle();
						for (int i = 0; i < index; i++) {
							ms1.setAngle(-pms[i].angle);							
							drawCircleMarker((float) pms[i].x, (float) pms[i].y, ms1);
						}
						ms1.setAngle(oldAngle);
					}
				}
				else {
					// Anything that is neither kind of marker is cast to MultiLayerSymbol, and
					// every layer, cast to MarkerSymbol, is drawn at each placement.
					MultiLayerSymbol mls = (MultiLayerSymbol) symbol;
					for (int i = 0; i < index; i++) {
						int layerCount = mls.getSymbolCount();
						for (int j = 0; j < layerCount; j++) {
							MarkerSymbol ms2 = (MarkerSymbol) mls.getSymbol(j);
							if (!mlSymbol.getRotateMarker()) {
								if (ms2 instanceof IPictureMarkerSymbol) {
									drawPictureMarker((float) pms[i].x, (float) pms[i].y,
										(IPictureMarkerSymbol) ms2);
								} else {
									drawCircleMarker((float) pms[i].x, (float) pms[i].y, ms2);
								}
							}
							else {
								final float oldAngle = ms2.getAngle();
								ms2.setAngle(-pms[i].angle);
								if (ms2 instanceof IPictureMarkerSymbol) {
									drawPictureMarker((float) pms[i].x, (float) pms[i].y,
										(IPictureMarkerSymbol) ms2);
								} else {
									drawCircleMarker((float) pms[i].x, (float) pms[i].y, ms2);
								}
								ms2.setAngle(oldAngle);
							}
						}						
					}
				}
		} 
		else{
			canvas.drawPoint(points[1], points[2],paint);
		}
	}

	/**
	 * One marker position in screen pixels with the segment angle in degrees.
	 */
	final class Placement {
		public double x, y;
		public float angle;

		public Placement(double xx, double yy, float a) {
			x = xx;
			y = yy;
			angle = a;
		}

		@Override
		public String toString() {
			return String.format("%f %f %f", x, y, angle);
		}
	}

	/**
	 * Strokes a count-prefixed screen array as one open path with the current paint.
	 */
	private void drawPolylinePath(float[] points) {
		int pointCount = (int) points[0];
		Path path = new Path();
		path.moveTo(points[1], points[2]);
		for (int i = 1; i < pointCount; i++)
			path.lineTo(points[1 + (i << 1)], points[2 + (i << 1)]);
		canvas.drawPath(path, paint);
	}
	/**
	 * Strokes a plain x,y array with no count in front, as produced by computeOffsetLines.
	 */
	private void  drawOffsetPath(float[] points) {
	    int pointCount = points.length/2;
	    Path path = new Path();
	    path.moveTo(points[0], points[1]);
	    for (int i = 1; i < pointCount; i++)
	        path.lineTo(points[(i << 1)], points[1 + (i << 1)]);
	    canvas.drawPath(path, paint);
	}
	@Override
	public final void DrawPolyline(IPoint[] mapPoints, Canvas canvas,float width, int color) {
		int pointCount = mapPoints.length - 1;
		if (pointCount <= 0)
			return;
		paint.setColor(color);
		IPoint tempPt = new Point(), tempPt1 = new Point();
		transformation.fromMapPoint(mapPoints[0], tempPt);
		
		paint.setStrokeWidth(width);
		for (int i = 0; i < pointCount; i++) {
			transformation.fromMapPoint(mapPoints[i + 1], tempPt1);
			canvas.drawLine((int) tempPt.getX(), (int) tempPt.getY(),
					(int) tempPt1.getX(), (int) tempPt1.getY(), paint);
			tempPt.setX(tempPt1.getX());
			tempPt.setY(tempPt1.getY());
		}

		paint.setStrokeWidth(1);
	}
	
	void applyLineSymbol(ISymbol lsbl) {
        // Loads a line symbol's colour and width into the paint in stroke style; anything other
        // than an ILineSymbol leaves the paint unchanged.
        if (lsbl == null || !(lsbl instanceof ILineSymbol))
            return;
        ILineSymbol ls = (ILineSymbol)lsbl;
        paint.setColor(ls.getColor());
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ls.getWidth());
	}
	
	public void beginDraw() {
		// Passes the current transformation to the line helper.
		transformHelper.setTransformation(transformation);
	}
	
	/**
	 * Draws whatever bufferLine and bufferLineAlternate have collected: all paths merged into one
	 * Path and drawn once, then all buffered single points. Both counts are reset so the next
	 * batch starts empty.
	 */
	void flushBuffers() {
	    if (pathCount > 0) {
	    	Path complexPath = new Path();
	        for (int i = 0; i < pathCount; i++) {
	        	complexPath.addPath(pathBuffer[i]);
	        	pathBuffer[i] = null;
	        }
	        canvas.drawPath(complexPath, paint);
	        pathCount = 0;
	    }
	    if (pointCount > 0) {
	    	canvas.drawPoints(pointBuffer, 0, pointCount, paint);
	    	pointCount = 0;
	    }		
	}
    	
	@Override
	public final void DrawPolyline(IGeometry geometry, ILineSymbol lineSymbol) {
		if (geometry.getGeometryType() == 12) {
			MultiLineString ms = (MultiLineString) geometry;
			for (int i = 0; i < ms.getNumGeometries(); i++)
				DrawPolyline(ms.getGeometry(i), lineSymbol);
			return;
		}
		
		LineString ls = (LineString) geometry;	
		paint.setColor(lineSymbol.getColor());
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineSymbol.getWidth());
		float[] points = transformHelper.toScreenPoints(ls);
		int pointCount = (int) points[0];
		if (pointCount > 1) {
			Path path = new Path();
			path.moveTo(points[1], points[2]);
			for (int i = 1; i < pointCount; i++)
				path.lineTo(points[1 + (i << 1)], points[2 + (i << 1)]);
			canvas.drawPath(path, paint);
		}
		else
		    canvas.drawPoint(points[1], points[2], paint);
	}
	    
    /**
     * Draws the line with the paint as it is and returns its path so the caller can stroke it
     * again. It returns null after drawing a single point when the line has fewer than two
     * vertices.
     */
    private final Path createLinePath(LineString ls) {
    	float[] points = transformHelper.toScreenPoints(ls);
		int pointCount = (int) points[0];
		if (pointCount > 1) {
			Path path = new Path();
			path.moveTo(points[1], points[2]);
			for (int i = 1; i < pointCount; i++)
				path.lineTo(points[1 + (i << 1)], points[2 + (i << 1)]);
			canvas.drawPath(path, paint);
			return path;
		}
		else {
			canvas.drawPoint(points[1], points[2], paint);
			return null;
		}
    }
	
    /**
     * Queues a line instead of drawing it, using toBufferScreenPoints. Colour and width come from
     * the paint at the moment the buffer is drawn, not at the moment of queuing.
     */
    final void bufferLine(IGeometry geometry, ILineSymbol lineSymbol) {
		if (geometry.getGeometryType() == 12) {
			MultiLineString ms = (MultiLineString) geometry;
			for (int i = 0; i < ms.getNumGeometries(); i++)
			    bufferLine(ms.getGeometry(i), lineSymbol);
			return;
		}
		
		LineString ls = (LineString) geometry;
		float[] points = transformHelper.toBufferScreenPoints(ls);
		int vertexCount = (int) points[0];
		if (vertexCount > 1) {
			Path path = new Path();
			path.moveTo(points[1], points[2]);
			for (int i = 1; i < vertexCount; i++)
				path.lineTo(points[1 + (i << 1)], points[2 + (i << 1)]);
			pathBuffer[pathCount++] = path;
			// The 100th path fills the buffer, so the batch is drawn at once and the slots are
			// cleared.
			if (pathCount > 99) {
				Path complexPath = new Path();
				for (int i = 0; i < pathCount; i++) {
					complexPath.addPath(pathBuffer[i]);
					pathBuffer[i] = null;
				}
				canvas.drawPath(complexPath, paint);
				pathCount = 0;
			}
		}
		else {
			// A line reduced to one vertex is queued as a point; the buffer is drawn after 1000
			// points, when 2000 floats are used.
			pointBuffer[pointCount++] = points[1];
			pointBuffer[pointCount++] = points[2];
			if (pointCount > 1999) {
				canvas.drawPoints(pointBuffer, 0, pointCount, paint);
				pointCount = 0;
			}
		}
    }

    /**
     * Same queuing as bufferLine, but with toAlternateBufferScreenPoints; both share the same
     * buffers and counts.
     */
    final void bufferLineAlternate(IGeometry geometry, ILineSymbol lineSymbol) {
		if (geometry.getGeometryType() == 12) {
			MultiLineString ms = (MultiLineString) geometry;
			for (int i = 0; i < ms.getNumGeometries(); i++)
			    bufferLineAlternate(ms.getGeometry(i), lineSymbol);
			return;
		}
		
		LineString ls = (LineString) geometry;
		float[] points = transformHelper.toAlternateBufferScreenPoints(ls);
		int vertexCount = (int) points[0];
		if (vertexCount > 1) {
			Path path = new Path();
			path.moveTo(points[1], points[2]);
			for (int i = 1; i < vertexCount; i++)
				path.lineTo(points[1 + (i << 1)], points[2 + (i << 1)]);
			pathBuffer[pathCount++] = path;
			if (pathCount > 99) {
				Path complexPath = new Path();
				for (int i = 0; i < pathCount; i++) {
					complexPath.addPath(pathBuffer[i]);
					pathBuffer[i] = null;
				}
				canvas.drawPath(complexPath, paint);
				pathCount = 0;
			}
		}
		else {
			pointBuffer[pointCount++] = points[1];
			pointBuffer[pointCount++] = points[2];
			if (pointCount > 1999) {
				canvas.drawPoints(pointBuffer, 0, pointCount, paint);
				pointCount = 0;
			}
		}
    }
    
	@Override
	public final void DrawRectangle(IEnvelope envelope, ISymbol symbol) {
		if (symbol instanceof ILineSymbol) {
			ILineSymbol pLineSym = (ILineSymbol) symbol;
			paint.setColor(pLineSym.getColor());
			paint.setStyle(Paint.Style.STROKE);
			
			IEnvelope env = new Envelope();
			transformation.TransformRect(envelope, env, false);
			canvas.drawRect((int) env.getXMin(), (int) env.getYMin(), (int) env.getXMax(), (int) env.getYMax(), paint);
			paint.setStyle(Paint.Style.FILL);
		} else if (symbol instanceof IFillSymbol) {
			IFillSymbol pFillSym = (IFillSymbol) symbol;
			paint.setColor(pFillSym.getColor());
			paint.setStyle(Paint.Style.FILL);
			
			IEnvelope env = new Envelope();
			transformation.TransformRect(envelope, env, false);
			canvas.drawRect((int) env.getXMin(), (int) env.getYMin(), (int) env.getXMax(), (int) env.getYMax(), paint);
		}
	}

	@Override
	public final void DrawText(IGeometry geometry, TextElement te) {
		if (geometry instanceof IPoint) {
			IPoint mapPoint = (IPoint) geometry;
			IPoint pt = new Point();
			transformation.fromMapPoint(mapPoint, pt);
			paint.setColor(te.getColor());
			canvas.drawText(te.getText(), (int) pt.getX(), 
					(int) pt.getY() - paint.getFontMetrics().bottom - paint.getFontMetrics().top, paint);
		}
	}

	@Override
	public final IDisplayTransformation getDisplayTransformation() {
		return transformation;
	}

	@Override
	public void setLabelShadowColor(int color) {
		labelShadowColor = color;
	}
	
	@Override
	public int getLabelShadowColor() {
		return labelShadowColor;
	}
	
	public void setLabelSize(float size) {
		// Scales the size by the app's display scale and recomputes every size-based label value.
		// With size 12 and scale 1.5, the height is 18, the descent 4 and the margin 9. It reads
		// deviceWidth and deviceHeight, so it belongs after setDisplayTransformation.
		size *= App.getInstance().scale;
        paint.setTextSize(size);
	    labelHeight =(int)size;
		labelSpacing = labelHeight;
        labelDescent = labelHeight / 4;
        int margin = labelHeight / 2;
        marginLeft = margin;       
        marginTop = margin;
        marginRight = deviceWidth - margin;
        marginBottom = deviceHeight - margin;
        extentLeft = -margin;    
        extentTop = -margin;
        extentRight = deviceWidth + margin;
        extentBottom = deviceHeight + margin;
	}
	
	public float getLabelSize() {
		return paint.getTextSize();
	}
	
	@Override
	public final void setDisplayTransformation(IDisplayTransformation displayTransformation) {
		// Sets labelHeight to the measured width of one wide CJK glyph at the current text size
		// and derives descent, spacing, margins and extents from it. The new ScreenGrid is sized
		// to the device frame and starts empty, while labelCache is left as it was.
		transformation = (DisplayTransformation) displayTransformation;
		labelHeight = (int) paint.measureText("国");
		labelDescent = labelHeight / 4;
	    deviceWidth = (int) transformation.getDeviceFrame().getXMax();
	    deviceHeight = (int) transformation.getDeviceFrame().getYMax();
	    int margin = labelHeight / 2;
	    marginLeft = margin;       
		marginTop = margin;
		marginRight = deviceWidth - margin;
		marginBottom = deviceHeight - margin;
		extentLeft = -margin;    
		extentTop = -margin;
		extentRight = deviceWidth + margin;
		extentBottom = deviceHeight + margin;
		labelSpacing = (int) labelHeight;
		screenGrid=new ScreenGrid((int)transformation.getDeviceFrame().getWidth(),(int)transformation.getDeviceFrame().getHeight());
	}

	public final void scanPolygon(Vector[] scaned, Vector pl, int GLkMinGridX) {
		
		if (pl.size() < 2)
			return;
		// The element before the closing repeat is treated as the vertex preceding the first one.
		GridID ptFirst = (GridID) pl.elementAt(pl.size() - 2);
		GridID ptSecond = (GridID) pl.elementAt(0);
		GridID ptThird = (GridID) pl.elementAt(1);

		int x0 = ptSecond.gridx; 
		if (ptThird.gridx != x0) {
			x0 = ptThird.gridx;
			scaned[ptThird.gridx - GLkMinGridX].addElement(new Integer(
					ptThird.gridy));
		}
		// If the first vertex is a local turn in row (the rows on both sides lie on the same side
		// of it), its gridy is added twice.
		if ((ptThird.gridx != ptSecond.gridx)
				&& (ptSecond.gridx != ptFirst.gridx)
				&& ((ptThird.gridx > ptSecond.gridx) == !(ptSecond.gridx > ptFirst.gridx))) {
 			scaned[ptSecond.gridx - GLkMinGridX].addElement(new Integer(
					ptSecond.gridy));
			scaned[ptSecond.gridx - GLkMinGridX].addElement(new Integer(
					ptSecond.gridy));
		}
		GridID oldPt = ptSecond;
		ptSecond = ptThird;
		boolean bIncrease = ptSecond.gridx > oldPt.gridx;
		
		for (int i = 2, n = pl.size(), nn = n - 1; i < n; ++i) {
			ptThird = (GridID) pl.elementAt(i);

			
			// When the comparison of the next row with the current one differs from the direction
			// flag, the vertex is recorded and the flag flips; a step within the same row counts
			// as not increasing.
			if ((ptThird.gridx > ptSecond.gridx) == (!bIncrease)) {
				bIncrease = ptThird.gridx > ptSecond.gridx;
				scaned[ptSecond.gridx - GLkMinGridX]
						.addElement(new Integer(ptSecond.gridy));
			}

			if (ptThird.gridx != x0) {
				// A new row is recorded unless this is the closing entry and it either steps down
				// in row or changes gridy.
				if (!((i == nn)
						&& ((ptSecond.gridx > ptThird.gridx) || (ptSecond.gridy != ptThird.gridy)))) {
					x0 = ptThird.gridx;
					scaned[ptThird.gridx - GLkMinGridX]
							.addElement(new Integer(ptThird.gridy));
				}
			}
			ptSecond = ptThird;
		}
	}
}
