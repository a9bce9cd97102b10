/*
 * Drives an Android map view. The layers of a loaded map are drawn into an off-screen RGB_565
 * cache bitmap on one background DrawThread, and drawTo puts that cache on the view's canvas
 * together with the current tool, overlays, flash highlights, a scale bar and a compass. Loading
 * reads a map ini through Map.load, fits the extent to the screen's aspect ratio and builds a
 * DisplayTransformation. The refresh, pan, key and animation methods then hand an envelope to
 * ThreadPoolManager, which wakes the thread to run drawMap. drawMap holds the app's semp semaphore
 * and drawTo holds semp2, while offsetX, offsetY and clearBack carry per-draw state between them.
 */
package cn.braverex.gridgis.controls;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;

import cn.braverex.cosmetic.CosmeticLayer;
import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.FillSymbol;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayListener;
import cn.braverex.gridgis.display.IDisplayTransformationFilter;
import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.display.IFillSymbol;
import cn.braverex.gridgis.display.ILineSymbol;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.IPictureMarkerSymbol;
import cn.braverex.gridgis.display.ISimpleLineSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.display.LineSymbol;
import cn.braverex.gridgis.display.MarkerLineSymbol;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.MultiLayerSymbol;
import cn.braverex.gridgis.display.PictureMarkerSymbol;
import cn.braverex.gridgis.display.SVGFillSymbol;
import cn.braverex.gridgis.display.SVGLineSymbol;
import cn.braverex.gridgis.display.SVGMarkerSymbol;
import cn.braverex.gridgis.display.SimpleLineSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.display.Symbol;
import cn.braverex.gridgis.display.UniqueValueRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.FeatureInfo;
import cn.braverex.gridgis.geodatabase.IDataProvider;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Arithmetic;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.gridMap.IMap;
import cn.braverex.gridgis.gridMap.Map;
import cn.braverex.gridgis.indexing.IGridNode;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.gridgis.shapefile.FixedShapefileLayer;
import cn.braverex.gridgis.shapefile.IShapefileLayer;
import cn.braverex.gridgis.shapefile.ShapeDatabase;
import cn.braverex.gridgis.shapefile.ShapefileLayer;
import cn.braverex.gridgis.util.BufferedReader;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.ucmap.MapLoader;
import cn.braverex.ucmap.OpenSourceMapLayer;
import cn.braverex.ucmap.RasterLayer;
import cn.braverex.ucmap.WMSLayer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MapControl {
	/**
	 * When smoothMode is true at construction, a second bitmap, smoothImage, is allocated for the
	 * native pan helpers. drawOnScreen sends drawing straight to the view's canvas instead of the
	 * cache, and the load methods and getExtent force smoothMode to false while it is set.
	 */
	public boolean smoothMode = true;public boolean drawOnScreen = false;
	/**
	 * The map cache. drawMap renders every layer into it through imageCanvas, and drawTo copies it
	 * to the screen. It is always width by height in RGB_565.
	 */
	protected Bitmap image;
	protected Canvas imageCanvas;
	public boolean isMoving = false;
	/**
	 * Pixel shift stored by offsetMap. In smooth mode drawMap uses it to move the previous cache
	 * image before drawing over it, then resets both values to 0 so the same shift is never
	 * applied twice.
	 */
	public int offsetX,offsetY;
	protected Canvas smoothCanvas;
	protected Bitmap smoothImage;
	
	/**
	 * noCustomDraw hides every overlay, noLabel makes drawMap skip all label passes, and showCache
	 * lets drawTo copy the cache when no animation is running.
	 */
	public boolean noCustomDraw = false;public boolean noLabel = false;boolean showCache = true;
	/**
	 * Milliseconds taken by the last drawMap, measured from its start to just before the listener
	 * is told.
	 */
	public long costTime;
	/**
	 * Layer index given to refreshAfter. DelayedRefreshThread starts redrawing at the next layer,
	 * refreshLevel + 1.
	 */
	private int refreshLevel;
	/**
	 * Slide state. slideX and slideY are where the snapshot of the old frame is drawn, slideOffset
	 * is the total move (dx, dy) and slideStart is the start point (x0, y0).
	 */
	private float slideX; private float slideY;
	private float slideOffsetX; private float slideOffsetY;
	private float slideStartX; private float slideStartY;
	/**
	 * True while a rotate or slide animation runs. drawTo then skips the tool, overlays and flash,
	 * and any new rotate or slide request returns at once.
	 */
	private boolean animating = false;
	private Bitmap slideBitmap;
	/**
	 * rotateAngle is the rotation in degrees applied so far to rotateBitmap, a snapshot of the
	 * cache taken before the new angle was drawn.
	 */
	private float rotateAngle;
	private Bitmap rotateBitmap;
	protected IDisplay display;
	private ICustomDraw customDraw;
	
	private IMapTool currentTool;	
	protected Paint paint;
	/**
	 * Opaque white by default. A value of 0 makes drawMap clear to transparent instead of painting
	 * a colour.
	 */
	private int backColor = 0xffffffff;
	private Bitmap backgroundBitmap;
	protected IMapView view;
	
	/**
	 * customDrawList holds the ICustomDraw2 overlays in the order they were added.
	 * customDrawIterator serves beginGetCurstomDraw and getNextCustomDraw.
	 */
	private List customDrawList;
	private ListIterator customDrawIterator;
	
	/**
	 * Current map envelope. getExtent hands out clones, so callers can move or resize what they
	 * get without touching this field.
	 */
	protected IEnvelope extent;
	protected IMap map;
	protected int width;
	protected int height;
	protected ThreadPoolManager refreshManager;
	private FlashTask flashTask;
	/**
	 * When false, the next drawMap keeps the old cache contents instead of clearing them, and sets
	 * the flag back to true. The key pans and DelayedRefreshThread use this.
	 */
	public boolean clearBack = true;
	
	private String iniPath;
	
	/**
	 * Another control that receives this control's pointer events, but only while its own
	 * pointerStatus is 1 (not in a gesture of its own).
	 */
	private MapControl friend;	
	/**
	 * customDrawMode true makes customDraw paint into the cache canvas before the copy to the
	 * screen; false makes it paint over the screen afterwards.
	 */
	private boolean customDrawMode = false;	private boolean scaleBarVisible = false;private float scaleBarLength;private int scaleBarPadding;
	private float scaleBarHeight;private int scaleBarX;private int scaleBarY;private int scaleBarLineColor;private int scaleBarTextColor;private int scaleBarBackColor = 0xd0ffffff;
	private int scaleBarStrokeWidth; private Paint scaleBarPaint = new Paint();
	/**
	 * -1111 means no compass angle yet. drawTo then derives it from the transformation, and every
	 * drawMap overwrites it in degrees.
	 */
	private Bitmap compassBitmap;private int compassX;private int compassY;private boolean compassVisible = false;float mapAngle = -1111;
	/**
	 * Index of the one layer drawn with the transformation filter's offset closed; -1 closes it
	 * for no layer.
	 */
	public int closeOffsetLayerNum = -1;
	/**
	 * Returns the shared main instance and creates it on the first call only. Later calls just
	 * attach the new view; their width and height are ignored, so a size change must go through
	 * setSize or refresh(IMapView).
	 */
	public static MapControl getMapControl(MapView view, int width, int height) {
		if (mainInstance == null) {
			mainInstance = new MapControl(view, width, height);
		}else {
			mainInstance.view = view;
		}
		return mainInstance;
	}
	
	/**
	 * Same lazy pattern for the second instance, which is built through the constructor that skips
	 * the cache.db step.
	 */
	public static MapControl getMapControl2(MapView2 view, int width, int height) {
		if (secondInstance == null) {
			secondInstance = new MapControl(view, width, height, 0);
		}else {
			secondInstance.view = view;
		}
		return secondInstance;
	}
	
	public void setFriend(MapControl f){
		friend = f;
	}
	
	/**
	 * With flush false this is the ordinary refresh, which switches the transformation out of
	 * smooth mode. With flush true the smooth setting is left alone: any flash with blinks left is
	 * stopped and the envelope goes straight to refreshNow. Both paths only queue the draw.
	 */
	public void refresh(IEnvelope extent,boolean flush){
		if(!flush){
			refresh(extent);
		}else{
			if (flashTask != null) {
				if(flashTask.blinkCount>0){
					flashTask.cancel();
					flashTask = null;
				}
			}
			refreshManager.refreshNow(extent);
		}
	}
	
	/**
	 * Same split as refresh(IEnvelope, boolean), but initMap runs drawMap on the calling thread,
	 * so the cache is redrawn before this returns (unless drawOnScreen is set).
	 */
	public void refreshSync(IEnvelope extent, boolean flush){
		if(!flush){
			refreshSync(extent);
		}else{
			if (flashTask != null) {
				if(flashTask.blinkCount>0){
					flashTask.cancel();
					flashTask = null;
				}
			}
			refreshManager.initMap(extent);
		}
	}
	
	public native void dersfdbdfhthgx6xgf(String pwd);
	
	public static native String getApplicationID(App app);
	
	public static native String getCertID(App app);
	
	private native void initRefresh0( Canvas mapCanvas, Canvas smoothCanvas, Paint paint, Bitmap oldImage, Bitmap image, 
			int offsetX, int offsetY, int width, int height, int backColor ,Region.Op pOp,PorterDuff.Mode pMode);

	private native void initRefresh1( Canvas mapCanvas, Paint paint, int backColor, Bitmap backBitmap);
	
	private native void initRefresh2( Canvas mapCanvas, Canvas smoothCanvas, Paint paint, Bitmap oldImage, Bitmap image, 
			int offsetX, int offsetY, int width, int height, int backColor, Region.Op pOp);
	
	private native void initRefresh3( Canvas mapCanvas);
	
	static{
		// Loads the UCMAP native library when the class is initialised. Every native method above
		// needs it, and calling one without it throws UnsatisfiedLinkError.
		System.loadLibrary("UCMAP");
	}
	
	/**
	 * Paints the background onto smoothCanvas (the colour, or a transparent clear when backColor
	 * is 0) and draws oldImage there shifted by the offset. It then draws image onto mapCanvas and
	 * clips mapCanvas to the strips that the shift uncovered, so later drawing only touches those
	 * strips.
	 */
	public void initRefresh(Canvas mapCanvas, Canvas smoothCanvas, Paint paint, Bitmap oldImage, Bitmap image, 
			int offsetX, int offsetY, int width, int height, int backColor,Region.Op pOp){
		
        if (backColor != 0) {  
            paint.setColor(backColor);  
            smoothCanvas.drawPaint(paint); 
        }else{  
        	smoothCanvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);  
        } 
		smoothCanvas.drawBitmap(oldImage, offsetX, offsetY, paint);

		if(backColor==0)
			mapCanvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
		mapCanvas.drawBitmap(image, 0, 0, paint); 
		
		Rect r1=new Rect();
		Rect r2=new Rect();
		// Both offsets positive, for example (30, 20) on 480x800: r1 is the top strip (0,0,480,20)
		// and r2 the left strip (0,20,30,800). The second clip joins them with pOp into an L
		// shape.
		if(offsetX>0&&offsetY>0)
		{
			r1.set(0, 0, width, offsetY);
			r2.set(0, offsetY, offsetX, height);
			mapCanvas.clipRect(r1);
			mapCanvas.clipRect(r2, pOp);
		}else if(offsetX<0&&offsetY<0)
		{
			// Both negative, for example (-30, -20): r1 is the bottom strip (0,780,480,800) and r2
			// the right strip (450,0,480,780).
			r1.set(0, height+offsetY, width, height);
			r2.set(width+offsetX, 0, width, height+offsetY);
			mapCanvas.clipRect(r1);
			mapCanvas.clipRect(r2, pOp);
		}else if(offsetX<0&&offsetY>0)
		{
			r1.set(0, 0, width, offsetY);
			r2.set(width+offsetX, offsetY, width, height);
			mapCanvas.clipRect(r1);
			mapCanvas.clipRect(r2, pOp);
		}else if(offsetX>0&&offsetY<0)
		{
			r1.set(0, height+offsetY, width, height);
			r2.set(0, 0, offsetX, height+offsetY);
			mapCanvas.clipRect(r1);
			mapCanvas.clipRect(r2, pOp);
		}else if(offsetX>0&&offsetY==0)
		{
			r1.set(0, 0, offsetX, height);
			mapCanvas.clipRect(r1);
		}else if(offsetX<0&&offsetY==0)
		{
			r1.set(width+offsetX, 0, width, height);
			mapCanvas.clipRect(r1);
		}else if(offsetX==0&&offsetY>0)
		{
			r1.set(0, 0, width, offsetY);
			mapCanvas.clipRect(r1);
		}else if(offsetX==0&&offsetY<0)
		{
			r1.set(0, height+offsetY, width, height);
			mapCanvas.clipRect(r1);
		}
	}
	
	/**
	 * Recycles the cache bitmap and drops the references held here. smoothImage is not recycled,
	 * and the DrawThread started by the manager still holds its own reference to this control.
	 */
	public void clear(){
		view = null;
		display = null;
		
		imageCanvas = null;
		image.recycle();
		image = null;
		refreshManager = null;
		paint = null;
		map = null;
		customDraw = null;
		currentTool = null;
	}
	
	public MapControl(MapView view, int width, int height) {
		// Opens, or creates, cache.db at the root of external storage and closes it straight away,
		// so the file exists before anything else uses it.
		String path = Environment.getExternalStorageDirectory().getPath();
		SQLiteDatabase.openOrCreateDatabase(new File(path + "/cache.db"), null).close();
		
		mainInstance = this;
		this.view = view;
		this.width = width;
		this.height = height;		
		// Creating the manager starts the DrawThread at once. The thread then waits until a draw
		// is requested.
		refreshManager = new ThreadPoolManager(this);
		// In a newly built object image is still null, so only the first branch runs here. The
		// resize branch matters in setSize.
		if (image == null) {
			image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			if (smoothMode) {
				smoothImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			}
		}else if (image.getWidth() != width || image.getHeight() != height) {
			image.recycle();
			image = null;
			image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			if (smoothMode) {
				smoothImage.recycle();
				smoothImage = null;
				smoothImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			}
		}
		imageCanvas = new Canvas();
		imageCanvas.setBitmap(image);
		if (smoothMode) {
			smoothCanvas = new Canvas();
			smoothCanvas.setBitmap(smoothImage);
		}
		paint = new Paint();
		// Display draws into imageCanvas, so everything the layers draw lands in the cache bitmap.
		display = new Display(imageCanvas, null);
		dersfdbdfhthgx6xgf("refdsgfs$%^#jk1)*&(ikjfds");		
		// Default flash colours are opaque red and green. FlashTask alternates between them on
		// each tick.
		flashColor = 0xffff0000;
		flashColor2 = 0xff00ff00;
	}

	/**
	 * Same set-up as the main constructor, registered as the second instance and without creating
	 * cache.db.
	 */
	public MapControl(MapView2 view, int width, int height, int variant) {
		secondInstance = this;
		this.view = view;
		this.width = width;
		this.height = height;
		refreshManager = new ThreadPoolManager(this);
		if (image == null) {
			image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			if (smoothMode) {
				smoothImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			}
		}else if (image.getWidth() != width || image.getHeight() != height) {
			image.recycle();
			image = null;
			image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			if (smoothMode) {
				smoothImage.recycle();
				smoothImage = null;
				smoothImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			}
		}
		imageCanvas = new Canvas();
		imageCanvas.setBitmap(image);
		if (smoothMode) {
			smoothCanvas = new Canvas();
			smoothCanvas.setBitmap(smoothImage);
		}
		paint = new Paint();
		display = new Display(imageCanvas, null);
		dersfdbdfhthgx6xgf("refdsgfs$%^#jk1)*&(ikjfds");		
		flashColor = 0xffff0000;
		flashColor2 = 0xff00ff00;
	}

	private static MapControl mainInstance;
	private static MapControl secondInstance;
	/**
	 * Rebinds the view and, unless drawing goes to the screen directly, resizes to the view when
	 * its size changed and then queues a full redraw of the current extent.
	 */
	public void refresh(IMapView view) {
		this.view = view;
		if(!drawOnScreen){
			if (width != view.getWidth() || height != view.getHeight()) {
				setSize(view.getWidth(), view.getHeight());
			}
			refresh();
		}
	}
	
	public void repaint(){
		// Skipped while a draw runs or the map is moving, because drawMap repaints the view itself
		// when it finishes.
		if (getRefreshManager().isThreadRunning() || isMoving ) {
			return;
		}
		view.repaint();
	}
	
	public void repaint2(){
		view.repaint();
	}
	
	/**
	 * Returns at once for an unchanged size. Otherwise it reallocates both bitmaps and rebinds
	 * their canvases. When idle, it then rebuilds the transformation for the new device size and
	 * keeps the zoom list and index, angle, filter and label shadow colour.
	 */
	public void setSize(int width, int height) {
		if (this.width == width && this.height == height) {
			return;
		}
		this.width = width;
		this.height = height;
		
		if (image == null) {
			image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			if (smoothMode) {
				smoothImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			}
		}else if (image.getWidth() != width || image.getHeight() != height) {
			image.recycle();
			image = null;
			image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			if (smoothMode) {
				smoothImage.recycle();
				smoothImage = null;
				smoothImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			}
		}
		imageCanvas.setBitmap(image);
		if (smoothMode) {
			smoothCanvas.setBitmap(smoothImage);
		}
		// The transformation is only rebuilt when no draw is running, so a draw in progress never
		// sees it change mid-way.
		if (refreshManager.isThreadRunning()) {
			return;
		}
		if (display == null || display.getDisplayTransformation() == null) {
			return ;
		}
		float zoom = display.getDisplayTransformation().getZoom();
		float[] zooms = null;byte zoomLevel = 0;
		if (display.getDisplayTransformation().getZooms() != null) {
			int len = display.getDisplayTransformation().getZooms().length;
			zoomLevel = display.getDisplayTransformation().getZoomIndex();
			zooms = new float[len];
			System.arraycopy(display.getDisplayTransformation().getZooms(), 0, zooms, 0, len);
		}
		int shadowColor = display.getLabelShadowColor();
		float angle = display.getDisplayTransformation().getAngle();
		paint = new Paint();
		((Display)display).setCanvas(imageCanvas);
		
		IDisplayTransformationFilter filter = ((DisplayTransformation)display.getDisplayTransformation()).getFilter();
		display.setLabelShadowColor(shadowColor);
		IEnvelope tempEnv = null;
		// tempEnv is the same object as extent, so the fit below changes extent in place. For a
		// 480x800 device (r2 = 1.667) and a 1000x1000 envelope (r = 1), r2 > r, so the width
		// shrinks to 600.
		if ((tempEnv = extent) != null) {
			Point p = new Point((tempEnv.getXMin() + tempEnv.getXMax()) / 2, (tempEnv.getYMin() + tempEnv.getYMax()) / 2);
			IEnvelope deviceBound = new Envelope(0, width, 0, height);
			double r2 = deviceBound.getHeight() / deviceBound.getWidth();
			double r = tempEnv.getHeight() / tempEnv.getWidth();
			if (r2 < r) {
				tempEnv.setHeight(tempEnv.getWidth() * r2);
			}else {
				tempEnv.setWidth(tempEnv.getHeight() / r2);
			}
			
			((DisplayTransformation)display.getDisplayTransformation()).set(deviceBound, tempEnv, null, 11, smoothMode);
			
			((DisplayTransformation)display.getDisplayTransformation()).setFilter(filter);
			display.getDisplayTransformation().setAngle(angle);
			display.setLabelColor(map.getLabelColor());
			display.setDisplayTransformation(display.getDisplayTransformation());
			if (zooms != null) {
				display.getDisplayTransformation().setZooms(zooms, (byte)zoomLevel);
			}else {
				display.getDisplayTransformation().setZoom(zoom);
			}
			
			// Setting the height or width can move the envelope's centre, so it is placed back on
			// the centre saved before the fit.
			tempEnv.centerAt(p);
		}
	}
	
	/**显示窗口的图像缓存
	 * @return
	 */
	public Bitmap getCache(){
		// Returns a new bitmap holding the full screen composition from drawTo (cache, tool,
		// overlays, scale bar, compass), or null if there is no cache yet.
		if(image!=null){
			Bitmap bit = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
	        Canvas canvas = new Canvas();   
	        canvas.setBitmap(bit);
	        drawTo(canvas);
	        return bit;
		}
        return null;		
	}
	
	/**地图缓存图像
	 * @return
	 */
	public Bitmap getImageCache(){
		// Returns the live cache, not a copy. The DrawThread overwrites it on every draw.
		return image;
	}
	
	public Canvas getImageCanvas(){
		return imageCanvas;
	}
	
	public void setCustomDrawMode(boolean b){
		this.customDrawMode = b;
	}
	
	public void paint(Canvas canvas){
		drawTo(canvas);
	}
	
	/**
	 * Draws in a fixed order: background, cache or animation frames, overlays, scale bar, compass.
	 * semp2 is held throughout, so the animation threads, which also take semp2 before recycling
	 * their snapshots, never free a bitmap in the middle of a frame.
	 */
	void drawTo(Canvas canvas){
		if (drawOnScreen) {
			// In on-screen mode each paint also queues a redraw of the bounds last given to
			// initMap.
			refresh(refreshManager.visibleBounds);
		}
		
		try {
			App.getInstance().semp2.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// The native initRefresh1 gets the background colour and bitmap before anything else
		// touches the canvas. initRefresh3 is the last call made on it.
		initRefresh1( canvas, paint, backColor, backgroundBitmap);
		// In customDrawMode the custom draw paints into the cache before the cache is copied to
		// the screen, so it shows up beneath the tool and overlays.
		if (!noCustomDraw && customDrawMode && customDraw != null) {
			customDraw.draw(imageCanvas);
		}
		
		if (animating && slideBitmap != null) {
			// Slide frame: the new cache is drawn at slideX - slideOffsetX - slideStartX and the
			// old snapshot at slideX on top of it. With x0 = 0 and dx = 100, the cache starts at
			// -100 and the snapshot at 0, and after the last frame they sit at 0 and 100.
			canvas.drawBitmap(image, slideX - slideOffsetX - slideStartX, slideY - slideOffsetY - slideStartY, paint);
			canvas.drawBitmap(slideBitmap, slideX, slideY, paint);
		}else if (animating && rotateBitmap != null) {	
			// Rotate frame: the new cache is drawn unrotated underneath, and the old snapshot is
			// turned by rotateAngle around the screen centre.
			canvas.drawBitmap(image, 0, 0, paint);
			canvas.save();
			canvas.rotate(rotateAngle, width / 2, height / 2);
			canvas.drawBitmap(rotateBitmap, 0, 0, paint);
			canvas.restore();
		}else if (showCache && image != null) {
			canvas.drawBitmap(image, 0, 0, paint);
		}
	
		// Tools, overlays and flashes are left out while animating, because their screen positions
		// belong to the transformation that is being animated towards.
		if(!animating){
			if (currentTool != null) {
				currentTool.draw(canvas);
			}
			
			if (!noCustomDraw) {
				if (customDrawList != null) {
					ListIterator it = customDrawList.listIterator();
					while (it.hasNext()) {
						((ICustomDraw2)it.next()).drawOnScreen(canvas);
					}
				}
				if (!customDrawMode && customDraw != null) {
					customDraw.draw(canvas);
				}
			}
			
			if (flashTask != null && !isMoving) {
				flashTask.drawFlash(canvas);
			}
		}
		
		// Draws the backing rectangle, two end ticks of width 1, the bar at the configured stroke
		// width and then the distance text. scaleBarLength pixels are converted into a ground
		// distance for the text.
		if (map != null && display.getDisplayTransformation() != null && scaleBarVisible) {
			scaleBarPaint.setColor(scaleBarBackColor);
			scaleBarPaint.setStyle(Paint.Style.FILL);
			canvas.drawRect(scaleBarX - scaleBarPadding, scaleBarY - scaleBarHeight + scaleBarPadding, scaleBarX + scaleBarLength + scaleBarPadding, scaleBarY + scaleBarPadding, scaleBarPaint);
			
			scaleBarPaint.setColor(scaleBarLineColor);
			scaleBarPaint.setStyle(Paint.Style.STROKE);
			scaleBarPaint.setStrokeWidth(1);
			canvas.drawLine(scaleBarX + 1, scaleBarY - scaleBarPadding, scaleBarX + 1, scaleBarY, scaleBarPaint);
			canvas.drawLine(scaleBarX + scaleBarLength - 1, scaleBarY, scaleBarX + scaleBarLength - 1, scaleBarY - scaleBarPadding, scaleBarPaint);
			scaleBarPaint.setStrokeWidth(scaleBarStrokeWidth);
			canvas.drawLine(scaleBarX, scaleBarY, scaleBarX + scaleBarLength, scaleBarY, scaleBarPaint);
			
			scaleBarPaint.setColor(scaleBarTextColor);
			scaleBarPaint.setStyle(Paint.Style.FILL);
			double distance = 0;
			// With map units 1, the map points under screen x = 0 and x = scaleBarLength are
			// measured with Arithmetic.Distance mode 1. An OpenSourceMapLayer at index 0 first
			// converts both points to lon/lat. Any other map just multiplies zoom by the bar
			// length.
			if (map.getMapUnits() == 1) {
				Point MapPoint1 = new Point();
				Point MapPoint2 = new Point();
				Point devicePoint = new Point(0, 0);
				display.getDisplayTransformation().toMapPoint(devicePoint, MapPoint1);
				devicePoint.setX(scaleBarLength);
				display.getDisplayTransformation().toMapPoint(devicePoint, MapPoint2);
				distance = Arithmetic.Distance(MapPoint1, MapPoint2, (byte)1);
			}else {
				if (map.getLayerCount() > 0) {
					if (map.getLayer(0) instanceof OpenSourceMapLayer) {
						OpenSourceMapLayer osml = (OpenSourceMapLayer)map.getLayer(0);
						
						Point MapPoint1 = new Point();
						Point MapPoint2 = new Point();
						Point devicePoint = new Point(0, 0);
						display.getDisplayTransformation().toMapPoint(devicePoint, MapPoint1);
						MapPoint1 = osml.toLonLat((int)MapPoint1.getX(), (int)MapPoint1.getY());
						devicePoint.setX(scaleBarLength);
						display.getDisplayTransformation().toMapPoint(devicePoint, MapPoint2);
						MapPoint2 = osml.toLonLat((int)MapPoint2.getX(), (int)MapPoint2.getY());
						distance = Arithmetic.Distance(MapPoint1, MapPoint2,(byte)1);
					}else {				
						distance = display.getDisplayTransformation().getZoom() * scaleBarLength;
					}
				}
			}
			String text = "";
			// Chooses the unit: [1, 1000) in metres, 1000 and above in kilometres, [0.01, 1) in
			// centimetres, anything smaller in millimetres. For example 1234 gives "1千米". If the
			// distance stays 0 (no layers and map units other than 1) the text is "0毫米".
			if (1 <= distance && distance < 1000) {
				text = String.format("%.0f米", distance);
			}else if (distance >= 1000){
				text = String.format("%.0f千米", distance / 1000);
			}else if (0.01 <= distance && distance < 1) {
				text = String.format("%.0f厘米", distance * 100);
			}else {
				text = String.format("%.0f毫米", distance * 1000);
			}
			if (text != null) {
				// The paint is centre-aligned, so the text sits over the middle of the bar with
				// its baseline at the top of the end ticks.
				canvas.drawText(text, scaleBarX + scaleBarLength / 2, scaleBarY - scaleBarPadding, scaleBarPaint);
			}
		}
		
		if (map != null && display.getDisplayTransformation() != null && compassVisible) {
			if (mapAngle == -1111) {
				mapAngle = (float)(display.getDisplayTransformation().getAngle() / Math.PI * 180);
			}
			canvas.save();
			// The compass bitmap turns around its own centre by mapAngle degrees.
			canvas.rotate(mapAngle, compassX + compassBitmap.getWidth() / 2, compassY + compassBitmap.getHeight() / 2);
			canvas.drawBitmap(compassBitmap, compassX, compassY, null);
			canvas.restore();
		}
		
		initRefresh3( canvas);
		
		
		App.getInstance().semp2.release();
	}
	
	/**
	 * compassBitmap must not be null while the compass is visible: drawTo and pointerPressed both
	 * read its width and height.
	 */
	public void showCompass(int left, int top, Bitmap bmp) {
		compassBitmap = bmp;
		compassX = left;
		compassY = top;
		compassVisible = true;
	}
	
	public void hideCompass() {
		compassVisible = false;
	}
	
	/**
	 * Works out the backing height as padding plus the font's full line height (bottom - top).
	 * With padding 4 and metrics top = -20, bottom = 5 that is 29, so the back spans from
	 * scaleBarY - 25 to scaleBarY + 4.
	 */
	public void showScaleBar(int padding, float length, int x, int y, int lineColor, int textColor, int strokeWidth, int textSize) {
		scaleBarPadding = padding;
		scaleBarLength = length;
		scaleBarX = x;
		scaleBarY = y;
		scaleBarLineColor = lineColor;
		scaleBarStrokeWidth = strokeWidth;
		scaleBarTextColor = textColor;
		scaleBarPaint.setTextSize(textSize);
		scaleBarPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		scaleBarPaint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = scaleBarPaint.getFontMetrics();
		scaleBarHeight = scaleBarPadding + (fm.bottom - fm.top);
		scaleBarVisible = true;
	}
	
	/**
	 * Same as the eight-argument overload, plus a colour for the backing rectangle.
	 */
	public void showScaleBar(int padding, float length, int x, int y, int lineColor, int textColor, int strokeWidth, int textSize, int backColor) {
		scaleBarPadding = padding;
		scaleBarLength = length;
		scaleBarX = x;
		scaleBarY = y;
		scaleBarLineColor = lineColor;
		scaleBarStrokeWidth = strokeWidth;
		scaleBarTextColor = textColor;
		scaleBarPaint.setTextSize(textSize);
		scaleBarPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		scaleBarPaint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = scaleBarPaint.getFontMetrics();
		scaleBarHeight = scaleBarPadding + (fm.bottom - fm.top);
		scaleBarVisible = true;
		scaleBarBackColor = backColor;
	}
	
	public void hideScaleBar() {
		scaleBarVisible = false;
	}
	
	/**
	 * Waits, polling every 200 ms, until no draw is running, then replaces any flash. Point types
	 * (1 and 8) flash the first feature with that oid; any other type gathers the shape of every
	 * feature with that oid. The layer at layerIndex must be an IFeatureLayer or the cast throws.
	 */
	public void flashFeature(short layerIndex, int featureId) {
		try {
			while (refreshManager.isThreadRunning()) {
				Thread.sleep(200);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (flashTask != null) {
			flashTask.cancel();
			flashTask = null;
		}
		IFeatureLayer layer = (IFeatureLayer)getMap().getLayer(layerIndex);
		IFeatureClass fc = layer.getFeatureClass();
		switch (fc.getShapeType()) {
		case 1:
		case 8: {
			boolean found = false;
			int i;
			for (i = 0; i < fc.getFeatureCount(); ++i) {
				if (fc.getFeature(i).getOid() == featureId) {
					found = true;
					break;
				}
			}
			// An unmatched oid on a point layer breaks out of the switch, so no flash starts and
			// the old one stays cancelled.
			if (found) {
				IFeature feature = fc.getFeature(i);
				ISymbol symbol = layer.getRenderer().getSymbolByFeature(feature);
				if (symbol == null) {
					return;
				}
				if (symbol instanceof MultiLayerSymbol) {
					symbol = ((MultiLayerSymbol)symbol).getSymbol(0);
				}
				flashTask = new FlashTask(feature.getShape(), symbol, this);
				Timer timer = new Timer();
				// The first tick comes after 500 ms and then every 500 ms. With the default 10
				// blinks the highlight lasts about five seconds. Each call starts its own Timer
				// thread.
				timer.schedule(flashTask, 500, 500);
				return;
			}
			break;
		}
		default: {
			// Flashes every part with the symbol the renderer gives the last matching feature. A
			// MultiLayerSymbol is reduced to its first layer because FlashTask casts it to one
			// marker, line or fill symbol.
			Vector shapes = new Vector();
			IFeature feature = null;
			for (int i = 0; i < fc.getFeatureCount(); ++i) {
				IFeature ft = fc.getFeature(i);
				if (ft.getOid() == featureId) {
					shapes.addElement(ft.getShape());
					feature = ft;
				}
			}
			if (shapes.size() > 0) {
				ISymbol symbol = layer.getRenderer().getSymbolByFeature(feature);
				if (symbol == null) {
					return;
				}
				if (symbol instanceof MultiLayerSymbol) {
					symbol = ((MultiLayerSymbol)symbol).getSymbol(0);
				}
				flashTask = new FlashTask(shapes, symbol, this);
				Timer timer = new Timer();
				timer.schedule(flashTask, 500, 500);
			}
			break;
		}
		}
	}
	
	/**
	 * Builds a plain symbol from the geometry type: a size-8 marker, a width-2 line, or a fill
	 * with a width-1 outline. FlashTask replaces their colours anyway. Other geometry types do not
	 * flash.
	 */
	public void flashFeature(IFeature feature) {
		if (flashTask != null) {
			flashTask.cancel();
			flashTask = null;
		}
		if (feature == null) {
			return;
		}
		try {
			while (refreshManager.isThreadRunning()) {
				Thread.sleep(200);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (feature != null && feature.getShape() != null) {
			Symbol symbol;
			switch (feature.getShape().getGeometryType()) {
			case 1:
			case 8:
				symbol = new MarkerSymbol(8, 0, 0, 0, 0);
				break;
			case 3:
			case 12:
				symbol = new LineSymbol(2, 0);
				break;
			case 5:
			case 10:
				symbol = new FillSymbol(0, new LineSymbol(1, 0));
				break;
			default:
				return;
			}
			flashTask = new FlashTask(feature.getShape(), symbol, this);
			Timer timer = new Timer();
			timer.schedule(flashTask, 500, 500);
		}
	}
	
	/**
	 * Uses the layer renderer's symbol for this feature. It returns without flashing unless both
	 * arguments are non-null and the renderer has a symbol for the feature.
	 */
	public void flashFeature(IFeatureLayer layer, IFeature feature) {
		if (flashTask != null) {
			flashTask.cancel();
			flashTask = null;
		}
		if (layer == null && feature == null) {
			return;
		}
		try {
			while (refreshManager.isThreadRunning()) {
				Thread.sleep(200);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (layer != null && feature != null) {
			ISymbol symbol = layer.getRenderer().getSymbolByFeature(feature);
			if (symbol == null) {
				return;
			}
			if (symbol instanceof MultiLayerSymbol) {
				symbol = ((MultiLayerSymbol)symbol).getSymbol(0);
			}
			flashTask = new FlashTask(feature.getShape(), symbol, this);
			Timer timer = new Timer();
			timer.schedule(flashTask, 500, 500);
		}
	}
	
	/**
	 * geometries and symbols are parallel lists that pair each shape with its own symbol. count
	 * replaces the default of 10 blinks and is narrowed to a byte.
	 */
	public void flashFeatures(Vector geometries, Vector symbols, int count) {
		if (flashTask != null) {
			flashTask.cancel();
			flashTask = null;
		}
		if (geometries == null && symbols == null) {
			return;
		}
		try {
			while (refreshManager.isThreadRunning()) {
				Thread.sleep(200);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (geometries.size() != 0 && symbols.size() != 0) {
			flashTask = new FlashTask(geometries, symbols, this);
			flashTask.blinkCount = (byte)count;
			Timer timer = new Timer();
			timer.schedule(flashTask, 500, 500);
		}
	}
	
	/**
	 * Same gathering as the default branch of flashFeature(short, int), but taking the layer
	 * directly.
	 */
	public void flashFeatures(IFeatureLayer layer, int featureId) {
		if (flashTask != null) {
			flashTask.cancel();
			flashTask = null;
		}
		if (layer == null) {
			return;
		}
		try {
			while (refreshManager.isThreadRunning()) {
				Thread.sleep(200);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Vector shapes = new Vector();
		IFeature feature = null;
		IFeatureClass fc = layer.getFeatureClass();
		for (int i = 0; i < fc.getFeatureCount(); ++i) {
			IFeature ft = fc.getFeature(i);
			if (ft.getOid() == featureId) {
				shapes.addElement(ft.getShape());
				feature = ft;
			}
		}
		if (shapes.size() > 0) {
			ISymbol symbol = layer.getRenderer().getSymbolByFeature(feature);
			if (symbol == null) {
				return;
			}
			if (symbol instanceof MultiLayerSymbol) {
				symbol = ((MultiLayerSymbol)symbol).getSymbol(0);
			}
			flashTask = new FlashTask(shapes, symbol, this);
			Timer timer = new Timer();
			timer.schedule(flashTask, 500, 500);
		}
	}
	
	/**
	 * TimerTask that highlights shapes by redrawing them in alternating colours. run switches the
	 * colour and asks for a repaint, and drawFlash, called from drawTo, draws recoloured copies of
	 * the symbols. It has three modes: one geometry, a vector sharing one symbol (geometries set),
	 * or a per-geometry symbol list (symbolList set).
	 */
	final class FlashTask extends TimerTask {
		private Vector geometries;
		private IGeometry geometry;
		private ISymbol symbol;
		/**
		 * true selects flashColor for the next tick and false selects flashColor2. For picture
		 * markers it picks between the normal and the reverse picture.
		 */
		private boolean normalPhase;
		/**
		 * Ticks left. run cancels the task when this reaches 0, drawFlash stops drawing at 0, and
		 * callers only cancel tasks that still have blinks left.
		 */
		byte blinkCount;
		private int originalColor;
		private int currentColor;
		private MapControl control;
		private int geometryType;
		private Vector geometryList;
		private Vector symbolList;
		/**
		 * Original colour of each entry in symbolList, at the same index.
		 */
		private Vector colorList = new Vector();
		private IDisplay display;
		
		FlashTask(IGeometry geometry, ISymbol symbol, MapControl control) {
			normalPhase = true;
			this.control = control;
			display = control.getDisplay();
			blinkCount = 10;
			this.geometry = geometry;
			geometryType = geometry.getGeometryType();
			geometryList = null;
			symbolList = null;
			initSymbol(symbol);
		}
		
		/**
		 * Copies each symbol at the same size, width and style with colour 0, so recolouring
		 * during the flash never changes the renderer's own symbols. normalPhase starts false
		 * here, so the first tick uses flashColor2.
		 */
		FlashTask(Vector geometryList, Vector symbols, MapControl control) {
			normalPhase = false;
			blinkCount = 10;
			geometries = null;
			this.geometryList = geometryList;
			symbolList = new Vector();
			int size = geometryList.size();
			this.control = control;
			display = control.getDisplay();
			for (int i = 0; i < size; ++i) {
				geometry = (IGeometry)geometryList.get(i);
				geometryType = geometry.getGeometryType();
				symbol = (ISymbol)symbols.get(i);
				switch (geometryType) {
				case 1:
				case 8: {
					IMarkerSymbol ms;
					if (symbol instanceof MultiLayerSymbol) {
						ms = (IMarkerSymbol)((MultiLayerSymbol)symbol).getSymbol(0);
					}else {
						ms = (IMarkerSymbol)symbol;
					}
					if (ms instanceof IPictureMarkerSymbol) {
						IPictureMarkerSymbol pms = (IPictureMarkerSymbol)ms;
						symbol = new PictureMarkerSymbol(ms.getSize(), ms.getAngle(), 0, ms.getXOffset(), ms.getYOffset(), pms.getPicture());
					}else {
						symbol = new MarkerSymbol(ms.getSize(), ms.getAngle(), 0, ms.getXOffset(), ms.getYOffset());
					}
					colorList.add(Integer.valueOf(ms.getColor()));
					symbolList.add(symbol);
					break;
				}
				case 3:
				case 4:
				case 12: {
					ILineSymbol ls;
					if (symbol instanceof MultiLayerSymbol) {
						ls = (ILineSymbol)((MultiLayerSymbol)symbol).getSymbol(0);
					}else {
						ls = (ILineSymbol)symbol;
					}
					if (ls instanceof ISimpleLineSymbol) {
						ISimpleLineSymbol sls = (ISimpleLineSymbol)ls;
						symbol = new SimpleLineSymbol(ls.getWidth(), 0, sls.getStyle(), sls.getColor2());
					}else {
						symbol = new LineSymbol(ls.getWidth(), 0);
					}
					colorList.add(Integer.valueOf(ls.getColor()));
					symbolList.add(symbol);
					break;
				}
				case 5:
				case 10: {
					IFillSymbol fs;
					if (symbol instanceof MultiLayerSymbol) {
						fs = (IFillSymbol)((MultiLayerSymbol)symbol).getSymbol(0);
					}else {
						fs = (IFillSymbol)symbol;
					}
					symbol = new FillSymbol(0, new LineSymbol(fs.getOutline() != null ? fs.getOutline().getWidth() : 0, 0));
					colorList.add(Integer.valueOf(fs.getColor()));
					symbolList.add(symbol);
					break;
				}
				default:
					break;
				}
			}
		}
		
		/**
		 * The first geometry decides the symbol type for the whole vector, so every element is
		 * drawn as that type.
		 */
		FlashTask(Vector geometries, ISymbol symbol, MapControl control) {
			normalPhase = true;
			this.control = control;
			display = control.getDisplay();
			blinkCount = 10;
			this.geometries = geometries;
			geometryList = null;
			symbolList = null;
			geometry = (IGeometry)geometries.elementAt(0);
			geometryType = geometry.getGeometryType();
			initSymbol(symbol);
		}
		
		//生成颜色可替换的闪烁符号，并记录原始颜色
		private void initSymbol(ISymbol src) {
			switch (geometryType) {
			case 1:
			case 8: {
				IMarkerSymbol ms = (IMarkerSymbol)src;
				if (src instanceof IPictureMarkerSymbol) {
					IPictureMarkerSymbol pms = (IPictureMarkerSymbol)src;
					symbol = new PictureMarkerSymbol(ms.getSize(), ms.getAngle(), 0, ms.getXOffset(), ms.getYOffset(), pms.getPicture());
				}else {
					symbol = new MarkerSymbol(ms.getSize(), ms.getAngle(), 0, ms.getXOffset(), ms.getYOffset());
				}
				originalColor = ms.getColor();
				break;
			}
			case 3:
			case 4:
			case 12: {
				ILineSymbol ls = (ILineSymbol)src;
				if (src instanceof ISimpleLineSymbol) {
					ISimpleLineSymbol sls = (ISimpleLineSymbol)src;
					symbol = new SimpleLineSymbol(ls.getWidth(), 0, sls.getStyle(), sls.getColor2());
				}else {
					symbol = new LineSymbol(ls.getWidth(), 0);
				}
				originalColor = ls.getColor();
				break;
			}
			case 5:
			case 10: {
				IFillSymbol fs = (IFillSymbol)src;
				symbol = new FillSymbol(0, new LineSymbol(fs.getOutline() != null ? fs.getOutline().getWidth() : 0, 0));
				originalColor = fs.getColor();
				break;
			}
			default:
				break;
			}
		}
		
		public void run() {
			// The counter is decreased before the colour changes. On the tick that reaches 0 the
			// task cancels itself but still repaints, and drawFlash then draws nothing, which
			// removes the last highlight. Starting at 10, that happens at about 5000 ms.
			if (--blinkCount == 0) {
				cancel();
			}
			currentColor = 0;
			if (normalPhase) {
				currentColor = control.flashColor;
			}else {
				currentColor = control.flashColor2;
			}
			normalPhase = !normalPhase;
			// control.repaint is skipped while a draw or a pan is in progress, so a tick in that
			// time shows nothing.
			control.repaint();
		}
		
		public void drawFlash(Canvas canvas) {
			if (blinkCount == 0) {
				return;
			}
			// The shared display normally targets the cache canvas. It is pointed at the screen
			// canvas only for these draws and put back afterwards, so the next drawMap still
			// writes into the cache.
			Canvas oldCanvas = control.getDisplay().getCanvas();
			((Display)control.getDisplay()).setCanvas(canvas);
			if (symbolList != null) {
				int size = symbolList.size();
				for (int i = 0; i < size; ++i) {
					drawGeometry(currentColor, (IGeometry)geometryList.get(i), (ISymbol)symbolList.get(i), ((Integer)colorList.get(i)).intValue());
				}
			}else {
				drawGeometry(currentColor, geometry, symbol, originalColor);
			}
			((Display)control.getDisplay()).setCanvas(oldCanvas);
		}
		
		//color为-1时改用原始颜色，且不绘制矢量符号
		private void drawGeometry(int color, IGeometry geometry, ISymbol symbol, int fallbackColor) {
			// A colour of -1 can only arrive through setFlashColor. It also forces normalPhase to
			// true, so picture markers show their normal picture in that phase.
			int requestedColor = color;
			if (color == -1) {
				color = fallbackColor;
				normalPhase = true;
			}
			// With no geometries vector the single geometry is drawn. Otherwise only the
			// geometry's type is read here and every element of geometries is drawn instead.
			if (geometries == null) {
				switch (geometry.getGeometryType()) {
				case 1:
				case 8: {
					IMarkerSymbol ms = (IMarkerSymbol)symbol;
					if (ms instanceof PictureMarkerSymbol) {
						if (normalPhase) {
							display.DrawImagePoint(geometry, ((IPictureMarkerSymbol)symbol).getPicture());
							return;
						}
						display.DrawImagePoint(geometry, ((IPictureMarkerSymbol)symbol).getReversePicture());
						return;
					}
					ms.setColor(color);
					if (requestedColor != -1) {
						display.DrawPoint(geometry, ms);
						return;
					}
					break;
				}
				case 3:
				case 4:
				case 12: {
					ILineSymbol ls = (ILineSymbol)symbol;
					ls.setColor(color);
					if (requestedColor != -1) {
						if (ls instanceof SimpleLineSymbol) {
							display.DrawSimpleline(geometry, (ISimpleLineSymbol)ls);
							return;
						}
						display.DrawPolyline(geometry, ls);
						return;
					}
					break;
				}
				case 5:
				case 10: {
					IFillSymbol fs = (IFillSymbol)symbol;
					fs.setColor(color);
					if (fs.getOutline() != null) {
						fs.getOutline().setColor(color);
					}
					if (requestedColor != -1) {
						display.DrawPolygon(geometry, fs);
						return;
					}
					break;
				}
				default:
					return;
				}
			}else {
				switch (geometry.getGeometryType()) {
				case 1:
				case 8: {
					IMarkerSymbol ms = (IMarkerSymbol)symbol;
					if (ms instanceof PictureMarkerSymbol) {
						if (normalPhase) {
							for (int i = 0; i < geometries.size(); ++i) {
								display.DrawImagePoint((IGeometry)geometries.elementAt(i), ((IPictureMarkerSymbol)symbol).getPicture());
							}
							return;
						}
						for (int i = 0; i < geometries.size(); ++i) {
							display.DrawImagePoint((IGeometry)geometries.elementAt(i), ((IPictureMarkerSymbol)symbol).getReversePicture());
						}
						return;
					}
					ms.setColor(color);
					if (requestedColor != -1) {
						for (int i = 0; i < geometries.size(); ++i) {
							display.DrawPoint((IGeometry)geometries.elementAt(i), ms);
						}
						return;
					}
					break;
				}
				case 3:
				case 4:
				case 12: {
					ILineSymbol ls = (ILineSymbol)symbol;
					ls.setColor(color);
					if (requestedColor != -1) {
						if (ls instanceof SimpleLineSymbol) {
							for (int i = 0; i < geometries.size(); ++i) {
								display.DrawSimpleline((IGeometry)geometries.elementAt(i), (ISimpleLineSymbol)ls);
							}
							return;
						}
						for (int i = 0; i < geometries.size(); ++i) {
							display.DrawPolyline((IGeometry)geometries.elementAt(i), ls);
						}
						return;
					}
					break;
				}
				case 5:
				case 10: {
					IFillSymbol fs = (IFillSymbol)symbol;
					fs.setColor(color);
					if (fs.getOutline() != null) {
						fs.getOutline().setColor(color);
					}
					if (requestedColor != -1) {
						for (int i = 0; i < geometries.size(); ++i) {
							display.DrawPolygon((IGeometry)geometries.elementAt(i), fs);
						}
					}
					break;
				}
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * The single long-lived render worker. run sleeps on the thread's own monitor until
	 * setDrawing(true), draws the stored envelope with drawMap, then clears the flag. "Running" to
	 * the rest of the class therefore means requested or in progress.
	 */
	final class DrawThread extends Thread {
		private MapControl owner;
		private IEnvelope envelope;
		/**
		 * volatile because the UI thread reads it through isThreadRunning while this thread writes
		 * it.
		 */
		private volatile boolean drawRequested;
		private boolean cancelled = false;
		private ILayer currentLayer = null;
		/**
		 * Guards currentLayer, so cancelDraw reads either a layer that is being drawn or null,
		 * never one being swapped.
		 */
		private Semaphore layerLock = new Semaphore(1);
		
		/**
		 * Returns true only while a registered layer is drawing: it sets cancelled and asks that
		 * layer to stop. drawMap then checks the flag before the next layer and after the loop,
		 * restores the canvas, releases semp, and skips labels and the repaint. Between layers, or
		 * during layer 0, it returns false and the draw goes on.
		 */
		public boolean cancelDraw() {
			try {
				layerLock.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (currentLayer != null) {
				cancelled = true;
				currentLayer.cancel();
				layerLock.release();
				return true;
			}else {
				layerLock.release();
				return false;
			}
		}
		
		DrawThread() {
			owner = MapControl.this;
		}
		/**
		 * The full render pass. It takes semp, so the DrawThread and synchronous initMap calls
		 * never draw at the same time. It prepares the cache, draws layers from startLayer, adds
		 * labels, final draws, overlays and the cosmetic layer, repaints, and notifies the display
		 * listener.
		 */
		final void drawMap(IEnvelope envelope) {
			try {
				App.getInstance().semp.acquire();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
			
			long cotime=System.currentTimeMillis();
			// The compass angle is read in degrees from the transformation's radians on every
			// draw.
			owner.mapAngle = (float)(owner.display.getDisplayTransformation().getAngle() / Math.PI * 180);
				owner.display.getDisplayTransformation().setVisibleBounds((IEnvelope)envelope);
			if (owner.hasShapefileLayer) {
				// Shapefile data is prepared for the new visible bounds before any layer is drawn.
				FixedShapefileLayer.prepareData(owner.map.getID(), owner.display.getDisplayTransformation().getVisibleBounds());
			}
				((Display)owner.display).beginDraw();
				owner.imageCanvas.save();
				DisplayTransformation dt = ((DisplayTransformation)owner.display.getDisplayTransformation());
				// oldSmoothMode is the control's setting and newSmoothMode is the transformation's
				// setting for this draw. If the control is in smooth mode, the transformation is
				// switched back to smooth when the draw ends, so a non-smooth refresh only lasts
				// for one draw.
				boolean oldSmoothMode = owner.smoothMode;
				boolean newSmoothMode = dt.isSmoothMode();
				// A smooth draw after a pan shifts the previous image by the pan offset through
				// the native helper and adds the offset to the display's running offsets.
				if (newSmoothMode && (owner.offsetX != 0 || owner.offsetY != 0)){
					owner.initRefresh0( owner.imageCanvas, owner.smoothCanvas, owner.paint, owner.image, owner.smoothImage, owner.offsetX, owner.offsetY, owner.width, owner.height, owner.backColor, Region.Op.UNION, PorterDuff.Mode.CLEAR);
					((Display)owner.display).OffsetX += owner.offsetX;
					((Display)owner.display).OffsetY += owner.offsetY;
				}
				if (!newSmoothMode) {
					((Display)owner.display).OffsetX = 0;
					((Display)owner.display).OffsetY = 0;
				}
				// clearBack false keeps the old cache contents under this draw and is set back to
				// true, so it only affects one draw.
				if(!owner.clearBack){
					owner.clearBack=!owner.clearBack;
				}
				else{
					if(!newSmoothMode){
						if (owner.backColor != 0) { 
							owner.paint.setColor(owner.backColor);
							owner.imageCanvas.drawPaint(owner.paint);
						}else{
							owner.imageCanvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
						}	
					} 
					else {//平移后保留上一底图，仅在无偏移时清空
						// In smooth mode the cache is cleared only when there is no offset. After
						// a pan the shifted old image stays under the new drawing.
						if ((newSmoothMode&&owner.offsetX==0&&owner.offsetY==0)) {
							if (owner.backColor != 0) { 
								owner.paint.setColor(owner.backColor);
								owner.imageCanvas.drawPaint(owner.paint);
							}else{
								owner.imageCanvas.drawColor(Color.TRANSPARENT,PorterDuff.Mode.CLEAR);
							}	
						} 
					}
				}
				
				if (((DisplayTransformation)owner.display.getDisplayTransformation()).getFilter() != null) {
					((DisplayTransformation)owner.display.getDisplayTransformation()).getFilter().beginZoomRate();
				}
				
				float zoom = owner.display.getDisplayTransformation().getZoom();//取得当前缩放级数
				IDataProvider dp = DataProvider.getDataProvider();
				
				// A running flash is stopped because the redraw replaces whatever it was drawn
				// over.
				if (owner.flashTask != null) {
					if(owner.flashTask.blinkCount>0){
						owner.flashTask.cancel();
						owner.flashTask = null;
					}
				}
				
				// Grid nodes are refreshed for the new bounds and zoom only when the data provider
				// has a dictionary path.
				if(dp.getDicPath()!=null){
					dp.refreshNodes(owner.display.getDisplayTransformation().getVisibleBounds(), zoom);
				}
				
				int count = owner.map.getLayerCount();
				boolean haveLabel = false;
				// startLayer above 0 comes from refreshAt and redraws only the upper layers over
				// the kept cache. For example refreshAfter(2) starts at layer 3.
				for (int i = owner.refreshManager.startLayer; i < count; i++) {
					if (cancelled) {
						cancelled = false;
						owner.imageCanvas.restore();
						if (oldSmoothMode) {
							dt.setSmoothMode(true);
						}
						App.getInstance().semp.release();
						return;
					}
					
					// The filter's offset is closed around this one layer only and opened again
					// right after it.
					if (i == owner.closeOffsetLayerNum) {
						((DisplayTransformation)owner.display.getDisplayTransformation()).getFilter().closeOffset();
					}
					
					ILayer layer = owner.map.getLayer(i);
					// Layer 0 is never registered as currentLayer, so cancelDraw cannot interrupt
					// it.
					if (i > 0) {
						try {
							layerLock.acquire();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						currentLayer = layer;
						layerLock.release();
					}
					if (layer != null) {
						owner.map.getLayer(i).draw(owner.display);
					}
					currentLayer = null;
					
					if (i == owner.closeOffsetLayerNum) {
						((DisplayTransformation)owner.display.getDisplayTransformation()).getFilter().openOffset();
					}
					
					// Labels are needed if any drawn shapefile layer has a name field.
					if (layer instanceof IShapefileLayer) {
						if (((IShapefileLayer)layer).getNameField() != null) {
							haveLabel = true;
						}
					}
					// On a full draw, the loop stops after endLayerId and sets count to 0. For
					// endLayerId 2, layers 0 to 2 are drawn, and the label passes and final draw
					// loop, which count down from count - 1, do nothing. The priority-style pass
					// does not use count and still runs.
					if (owner.refreshManager.startLayer == 0 && i == owner.refreshManager.endLayerId) {
						count = 0;
						break;
					}
				}
				if (cancelled) {
					cancelled = false;
					if (oldSmoothMode) {
						dt.setSmoothMode(true);
					}
					owner.imageCanvas.restore();
					App.getInstance().semp.release();
					return;
				}else {
					cancelled = false;
				}
				
				if (((DisplayTransformation)owner.display.getDisplayTransformation()).getFilter() != null) {
					((DisplayTransformation)owner.display.getDisplayTransformation()).getFilter().endZoomRate();
				}
				
				owner.imageCanvas.restore();
				
				Display display = (Display)owner.display;
				
				// Labels are placed in a fixed order so that earlier labels claim grid space
				// first. Priority styles (highest first) go first, then marker footprints are
				// reserved for visible point layers, then lines (type 3), points (type 1) and
				// polygons (type 5), each from the top layer down.
				if (haveLabel && !noLabel) {
					// Without any label styles every pass uses the default font size, the map's
					// label colour and location 0.
					if (!owner.hasLabelStyles) {
						display.setLabelSize(Display.DEFAULT_FONT_SIZE);
						display.setLabelColor(owner.map.getLabelColor());
						display.setLabelLocation(0);
					}
					
					if (oldSmoothMode) {
						// The pan offset is still set at this point (it is reset later), so a
						// smooth draw clears the label grid with that offset instead of clearing
						// it all.
						if (dt.isSmoothMode()) {
							owner.display.clearGrid(owner.offsetX, owner.offsetY, owner.width, owner.height);
						}else {
							owner.display.clearGrid();
						}					
						// Only styles with priority above 0 are in sortedLabelStyles. Their layers
						// are skipped in the type passes below, so they are labelled once.
						int size = owner.sortedLabelStyles.size();
						for (int i = 0; i < size; ++i) {
							LabelStyle ls = (LabelStyle)owner.sortedLabelStyles.get(i);
							ILayer layer = null;
							if ((layer = owner.map.getLayer(ls.id)) instanceof IFeatureLayer) {
								if (!layer.getVisible())
									continue;
								IFeatureLayer fl = (IFeatureLayer)layer;
								if (fl.getShapeType() == 1) {
									ISymbol symbol = fl.getRenderer().getSymbolByFeature(null);
									int keepSize = 0;
									if (symbol != null && symbol instanceof MultiLayerSymbol) {
										symbol = ((MultiLayerSymbol)symbol).getSymbol(0);							
									}
									if (symbol instanceof IMarkerSymbol) {
										keepSize = (int)((IMarkerSymbol)symbol).getSize();
									}
									// For point layers the marker's size is reserved in the grid
									// first, and the label is placed keepSize + 6 pixels away so
									// it does not cover the marker.
									owner.display.fillGrid(fl.getFeatureClass(), keepSize);
									display.setLabelSize(ls.fontSize);
									display.setLabelColor(ls.fontColor);
									display.setLabelLocation(ls.location);
									owner.display.label(fl.getFeatureClass(), -1, keepSize + 6, ls.id);
								}else {
									display.setLabelSize(ls.fontSize);
									display.setLabelColor(ls.fontColor);
									owner.display.label(fl.getFeatureClass(), -1, 0, ls.id);
								}
							}
						}
						// Reserves the marker footprint of every visible point layer before any
						// line or point label is placed, so later labels avoid all markers, not
						// just those of their own layer.
						for (int i = count - 1; i >= 0; --i) {			
							ILayer layer = owner.map.getLayer(i);
							IFeatureLayer fl = null;
							if ((layer = owner.map.getLayer(i)) instanceof IFeatureLayer) {
								if (!layer.getVisible())
									continue;
								fl = (IFeatureLayer)layer;
							}else {
								continue;
							}
							if (fl.getShapeType() == 1) {
								ISymbol symbol = fl.getRenderer().getSymbolByFeature(null);
								int keepSize = 0;
								if (symbol != null && symbol instanceof MultiLayerSymbol) {
									symbol = ((MultiLayerSymbol)symbol).getSymbol(0);							
								}
								if (symbol instanceof IMarkerSymbol) {
									keepSize = (int)((IMarkerSymbol)symbol).getSize();
								}
								owner.display.fillGrid(fl.getFeatureClass(), keepSize);
							}
						}
						
						// Line labels. When label styles exist, a layer without one uses the
						// defaults, and a layer with priority above 0 was already done above.
						for (int i = count - 1; i >= 0; --i) {
							if ((owner.map.getLayer(i)) instanceof IFeatureLayer) {
								if (owner.map.getLayer(i).getVisible()) {
								}else {
									continue;
								}
							}else {
								continue;
							}
							IFeatureLayer fl = (IFeatureLayer)owner.map.getLayer(i);
							if (fl instanceof IShapefileLayer) {
								if (((IShapefileLayer)fl).getNameField() == null) {
									continue;
								}
							}
							if (fl.getShapeType() == 3) {
								if (owner.hasLabelStyles) {
									LabelStyle ls = (LabelStyle)owner.labelStyles.get(i);
									if (ls == null) {
										display.setLabelSize(Display.DEFAULT_FONT_SIZE);
										display.setLabelColor(owner.map.getLabelColor());
									}else {
										if (ls.priority > 0) {
											continue;
										}
										display.setLabelSize(ls.fontSize);
										display.setLabelColor(ls.fontColor);
									}
								}
								owner.display.label(fl.getFeatureClass(), -1, 0, i);
							}
						}
						// Point labels, moved keepSize + 6 pixels off the marker. A layer whose
						// symbol is not a marker keeps a distance of 0.
						for (int i = count - 1; i >= 0; --i) {
							if ((owner.map.getLayer(i)) instanceof IFeatureLayer) {
								if (owner.map.getLayer(i).getVisible()) {
								}else {
									continue;
								}
							}else {
								continue;
							}
							IFeatureLayer fl = (IFeatureLayer)owner.map.getLayer(i);
							if (fl instanceof IShapefileLayer) {
								if (((IShapefileLayer)fl).getNameField() == null) {
									continue;
								}
							}
							if (fl.getShapeType() == 1) {
								ISymbol symbol = fl.getRenderer().getSymbolByFeature(null);
								int keepSize = 0;
								if (symbol != null && symbol instanceof MultiLayerSymbol) {
									symbol = ((MultiLayerSymbol)symbol).getSymbol(0);							
								}
								if (symbol instanceof IMarkerSymbol) {
									keepSize = (int)((IMarkerSymbol)symbol).getSize();
									
									keepSize += 6;
								}
								if (owner.hasLabelStyles) {
									LabelStyle ls = (LabelStyle)owner.labelStyles.get(i);
									if (ls == null) {
										display.setLabelSize(Display.DEFAULT_FONT_SIZE);
										display.setLabelColor(owner.map.getLabelColor());
										display.setLabelLocation(0);
									}else {
										if (ls.priority > 0) {
											continue;
										}
										display.setLabelSize(ls.fontSize);
										display.setLabelColor(ls.fontColor);
										display.setLabelLocation(ls.location);
									}
								}
								owner.display.label(fl.getFeatureClass(), -1, keepSize, i);
							}
						}
						// Polygon labels come last, so they only fill space the line and point
						// labels left free.
						for (int i = count - 1; i >= 0; --i) {
							if ((owner.map.getLayer(i)) instanceof IFeatureLayer) {
								if (owner.map.getLayer(i).getVisible()) {
								}else {
									continue;
								}
							}else {
								continue;
							}
							IFeatureLayer fl = (IFeatureLayer)owner.map.getLayer(i);
							if (fl instanceof IShapefileLayer) {
								if (((IShapefileLayer)fl).getNameField() == null) {
									continue;
								}
							}
							if (fl.getShapeType() == 5) {
								if (owner.hasLabelStyles) {
									LabelStyle ls = (LabelStyle)owner.labelStyles.get(i);
									if (ls == null) {
										display.setLabelSize(Display.DEFAULT_FONT_SIZE);
										display.setLabelColor(owner.map.getLabelColor());
									}else {
										if (ls.priority > 0) {
											continue;
										}
										display.setLabelSize(ls.fontSize);
										display.setLabelColor(ls.fontColor);
									}
								}
								owner.display.label(fl.getFeatureClass(), -1, 0, i);
							}
						}
					}else {
						// Non-smooth control: the grid is always cleared whole, and the same
						// passes run with label calls that take no layer index.
						owner.display.clearGrid();					
						int size = owner.sortedLabelStyles.size();
						for (int i = 0; i < size; ++i) {
							LabelStyle ls = (LabelStyle)owner.sortedLabelStyles.get(i);
							ILayer layer = null;
							if ((layer = owner.map.getLayer(ls.id)) instanceof IFeatureLayer) {
								if (!layer.getVisible())
									continue;
								IFeatureLayer fl = (IFeatureLayer)layer;
								if (fl.getShapeType() == 1) {
									ISymbol symbol = fl.getRenderer().getSymbolByFeature(null);
									int keepSize = 0;
									if (symbol != null && symbol instanceof MultiLayerSymbol) {
										symbol = ((MultiLayerSymbol)symbol).getSymbol(0);							
									}
									if (symbol instanceof IMarkerSymbol) {
										keepSize = (int)((IMarkerSymbol)symbol).getSize();
									}
									owner.display.fillGrid(fl.getFeatureClass(), keepSize);
									display.setLabelSize(ls.fontSize);
									display.setLabelColor(ls.fontColor);
									display.setLabelLocation(ls.location);
									owner.display.label(fl.getFeatureClass(), -1, keepSize + 6);
								}else {
									display.setLabelSize(ls.fontSize);
									display.setLabelColor(ls.fontColor);
									owner.display.label(fl.getFeatureClass(), -1, 0);
								}								
							}
						}
						for (int i = count - 1; i >= 0; --i) {			
							ILayer layer = owner.map.getLayer(i);
							IFeatureLayer fl = null;
							if (layer instanceof IFeatureLayer) {
								if (owner.map.getLayer(i).getVisible()) {
									fl = (IFeatureLayer)owner.map.getLayer(i);
								}else {
									continue;
								}
							}else {
								continue;
							}
							
							if (fl.getShapeType() == 1) {
								ISymbol symbol = fl.getRenderer().getSymbolByFeature(null);
								int keepSize = 0;
								if (symbol != null && symbol instanceof MultiLayerSymbol) {
									symbol = ((MultiLayerSymbol)symbol).getSymbol(0);							
								}
								if (symbol instanceof IMarkerSymbol) {
									keepSize = (int)((IMarkerSymbol)symbol).getSize();
								}
								owner.display.fillGrid(fl.getFeatureClass(), keepSize);
							}
						}
						
						for (int i = count - 1; i >= 0; --i) {
							if ((owner.map.getLayer(i)) instanceof IFeatureLayer) {
								if (!owner.map.getLayer(i).getVisible())
									continue;
							}else {
								continue;
							}
							IFeatureLayer fl = (IFeatureLayer)owner.map.getLayer(i);
							if (fl instanceof IShapefileLayer) {
								if (((IShapefileLayer)fl).getNameField() == null) {
									continue;
								}
							}
							if (fl.getShapeType() == 3) {
								if (owner.hasLabelStyles) {
									LabelStyle ls = (LabelStyle)owner.labelStyles.get(i);
									if (ls == null) {
										display.setLabelSize(Display.DEFAULT_FONT_SIZE);
										display.setLabelColor(owner.map.getLabelColor());
									}else {
										if (ls.priority > 0) {
											continue;
										}
										display.setLabelSize(ls.fontSize);
										display.setLabelColor(ls.fontColor);
									}
								}
								owner.display.label(fl.getFeatureClass(), -1, 0);
							}
						}
						for (int i = count - 1; i >= 0; --i) {
							if ((owner.map.getLayer(i)) instanceof IFeatureLayer) {
								if (!owner.map.getLayer(i).getVisible())
									continue;
							}else {
								continue;
							}
							IFeatureLayer fl = (IFeatureLayer)owner.map.getLayer(i);
							if (fl instanceof IShapefileLayer) {
								if (((IShapefileLayer)fl).getNameField() == null) {
									continue;
								}
							}
							if (fl.getShapeType() == 1) {
								ISymbol symbol = fl.getRenderer().getSymbolByFeature(null);
								int keepSize = 0;
								if (symbol != null && symbol instanceof MultiLayerSymbol) {
									symbol = ((MultiLayerSymbol)symbol).getSymbol(0);							
								}
								if (symbol instanceof IMarkerSymbol) {
									keepSize = (int)((IMarkerSymbol)symbol).getSize();
									
									keepSize += 6;
								}
								
								if (owner.hasLabelStyles) {
									LabelStyle ls = (LabelStyle)owner.labelStyles.get(i);
									if (ls == null) {
										display.setLabelSize(Display.DEFAULT_FONT_SIZE);
										display.setLabelColor(owner.map.getLabelColor());
										display.setLabelLocation(0);
									}else {
										if (ls.priority > 0) {
											continue;
										}
										display.setLabelSize(ls.fontSize);
										display.setLabelColor(ls.fontColor);
										display.setLabelLocation(ls.location);
									}
								}
								owner.display.label(fl.getFeatureClass(), -1, keepSize);
							}
						}
						for (int i = count - 1; i >= 0; --i) {
							if ((owner.map.getLayer(i)) instanceof IFeatureLayer) {
								if (!owner.map.getLayer(i).getVisible())
									continue;
							}else {
								continue;
							}
							IFeatureLayer fl = (IFeatureLayer)owner.map.getLayer(i);
							if (fl instanceof IShapefileLayer) {
								if (((IShapefileLayer)fl).getNameField() == null) {
									continue;
								}
							}
							if (fl.getShapeType() == 5) {
								if (owner.hasLabelStyles) {
									LabelStyle ls = (LabelStyle)owner.labelStyles.get(i);
									if (ls == null) {
										display.setLabelSize(Display.DEFAULT_FONT_SIZE);
										display.setLabelColor(owner.map.getLabelColor());
									}else {
										if (ls.priority > 0) {
											continue;
										}
										display.setLabelSize(ls.fontSize);
										display.setLabelColor(ls.fontColor);
									}
								}
								owner.display.label(fl.getFeatureClass(), -1, 0);
							}
						}
					}

				}
				// Smooth mode gives each feature layer a finalDraw call after labelling, for the
				// layers from startLayer to count.
				if (newSmoothMode) {
					for (int i = owner.refreshManager.startLayer; i < count; i++) {
						ILayer layer = owner.map.getLayer(i);
						if ((layer instanceof IFeatureLayer)) {
							((IFeatureLayer)layer).finalDraw();
						}
					}
				}
				
				// Overlays paint into the cache after the layers and labels. In smooth mode the
				// native initRefresh2 prepares imageCanvas with the pan offset inside a
				// save/restore pair.
				if (!noCustomDraw && owner.customDrawList != null)
				{
					if (newSmoothMode) {
						owner.imageCanvas.save();
						owner.initRefresh2( owner.imageCanvas, owner.smoothCanvas, owner.paint, owner.image, owner.smoothImage, owner.offsetX, owner.offsetY, owner.width, owner.height, owner.backColor, Region.Op.UNION);
					}
					

					ListIterator it = owner.customDrawList.listIterator();
					while (it.hasNext())
					{
						((ICustomDraw2)it.next()).drawOnMapCache(owner.imageCanvas);
					}
					
					if (newSmoothMode) {
						owner.imageCanvas.restore();
					}
				}
				
				// The offset is used up by this draw. Clearing it stops the next draw from
				// shifting the cache again.
				owner.offsetX = 0;
				owner.offsetY = 0;
				
				if (oldSmoothMode) {
					dt.setSmoothMode(true);
				}
				
				if (((DisplayTransformation)owner.display.getDisplayTransformation()).getFilter() != null) {
					((DisplayTransformation)owner.display.getDisplayTransformation()).getFilter().beginZoomRate();
				}
					
				
				// The cosmetic layer is drawn last, inside its own begin/end zoom-rate bracket, so
				// it sits above the map and the overlays.
				CosmeticLayer cosmeticLayer;
				if ((cosmeticLayer = CosmeticLayer.getCosmeticLayer()) != null) {
					cosmeticLayer.draw(owner.display);
				}
				
				if (((DisplayTransformation)owner.display.getDisplayTransformation()).getFilter() != null) {
					((DisplayTransformation)owner.display.getDisplayTransformation()).getFilter().endZoomRate();
				}
				
				// In on-screen mode the view is already being drawn into directly, so no repaint
				// is asked for.
				if(!owner.drawOnScreen)owner.view.repaint();
				
				owner.costTime = System.currentTimeMillis() - cotime;
				// The listener runs on this draw thread (or on the initMap caller), not on the UI
				// thread.
				if (owner.displayListener != null) {
					owner.displayListener.onDisplayNotify(owner.display.getDisplayTransformation(), owner.costTime);
				}
				App.getInstance().semp.release();			
		}
		
		public final boolean isDrawing() {
			return drawRequested;
		}
		/**
		 * Setting the flag before the notify under the monitor means run cannot miss the wake-up:
		 * it checks the flag again inside the same monitor before waiting. Clearing the flag needs
		 * no notify.
		 */
		public final void setDrawing(boolean b) {
			drawRequested = b;
			if (b) {
				synchronized(this) {
					notify();
				}
			}
		}
		
		public final void setEnvelope(IEnvelope envelope) {
			this.envelope = envelope;
		}
		public void run() {
			while (true) {
				// The flag is re-checked after each wake-up, so a wake without a request loops
				// back into wait.
				while (!drawRequested) {
					synchronized(this) {
						try {
							if (!drawRequested) wait();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// In on-screen mode the draw goes onto the canvas returned by the view's
				// beginDraw, holding semp2 as drawTo does, and the display is pointed back at the
				// cache canvas afterwards. endDraw is called even when beginDraw gave null.
				if (owner.drawOnScreen) {
					Canvas c = owner.view.beginDraw();
					if (c != null) {
						Display display = (Display)owner.display;
						display.setCanvas(c);
						
						try {
							App.getInstance().semp2.acquire();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						initRefresh1( c, owner.paint, owner.backColor, owner.backgroundBitmap);
				
						drawMap(envelope);
						initRefresh3( c);
						App.getInstance().semp2.release();
						display.setCanvas(owner.imageCanvas);
					}
					else
						drawMap(envelope);
					owner.view.endDraw(c);
				}
				else
					drawMap(envelope);
				setDrawing(false);
			}
		}
		public String toString() {
			return this.getName();
		}
	}

	/**
	 * Takes the current tool away and polls up to 8 times, 200 ms apart (about 1.6 s), for the
	 * draw thread to go idle. It then redraws from refreshLevel + 1 over the kept cache. If the
	 * thread is still busy after the last try, no redraw happens. The tool comes back as soon as
	 * the request is queued.
	 */
	final class DelayedRefreshThread extends Thread {
		private MapControl target;
		private MapControl owner;
		
		DelayedRefreshThread(MapControl target) {
			owner = MapControl.this;
			this.target = target;
		}
		
		public void run() {
			IMapTool tool = owner.currentTool;
			owner.currentTool = null;
			for (int i = 0; i < 8; ++i) {
				if (!target.refreshManager.isThreadRunning()) {
					IEnvelope extent = target.getExtent();
					target.clearBack=false;//重绘时不清空底图
					target.refreshManager.refreshAt(extent, target.refreshLevel + 1);
					break;
				}
				try {
					sleep(200);
				} catch (Exception e) {
					
				}
			}
			owner.currentTool = tool;
		}
	}

	/**
	 * Holds one DrawThread, not a pool of threads. A request made while a draw is in progress is
	 * dropped, not queued, so callers that must not lose a draw poll isThreadRunning first.
	 */
	public final class ThreadPoolManager {
		public MapControl ctrl;
		private DrawThread drawThread;
		private MapControl owner;

		/**
		 * 创建一个新的ThreadPoolManager实例。
		 */
		ThreadPoolManager(MapControl ctrl) {
			owner = MapControl.this;
			this.ctrl = ctrl;
			drawThread = new DrawThread();
			drawThread.start();
		}

		/**
		 * 等待当前绘制结束，之后禁止刷新，直到调用endNotify
		 */
		public void beginNotify() {
			while (isThreadRunning()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			enabled = false;
		}
		
		public void endNotify() {
			enabled = true;
		}
		
		private boolean enabled = true;
		
		/**
		 * Bounds last passed to initMap. drawTo redraws them on each paint in on-screen mode.
		 */
		public IEnvelope visibleBounds;
		
		/**
		 * Sets which layer drawMap starts from. Used with clearBack false to redraw only the top
		 * of the stack.
		 */
		void refreshAt(IEnvelope envelope, int startLayer) {
			if (!drawThread.isDrawing()) {
				this.startLayer = startLayer;
				drawThread.setEnvelope(envelope);
				drawThread.setDrawing(true);
			}
		}
		
		private int startLayer = 0;
		
		public int endLayerId = -1;
			
		/**
		 * Always starts from layer 0.
		 */
		final void refreshNow(IEnvelope envelope) {
			if(!enabled )return;
			if (!drawThread.isDrawing()) {
				startLayer = 0;
				drawThread.setEnvelope(envelope);
				drawThread.setDrawing(true);
			}
		}
		
		public boolean cancel() {
			return drawThread.cancelDraw();
		}
		
		public final boolean isThreadRunning() {
			return drawThread.isDrawing();
		}
		
		/**
		 * Draws on the calling thread and returns when the cache is complete. In on-screen mode it
		 * only records the bounds for drawTo.
		 */
		public final void initMap(IEnvelope envelope) {
			visibleBounds = envelope;
			if(owner.drawOnScreen)
				return;
			drawThread.drawMap(envelope);
		}

	}
	
	public void setExtent(IEnvelope envelope) {
	}
	
	/**
	 * Cuts the envelope to the screen's aspect ratio by shrinking its longer side about its
	 * centre. On 480x800 (r2 = 1.667), 1000x1000 becomes 600x1000, so part of the requested width
	 * is off screen.
	 */
	public void adjustEnvelope(IEnvelope envelope){
		Point p = new Point((envelope.getXMin() + envelope.getXMax()) / 2, (envelope.getYMin() + envelope.getYMax()) / 2);
		IEnvelope deviceBound = new Envelope(0, getWidth(), 0, getHeight());
		double r2 = deviceBound.getHeight() / deviceBound.getWidth();
		double r = envelope.getHeight() / envelope.getWidth();
		if (r2 < r) {
			envelope.setHeight(envelope.getWidth() * r2);
		}else {
			envelope.setWidth(envelope.getHeight() / r2);
		}
		envelope.centerAt(p);
	}
	
	/**
	 * The opposite fit: grows the shorter side so the whole envelope stays visible. On 480x800,
	 * 1000x1000 becomes 1000x1667.
	 */
	public void adjustEnvelope2(IEnvelope envelope){
		Point p = new Point((envelope.getXMin() + envelope.getXMax()) / 2, (envelope.getYMin() + envelope.getYMax()) / 2);
		IEnvelope deviceBound = new Envelope(0, getWidth(), 0, getHeight());
		double r2 = deviceBound.getHeight() / deviceBound.getWidth();
		double r = envelope.getHeight() / envelope.getWidth();
		if (r2 > r) {
			envelope.setHeight(envelope.getWidth() * r2);
		}else {
			envelope.setWidth(envelope.getHeight() / r2);
		}
		envelope.centerAt(p);
	}
	
	/**
	 * Passes the limit to the first shapefile layer only. Values of 0 or below are ignored. A map
	 * must be loaded.
	 */
	public void setMaxMemory(int maxMemory) {
		if (maxMemory > 0) {			
			ILayer layer;
			for (int i = 0; i < map.getLayerCount(); ++i) {
				if ((layer = map.getLayer(i)) instanceof IShapefileLayer) {
					((IShapefileLayer)layer).setMaxMemory(maxMemory);
					break;
				}
			}
		}
	}
	
	private int flashColor;
	private int flashColor2;
	
	public void setFlashColor(int color, int color2) {
		this.flashColor = color;
		this.flashColor2 = color2;
	}
	
	/**
	 * Stores the current view in the map's config file. A map whose layer 0 is an
	 * OpenSourceMapLayer rewrites the first "center=" line of MapLoader.XMLPathName; any other map
	 * rewrites the XMin/YMin/XMax/YMax lines of map.ini next to iniPath. Each is written to a
	 * .temp file that then replaces the original. Returns false on failure.
	 */
	public boolean saveMapVisibleBounds() {
		if (map != null && map.getLayerCount() > 0 && map.getLayer(0) instanceof OpenSourceMapLayer) {
			File iniFile = new File(MapLoader.XMLPathName);
			FileInputStream fi = null;
			FileOutputStream fo = null;
			try {
				fi = new FileInputStream(iniFile);
				InputStreamReader ir = new InputStreamReader(fi);
				BufferedReader br = new BufferedReader(ir, (int)iniFile.length());
				File temp;
				if ((temp = new File(MapLoader.XMLPathName + ".temp")).exists())
					temp.delete();
				fo = new FileOutputStream(temp);
				OutputStreamWriter ow = new OutputStreamWriter(fo, "utf-8");
				String lineText;
				boolean saved = false;
				while((lineText = br.readLine()) != null) {
					int index;
					if (!saved && (index = lineText.indexOf("center=")) != -1) {
						saved = true;
						OpenSourceMapLayer osml = (OpenSourceMapLayer)map.getLayer(0);
						// The sum is cast to int before halving, so xmin 100.6 and xmax 200.6 give
						// 301 / 2 = 150.
						int cx = (int)(extent.getXMin() + extent.getXMax()) / 2;
						int cy = (int)(extent.getYMin() + extent.getYMax()) / 2;
						IPoint nxy = osml.toLonLat(cx, cy);
						IPoint offset = osml.getOffset(nxy.getX(), nxy.getY());
						// The lon/lat offset found at the first guess is taken off the map
						// coordinates and the point is converted again. The saved centre is the
						// corrected one.
						nxy = osml.toLonLat((int)(cx - offset.getX()), (int)(cy - offset.getY()));
						// Keeps the line up to one character past "center=" and replaces the rest
						// with "x,y" plus the zoom and a closing ">". Anything else on that line
						// is dropped.
						String s = lineText.substring(0, index + 8) + nxy.getX() + "," + nxy.getY() + "\" zoom=\"" + display.getDisplayTransformation().getZoom() + "\">\r\n";
						ow.write(s);
					}else {
						ow.write(lineText);
						ow.write("\r\n");
					}
				}
				ow.close();
				fo.close();
				br.close();
				ir.close();
				fi.close();
				iniFile.delete();
				temp.renameTo(iniFile);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				closeQuietly(fi);
				closeQuietly(fo);
				return false;
			}
		}else {
			if (iniPath == null) {
				return false;
			}
			String folder = iniPath.substring(0, iniPath.lastIndexOf(File.separatorChar) + 1);
			File iniFile = new File(folder + "map.ini");
			FileInputStream fi = null;
			FileOutputStream fo = null;
			try {
				fi = new FileInputStream(iniFile);
				InputStreamReader ir = new InputStreamReader(fi);
				BufferedReader br = new BufferedReader(ir, (int)iniFile.length());
				File temp;
				if ((temp = new File(folder + "map.ini.temp")).exists())
					temp.delete();
				fo = new FileOutputStream(temp);
				OutputStreamWriter ow = new OutputStreamWriter(fo, "utf-8");
				String lineText;
				while((lineText = br.readLine()) != null) {
					if (lineText.startsWith("XMin=")) {
						ow.write("XMin=" + extent.getXMin() + "\r\n");
					}else if (lineText.startsWith("YMin=")) {
						ow.write("YMin=" + extent.getYMin() + "\r\n");
					}else if (lineText.startsWith("XMax=")) {
						ow.write("XMax=" + extent.getXMax() + "\r\n");
					}else if (lineText.startsWith("YMax=")) {
						ow.write("YMax=" + extent.getYMax() + "\r\n");
					}else {
						ow.write(lineText);
						ow.write("\r\n");
					}
				}
				ow.close();
				fo.close();
				br.close();
				ir.close();
				fi.close();
				iniFile.delete();
				temp.renameTo(iniFile);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				closeQuietly(fi);
				closeQuietly(fo);
				return false;
			}
		}
	}
	
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes one symbol as an INI-style section, and recurses into MultiLayerSymbol children and
	 * the marker of a MarkerLineSymbol. Colours go out as Key_A=R,G,B, so 0x80FF0000 becomes
	 * Color_128=255,0,0. Returns false only for a SimpleLineSymbol style outside 0 to 6; an
	 * unrecognised symbol writes nothing and returns true.
	 */
	private boolean writeSymbol(ISymbol symbol, OutputStreamWriter ow) throws IOException {
		if (symbol instanceof MultiLayerSymbol) {
			MultiLayerSymbol mls = (MultiLayerSymbol)symbol;
			ow.write("[MultiLayerSymbol]\r\n");
			int symbolCount = mls.getSymbolCount();
			ow.write("SymbolCount=" + symbolCount + "\r\n");
			for (int i = 0; i < symbolCount; ++i) {
				writeSymbol(mls.getSymbol(i), ow);
			}
		}else if (symbol instanceof IMarkerSymbol) {
			// A picture marker that is not SVG is written with a fixed size, angle and colour.
			// Only its offsets and picture file come from the symbol.
			if (symbol instanceof IPictureMarkerSymbol) {
				if (symbol instanceof SVGMarkerSymbol) {
					SVGMarkerSymbol sgmis = (SVGMarkerSymbol)symbol;
					ow.write("[SVGMarkerSymbol]\r\n");
					ow.write("XRate=" + sgmis.getSVGImage().getRateX() + "\r\n");
					ow.write("YRate=" + sgmis.getSVGImage().getRateY() + "\r\n");
					ow.write("Angle=" + sgmis.getSVGImage().getAngle() + "\r\n");
					ow.write("Xoffset=" + sgmis.getXOffset() + "\r\n");
					ow.write("Yoffset=" + sgmis.getYOffset() + "\r\n");
					int oColor = sgmis.getSVGImage().getOriginalColor();
					ow.write(String.format("OColor_%d=%d,%d,%d\r\n", Color.alpha(oColor), Color.red(oColor), Color.green(oColor), Color.blue(oColor)));
					int rColor = sgmis.getSVGImage().getReplaceColor();
					ow.write(String.format("RColor_%d=%d,%d,%d\r\n", Color.alpha(rColor), Color.red(rColor), Color.green(rColor), Color.blue(rColor)));
					ow.write("SVG=" + sgmis.getPicture().fileName + "\r\n");
				}else {
					IMarkerSymbol ms = (IMarkerSymbol)symbol;
					ow.write("[PictureMarkerSymbol]\r\n");
					ow.write("Size=4\r\n");
					ow.write("Angle=0\r\n");
					ow.write("Color=255,255,255\r\n");
					ow.write("Xoffset=" + ms.getXOffset() + "\r\n");
					ow.write("Yoffset=" + ms.getYOffset() + "\r\n");
					ow.write("Picture=" + ((IPictureMarkerSymbol)symbol).getPicture().fileName + "\r\n");
				}
			}else {
				IMarkerSymbol ms = (IMarkerSymbol)symbol;
				ow.write("[MarkerSymbol]\r\n");
				ow.write("Size=" + ms.getSize() + "\r\n");
				ow.write("Angle=" + ms.getAngle() + "\r\n");
				int color = ms.getColor();
				ow.write(String.format("Color_%d=%d,%d,%d\r\n", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)));
				ow.write("Xoffset=" + ms.getXOffset() + "\r\n");
				ow.write("Yoffset=" + ms.getYOffset() + "\r\n");
			}
		}else if (symbol instanceof ILineSymbol) {
			if (symbol instanceof ISimpleLineSymbol) {
				SimpleLineSymbol sls = (SimpleLineSymbol)symbol;
				ow.write("[SimpleLineSymbol]\r\n");
				ow.write("Width=" + sls.getWidth() + "\r\n");
				int color = sls.getColor();
				ow.write(String.format("Color_%d=%d,%d,%d\r\n", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)));
				// Style codes 0 to 6 map to names. Any other code stops the write, and rewriteIni
				// then abandons the temp file.
				switch (sls.getStyle()) {
				case 0:
					ow.write("Style=Road\r\n");
					break;
				case 1:
					ow.write("Style=Railway\r\n");
					break;
				case 2:
					ow.write("Style=DashDot\r\n");
					break;
				case 3:
					ow.write("Style=Dash\r\n");
					break;
				case 4:
					ow.write("Style=CarStorageBracket\r\n");
					break;
				case 5:
					ow.write("Style=TrafficBarrier\r\n");
					break;
				case 6:
					ow.write("Style=FloodControlWall\r\n");
					break;
				default:
					return false;
				}
				int color2 = sls.getColor2();
				ow.write(String.format("Color2_%d=%d,%d,%d\r\n", Color.alpha(color2), Color.red(color2), Color.green(color2), Color.blue(color2)));
			}else if (symbol instanceof SVGLineSymbol) {
				SVGLineSymbol svgls = (SVGLineSymbol)symbol;
				ow.write("[SVGLineSymbol]\r\n");
				int oColor = svgls.getOriginalColor();
				ow.write(String.format("OColor_%d=%d,%d,%d\r\n", Color.alpha(oColor), Color.red(oColor), Color.green(oColor), Color.blue(oColor)));
				int color = svgls.getColor();
				ow.write(String.format("RColor_%d=%d,%d,%d\r\n", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)));
				ow.write("SVG=" + svgls.fileName + "\r\n");
			}else if (symbol instanceof MarkerLineSymbol) {
				MarkerLineSymbol mls = (MarkerLineSymbol)symbol;
				ow.write("[MarkerLineSymbol]\r\n");
				ow.write("Interval=" + mls.getInterval() + "\r\n");
				ow.write("Offset=" + mls.getOffset() + "\r\n");
				ow.write("Rotate=" + mls.getRotateMarker() + "\r\n");
				writeSymbol(mls.getMarker(), ow);
			}else {
				ILineSymbol ls = (ILineSymbol)symbol;
				ow.write("[LineSymbol]\r\n");
				ow.write("Width=" + ls.getWidth() + "\r\n");
				int color = ls.getColor();
				ow.write(String.format("Color_%d=%d,%d,%d\r\n", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)));
			}
		}else if (symbol instanceof IFillSymbol) {
			if (symbol instanceof SVGFillSymbol) {
				SVGFillSymbol svgfs = (SVGFillSymbol)symbol;
				ow.write("[SVGFillSymbol]\r\n");
				ow.write("XRate=" + svgfs.getSVGImage().getRateX() + "\r\n");
				ow.write("YRate=" + svgfs.getSVGImage().getRateY() + "\r\n");
				ow.write("Angle=" + svgfs.getSVGImage().getAngle() + "\r\n");
				int oColor = svgfs.getSVGImage().getOriginalColor();
				ow.write(String.format("OColor_%d=%d,%d,%d\r\n", Color.alpha(oColor), Color.red(oColor), Color.green(oColor), Color.blue(oColor)));
				int rColor = svgfs.getSVGImage().getReplaceColor();
				ow.write(String.format("RColor_%d=%d,%d,%d\r\n", Color.alpha(rColor), Color.red(rColor), Color.green(rColor), Color.blue(rColor)));
				// With no outline a fill still writes a width of 0 and a fixed green outline
				// colour, without the alpha suffix.
				if (svgfs.getOutline() == null) {
					ow.write("OutlineWidth=0\r\n");
					ow.write("OutlineColor=0,255,0\r\n");
				}else {
					ow.write("OutlineWidth=" + svgfs.getOutline().getWidth() + "\r\n");
					int oaColor = svgfs.getOutline().getColor();
					ow.write(String.format("OutlineColor_%d=%d,%d,%d\r\n", Color.alpha(oaColor), Color.red(oaColor), Color.green(oaColor), Color.blue(oaColor)));
				}
				ow.write("SVG=" + svgfs.getSVGImage().fileName + "\r\n");
			}else {
				IFillSymbol fs = (IFillSymbol)symbol;
				ow.write("[FillSymbol]\r\n");
				int color = fs.getColor();
				ow.write(String.format("FillColor_%d=%d,%d,%d\r\n", Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)));
				if (fs.getOutline() == null) {
					ow.write("OutlineWidth=0\r\n");
					ow.write("OutlineColor=0,255,0\r\n");
				}else {
					ow.write("OutlineWidth=" + fs.getOutline().getWidth() + "\r\n");
					ow.write(String.format("OutlineColor_%d=%d,%d,%d\r\n", Color.alpha(fs.getOutline().getColor()), Color.red(fs.getOutline().getColor()), Color.green(fs.getOutline().getColor()), Color.blue(fs.getOutline().getColor())));
				}
			}
		}
		return true;
	}
	
	/**
	 * Writes map.ini again from the in-memory state: header, label colour and styles, visible
	 * bounds, a layer count that leaves out WMS layers, and then one section per layer with its
	 * renderer. It writes to a .temp file and swaps it in. Returns false with no path or on any
	 * write failure.
	 */
	public boolean rewriteIni() {
		IEnvelope bounds = display.getDisplayTransformation().getVisibleBounds();
		String path;
		if ((path = iniPath) == null) {
			path = ((Map)map).getIniPathName();
		}
		
		if (path == null) {
			return false;
		}
		String folder = path.substring(0, path.lastIndexOf(File.separatorChar) + 1);
		File iniFile = new File(folder + "map.ini");
		File temp;
		if ((temp = new File(folder + "map.ini.temp")).exists())
			temp.delete();
		FileOutputStream fo = null;
		try {
			temp.createNewFile();
			fo = new FileOutputStream(temp);
			OutputStreamWriter ow = new OutputStreamWriter(fo, "utf-8");
			// After a password load the header carries the password's MD5, so the rewritten file
			// still passes the check in loadMap.
			if (mapKey == null) {
				ow.write("[Map]" + "\r\n");
			}else {
				ow.write("[Map]" + MapControl.md5Hex(mapKey) + "\r\n");
			}
			ow.write("labelColor=" + Color.red(map.getLabelColor()) + "," + Color.green(map.getLabelColor()) + "," + Color.blue(map.getLabelColor()) + "\r\n");
			int count = labelStyles.size();
			ow.write("LabelStyleCount=" + count + "\r\n");
			// Hashtable enumeration order is unspecified, so the LabelStyle lines can come out in
			// any order.
			for (Enumeration e = labelStyles.keys(); e.hasMoreElements(); ) {
				Integer key = (Integer)e.nextElement();
				LabelStyle ls = (LabelStyle)labelStyles.get(key);
				ow.write(String.format("LabelStyle=%d,%d,%d,%d,%d\r\n", key, ls.fontSize, Color.red(ls.fontColor), Color.green(ls.fontColor), Color.blue(ls.fontColor)));
			}
			ow.write("XMin=" + bounds.getXMin() + "\r\n");
			ow.write("YMin=" + bounds.getYMin() + "\r\n");
			ow.write("XMax=" + bounds.getXMax() + "\r\n");
			ow.write("YMax=" + bounds.getYMax() + "\r\n");
			count = 0;
			for (int i = 0; i < map.getLayerCount(); ++i) {
				ILayer layer = map.getLayer(i);
				if (!(layer instanceof WMSLayer))
					++count;
			}
			ow.write("LayerCount=" + count + "\r\n");
			for (int i = 0; i < map.getLayerCount(); ++i) {

				
				ILayer layer = map.getLayer(i);
				// An OpenSourceMapLayer is written as the map's first layer instead.
				if (layer instanceof OpenSourceMapLayer) {
					layer = ((Map)map).getFirstLayer();
				}
				if (layer instanceof RasterLayer) {
					RasterLayer tl = (RasterLayer)layer;
					ow.write("[RasterLayer]" + "\r\n");
					ow.write("name=" + tl.fileName + "\r\n");
				}else if (layer instanceof WMSLayer) {
					continue;
				}else {
					IFeatureRenderer renderer = null;
					int shapeType = 0;
					if (layer instanceof ShapefileLayer) {
						ShapefileLayer sl = (ShapefileLayer)layer;
						shapeType = sl.getShapeType();
						ow.write("[ShapefileLayer]" + i + "  " + sl.getName() + "  " + sl.getFeatureClass().getShapeType() + "\r\n");
						ow.write("MinScale=" + sl.getMinimumScale() + "\r\n");
						ow.write("MaxScale=" + sl.getMaximumScale() + "\r\n");
						ow.write("Valid=" + ((sl.getValid()) ? 1 : 0) + "\r\n");
						ow.write("Visible=" + ((sl.getVisible()) ? 1 : 0) + "\r\n");
						ow.write("Name=" + sl.getName() + "\r\n");
						ow.write("Selectable=" + ((sl.getSelectable()) ? 1 : 0) + "\r\n");
						ow.write("ScaleSymbols=" + ((sl.getScaleSymbols()) ? 1 : 0) + "\r\n");
						renderer = sl.getRenderer();
					}else if (layer instanceof FixedShapefileLayer) {
						FixedShapefileLayer sl = (FixedShapefileLayer)layer;
						shapeType = sl.getShapeType();
						ow.write("[FixedShapefileLayer]" + i + "  " + sl.getName() + "  " + sl.getFeatureClass().getShapeType() + "\r\n");
						ow.write("MinScale=" + sl.getMinimumScale() + "\r\n");
						ow.write("MaxScale=" + sl.getMaximumScale() + "\r\n");
						ow.write("Valid=" + ((sl.getValid()) ? 1 : 0) + "\r\n");
						ow.write("Visible=" + ((sl.getVisible()) ? 1 : 0) + "\r\n");
						ow.write("Name=" + sl.getName() + "\r\n");
						ow.write("Selectable=" + ((sl.getSelectable()) ? 1 : 0) + "\r\n");
						ow.write("ScaleSymbols=" + ((sl.getScaleSymbols()) ? 1 : 0) + "\r\n");
						renderer = sl.getRenderer();
					}
					// Any renderer other than simple or unique-value is written as a simple
					// renderer with a default symbol for the shape type: a white size-4 marker, a
					// black width-1 line, or a grey fill with a green outline.
					if (!(renderer instanceof SimpleRenderer || renderer instanceof UniqueValueRenderer)) {
						Symbol symbol = null;
						switch (shapeType) {
						case 1:
						case 8:
							symbol = new MarkerSymbol(4, 0, 0xffffffff, 0, 0);
							break;
						case 3:
						case 12:
							symbol = new LineSymbol(1, 0xff000000);
							break;
						case 5:
						case 10:
							symbol = new FillSymbol(0xff606060, new LineSymbol(0, 0xff00ff00));
							break;
						}
						renderer = new SimpleRenderer("", "", symbol);
					}
					if (renderer instanceof SimpleRenderer) {
						SimpleRenderer sr = (SimpleRenderer)renderer;
						ow.write("[SimpleRenderer]" + "\r\n");
						if (!writeSymbol(sr.getSymbolByFeature(null), ow)) {
							closeQuietly(fo);
							return false;
						}
					}else if (renderer instanceof UniqueValueRenderer) {
						UniqueValueRenderer uvr = (UniqueValueRenderer)renderer;
						ow.write("[UniqueValueRenderer]" + "\r\n");
						int symbolCount = uvr.getSymbolCount();
						// The standard zoom and the angle field index are packed into the key
						// names, for example SymbolCount_3=5.
						ow.write("SymbolCount_" + uvr.getStandardZoom() + "=" + symbolCount + "\r\n");
						ow.write("FieldIndex_" + uvr.getAngleFieldIndex() + "=" + uvr.getFieldIndex() + "\r\n");
						String[] keys = uvr.getKeys();
						for (int j = 0; j < symbolCount; ++j) {
							ow.write("UniqueValue=" + keys[j] + "\r\n");
							if (!writeSymbol(uvr.getSymbol(keys[j]), ow)) {
								closeQuietly(fo);
								return false;
							}
						}
					}
				}
			}
			ow.flush();
			ow.close();
			fo.close();
			iniFile.delete();
			temp.renameTo(iniFile);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			closeQuietly(fo);
			return false;
		}
	}
	
	/**
	 * Loads the map and sets up the transformation, zoom levels and raster layers, but draws
	 * nothing; a refresh must follow. Returns false through dropMap if loading or any raster init
	 * fails.
	 */
	public boolean loadMapAsync(String iniPath, byte mode) {
		try {
			while (refreshManager.isThreadRunning()) {
				Thread.sleep(200);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(drawOnScreen)
		{
			smoothMode=false;
		}
		
		this.iniPath = iniPath;
		closeMap();
		map = new Map();
		map.setMapControl(this);
		extent = map.load(iniPath);
		if (extent == null) {
			return dropMap();
		}
		IEnvelope deviceBound = new Envelope(0, getWidth(), 0, getHeight());
		adjustEnvelope(extent);
		display.setDisplayTransformation(new DisplayTransformation(deviceBound, extent, null, 11, smoothMode));
		display.setLabelColor(map.getLabelColor());
		display.getDisplayTransformation().setZooms(map.getZooms(), map.getStartZoomIndex());
		if (map.getZooms() != null) {
			display.getDisplayTransformation().setZoom(map.getZooms()[display.getDisplayTransformation().getZoomIndex()]);
		}
		for (int i = 0; i < map.getLayerCount(); ++i) {
			if (map.getLayer(i) instanceof RasterLayer) {
				// Raster layers get map units per device pixel. An extent 4800 wide on a 480-pixel
				// frame gives 10.
				if (!((RasterLayer)(map.getLayer(i))).init(MapControl.this, (double)(extent.getWidth()) / getDisplay().getDisplayTransformation().getDeviceFrame().getWidth())) {
					return dropMap();
				}			
			}else if (map.getLayer(i) instanceof IShapefileLayer) {
				hasShapefileLayer = true;
			}
		}		
		
		return true;
	}
	
	/**
	 * Returns the upper-case hex MD5 of the string's bytes in the platform charset: 32 characters,
	 * or null if MD5 is unavailable. The >>> 4 & 0xf step takes the high nibble even from a
	 * negative byte: 0xAB as -85 gives 0xA.
	 */
	private static String md5Hex(String src) {
		char hexDigits[] = {'0','1','2','3','4',  
		            '5', '6', '7', '8', '9',  
		            'A', 'B', 'C', 'D', 'E', 'F' };
		try {
			byte[] bs = src.getBytes();
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(bs);
			byte[] b = md.digest();
			byte[] tmp = new byte[b.length];
			System.arraycopy(b, 0, tmp, 0, b.length);
			char str[] = new char[tmp.length*2];
			int k=0;
			for (int i = 0; i < tmp.length; i++) {
				byte byte0 = tmp[i];
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}        
	}
	
	/**
	 * Replaces every line containing "[Map]" in map.ini, then every line starting with "[Map]" in
	 * map2.ini if that file exists, with "[Map]" plus the digest. Both passes go through
	 * map.ini.temp. Errors are printed and otherwise ignored.
	 */
	private static void writeMapKey(String afile, String md5) {
		String folder = afile.substring(0, afile.lastIndexOf(File.separatorChar) + 1);
		File iniFile = new File(folder + "map.ini");
		try {
			FileInputStream fi = new FileInputStream(iniFile);
			InputStreamReader ir = new InputStreamReader(fi);
			BufferedReader br = new BufferedReader(ir, (int)iniFile.length());
			File temp;
			if ((temp = new File(folder + "map.ini.temp")).exists())
				temp.delete();
			FileOutputStream fo = new FileOutputStream(temp);
			OutputStreamWriter ow = new OutputStreamWriter(fo, "utf-8");
			String lineText;
			while((lineText = br.readLine()) != null) {
				if (lineText.indexOf("[Map]") != -1) {
					ow.write("[Map]" + md5 + "\r\n");
				}else {
					ow.write(lineText);
					ow.write("\r\n");
				}
			}
			ow.close();
			fo.close();
			br.close();
			ir.close();
			fi.close();
			iniFile.delete();
			temp.renameTo(iniFile);
			
			iniFile = new File(folder + "map2.ini");
			if (!iniFile.exists()) {
				return;
			}
			fi = new FileInputStream(iniFile);
			ir = new InputStreamReader(fi);
			br = new BufferedReader(ir, (int)iniFile.length());
			if ((temp = new File(folder + "map.ini.temp")).exists())
				temp.delete();
			fo = new FileOutputStream(temp);
			ow = new OutputStreamWriter(fo, "utf-8");
			while((lineText = br.readLine()) != null) {
				if (lineText.startsWith("[Map]")) {
					ow.write("[Map]" + md5 + "\r\n");
				}else {
					ow.write(lineText);
					ow.write("\r\n");
				}
			}
			ow.close();
			fo.close();
			br.close();
			ir.close();
			fi.close();
			iniFile.delete();
			temp.renameTo(iniFile);
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Loads a password-protected map. A null or empty password sets error 4. A map.dat registered
	 * with ShapeDatabase must pass check, or error 3 is set, and is then given to de before the
	 * ini's header is stamped with the digest. Any failure after closeMap goes through dropMap. On
	 * success the map is drawn at once.
	 */
	public boolean loadMap(String afile, String mapPwd) {
		try {
			while (refreshManager.isThreadRunning()) {
				Thread.sleep(200);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(!(mapPwd==null || mapPwd.equalsIgnoreCase(""))){
			if(drawOnScreen)
			{
				smoothMode=false;
			}
			
			String md5;
			// Here md5 holds the path of map.dat beside the ini, not a digest.
			File dataFile = new File(md5 = (afile.substring(0, afile.lastIndexOf(File.separator) + 1) + "map.dat"));
			if (dataFile.exists() && ShapeDatabase.has(md5)) {
				if (!ShapeDatabase.check(mapPwd, md5)) {
					App.getInstance().setLastError(3);
					return false;
				}
				ShapeDatabase.de(mapPwd, md5);
				writeMapKey(afile, md5Hex(mapPwd));
			}
			
			this.mapKey = mapPwd;
			this.iniPath = afile;
			closeMap();
			map = new Map();
			map.setMapControl(this);
			extent = map.load(afile);
			if (extent == null) {
				return dropMap();
			}
			String data = ((Map)map).data;
			// A data string of 10 characters or fewer is rejected before the digest compare.
			if (data.length() <= 10) {
				return dropMap();
			}
			//[Map]之后保存的是密码的MD5
			if (!data.substring(data.lastIndexOf("]") + 1, data.length()).equals(md5Hex(mapPwd))) {
				App.getInstance().setLastError(3);
				return dropMap();
			}
			
			IEnvelope deviceBound = new Envelope(0, getWidth(), 0, getHeight());
			adjustEnvelope(extent);
			display.setDisplayTransformation(new DisplayTransformation(deviceBound, extent, null, 11, smoothMode));
			display.setLabelColor(map.getLabelColor());
			display.getDisplayTransformation().setZooms(map.getZooms(), map.getStartZoomIndex());
			if (map.getZooms() != null) {
				display.getDisplayTransformation().setZoom(map.getZooms()[display.getDisplayTransformation().getZoomIndex()]);
			}
			for (int i = 0; i < map.getLayerCount(); ++i) {
				if (map.getLayer(i) instanceof RasterLayer) {
					RasterLayer rl = (RasterLayer)(map.getLayer(i));
					// Each raster layer's cache1.dat and cache2.dat in its own folder go through
					// the same check and de steps when cache1.dat exists and is registered.
					File cache1 = new File(md5 = (afile.substring(0, afile.lastIndexOf(File.separator) + 1) + rl.getName() + File.separator + "cache1.dat"));
					if (cache1.exists() && ShapeDatabase.has(md5)) {
						if (!ShapeDatabase.check(mapPwd, md5)) {
							App.getInstance().setLastError(3);
							return dropMap();
						}
						ShapeDatabase.de(mapPwd, md5);
						md5 = (afile.substring(0, afile.lastIndexOf(File.separator) + 1) + rl.getName() + File.separator + "cache2.dat");
						if (!ShapeDatabase.check(mapPwd, md5)) {
							App.getInstance().setLastError(3);
							return dropMap();
						}
						ShapeDatabase.de(mapPwd, md5);
					}				
					if (!rl.init(MapControl.this, (double)(extent.getWidth()) / getDisplay().getDisplayTransformation().getDeviceFrame().getWidth())) {
						return dropMap();
					}					
				}else if (map.getLayer(i) instanceof IShapefileLayer) {
					hasShapefileLayer = true;
				}
			}
			
			try {
				// Mode 0 runs a synchronous initMap, so the cache is full when this returns. A
				// draw failure drops the map.
				refreshByMode((byte)0);
			} catch (Exception e) {
				return dropMap();
			}
		}else{
			App.getInstance().setLastError(4);
			return false;
		}
		return true;
	}
	
	/**
	 * Loads only unprotected maps. A registered map.dat or raster cache1.dat sets error 2, and a
	 * data string longer than 10 characters sets error 4. Mode 0 draws before returning; any other
	 * mode leaves the first draw to the caller.
	 */
	public boolean loadMap(String afile, byte mode) {
		try {
			while (refreshManager.isThreadRunning()) {
				Thread.sleep(200);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String md5;
		File dataFile = new File(md5 = (afile.substring(0, afile.lastIndexOf(File.separator) + 1) + "map.dat"));
		if (dataFile.exists() && ShapeDatabase.has(md5)) {
			App.getInstance().setLastError(2);
			return false;
		}
		
		if(drawOnScreen)
		{
			smoothMode=false;
		}
		
		this.iniPath = afile;
		closeMap();
		map = new Map();
		map.setMapControl(this);
		extent = map.load(afile);
		if (extent == null) {
			return dropMap();
		}
		if (((Map)map).data.length() > 10) {
			App.getInstance().setLastError(4);
			return dropMap();
		}
		IEnvelope deviceBound = new Envelope(0, getWidth(), 0, getHeight());
		adjustEnvelope(extent);
		display.setDisplayTransformation(new DisplayTransformation(deviceBound, extent, null, 11, smoothMode));
		display.setLabelColor(map.getLabelColor());
		display.getDisplayTransformation().setZooms(map.getZooms(), map.getStartZoomIndex());
		if (map.getZooms() != null) {
			display.getDisplayTransformation().setZoom(map.getZooms()[display.getDisplayTransformation().getZoomIndex()]);
		}
		for (int i = 0; i < map.getLayerCount(); ++i) {
			if (map.getLayer(i) instanceof RasterLayer) {
				RasterLayer rl = (RasterLayer)(map.getLayer(i));
				File cache1 = new File(md5 = (afile.substring(0, afile.lastIndexOf(File.separator) + 1) + rl.getName() + File.separator + "cache1.dat"));
				if (cache1.exists() && ShapeDatabase.has(md5)) {
					App.getInstance().setLastError(2);
					return dropMap();
				}				
				if (!rl.init(MapControl.this, (double)(extent.getWidth()) / getDisplay().getDisplayTransformation().getDeviceFrame().getWidth())) {
					return dropMap();
				}					
			}else if (map.getLayer(i) instanceof IShapefileLayer) {
				hasShapefileLayer = true;
			}
		}
		
		try {
			refreshByMode(mode);
		} catch (Exception e) {
			e.printStackTrace();
			return dropMap();
		}
		return true;
	}
	
	/** A map that failed to load is not kept: its workspace closes and the control has no map. */
	private boolean dropMap() {
		// Returns false so callers can write "return dropMap()". map must be non-null, because its
		// ID closes the shapefile workspace.
		ShapefileLayer.close(map.getID());
		map = null;
		extent = null;
		hasShapefileLayer = false;
		return false;
	}

	/**
	 * Password from the last protected load. rewriteIni hashes it into the header again.
	 */
	private String mapKey;
	
	/**
	 * Tells drawMap to prepare shapefile data for the visible bounds before drawing. closeMap and
	 * dropMap reset it.
	 */
	private boolean hasShapefileLayer = false;
	
	/**
	 * Only mode 0 draws, synchronously through initMap.
	 */
	private void refreshByMode(byte mode) {
		switch (mode) {
		case 0:
			refreshManager.initMap(extent);
			break;
		default:
			break;
		}
	}
	
	public void setDisplayListener(IDisplayListener listener) {
		displayListener = listener;
	}
	
	private IDisplayListener displayListener;

	/**
	 * Each D-pad direction pans the extent by a fifth of its size; with a height of 1000, up moves
	 * 200 units. A tool can block the pan by returning false. With zoom levels defined the cache
	 * is kept under the redraw. The centre key runs the tool's action.
	 */
	public void keyPressed(int keyCode) {
		if (map == null)
			return;
		if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (currentTool == null || currentTool.keyPressed(keyCode)) {
				IEnvelope extent = getExtent();
				extent.offset(0, extent.getHeight() / 5);
				if (getDisplay().getDisplayTransformation().getZooms() != null) {
					clearBack = false;
				}
				refresh(extent);
			}
		}else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (currentTool == null || currentTool.keyPressed(keyCode)) {
				IEnvelope extent = getExtent();
				extent.offset(0, -extent.getHeight() / 5);
				if (getDisplay().getDisplayTransformation().getZooms() != null) {
					clearBack = false;
				}
				refresh(extent);
			}
		}else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (currentTool == null || currentTool.keyPressed(keyCode)) {
				IEnvelope extent = getExtent();
				extent.offset(-extent.getWidth() / 5, 0);
				if (getDisplay().getDisplayTransformation().getZooms() != null) {
					clearBack = false;
				}
				refresh(extent);
			}
		}else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (currentTool == null || currentTool.keyPressed(keyCode)) {
				IEnvelope extent = getExtent();
				extent.offset(extent.getWidth() / 5, 0);
				if (getDisplay().getDisplayTransformation().getZooms() != null) {
					clearBack = false;
				}
				refresh(extent);
			}
		}else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			if (currentTool != null) {
				currentTool.action();
			}
		}
	}
	
	public void setZoomInTool() {
		setCurrentTool(new ZoomInTool(this));
	}
	
	public void setZoomOutTool() {
		setCurrentTool(new ZoomOutTool(this));
	}
	
	public void setPanTool() {
		setCurrentTool(new PanTool(this));
	}
	
	/**
	 * smoothMode true turns on the pan tool's smooth mode before it becomes the current tool.
	 */
	public void setPanTool(boolean smoothMode) {
		PanTool pt = new PanTool(this);
		if (smoothMode) {
			pt.openSmooth();
		}
		setCurrentTool(pt);
	}
	
	public void setPanTool(boolean smoothMode, int mode) {
		PanTool pt = new PanTool(this);
		if (smoothMode) {
			pt.openSmooth();
		}
		pt.setTwoFingerMode(mode);
		setCurrentTool(pt);
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	/**
	 * Stores a style with priority 0, so it never enters sortedLabelStyles and only the per-type
	 * passes use it. It replaces any earlier style for that layer index in the table.
	 */
	public void addLabelStyle(int layerIndex, int fontSize, int fontColor) {
		labelStyles.put(layerIndex, new LabelStyle(fontSize, fontColor));
		hasLabelStyles = true;
	}
	
	public LabelStyle getLabelStyle(int layerIndex) {
		return (LabelStyle)labelStyles.get(layerIndex);
	}
	
	/**
	 * location 0 is the default placement. priority above 0 puts the layer in the first label pass
	 * and skips it in the type passes.
	 */
	public class LabelStyle {
		LabelStyle(int fontSize, int fontColor) {
			this.fontSize = fontSize;
			this.fontColor = fontColor;
			this.location = 0;
		}
		public int fontSize;
		public int fontColor;
		
		public int id;
		
		public int location;
		
		public int priority;
		
		LabelStyle(int layerIndex, int fontSize, int fontColor, int location, int priority) {
			this.id = layerIndex;
			this.fontSize = fontSize;
			this.fontColor = fontColor;
			this.location = location;
			this.priority = priority;
		}
	}
	
	/**
	 * Keyed by layer index. drawMap looks up a layer's style by its index.
	 */
	Hashtable labelStyles = new Hashtable();
	
	boolean hasLabelStyles = false;
	
	Vector sortedLabelStyles = new Vector();
	
	/**
	 * Sorts by priority, highest first, with ties compared equal. Collections.sort is stable, so
	 * equal priorities keep the order they were added in; 1, 3, 2 becomes 3, 2, 1.
	 */
	private Comparator labelStyleComparator = new Comparator() {		
		public int compare(Object arg0, Object arg1) {
			LabelStyle ls0 = (LabelStyle)arg0;
			LabelStyle ls1 = (LabelStyle)arg1;
			return ls0.priority == ls1.priority ? 0 : ls0.priority > ls1.priority ? -1 : 1;
		}		
	};
	
	/**
	 * Re-sorts after each add so the first label pass always runs in priority order.
	 */
	public void addLabelStyle(int layerIndex, int fontSize, int fontColor, int location, int priority) {
		LabelStyle ls = new LabelStyle(layerIndex, fontSize, fontColor, location,priority);
		this.labelStyles.put(layerIndex, ls);
		if (priority > 0) {
			sortedLabelStyles.add(ls);
			Collections.sort(sortedLabelStyles, labelStyleComparator);
		}
		hasLabelStyles = true;
	}
	
	public void removeLabelStyle(int layerIndex) {
		// The object removed from the table is also removed from the sorted list. If nothing was
		// stored, remove(null) changes nothing.
		sortedLabelStyles.remove(this.labelStyles.remove(layerIndex));
		if (labelStyles.size() == 0) {
			hasLabelStyles = false;
		}
	}
	
	/**
	 * longPressFired makes the drag and release that follow a long press get ignored. pressTime is
	 * the start of the press, moved forward whenever the pointer leaves the tolerance.
	 */
	private boolean longPressFired = false;
	long pressTime;
	
	private int pressX;
	private int pressY;
	
	/**
	 * Ignored without a map. Otherwise it stops any live flash and marks the pointer as pressed
	 * (0). A tap strictly inside the compass rotates the map back to 0 and goes no further. It
	 * then sets up long-press watching, passes the press to the tool and an idle friend, and
	 * starts the watcher thread.
	 */
	public void pointerPressed(int x, int y, int paramA, int paramB) {
		if (map == null)
			return;
		if (flashTask != null) 
			if(flashTask.blinkCount>0){
				flashTask.cancel();
				flashTask = null;
			}
		pointerStatus = 0;
		if (compassVisible && compassX < x && x < compassX + compassBitmap.getWidth() && compassY < y && y < compassY + compassBitmap.getHeight()) {
			rotateAnimation(0f);
			return;
		}
		
		if (currentTool != null && currentTool instanceof IMapTool2) {
			longPressTool = (IMapTool2)currentTool;
			longPressTolerance = longPressTool.getLongPressTolerance();
			longPressDelay = longPressTool.getLongPressTime();
			// A tolerance of 0 or below turns long-press detection off for this press.
			if (longPressTolerance <= 0) {
				longPressTool = null;
			}
		}else {
			longPressTool = null;
		}
		
		if (currentTool != null) {
			currentTool.pointerPressed(x, y, paramA, paramB);
			if (friend != null && friend.getCurrentTool() !=null && friend.pointerStatus == 1) {
				friend.getCurrentTool().pointerPressed(x, y, paramA, paramB);
			}
		}
		
		if (longPressTool != null) {
			longPressFired = false;
			pressTime = SystemClock.uptimeMillis();
			pressX = x;
			pressY = y;
			longPressWatching = true;
			Thread t = new Thread(longPressRunnable);
			t.start();
		}
	}
	
	private boolean longPressWatching = false;	
	/**
	 * Polls every 500 ms, so a long press fires up to 500 ms after the delay has passed. The
	 * message goes to longPressHandler, which runs the callback on the thread whose Looper that
	 * handler was created on. Clearing longPressWatching on release ends the loop.
	 */
	private Runnable longPressRunnable = new Runnable () {
		public void run() {
			while (longPressWatching) {
				long newPressTime = SystemClock.uptimeMillis();
				if (newPressTime - pressTime > longPressDelay) {
					pressTime = 0;
					Message msg = new Message();
					msg.what = 1;
					longPressHandler.sendMessage(msg);
					return;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	private Handler longPressHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				longPressFired = true;
				if (longPressTool != null) {
					longPressTool.onLongPressed();
				}
				break;
			}
		}
	};
	
	private IMapTool2 longPressTool;
	private int longPressTolerance;
	private int longPressDelay;
	
	/**
	 * 0 while pressed, 2 while dragging, 1 when released. A friend only receives forwarded events
	 * while its own status is 1.
	 */
	public int pointerStatus = 1;
	
	/**
	 * The status changes even without a map. Once a long press has fired, drags are ignored.
	 * Moving at least the tolerance from the press point restarts the timer: with tolerance 10,
	 * going from (100,100) to (105,112) restarts it.
	 */
	public void pointerDragged(int x, int y, int paramA, int paramB) {
		pointerStatus = 2;
		if (map == null)
			return;
		if (longPressTool != null) {
			if (longPressFired)
				return;
		}
		if(currentTool != null) {
			currentTool.pointerDragged(x, y, paramA, paramB);
			if (friend != null && friend.getCurrentTool() != null && friend.pointerStatus == 1) {
				friend.getCurrentTool().pointerDragged(x, y, paramA, paramB);
			}
		}
		if (longPressTool != null) {
			if (Math.abs(x - pressX) >= longPressTolerance || Math.abs(y - pressY) >= longPressTolerance)
				pressTime = SystemClock.uptimeMillis();
		}
	}
	
	public void pointerReleased(int x, int y, int paramA, int paramB) {
		pointerStatus = 1;
		if (map == null)
			return;
		// Releasing stops the watcher thread. A release that ends a long press is not passed on.
		if (longPressTool != null) {
			longPressWatching = false;
			if (longPressFired)
				return;
		}
		if(currentTool != null) {
			currentTool.pointerReleased(x, y, paramA, paramB);
			if (friend != null && friend.getCurrentTool()!= null && friend.pointerStatus == 1) {
				friend.getCurrentTool().pointerReleased(x, y, paramA, paramB);
			}
		}
	}
	
	/**
	 * 关闭当前地图，并释放当前地图占用的资源
	 */
	public void closeMap() {
		try {
			while (refreshManager.isThreadRunning()) {
				Thread.sleep(200);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		hasShapefileLayer = false;
		RasterLayer.close();
		CosmeticLayer.close();
		if (map != null) {
			App.getInstance().setPassword(null);
			display.clearGrid();
			refreshManager.endLayerId = -1;
			DataProvider dataProvider = null;
			MapControl ctrl = this;
			if ((dataProvider = (DataProvider)DataProvider.getDataProvider()) != null && dataProvider.grids != null) {
				for (int i = 0; i < dataProvider.grids.length; ++i) {
					IGridNode[] gridNodes = dataProvider.grids[i].getNodes();
					for (int j = 0; j < gridNodes.length; ++j) {
						if (gridNodes[j] != null)
							gridNodes[j].clearFeatures();
					}
				}
			}
			for (int i = 0; i < (ctrl).map.getLayerCount(); ++i) {
				ILayer layer;
				if ((layer = (ctrl).map.getLayer(i)) instanceof IFeatureLayer) {
					((IFeatureLayer) layer).getFeatureClass().clearFeatures();
				}
			}
			ShapefileLayer.close(map.getID());
			map = null;
			currentTool = null;
			extent = null;
			System.gc();
		}
	}
	
	public int getBackColor() {
		return backColor;
	}
	
	public IMapTool getCurrentTool() {
		return currentTool;
	}

	public IDisplay getDisplay() {
		return display;
	}
	
	/**
	 * In on-screen mode this also turns smoothMode off, so every caller that reads the extent
	 * leaves smooth drawing disabled.
	 */
	public IEnvelope getExtent() {
		if(drawOnScreen)
		{
			smoothMode=false;
		}
		if (extent == null)
			return null;
		return (IEnvelope) ((IClone)extent).Clone();
	}
	
	public IEnvelope getFullExtent() {
		if (map != null) {
			return map.getFullExtent();
		}
		return null;
	}
	
	/**
	 * Starts an empty map over the given envelope. The envelope is fitted to the screen in place
	 * and kept as extent, so the caller's object changes. Nothing is drawn.
	 */
	public void initMap(IEnvelope extent) {
		if (map != null) {
			closeMap();
		}
		map = new Map();
		map.init(extent);
		this.extent = extent;
		IEnvelope deviceBound = new Envelope(0, width, 0, height);
		Point centre = new Point((extent.getXMin() + extent.getXMax()) / 2, (extent.getYMin() + extent.getYMax()) / 2);
		double r2 = deviceBound.getHeight() / deviceBound.getWidth();
		double r = extent.getHeight() / extent.getWidth();
		if (r2 < r) {
			extent.setHeight(extent.getWidth() * r2);
		}else {
			extent.setWidth(extent.getHeight() / r2);
		}
		extent.centerAt(centre);
		DisplayTransformation dt = new DisplayTransformation(deviceBound, extent, null, 11, smoothMode);
		display.setDisplayTransformation(dt);
		display.setLabelColor(map.getLabelColor());
	}
	
	public IMap getMap() {
		return map;
	}

	/**
	 * Number of WMS layers, counted again on each refresh. RefreshRequestThread does nothing while
	 * it is 0.
	 */
	public int needRefresh = 0;
	
	/**
	 * Queues a non-smooth redraw of the given envelope and stops any live flash. The request is
	 * dropped if a draw is already running or refreshNow is disabled.
	 */
	public void refresh(IEnvelope extent) {
		if (map == null) {
			return;
		}
		needRefresh = 0;
		for (int i = 0; i < map.getLayerCount(); ++i) {
			ILayer layer = map.getLayer(i);
			if (layer instanceof WMSLayer) {
				++needRefresh;
			}
		}
		((DisplayTransformation)display.getDisplayTransformation()).setSmoothMode(false);
		if (flashTask != null) 
			if(flashTask.blinkCount>0){
				flashTask.cancel();
				flashTask = null;
			}
		refreshManager.refreshNow(extent);
	}
	
	/**
	 * Grows the control by 100 pixels each way and extends the stored extent in place towards its
	 * max corner by its own size (0..1000 becomes 0..2000), then redraws it.
	 */
	public void test(){
		setSize(getWidth()+100,getHeight()+100);
		double dx=extent.getWidth();
		double dy=extent.getHeight();
		extent.setXMax(extent.getXMax()+dx);
		extent.setYMax(extent.getYMax()+dy);
		display.getDisplayTransformation().setVisibleBounds(extent);
		refresh();
	}
	
	/**
	 * Redraws the stored extent non-smoothly. smoothMode is set back to its old value before
	 * returning.
	 */
	public void refresh() {
		if (map == null) {
			return;
		}
		
		needRefresh = 0;
		for (int i = 0; i < map.getLayerCount(); ++i) {
			ILayer layer = map.getLayer(i);
			if (layer instanceof WMSLayer) {
				++needRefresh;
			}
		}
		
		boolean tempSmoothMode = smoothMode;
		smoothMode = false;
		((DisplayTransformation)display.getDisplayTransformation()).setSmoothMode(false);
		if (flashTask != null) 
			if(flashTask.blinkCount>0){
				flashTask.cancel();
				flashTask = null;
			}
		refreshManager.refreshNow(extent);
		smoothMode = tempSmoothMode;
	}
	
	/**
	 * Queues a request on a one-thread executor with the extent taken now. Requests run one at a
	 * time, and each waits for its draw to finish before the next starts.
	 */
	public void refresh2(){
		RefreshRequestThread a1=new RefreshRequestThread(MapControl.this.getExtent());
		refreshExecutor.execute(a1);
	}
	
	/**
	 * Used only as a Runnable by refreshExecutor; it is never started as a thread of its own.
	 */
	final class RefreshRequestThread extends Thread {
		private MapControl owner;
		private IEnvelope envelope;

		RefreshRequestThread(IEnvelope env) {
			owner = MapControl.this;
			this.envelope=env;
		}
		
		public void run() {
			if (needRefresh <= 0) {
				return;
			}
			owner.refresh(envelope);
			while (getRefreshManager().isThreadRunning()) {
				try {
					sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * One thread and an unbounded queue, so refresh2 calls never run at the same time and are
	 * never rejected.
	 */
	private ThreadPoolExecutor refreshExecutor = new ThreadPoolExecutor(1, 1,
			  0, TimeUnit.MILLISECONDS,
			  new LinkedBlockingQueue());
	
	/**
	 * Pans by a pixel offset. It is ignored for a zero offset or while a draw runs. The offset is
	 * stored for drawMap's smooth shift, and the extent moves by minus the map distance between
	 * screen (0, 0) and (offsetX, offsetY). The transformation keeps its smooth setting.
	 */
	public void offsetMap(int offsetX, int offsetY) {
		if (offsetX == 0 && offsetY == 0) {
			return;
		}
		if (refreshManager.isThreadRunning()) {
			return;
		}
		
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		IPoint p1 = new Point();
		IPoint p2 = new Point();
		display.getDisplayTransformation().toMapPoint(0, 0, p1);
		display.getDisplayTransformation().toMapPoint(offsetX, offsetY, p2);
		IEnvelope extent = getExtent();
		extent.offset(p1.getX() - p2.getX(), p1.getY() - p2.getY());
		if (flashTask != null) 
			if(flashTask.blinkCount>0){
				flashTask.cancel();
				flashTask = null;
			}
		refreshManager.refreshNow(extent);
	}
	
	public boolean inAnimation() {
		return animating;
	}
	
	/**
	 * Takes the target angle in radians and converts the change to degrees. It snapshots the
	 * cache, sets the new angle and queues the redraw. A thread then turns the snapshot over 20
	 * frames in 0.5 s, moving the compass with it, and finally frees the snapshot under semp2 and
	 * repaints once drawing has finished.
	 */
	public void rotateAnimation(float angle) {
		if (animating) return;
		double delta = (angle - display.getDisplayTransformation().getAngle()) / Math.PI * 180;
		if (delta == 0) {
			return;
		}
		double start = (display.getDisplayTransformation().getAngle() / Math.PI * 180) % 360;
		animating = true;
		rotateAngle = 0;
		rotateBitmap = Bitmap.createBitmap(image);
		display.getDisplayTransformation().setAngle(angle);
		refresh();
		final double dt1 = delta;
		final double start2 = start;
		Thread t = new Thread(new Runnable() {
			private double step = 0.5;
			private double[] offset;
			private int frames = 20;
			public void run() {
				offset = new double[frames];
				//匀减速运动：由总角度求初速度v0与加速度a
				double v0 = dt1 / step * 2;
				double a = (0 - v0) / step;
				double t = 0;
				double dt = step / frames;
				double sum = 0;
				for (int i = 0; i < frames; ++i) {
					t += dt;
					offset[i] = ((a * t + v0 + v0) / 2 * t - sum);
					sum += offset[i];
				}
				for (int i = 0; i < frames; ++i) {
					try {
						Thread.sleep((long)(step / frames * 1000));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					rotateAngle += offset[i];
					mapAngle = (float)(start2 + rotateAngle);
					view.repaint();					
				}
				try {
					// semp2 is held while animating is cleared and the snapshot recycled, so
					// drawTo never draws a freed bitmap.
					App.getInstance().semp2.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				animating = false;
				rotateBitmap.recycle();
				rotateBitmap = null;
				App.getInstance().semp2.release();
				try {
					while (getRefreshManager().isThreadRunning()) {
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				repaint();
			}
		});
		t.start();
	}

	//x0，y0为屏幕坐标，动画起点
	//tx，ty为屏幕坐标，动画终点
	public void slideAnimation(int x0, int y0, int tx, int ty, int frames) {
		if (animating) return;
		int dx = (int)(display.getDisplayTransformation().getDeviceFrame().getWidth() / 2 - tx);
		int dy = (int)(display.getDisplayTransformation().getDeviceFrame().getHeight() / 2 - ty);
		
		slideStartX = x0;
		slideStartY = y0;
		//设定移动参数
		animating = true;
		slideX = x0;
		slideY = y0;
		slideOffsetX = dx;
		slideOffsetY = dy;
		slideBitmap = Bitmap.createBitmap(image);
		IPoint p1 = new Point();
		display.getDisplayTransformation().toMapPoint(x0, y0, p1);
		display.getDisplayTransformation().toMapPoint(tx-x0, ty-y0, p1);
		IEnvelope extent = getExtent();
		extent.centerAt(p1);
		refresh(extent);
		Thread t = new Thread(new Runnable() {
			private double step = 0.5;
			private double[] xOffset;
			private double[] yOffset;
			private int frameCount = frames;
			public void run() {
				xOffset = new double[frameCount];
				//匀减速运动：由总位移求初速度v0与加速度a
				double v0 = dx / step * 2;
				double a = (0 - v0) / step;
				double t = 0;
				double dt = step / frameCount;
				double sum = 0;
				for (int i = 0; i < frameCount; ++i) {
					t += dt;
					xOffset[i] = ((a * t + v0 + v0) / 2 * t - sum);
					sum += xOffset[i];
				}
				yOffset = new double[frameCount];
				v0 = dy / step * 2;
				a = (0 - v0) / step;
				t = 0;
				sum = 0;
				for (int i = 0; i < frameCount; ++i) {
					t += dt;
					yOffset[i] = (a * t + v0 + v0) / 2 * t - sum;
					sum += yOffset[i];
				}
				for (int i = 0; i < frameCount; ++i) {
					slideX += (float)xOffset[i];
					slideY += (float)yOffset[i];
					view.repaint();
					try {
						Thread.sleep((long)(step / frameCount * 1000));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					App.getInstance().semp2.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				animating = false;
				slideBitmap.recycle();
				slideBitmap = null;
				App.getInstance().semp2.release();
			}
		});
		t.start();
	}

	//x，y为地图坐标，动画终点，屏幕中心到此点移动动画
	public void slideAnimation(double x, double y) {
		IPoint p2 = new Point();
		display.getDisplayTransformation().fromMapPoint(x, y, p2);
		slideAnimation(0, 0, (int)p2.getX(), (int)p2.getY(), 20);
	}
	
	public void slideAnimation2(double x, double y) {
		IPoint p2 = new Point();
		display.getDisplayTransformation().fromMapPoint(x, y, p2);
		slideAnimation2(0, 0, (int)p2.getX(), (int)p2.getY(), 20);
	}
	//x0，y0为屏幕坐标，动画起点
	//tx，ty为屏幕坐标，动画终点
	public void slideAnimation2(int x0, int y0, int tx, int ty, int frames) {
		if (animating) return;
		int dx = (int)(display.getDisplayTransformation().getDeviceFrame().getWidth() / 2 - tx);
		int dy = (int)(display.getDisplayTransformation().getDeviceFrame().getHeight() / 2 - ty);
		
		IPoint p1 = new Point();
		display.getDisplayTransformation().toMapPoint(x0, y0, p1);
		display.getDisplayTransformation().toMapPoint(tx-x0, ty-y0, p1);

		Thread t = new Thread(new Runnable() {
			private double step = 0.5;
			private double[] xOffset;
			private double[] yOffset;
			private double[] mapX;
			private double[] mapY;
			private int frameCount = frames;
			public void run() {
				xOffset = new double[frameCount];
				//匀减速运动：由总位移求初速度v0与加速度a
				double v0 = dx / step * 2;
				double a = (0 - v0) / step;
				double t = 0;
				double dt = step / frameCount;
				double sum = 0;
				for (int i = 0; i < frameCount; ++i) {
					t += dt;
					xOffset[i] = ((a * t + v0 + v0) / 2 * t - sum);
					sum += xOffset[i];
				}
				yOffset = new double[frameCount];
				v0 = dy / step * 2;
				a = (0 - v0) / step;
				t = 0;
				sum = 0;

				mapX = new double[frameCount];
				mapY = new double[frameCount];
				IPoint p1 = new Point();
				double sx = display.getDisplayTransformation().getDeviceFrame().getWidth() / 2;
				double sy = display.getDisplayTransformation().getDeviceFrame().getHeight() / 2;
				for (int i = 0; i < frameCount; ++i) {
					t += dt;
					yOffset[i] = (a * t + v0 + v0) / 2 * t - sum;
					sum += yOffset[i];
					sx -= xOffset[i];
					sy -= yOffset[i];
					display.getDisplayTransformation().toMapPoint((int)sx, (int)sy, p1);
					mapX[i] = p1.getX();
					mapY[i] = p1.getY();
				}

				IEnvelope extent = getExtent();
				for (int i = 0; i < frameCount; ++i) {
					extent.centerAt(new Point(mapX[i], mapY[i]));
					refresh(extent);
					try {
						Thread.sleep((long)(step /frameCount * 1000));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
		t.start();
	}

	//x，y为地图坐标，动画终点，屏幕中心到此点移动动画
	public void slideAnimation3(double x, double y) {
		IPoint p2 = new Point();
		display.getDisplayTransformation().fromMapPoint(x, y, p2);
		slideAnimation3(0, 0, (int)p2.getX(), (int)p2.getY(), 20);
	}

	/**
	 * Pans by feeding a smooth PanTool a synthetic press at (0, 0) and then cumulative drags.
	 * Before the last frame it waits for any draw to end, so the final drag is not dropped. It
	 * ends with isMoving cleared and a full refresh.
	 */
	public void slideAnimation3(int x0, int y0, int tx, int ty, int frames) {
		if (animating) return;
		int dx = (int)(display.getDisplayTransformation().getDeviceFrame().getWidth() / 2 - tx);
		int dy = (int)(display.getDisplayTransformation().getDeviceFrame().getHeight() / 2 - ty);

		IPoint p1 = new Point();
		display.getDisplayTransformation().toMapPoint(x0, y0, p1);
		display.getDisplayTransformation().toMapPoint(tx-x0, ty-y0, p1);
		final PanTool pt = new PanTool(this);
		pt.openSmooth();
		Thread t = new Thread(new Runnable() {
			private double step = 0.5;
			private double[] xOffset;
			private double[] yOffset;
			private int frameCount = frames;
			public void run() {
				xOffset = new double[frameCount];
				//由dx得到v0，a，解方程
				double v0 = dx / step * 2;
				double a = (0 - v0) / step;
				double t = 0;
				double dt = step / frameCount;
				double sum = 0;
				for (int i = 0; i < frameCount; ++i) {
					t += dt;
					xOffset[i] = ((a * t + v0 + v0) / 2 * t - sum);
					sum += xOffset[i];
				}
				yOffset = new double[frameCount];
				//由dy得到v0，a，解方程
				v0 = dy / step * 2;
				a = (0 - v0) / step;
				t = 0;
				sum = 0;

				for (int i = 0; i < frameCount; ++i) {
					t += dt;
					yOffset[i] = (a * t + v0 + v0) / 2 * t - sum;
					sum += yOffset[i];
				}
				pt.pointerPressed(0, 0, -1, -1);
				int sumX = 0, sumY = 0;
				for (int i = 0; i < frameCount; ++i) {
					if (i == frameCount-1) 
					{
						while (refreshManager.isThreadRunning()) {
					        try {
					            Thread.sleep(10);
					        } catch (InterruptedException e) {
					            e.printStackTrace();
					        }
					    }
					}
					// += on an int narrows each double step, so a step of 9.75 adds 9 and the
					// fractions are lost.
					sumX += xOffset[i];
					sumY += yOffset[i];
					pt.pointerDragged(sumX, sumY, -1, -1);
					try {
						Thread.sleep((long)(step /frameCount * 1000));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				isMoving = false;
				refresh();
			}
		});
		t.start();
	}

	
	/**
	 * Synchronous, non-smooth redraw of the given envelope on the calling thread.
	 */
	public void refreshSync(IEnvelope extent) {
		((DisplayTransformation)display.getDisplayTransformation()).setSmoothMode(false);
		if (flashTask != null) 
			if(flashTask.blinkCount>0){
				flashTask.cancel();
				flashTask = null;
			}
		refreshManager.initMap(extent);
	}
	
	/**
	 * Synchronous version of refresh() for the stored extent.
	 */
	public void refreshSync() {
		boolean tempSmoothMode = smoothMode;
		smoothMode = false;
		((DisplayTransformation)display.getDisplayTransformation()).setSmoothMode(false);
		if (flashTask != null)
			if(flashTask.blinkCount>0){
				flashTask.cancel();
				flashTask = null;
			}
		refreshManager.initMap(extent);
		smoothMode = tempSmoothMode;
	}
	
	public ThreadPoolManager getRefreshManager() {
		return refreshManager;
	}
	
	/**
	 * A colour replaces any background bitmap, which is recycled. 0 means drawMap clears to
	 * transparent.
	 */
	public void setBackColor(int color) {
		this.backColor = color;
		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
			backgroundBitmap = null;
		}
	}
	
	/**
	 * cover false keeps the caller's bitmap as it is. cover true tiles it over a new bitmap the
	 * size of the control and recycles the caller's bitmap, so the caller must not use it again.
	 * The shared paint's shader is removed after tiling.
	 */
	public void setBackgroundBitmap(Bitmap bmp, boolean cover) {
		this.setBackColor(0);
		if (!cover) {
			backgroundBitmap = bmp;
		}else {
			backgroundBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
			BitmapShader mbs = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT); 
			paint.setShader(mbs);
			paint.setStyle(Paint.Style.FILL);
			Canvas canvas = new Canvas();
			canvas.setBitmap(backgroundBitmap);
			canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			paint.setShader(null);
			bmp.recycle();
		}
		
	}
	
	/**
	 * The old tool gets onRemove if it is an IMapTool2. The long-press state is cleared and set up
	 * again on the next press.
	 */
	public void setCurrentTool(IMapTool tool) {
		if (currentTool != null) {
			if (currentTool instanceof IMapTool2) {
				((IMapTool2)currentTool).onRemove();
			}
			currentTool = null;
		}
		currentTool = tool;
		longPressTool = null;
	}
	
	public void setCustomDraw(ICustomDraw customDraw) {
		if (this.customDraw != null) {
			this.customDraw = null;
		}
		this.customDraw = customDraw;
	}
	
	/**
	 * Creates the list on first use and ignores a draw that is already in it, as judged by equals.
	 */
	public void addCustomDraw(ICustomDraw2 draw) {
		if (customDrawList == null) {
			customDrawList = new LinkedList();
		}
		if (!customDrawList.contains(draw)) {
			customDrawList.add(draw);
		}
	}
	
	/**
	 * Must be called before getNextCustomDraw, which reads the iterator. Adding or removing
	 * overlays after this makes the iterator invalid.
	 */
	public void beginGetCurstomDraw() {
		if (customDrawList != null) {
			customDrawIterator = customDrawList.listIterator();
		}
	}
	
	public ICustomDraw2 getNextCustomDraw() {
		if (customDrawList != null && customDrawIterator.hasNext()) {
			return (ICustomDraw2)customDrawIterator.next();
		}else {
			return null;
		}
	}
	
	public void removeCustomDraw(ICustomDraw2 draw) {
		if (customDrawList != null) {
			customDrawList.remove(draw);
		}
	}
	
	public ICustomDraw getCustomDraw() {
		return customDraw;
	}
	
	/**
	 * Switches to non-smooth mode and redraws only the layers above layerId, over the kept cache,
	 * from a helper thread.
	 */
	public void refreshAfter(int layerId) {
		((DisplayTransformation)display.getDisplayTransformation()).setSmoothMode(false);
		refreshLevel = layerId;
		DelayedRefreshThread t = new DelayedRefreshThread(MapControl.this);
		t.start();
	}
	
	public String getVersion() {
		return App.getInstance().getVersion();
	}
	
	public IMapView getView() {
		return view;
	}
	
	/**
	 * Runs an SQL query and returns one FeatureInfo per row, or null when there is no dictionary
	 * path, no match or no table. With attrib.ind in the dictionary folder it queries that file.
	 * Otherwise it queries the database of the shapefile layer named tableName.
	 */
	public FeatureInfo[] searchFeature(String tableName, String[] columns,
			String selection, String groupBy, String having, String orderBy) {
		String dicPath = null;
		if ((dicPath = DataProvider.getDataProvider().getDicPath()) == null) {
			return null;
		}
		// Keeps the folder part of the dictionary path, including the trailing '/'.
		dicPath = dicPath.substring(0, dicPath.lastIndexOf('/') + 1);
		File file = new File(dicPath + "attrib.ind");
		SQLiteDatabase db = null;
		// The table name goes in square brackets so SQLite accepts names with spaces or reserved
		// words.
		String table = "[" + tableName + "]";
		if (file.exists()) {
			db = SQLiteDatabase.openDatabase(dicPath + "attrib.ind", null, SQLiteDatabase.OPEN_READWRITE);
			// Six columns are added after the requested ones, and each row reads them by position
			// after the user fields. With columns null the table's own last six columns are read
			// that way.
			if (columns != null) {
				String[] temp = new String[columns.length + 6];
				System.arraycopy(columns, 0, temp, 0, columns.length);
				int i = columns.length;
				temp[i++] = "LayerID";
				temp[i++] = "FeatureID";
				temp[i++] = "xmin";
				temp[i++] = "ymin";
				temp[i++] = "xmax";
				temp[i++] = "ymax";
				columns = temp;
			}
			Cursor cursor;
			try {
				cursor = db.query(table, columns, selection, null, groupBy, having, orderBy);
			} catch (RuntimeException e) {
				db.close();
				throw e;
			}
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				cursor.close();
				db.close();
				return null;
			}
			int count = cursor.getCount();
			int fieldCount = cursor.getColumnCount() - 6;
			FeatureInfo[] info = new FeatureInfo[count];
			int index = 0;
			while (!cursor.isAfterLast()) {
				String[] results = new String[fieldCount];
				int k = 0;
				for (int i = 0; i < fieldCount; ++i) {
					results[i] = cursor.getString(k++);
				}
				byte layerID = (byte) cursor.getShort(k++);
				int featureID = cursor.getInt(k++);
				float xmin = (float) cursor.getFloat(k++);
				float ymin = (float) cursor.getFloat(k++);
				float xmax = (float) cursor.getFloat(k++);
				float ymax = (float) cursor.getFloat(k++);
				info[index++] = new FeatureInfo(layerID, featureID, results, xmin, ymin, xmax, ymax);
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
			return info;
		}else {
			SQLiteDatabase sdb = null;
			boolean isFixed = false;
			byte layerID = 0;
			if ((map != null)) {
				if (map.getLayerCount() == 0) {
					return null;
				}
				for (int i = 0; i < map.getLayerCount(); ++i) {
					ILayer layer = null;
					// The first shapefile layer whose name matches, ignoring case, supplies the
					// database. Its index becomes the layer ID, narrowed to a byte.
					if ((layer = map.getLayer(i)).getName() != null && layer.getName().equalsIgnoreCase(tableName) && layer instanceof IShapefileLayer) {
						isFixed = layer instanceof FixedShapefileLayer;
						sdb = ((IShapefileLayer)layer).getDatabase();
						layerID = (byte) i;
						break;
					}
				}
			}else {
				return null;
			}
			if (sdb == null) {
				return null;
			}else {
				// Fixed layers store bounds in the __mbr blob. A 16-byte blob holds four
				// little-endian floats; any other length is read as a point, so the max values
				// copy the min values.
				if (isFixed) {
					if (columns != null) {
						String[] temp = new String[columns.length + 2];
						System.arraycopy(columns, 0, temp, 0, columns.length);
						int i = columns.length;
						temp[i++] = "__mbr";
						temp[i++] = "rowid";
						columns = temp;
					}else {
						columns = new String[]{"*", "rowid"};
					}
					Cursor cursor = null;
					try {
						cursor = sdb.query(table, columns, selection, null, groupBy, having, orderBy);
					}catch (Exception e) {
						return null;
					}
					cursor.moveToFirst();
					if (cursor.isAfterLast()) {
						cursor.close();
						return null;
					}
					int count = cursor.getCount();
					int fieldCount = cursor.getColumnCount() - 2;
					FeatureInfo[] info = new FeatureInfo[count];
					int index = 0;
					while (!cursor.isAfterLast()) {
						String[] results = new String[fieldCount];
						int k = 0;
						for (int i = 0; i < fieldCount; ++i) {
							results[i] = cursor.getString(k++);
						}
						byte[] b = cursor.getBlob(k++);
						float xmin = Converter.bytesToFloatLittleEndian(b, 0);
						float ymin = Converter.bytesToFloatLittleEndian(b, 4);
						float xmax;
						float ymax;
						if (b.length == 16) {
							xmax = Converter.bytesToFloatLittleEndian(b, 8);
							ymax = Converter.bytesToFloatLittleEndian(b, 12);
						}else {
							xmax = xmin;
							ymax = ymin;
						}
						int featureID = cursor.getInt(k++);
						info[index++] = new FeatureInfo(layerID, featureID, results, xmin, ymin, xmax, ymax);
						cursor.moveToNext();
					}
					cursor.close();
					return info;
				}else {
					// Ordinary layers keep bounds in four float columns, followed by the shape
					// column, which is skipped, and the rowid used as the feature ID.
					if (columns != null) {
						String[] temp = new String[columns.length + 6];
						System.arraycopy(columns, 0, temp, 0, columns.length);
						int i = columns.length;
						temp[i++] = "xmin";
						temp[i++] = "ymin";
						temp[i++] = "xmax";
						temp[i++] = "ymax";
						temp[i++] = "shape";
						temp[i++] = "rowid";
						columns = temp;
					}else {
						columns = new String[]{"*", "rowid"};
					}
					Cursor cursor = null;
					try {
						cursor = sdb.query(table, columns, selection, null, groupBy, having, orderBy);
					}
					catch (Exception e) {
						return null;
					}
					cursor.moveToFirst();
					if (cursor.isAfterLast()) {
						cursor.close();
						return null;
					}
					int count = cursor.getCount();
					int fieldCount = cursor.getColumnCount() - 6;
					FeatureInfo[] info = new FeatureInfo[count];
					int index = 0;
					while (!cursor.isAfterLast()) {
						String[] results = new String[fieldCount];
						int k = 0;
						for (int i = 0; i < fieldCount; ++i) {
							results[i] = cursor.getString(k++);
						}
						float xmin = (float) cursor.getFloat(k++);
						float ymin = (float) cursor.getFloat(k++);
						float xmax = (float) cursor.getFloat(k++);
						float ymax = (float) cursor.getFloat(k++);
						//跳过shape列
						k++;
						int featureID = cursor.getInt(k++);
						info[index++] = new FeatureInfo(layerID, featureID, results, xmin, ymin, xmax, ymax);
						cursor.moveToNext();
					}
					cursor.close();
					return info;
				}
			}
		}
	}
}
