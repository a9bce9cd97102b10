/*
 * Draws a tiled web-map base layer on a display and runs place and route searches over HTTP. On
 * each draw it picks a zoom level, asks that level's TileGrid for the visible tile matrix and
 * fills every cell one of two ways: from cached bytes in ITileStorage or in a level/num .dat file,
 * or by handing the tile to the TileLoadPool. Both ways end in tileLoaded, which decodes and draws
 * the tile, counts down pendingTiles and stores downloaded bytes through saveTile. Coordinates go
 * through a native lon/lat projection plus a per-point offset that OffsetTable interpolates from a
 * grid file. Searches run on one PageFetcher thread and come back through getPageFinished. init
 * must succeed before setMapMode, setMode or draw are called.
 */
package cn.braverex.ucmap;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.telephony.TelephonyManager;

import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformationFilter;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.Layer;
import cn.braverex.gridgis.util.Base64;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.FileReader;
import cn.braverex.gridgis.util.FileWriter;
import cn.braverex.gridgis.util.Image;
import cn.braverex.gridgis.util.Queue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class OpenSourceMapLayer extends Layer implements IDisplayTransformationFilter, ITileLoadFinished, PageFinishedListener {

	/**
	 * Guards tile file and storage reads and writes between draw and tileLoaded callbacks, which
	 * can come from the loader's worker threads.
	 */
	private Lock lock;
	/**
	 * Reset at the start of each draw and set by refreshOnce, so one pass asks the map control for
	 * at most one follow-up refresh.
	 */
	private boolean refreshDone;

	/**
	 * Below this many decoded tiles, draw stops evicting; see the eviction loop in draw.
	 */
	private int cacheLowWater;
	/**
	 * When tileCount goes above this, draw frees decoded images until the count is back down to
	 * cacheLowWater.
	 */
	private int cacheHighWater;
	/**
	 * Counts the tiles that currently hold a decoded image; it rises in tileLoaded and falls
	 * whenever an image is freed.
	 */
	private int tileCount;
	/**
	 * Holds the tiles whose images were decoded, so that setMode and draw can find and free them
	 * later.
	 */
	private Queue tileQueue;

	public MapControl mapControl;

	private String cacheRoot;
	/**
	 * Per-map cache directories: tileDir serves mode 0 and tileDir2 (the same name with a "1"
	 * suffix) serves mode 1; setMode copies one of them into cacheDir.
	 */
	private String tileDir, tileDir2;
	private String version1, version2, version3;
	private String currentVersion;
	/**
	 * The on-screen size of one tile, recomputed on every draw as the 256-pixel base size times
	 * zoomScale.
	 */
	private int tileWidth, tileHeight;
	private int baseTileWidth, baseTileHeight;
	private int levelCount;
	/**
	 * Set by init to 256 * 262144 = 67,108,864; it is both the extent of every tile grid and the
	 * scale passed to the native projection.
	 */
	private float mapScale;
	private int mode;
	private Paint paint;
	private String cacheDir;
	private TileLoadPool loader;
	private PageFetcher fetcher;
	private TileGrid[] tileGrids;
	private TileMatrix tileGrid;
	/**
	 * The number of tile completions still expected in the current draw; when it reaches zero,
	 * tileLoaded requests a refresh and closes the storage batch.
	 */
	private int pendingTiles;
	private String offsetPath;
	private OffsetTable offsetTable;
	private Path path;
	private Vector pois;
	/**
	 * The ratio of the chosen level's zoom to the display zoom; draw normally picks it in the
	 * range 0.5 to 1.5, and zoom-in mode doubles it.
	 */
	private float zoomScale;
	private OpenSourceMapType mapType;
	private ILocalSearchListener localSearchListener;
	private IPathSearchListener pathListener;
	private IPathSearchListener2 pathListener2;
	private IDisplay display; //当前显示
	/**
	 * With 1, two SQLite storages are opened, one per mode; otherwise activeStorage stays null and
	 * tiles live as files under cacheDir.
	 */
	private int storageMode;
	private ITileStorage activeStorage, storage1, storage2;
	private MapType[] mapTypes;
	DisplayTransformation displayTransformation;
	/**
	 * When true, draw removes this filter while it works in raw map units and puts it back
	 * afterwards; refreshOnce also checks it.
	 */
	boolean filterEnabled;
	/**
	 * A shared result object returned by fromMapPoint, fromMapPointX and both toMapPoint methods,
	 * so a caller keeping the returned point sees it change on the next call.
	 */
	private Point mapPoint;
	private IPoint tmpPoint;
	private Envelope bounds;
	/**
	 * In offline mode nothing is downloaded: missing tiles are skipped, coarser cached levels are
	 * drawn as placeholders, and rotation is applied to the canvas.
	 */
	private boolean offline;
	private boolean offsetEnabled;
	/**
	 * While beginZoomRate is in effect, getZoom multiplies its argument by zoomRate.
	 */
	private boolean zoomRating;
	private float zoomRate;
	/**
	 * When set, draw shows tiles from one level below the matched level at twice their size.
	 */
	private boolean zoomInMode;

	public static final int GMAP_PARAM = 256 * 1024;
	public static final int GMAP_ZOOM = 19;
	public static final int GMAP_TILE = 256;
	
	/**
	 * Only sets defaults; mapTypes, tileGrids and tileQueue stay null until init runs.
	 */
	public OpenSourceMapLayer(String des, float minScale, float maxScale, boolean canSnap, boolean visible) {
		super(des, minScale, maxScale, canSnap, visible);
		
		lock = new ReentrantLock();
		path = new Path();
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		mapPoint = new Point();
		bounds = new Envelope();
		offsetEnabled = true;
		zoomRating = false;
		zoomRate = 1.0f;
		zoomInMode = false;
		pois = new Vector();
		tmpPoint = new Point();
		cacheRoot = "cache";
		mapTypes = null;
		offsetTable = null;
		offsetPath = null;
		tileDir = null;
		tileDir2 = null;
		cacheDir = null;
		storageMode = 0;
		activeStorage = null;
		storage1 = null;
		storage2 = null;
		displayTransformation = null;
		filterEnabled = false;
		offline = false;
		
		// The pool is created here, but its five worker executors are started only in init.
		loader = new TileLoadPool();
	}
	
	/**
	 * Runs the license check first and returns false on any failure; only a check result of 1 goes
	 * on to build the tile grids, the cache queue and the loader, and to select mapMode.
	 */
	public boolean init(int mapMode, int storageMode, float[] zooms, Vector typeVec, String cacheRoot, int mode) {
		
		try {
			// If the license file is missing, a name derived by DataProvider is tried as <name>.sn
			// in the same directory, first with argument 1 and then with -1.
			TelephonyManager telephonyMgr = (TelephonyManager)App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			byte[] license = FileReader.readAll(App.getInstance().getLicensePath());
			if (license == null) {
				String dn = DataProvider.cxzvasf(telephonyMgr, App.getInstance().getPackageName(), 1);
				// A result of "-1" posts message 258 with a manifest-permission text to the app
				// handler, and init fails.
				if (dn.equalsIgnoreCase("-1"))  {
					Message msg = new Message();
					msg.what = 258;
					Bundle bundle = new Bundle();
					bundle.putString("string", "请在AndroidManifest.xml文件中增加一行声明<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />");
					msg.setData(bundle);
					msg.arg1 = 1;
					App.getInstance().getMessageHandler().sendMessage(msg);
					return false;
				}
				
				String dir = App.getInstance().getLicensePath();
				// Cuts the file name off the license path, e.g. "/a/b/lic" becomes "/a/b".
				int index = dir.lastIndexOf('/');
				dir = dir.substring(0, index);
				
				license = FileReader.readAll(dir+"/"+dn+".sn");
				if (license == null) {
					dn = DataProvider.cxzvasf(telephonyMgr, App.getInstance().getPackageName(), -1);
					license = FileReader.readAll(dir+"/"+dn+".sn");
				}
			}
			
			// A check result of -1 posts the same permission message as above; any other value
			// except 1 posts message 257 carrying a device key, writes that key to a file named
			// after it on external storage, and fails.
			int ret = DataProvider.rewhnsgg(license, telephonyMgr, App.getInstance().getPackageName(), 1);
			if (ret == -1) {
				Message msg = new Message();
				msg.what = 258;
				Bundle bundle = new Bundle();
				bundle.putString("string", "请在AndroidManifest.xml文件中增加一行声明<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />");
				msg.setData(bundle);
				msg.arg1 = 1;
				App.getInstance().getMessageHandler().sendMessage(msg);
				
				return false;
			}
			else if (ret != 1) {
				String dn = DataProvider.cxzvasf(telephonyMgr, App.getInstance().getPackageName(), 0);
				
				Message msg = new Message();
				msg.what = 257;
				Bundle bundle = new Bundle();
				bundle.putString("key", dn);
				msg.setData(bundle);
				msg.arg1 = 1;
				App.getInstance().getMessageHandler().sendMessage(msg);
				
				//把设备码写到外部存储
				FileWriter writer = new FileWriter();
				String path = Environment.getExternalStorageDirectory().getPath();
				writer.open(path+"/"+dn, true);
				writer.write(dn);
				String suffix = DataProvider.aggewar();
				if (suffix != null) {
					writer.write("_");
					writer.write(suffix);
				}
				writer.close();
				
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		
		this.mode = mode;
		if (cacheRoot != null)
			this.cacheRoot = cacheRoot;
		this.storageMode = storageMode;
		
		// Every element of typeVec must be a MapType, or copyInto throws; the vector order defines
		// the index that setMapMode takes.
		mapTypes = new MapType[typeVec.size()];
		typeVec.copyInto(mapTypes);
		
		tileWidth = 256;
		tileHeight = 256;
		baseTileWidth = tileWidth;
		baseTileHeight = tileHeight;
		levelCount = GMAP_ZOOM;
		// One grid per level, 0 to 18, so zooms needs at least 19 entries; grid i gets 0, 0,
		// mapScale twice, and zooms[i] times the 256-pixel tile size.
		tileGrids = new TileGrid[levelCount];
		float f = GMAP_PARAM << 0;
		mapScale = tileWidth * f;
		for (int i = 0; i < levelCount; i++) {
			tileGrids[i] = new TileGrid(0, 0,
					mapScale, mapScale, zooms[i]*tileWidth, zooms[i]*tileHeight);
		}
		
		//内存缓存的瓦片小于cacheLowWater大小时，就不清理了
		cacheLowWater = 8;
		//内存缓存的瓦片大小大于cacheHighWater时，就要清理了
		cacheHighWater = 20;
		// The queue capacity is twice the high-water mark (40 with the default of 20) and is fixed
		// here; setCacheSize does not change it.
		tileQueue = new Queue(cacheHighWater<<1);
		tileCount = 0;
		
		// Five worker loaders report back to this layer through ITileLoadFinished.
		loader.initExecutor(5, this);
		
		pathListener = null;
		localSearchListener = null;
		
		// Must come after the grids and the queue exist, because setMapMode ends in setMode, which
		// clears the grids and drains the queue.
		setMapMode(mapMode);
		
		return true;
	}
	
	/**
	 * 本地搜索
	 * @param q 查询内容(format: string)
	 * @param start 第几页(format: int)
	 * @return 是否成功发起查询
	 */
	public boolean localSearch(String q, int start) {
		// All-zero corners mean no search area, so the request carries only the query and the
		// page.
		return localSearch(q, start, 0, 0, 0, 0);
	}
	
	/**
	 * 本地搜索
	 * @param q 查询内容(format: string)
	 * @param start 第几页(format: int)
	 * @param top_left_lng 范围的左上角经度
	 * @param top_left_lat 范围的左上角纬度
	 * @param bottom_right_lng 范围的右下角经度
	 * @param bottom_right_lat 范围的右下角纬度
	 * @return 是否成功发起查询
	 */
	public boolean localSearch(String q, int start, float top_left_lng, 
			float top_left_lat, float bottom_right_lng, float bottom_right_lat) {
		// With no listener, no request starts. The pois vector is emptied here and refilled in
		// getPageFinished, and that same vector is what the listener receives.
		if (localSearchListener == null)
			return false;
		
		pois.removeAllElements();
		String s = encodeQuery(q);
		String url = null;
		// With an area, the request carries its center and span. For example, corners (116.0,
		// 40.0) and (116.4, 39.8) give a center of 39.9, 116.2 (lat, lng) and a span of 0.2, 0.4.
		// Locale.US keeps the decimal point a dot.
		if (top_left_lng == 0 && top_left_lat == 0 && 
			bottom_right_lng == 0 && bottom_right_lat == 0) {
			url = String.format("http://ajax.googleapis.com/ajax/services/search/local?q=%s&v=1.0&output=json&oe=utf8&ie=utf8&start=%d&key=YOUR_API_KEY&hl=zh-CN", 
					s, start);
		} else {
			url = String.format(Locale.US, "http://ajax.googleapis.com/ajax/services/search/local?q=%s&v=1.0&output=json&oe=utf8&ie=utf8&start=%d&sll=%f,%f&sspn=%f,%f&key=YOUR_API_KEY&hl=zh-CN", 
					s, start, (top_left_lat + bottom_right_lat) / 2, (top_left_lng + bottom_right_lng) / 2,
					Math.abs(top_left_lat - bottom_right_lat), Math.abs(bottom_right_lng - top_left_lng));
		}
		
		// Type 0 sends the response to the JSON place parser in getPageFinished.
		return startFetch(url, 0);
	}

	/**
	 * 步行路径查询
	 * @param slon 起点经度(format: float)
	 * @param slat 起点纬度(format: float)
	 * @param elon 终点经度(format: float)
	 * @param elat 终点纬度(format: float)
	 * @return 是否成功发起查询
	 */
	public boolean getWalkingPath(float slon, float slat, float elon, float elat) {
		// Nothing is requested unless one of the two path listener kinds is registered.
		if (pathListener == null && pathListener2 == null)
			return false;
		
		// Clears the shared Path so that a failed response leaves no old route behind.
		path.reset();
		
		// The restored template takes start latitude, start longitude, end latitude and end
		// longitude, in that order; type 1 is parsed as a route.
		return startFetch(String.format(Base64.restore("tht:/iugol.nmp/p/ietosxloii=f%&etnto=f%&esrflelnug=hC&oewligdseirapicnc%i,.fns/n/od=maas?&oargsage/zn-aN%mgd,=iafktnd"), slat, slon, elat, elon), 1);
	}
	
	/**
	 * 跨城市路径查询
	 * @param slon 起点经度(format: float)
	 * @param slat 起点纬度(format: float)
	 * @param elon 终点经度(format: float)
	 * @param elat 终点纬度(format: float)
	 * @param firstOption 是否附加第一个路线选项(format: bool)
	 * @param secondOption 是否附加第二个路线选项(format: bool)
	 * @return 是否成功发起查询
	 */
	public boolean getPath(float slon, float slat, float elon, float elat, boolean firstOption, boolean secondOption) {
		if (pathListener == null && pathListener2 == null)
			return false;
		
		path.reset();
		
		String url;
		// The same argument order as the walking request. Each option flag appends its own
		// restored suffix, and type 2 is handled the same way as type 1.
		url = String.format(Base64.restore("tht:/iugol.nmp/p/ietosxloii=f%&etnto=f%&esrflelnug=hC%g,iftddseirapicnc%i,.fns/n/od=maas?&oargsage/zn-aN"), slat, slon, elat, elon);
		if (firstOption)
			url += Base64.restore("a&vi=ihasgowhyd");
		if (secondOption)
			url += Base64.restore("a&vi=oltdlos");
		
		return startFetch(url, 2);
	}
	
	/**
	 * In mode 1, the stored bytes are the downloaded image followed by the overlay bytes kept in
	 * tile.bytes, with the split point recorded in lastModified. For example, 3000 image bytes
	 * plus 1200 overlay bytes give a 4200-byte buffer and lastModified 3000. Any storage failure
	 * breaks out and returns false.
	 */
	private boolean saveTile(int level, Tile tile, byte [] bytes, int len) {
		boolean bFinished = false;
		byte [] buf;
		
		do {
			if (mode == 1) {
				tile.lastModified = len;
				buf = new byte [tile.cacheLength+len];
				System.arraycopy(bytes, 0, buf, 0, len);
				System.arraycopy(tile.bytes, 0, buf, len, tile.cacheLength);
				len += tile.cacheLength;
			} else
				buf = bytes;
			
			if (activeStorage != null) {
				if (mode == 1) {
					if (!activeStorage.cacheTile(level, tile, buf, len))
						break;
				} else {
					if (!activeStorage.cacheTile(level, tile, buf, len))
						break;
				}
			} else {
				// File layout is cacheDir/level/num.dat: first the length of the decimal
				// lastModified text, then that text, then the tile bytes, which is the layout
				// loadTile undoes.
				String dirname;
				dirname = String.format("%s/%d", cacheDir, level);
				ensureDir(dirname);
				String filename;
			    filename = String.format("%s/%d/%d.dat", cacheDir, level, tile.num);
			    
			    FileWriter writer = new FileWriter();
		        writer.open(filename, true);
		        
		        String s;
		        s = String.format("%d", tile.lastModified);
		        writer.write(s.length());
		        writer.write(s);
		        writer.write(buf);
		        
		        writer.close();
			}
			
			bFinished = true;
		} while (false);
		
		return bFinished;
	}
	
	private static void ensureDir(String dirname) {
	    File dir = new File(dirname);
	    if (!dir.exists())
	        dir.mkdirs();
	}
	
	/**
	 * Returns null when nothing is cached. For a file, the first byte gives the header length,
	 * e.g. 4 followed by "3000" sets lastModified to 3000, and everything after the header is
	 * returned.
	 */
	private byte [] loadTile(Tile tile, int level) {
		byte [] bytes = null;
		
		do {
			if (activeStorage != null) {
				if ((bytes = activeStorage.loadTile(tile, level)) == null)
					break;
			} else {
				String filename = String.format("%s/%d/%d.dat", cacheDir, level, tile.num);
				if ((bytes = FileReader.readAll(filename)) == null)
					break;
				
				int len = bytes [0];
				tile.lastModified = Long.parseLong((new String(bytes, 1, len)));
				byte [] tmp = new byte [bytes.length-(len+1)];
				System.arraycopy(bytes, len+1, tmp, 0, tmp.length);
				bytes = tmp;
			}
		} while (false);
		
		return bytes;
	}

	/**
	 * Native projection between lon/lat and map units; the last argument is the scale, which is
	 * always mapScale here.
	 */
	private static native Point fromLonLat0(double lon, double lat, float fZ);
	private static native Point toLonLat0(double x , double y, float fZ);
	
	public Point fromLonLat(double lon, double lat) {
		return fromLonLat0(lon, lat , mapScale);
	}
	
	/**
	 * Takes int map units, so fractional coordinates are truncated before they are projected back.
	 */
	public Point toLonLat(int x, int y) {
		return toLonLat0(x, y , mapScale);
	}
	
	/**
	 * Cancels pending tile loads first; if cancelling throws, the method returns without
	 * switching.
	 */
	public void setMapMode(int mapMode) {
		try {
			loader.cancelAll();
		} catch (Exception e) {
			return;
		}
		
		MapType mt = mapTypes[mapMode];
		mapType = mt.type;
		version1 = mt.version1;
		version2 = mt.version2;
		version3 = mt.version3;
		
		// The layer name is swapped to "google" or "bing" only while the directories are built,
		// then restored; BAIDU keeps the layer's own name.
		String oldName = name;
		if (mt.type == OpenSourceMapType.GOOGLE)
			name = "google";
		else if (mt.type == OpenSourceMapType.BING)
			name = "bing";
		
		if (offsetPath != null)
			offsetPath = null;
		if (tileDir != null)
			tileDir = null;
		if (tileDir2 != null)
			tileDir2 = null;
		if (offsetTable != null)
			offsetTable = null;
		
		String path = Environment.getExternalStorageDirectory().getPath()+"/";
		//缓存目录
		if (cacheRoot.startsWith("/"))
			cacheDir = cacheRoot;
		else
			cacheDir = path+cacheRoot;
		ensureDir(cacheDir);
		//偏移文件
		offsetPath = path+"cache"+"/offset.dat";
		String indexPath = path+"cache"+"/offset.ind";
		//目录
		tileDir = String.format("%s/%s", cacheDir, name);
		ensureDir(tileDir);
		tileDir2 = String.format("%s/%s1", cacheDir, name);
		ensureDir(tileDir2);
		String oldCache1 = tileDir;
		String oldCache2 = tileDir2;
		cacheDir = null;
		cacheDir = tileDir;
		ensureDir(cacheDir);
		name = oldName;
		
		offsetTable = new OffsetTable(indexPath);
		
		// Earlier storages are closed before new ones are opened, so no database is left open
		// after a map switch.
		if (storage1 != null)
			storage1.close();
		if (storage2 != null)
			storage2.close();
		
		if (storageMode == 1) {
			storage1 = new SQLiteTileStorage();
			((SQLiteTileStorage)storage1).openDatabase(tileDir, offline);
			
			storage2 = new SQLiteTileStorage();
			((SQLiteTileStorage)storage2).openDatabase(tileDir2, offline);
			
			activeStorage = storage1;
		}
		
		// Re-applies the current mode so that version, storage and directory match the new map
		// type, and frees the decoded tiles of the old one.
		setMode(mode);
	}
	
	public OpenSourceMapType getMapMode() {
		return mapType;
	}
	
	/**
	 * Bing has no mode 1, so that request is ignored and the previous mode stays.
	 */
	public void setMode(int mode) {
		if (mapType == OpenSourceMapType.BING
			&& mode == 1) {
			return;
		}
		
		this.mode = mode;
		
		for (int i = 0; i < tileGrids.length; i++)
			tileGrids[i].clear3();
			
		// Only modes 0 and 1 change version, storage and directory; any other value changes only
		// the mode field.
		switch (mode) {
		case 0:
			currentVersion = version1;
			activeStorage = storage1;
			cacheDir = tileDir;
			break;
		case 1:
			currentVersion = version2;
			activeStorage = storage2;
			cacheDir = tileDir2;
			break;
		}
		
		Tile tile;
		// Empties the queue and frees every decoded image, so tiles of the old mode are fetched or
		// loaded again on the next draw.
		while ((tile = (Tile)tileQueue.remove()) != null) {
			if (tile.image != null) {
				tile.image.clear();
				tile.image = null;
				tile.lastModified = -1;
				tileCount--;
				
				if (tile.image2 != null) {
					tile.image2.clear();
					tile.image2 = null;
				}
			}
		}
	}
	
	public int getMode() {
		return mode;
	}
	
	/**
	 * Only one listener kind is active at a time; setting one clears the other.
	 */
	public void setPathSearchListener(IPathSearchListener listener) {
		pathListener2 = null;
		pathListener = listener;
	}
	
	public void setPathSearchListener(IPathSearchListener2 listener) {
		pathListener = null;
		pathListener2 = listener;
	}
	
	public void setLocalSearchListener(ILocalSearchListener listener) {
		localSearchListener = listener;
	}
	
	/**
	 * Aborting closes the stream mid-read, which can still send an empty-page callback from the
	 * fetcher's error path.
	 */
	public void cancel() {
		if (fetcher != null)
			fetcher.abort();
	}
	
	/**
	 * Any fetch in flight is aborted before the new one starts, so only the latest search reports
	 * back; the result is always true.
	 */
	private boolean startFetch(String url, int type) {
		if (fetcher != null)
			fetcher.abort();
		
		fetcher = new PageFetcher(url, type, this);
		fetcher.start();
		
		return fetcher != null;
	}
	
	/**
	 * If encoding fails, the query becomes the empty string.
	 */
	private static String encodeQuery(String q) {
		try {
			q = URLEncoder.encode(q, "UTF-8");
		} catch (Exception e) {
			q = "";
		}
		return q;
	}
	
	/**
	 * A refresh is requested only when the filter is enabled and the layer is online; the flag is
	 * set either way.
	 */
	private void refreshOnce() {
		if (!refreshDone) {
			if (filterEnabled
				&& !offline) {
				mapControl.refreshAfter(0);
			}
			refreshDone = true;
		}
	}
	
	/**
	 * Returns a zero offset when offsets are switched off or no table was loaded.
	 */
	public Point getOffset(double lon, double lat) {
		if (offsetTable != null && offsetEnabled)
			return offsetTable.offsetAt(lon, lat, offsetPath);
		
		return new Point(0, 0);
	}
	
	public boolean isOfflineMode() {
		return offline;
	}
	
	public void setOfflineMode(boolean offline) {
		this.offline = offline;
		if (offline) {
			// Offline sets the refresh manager's endLayerId to -1, and online sets it to 0.
			mapControl.getRefreshManager().endLayerId = -1;
		}
		else {
			mapControl.getRefreshManager().endLayerId = 0;
		}
	}
	
	public enum OpenSourceMapType {
		GOOGLE,
		BING,
		BAIDU
	}
	
	/**
	 * Holds version1 for mode 0 and version2 for mode 1; version3 is the extra argument for Google
	 * URLs in mode 1.
	 */
	public class MapType {
		public OpenSourceMapType type;
		public String version1;
		public String version2;
		public String version3;
	}
	
	public IEnvelope TransformRect(IEnvelope src, IEnvelope dst, boolean isT) {
		return null;
	}
	
	/**
	 * lp is in degrees, and a longitude outside -180 to 180 returns null. The result is the
	 * projected point plus the grid offset, written into the shared mapPoint; dp is not used.
	 */
	public IPoint fromMapPoint(IPoint lp, IPoint dp) {
		if (-180 > lp.getX() || lp.getX() > 180)
			return null;
			
		Point offset = getOffset(lp.getX(), lp.getY());
		Point p = this.fromLonLat(lp.getX(), lp.getY());
		mapPoint.setX(p.getX()+offset.getX());
		mapPoint.setY(p.getY()+offset.getY());
		
		return mapPoint;
	}
	
	/**
	 * Returns 0.0 for an out-of-range longitude; otherwise it also leaves the matching Y in
	 * mapPoint for fromMapPointY.
	 */
	public double fromMapPointX(double x, double y) {
		if (-180 > x || x > 180)
			return 0.0;
		
		Point offset = getOffset(x, y);
		Point p = this.fromLonLat(x, y);
		mapPoint.setX(p.getX()+offset.getX());
		mapPoint.setY(p.getY()+offset.getY());
		
		return mapPoint.getX();
	}
	
	/**
	 * Ignores its arguments and returns the Y left by the last fromMapPointX, so it must be called
	 * right after that method for the same point.
	 */
	public double fromMapPointY(double x, double y) {
		return mapPoint.getY();
	}
	
	/**
	 * Removes the filter so the transformation reports raw map units. Each corner is then
	 * converted twice: once to find its lon/lat for the offset lookup, and again with that offset
	 * subtracted. The result is the shared bounds envelope.
	 */
	public IEnvelope getVisibleBounds() {
		if (displayTransformation != null) {
			displayTransformation.setFilter(null);
			IEnvelope env = displayTransformation.getVisibleBounds();
			displayTransformation.setFilter(this);
			
			Point leftUp = this.toLonLat((int)env.getXMin(), (int)env.getYMin());
			Point offset = getOffset(leftUp.getX(), leftUp.getY());
			leftUp = this.toLonLat((int)(env.getXMin()-offset.getX()), (int)(env.getYMin()-offset.getY()));
			
			Point rightDown = this.toLonLat((int)env.getXMax(), (int)env.getYMax());
			offset = getOffset(rightDown.getX(), rightDown.getY());
			rightDown = this.toLonLat((int)(env.getXMax()-offset.getX()), (int)(env.getYMax()-offset.getY()));
			
			IPoint [] points = new IPoint[2];
			points[0] = leftUp;
			points[1] = rightDown;
			bounds.defineFromPoints(2, points);
			
			return bounds;
		}
		
		return null;
	}
	
	/**
	 * The same two-pass inverse as getVisibleBounds: a first conversion finds where to look up the
	 * offset, and the second removes it. The result is also written back into lp, and dp is not
	 * used.
	 */
	public IPoint toMapPoint(IPoint dp, IPoint lp) {
		Point p = this.toLonLat((int)lp.getX(), (int)lp.getY());
		Point offset = getOffset(p.getX(), p.getY());
		p = this.toLonLat((int)(lp.getX()-offset.getX()), (int)(lp.getY()-offset.getY()));
		mapPoint.setX(p.getX());
		mapPoint.setY(p.getY());
		
		lp.setX(p.getX());
		lp.setY(p.getY());
		
		return mapPoint;
	}
	
	/**
	 * x and y are ignored; the conversion uses tempPoint only.
	 */
	public IPoint toMapPoint(int x, int y, IPoint tempPoint) {
		Point p = this.toLonLat((int)tempPoint.getX(), (int)tempPoint.getY());
		Point offset = getOffset(p.getX(), p.getY());
		p = this.toLonLat((int)(tempPoint.getX()-offset.getX()), (int)(tempPoint.getY()-offset.getY()));
		mapPoint.setX(p.getX());
		mapPoint.setY(p.getY());
		
		return mapPoint;
	}
	
	public void beginZoomRate() {
		zoomRating = true;
	}
	
	public void endZoomRate() {
		zoomRating = false;
	}
	
	public float getZoom(float v) {
		if (zoomRating)
			return v*zoomRate;
			
		return v;
	}
	
	public void setZoomRate(float rate) {
		zoomRate = rate;
	}	

	public void openZoomInMode() {
		zoomInMode = true;
	}

	public void closeZoomInMode() {
		zoomInMode = false;
	}

	/**
	 * Draws only within the layer's scale range. Cells with a decoded image or cached bytes are
	 * drawn at once, and the rest are requested from the loader, which completes them later
	 * through tileLoaded at the screen position passed in.
	 */
	public void draw(IDisplay display) {
		
		float zoom = display.getDisplayTransformation().getZoom();
		if (minimumScale > zoom || zoom > maximumScale)
			return;
		if (getVisible() == false)
			return;
		
		try {
			// Drops requests left over from the previous pass; a failure to cancel is ignored.
			loader.cancelAll();
		} catch (Exception e) {
		}
		
		refreshDone = false;
		this.display = display;
		
		displayTransformation = (DisplayTransformation)display.getDisplayTransformation();
		displayTransformation.fixZoomLevel = false;
		// Removes the filter so that getVisibleBounds and fromMapPoint below work in raw map
		// units.
		if (filterEnabled)
			displayTransformation.setFilter(null);
		
		float [] level = displayTransformation.getZooms();
        int zoomCount = level.length; 
        int j;
        // Takes the first level whose ratio to the display zoom lies in (0.5, 1.5), or level 0 if
        // even that one is under 0.5. For example, a display zoom of 3.0 and a level of 4.0 give
        // 1.33. If nothing matches, j ends at zoomCount and is clamped below.
        for (j = 0, zoomScale = 0.0f; j < zoomCount; j++) {
        	zoomScale = level[j]/displayTransformation.getZoom();
        	if ((j == 0 && zoomScale < 0.5)
        		|| (0.5 < zoomScale && zoomScale < 1.5))
        		break;
        }
        
        // Uses grid j-1 and doubles zoomScale, while the display's zoom index stays at the matched
        // j. For example, j=5 with a scale of 0.9 uses grid 4 at 1.8, so tiles are drawn 460
        // pixels wide.
        if (zoomInMode
        	&& j > 0 && j < levelCount) {
        	zoomScale *= 2;
        	j--;
        	displayTransformation.setZoomIndexWithoutZoom((byte)(j+1));
        }
        else
        	displayTransformation.setZoomIndexWithoutZoom((byte)j);
        
		// For example, 256 * 1.33 truncates to 340 pixels.
		tileWidth = (int)(baseTileWidth*zoomScale);
		tileHeight = (int)(baseTileHeight*zoomScale);
		
		IEnvelope bounds = displayTransformation.getVisibleBounds();
		// The grid works on a clone, not on the transformation's own envelope.
		bounds = (IEnvelope)((IClone)bounds).Clone();
		int i = j == zoomCount ? j-1 : j;
		tileGrid = tileGrids[i].collectTilesFromTop(bounds);
		
		TileMatrix tm = tileGrid;
		if (tm.cells == null)
			return;
		if (tm.rows == 0 || tm.cols == 0)
			return;
		
		//显示位置
        Point mp = new Point(tm.cells[0][0].mbr.getXMin(), tm.cells[0][0].mbr.getYMax());
        float angle = displayTransformation.getAngle();
        if (offline && angle != 0d) {
        	displayTransformation.setAngle(0.0f);
        	displayTransformation.fromMapPoint(mp, tmpPoint);
        	displayTransformation.setAngle((float)angle);
        } else
    		displayTransformation.fromMapPoint(mp, tmpPoint);
    	if (filterEnabled)
    		displayTransformation.setFilter(this);
		// The margins are stored as shorts, so the screen offsets are truncated to whole pixels.
		tm.marginX = (short)tmpPoint.getX();
		tm.marginY = (short)tmpPoint.getY();
		
		if (offline && angle != 0d) {
			display.getCanvas().save();
			// The angle is in radians and is turned into degrees; the rotation is about the center
			// of the device frame.
			display.getCanvas().rotate((float)(angle*180f/3.141592653589793), 
											(float)displayTransformation.getDeviceFrame().getWidth()/2, 
											(float)displayTransformation.getDeviceFrame().getHeight()/2);
		}
		
		// One completion is expected per cell; the offline miss path and tileLoaded each decrement
		// the count.
		pendingTiles = tm.rows*tm.cols;
		// For example, with the defaults, 21 decoded tiles lead to 13 images being freed, bringing
		// the count down to 8.
		if (tileCount > cacheHighWater) {
			Tile t;
			while (tileCount > cacheLowWater 
					&& (t = (Tile)tileQueue.remove()) != null) {
				if (t.image != null) {
					t.image.clear();
					t.image = null;
					t.lastModified = -1;
					tileCount--;
					
					if (t.image2 != null) {
						t.image2.clear();
						t.image2 = null;
					}
				}
			}
		}
		// Opens a storage batch that tileLoaded closes once pendingTiles reaches zero.
		if (activeStorage != null)
			activeStorage.beginCacheTile();
		
		//预加载
		if (offline && i > 0) {
			Hashtable htParent = new Hashtable();
			Tile tile = null, tileP;
			
			int x = Integer.MAX_VALUE;
			int y = Integer.MAX_VALUE;
			for (int row = 0 ; row < tm.rows ; row++ ) {
				for (int col = 0 ; col < tm.cols ; col++ ) {
					if ((tile = tm.cells[row][col]) == null) {
						continue;
					}
					
					if (tile.image == null) {
						lock.lock();
						if (activeStorage == null ? loadTile(tile, i) == null : !((SQLiteTileStorage)activeStorage).hasTile(tile, i)) {
							lock.unlock();
							
							tileP = tileGrids[i-1].getTileAt((tile.mbr.getXMin()+tile.mbr.getXMax())/2, 
															(tile.mbr.getYMin()+tile.mbr.getYMax())/2);
							if (htParent.get(tileP.num) == null) {
								lock.lock();
								byte [] bytes;
								if ((bytes = loadTile(tileP, i-1)) != null) {
									int len = 0;
									if (bytes != null)
										len = bytes.length;
									
									mp.setX(tileP.mbr.getXMin());
									mp.setY(tileP.mbr.getYMax());
									Point pt = new Point();
									if (offline && angle != 0d) {
										displayTransformation.setAngle(0.0f);
										displayTransformation.fromMapPoint(mp, pt);
										displayTransformation.setAngle((float)angle);
									} else
										displayTransformation.fromMapPoint(mp, pt);
									
									int ix = (int)pt.getX();
									int iy = (int)pt.getY();
									// The first parent drawn anchors a grid of double-tile steps,
									// and later parents snap to it so that rounding leaves no
									// seams. For example, an anchor at x=100, a tile width of 256
									// and ix=611 give dx=-511, which rounds to -1 step, so ix
									// becomes 612.
									if (x == Integer.MAX_VALUE) {
										x = ix;
										y = iy;
									} else {
										int dx = x-ix, dy = y-iy;
										ix = x-(((int)Math.rint((double)dx/(tileWidth*2)))*tileWidth*2);
										iy = y-(((int)Math.rint((double)dy/(tileHeight*2)))*tileHeight*2);
									}
									
									// Matches the decrement that tileLoaded makes for this extra
									// placeholder draw.
									pendingTiles++;
									// A zScale of 1000 only makes the overload draw scaled, at
									// twice the tile size.
									tileLoaded(tileP, bytes, len, null, 0, ix, iy, 1000, tileWidth*2, tileHeight*2, false);
									htParent.put(tileP.num, tileP);
								}
								
								lock.unlock();
							}
						} else
							lock.unlock();
					}
				}
			}
			
			x = Integer.MAX_VALUE;
			y = Integer.MAX_VALUE;
			//再往上一级的瓦片
			if (htParent.size() == 0 && i > 1) {
				for (int row = 0 ; row < tm.rows ; row++ ) {
					for (int col = 0 ; col < tm.cols ; col++ ) {
						if ((tile = tm.cells[row][col]) == null) {
							continue;
						}
						
						if (tile.image == null) {
							tileP = tileGrids[i-2].getTileAt((tile.mbr.getXMin()+tile.mbr.getXMax())/2, 
															(tile.mbr.getYMin()+tile.mbr.getYMax())/2);
							if (htParent.get(tileP.num) == null) {
								lock.lock();
								byte [] bytes;
								if ((bytes = loadTile(tileP, i-2)) != null) {
									int len = 0;
									if (bytes != null)
										len = bytes.length;
									mp.setX(tileP.mbr.getXMin());
									mp.setY(tileP.mbr.getYMax());
									Point pt = new Point();
									if (offline && angle != 0d) {
										displayTransformation.setAngle(0.0f);
										displayTransformation.fromMapPoint(mp, pt);
										displayTransformation.setAngle((float)angle);
									} else
										displayTransformation.fromMapPoint(mp, pt);
									
									int ix = (int)pt.getX();
									int iy = (int)pt.getY();
									if (x == Integer.MAX_VALUE) {
										x = ix;
										y = iy;
									} else {
										int dx = x-ix, dy = y-iy;
										ix = x-(((int)Math.rint((double)dx/(tileWidth*4)))*tileWidth*4);
										iy = y-(((int)Math.rint((double)dy/(tileHeight*4)))*tileHeight*4);
									}
									
									pendingTiles++;
									tileLoaded(tileP, bytes, len, null, 0, ix, iy, 1000, tileWidth*4, tileHeight*4, false);
									htParent.put(tileP.num, tileP);
								}
								
								lock.unlock();
							}
						}
					}
				}
			}
		}
		
        Tile tile;
        int startX, startY;
        for (int row = 0 ; row < tm.rows ; row++ ) {
            // Cells are laid out from the first cell's screen corner, one tileWidth or tileHeight
            // apart.
            startY = (int)(tmpPoint.getY()+row*tileHeight);
            startX = (int)tmpPoint.getX();
            for(int col = 0 ; col < tm.cols ; col++ ) {
                if ((tile = tm.cells[row][col]) == null)
                	continue;
                byte [] bytes = null;
                
                int len = 0;
                // A tile that already holds an image skips loading and is drawn through tileLoaded
                // with null bytes.
                if (tile.image == null) {
                	lock.lock();
                	bytes = loadTile(tile, i);
                	lock.unlock();
                	
                	if (bytes == null) {
                		// An offline miss counts as done and leaves its cell empty.
                		if (offline) {
                			pendingTiles--;
                    		if (pendingTiles <= 0) {
            					refreshOnce();
                    		}
                    		startX += tileWidth;
                    		continue;
                		}
                		
                		// Tiles are requested only online; BAIDU builds no URL here.
                		switch (mapType) {
                		case GOOGLE:
        	            	if (this.mode != 1)
        	            		tile.makeGoogleMapURL(currentVersion, i, this.mode);
        	            	else
        	            		tile.makeGoogleMapURL(currentVersion, i, this.mode, version3, 0);
        	            	break;
                		case BING:
                			if (this.mode != 1)
                				tile.makeBingMapURL(currentVersion, i);
        	            	break;
                		}
                	
                		tile.zoom = (byte)i; // the level it is fetched for, which zoom-in mode shows one level up
                		loader.requestTile(tile, this.mode, startX, startY);
                		startX += tileWidth;
                        continue;
                	}
                }
                
                if (bytes != null)
                	len = bytes.length;
                // dl=false, so bytes that came from the cache are not written back.
                tileLoaded(tile, bytes, len, null, 0, startX, startY, false, null, 0, 0);
                startX += tileWidth;
            }
        }
        // Matches the canvas save made before the rotation.
        if (offline && angle != 0d)
        	display.getCanvas().restore();
	}
	
	public void setBackgroudFlag(int flag) {
	}
	
	/**
	 * Takes either fresh bytes, which it decodes, or null when the tile's image is already in
	 * memory. In mode 1, cached bytes hold the base image and then the overlay, split at
	 * lastModified, while a download brings the base in bytes and the overlay in buf. A cancelled
	 * download returns without drawing or decrementing pendingTiles.
	 */
	public synchronized void tileLoaded(Tile tile, byte [] bytes, int len, byte [] buf, int cacheLen, int x, int y, boolean dl, TileDownloadThread r, int row, int col) {
		if (bytes != null) {
			if (tile.image != null) {
				tile.image = null;
			}
			if (tile.image2 != null) {
				tile.image2 = null;
			}
			
			if (r != null && r.cancelled)
				return;
			
			boolean rc = true;
			if (mode == 1) {
				if (!dl) {
					int off = (int)tile.lastModified;
					tile.image = new Image();
	        		if (rc = tile.image.parse(bytes, 0, off)) {
		        		tile.image2 = new Image();
		        		tile.image2.parseWithAlpha(bytes, off, len-off);
	        		}
				} else {
					tile.image = new Image();
	        		if (!(rc = tile.image.parse(bytes, 0, len))) {
	        			tile.image = null;
	        		} else {
		        		tile.image2 = new Image();
		        		if (!(rc = tile.image2.parseWithAlpha(buf, 0, cacheLen)))
		        			tile.image2 = null;
	        		}
				}
        	} else {
        		tile.image = new Image();
        		rc = tile.image.parse(bytes, 0, len);
        	}
			
			if (r != null && r.cancelled)
				return;
    		
    		if (!rc)
    			tile.image = null;
    		else {
	        	// Decoded tiles are counted and queued so that eviction can free them; downloads
	        	// are also stored at tile.zoom, which draw set for the request.
	        	++tileCount;
	        	tileQueue.insert(tile);

	        	if (dl) {
    				tile.bytes = buf;
    				tile.cacheLength = cacheLen;
    				lock.lock();
    	        	saveTile(tile.zoom, tile, bytes, len);
    	        	lock.unlock();
    			}
    		}
        }

		if (r != null && r.cancelled)
			return;
		
        // Any zoomScale other than 1 draws stretched to the current tile size; mode 1 paints the
        // overlay over the base image.
        if (tile.image != null) {
            if (zoomScale != 1.0) {
	            tile.image.draw(display.getCanvas(), x, y, tileWidth, tileHeight, paint);
			} else
		        tile.image.draw(display.getCanvas(), x, y, paint);
				
			if (mode == 1) {
				if (zoomScale != 1.0) {
					tile.image2.draw(display.getCanvas(), x, y, tileWidth, tileHeight, paint);
				} else
					tile.image2.draw(display.getCanvas(), x, y, paint);       
			}

        	// A tile that arrives after the pass needs a repaint to become visible.
        	if (dl) {
        		mapControl.repaint();
        	}
        }
        
        pendingTiles--;
		if (pendingTiles <= 0) {
        	refreshOnce();
			if (activeStorage != null)
				activeStorage.endCacheTile();
		}
	}
	
	/**
	 * Used for offline placeholders: it has no cancellation checks, and its drawing size comes
	 * from zScale, w and h instead of zoomScale.
	 */
	public synchronized void tileLoaded(Tile tile, byte [] bytes, int len, byte [] buf, int cacheLen, int x, int y, float zScale, int w, int h, boolean dl) {
		if (bytes != null) {
			if (tile.image != null) {
				tile.image = null;
			}
			if (tile.image2 != null) {
				tile.image2 = null;
			}
			
			boolean rc = true;
			if (mode == 1) {
				if (!dl) {
					int off = (int)tile.lastModified;
					tile.image = new Image();
	        		if (rc = tile.image.parse(bytes, 0, off)) {
		        		tile.image2 = new Image();
		        		tile.image2.parseWithAlpha(bytes, off, len-off);
	        		}
				} else {
					tile.image = new Image();
	        		if (!(rc = tile.image.parse(bytes, 0, len))) {
	        			tile.image = null;
	        		} else {
		        		tile.image2 = new Image();
		        		if (!(rc = tile.image2.parseWithAlpha(buf, 0, cacheLen)))
		        			tile.image2 = null;
	        		}
				}
        	} else {
        		tile.image = new Image();
        		rc = tile.image.parse(bytes, 0, len);
        	}
			
			if (!rc)
    			tile.image = null;
    		else {
	        	++tileCount;
	        	tileQueue.insert(tile);

	        	if (dl) {
    				tile.bytes = buf;
    				tile.cacheLength = cacheLen;
    				lock.lock();
    	        	saveTile(tile.zoom, tile, bytes, len);
    	        	lock.unlock();
    			}
    		}
        }

        if (tile.image != null) {
            if (zScale != 1.0) {
	            tile.image.draw(display.getCanvas(), x, y, w, h, paint);
			} else
		        tile.image.draw(display.getCanvas(), x, y, paint);
				
			if (mode == 1) {
				if (zScale != 1.0) {
					tile.image2.draw(display.getCanvas(), x, y, w, h, paint);
				} else
					tile.image2.draw(display.getCanvas(), x, y, paint);       
			}

        	if (dl) {
        		mapControl.repaint();
        	}
        }
        
        pendingTiles--;
		if (pendingTiles <= 0) {
        	refreshOnce();
			if (activeStorage != null)
				activeStorage.endCacheTile();
		}
	}
	
	/**
	 * Routes a finished page by request type: 0 is a place search, and 1 or 2 is a route.
	 */
	public void getPageFinished(byte [] bytes, int type) {
		switch (type) {
		case 0: {
			String data;
			try {
				// If the bytes cannot be decoded, the method returns without calling the listener.
				data = new String(bytes, 0, bytes.length, "UTF-8");
			} catch (Exception e) {
				return;
			}
			
	        // Each result needs "lat" and "lng"; the other fields become null if absent. A JSON
	        // error stops the loop but still hands over the places collected so far, and an empty
	        // page produces an empty list.
	        try {
	            JSONObject json = new JSONObject(data);
	            JSONObject responseData = json.getJSONObject("responseData");
	            JSONArray results = responseData.getJSONArray("results");
	            for (int i = 0; i < results.length(); i++) {
	                JSONObject p = (JSONObject) results.opt(i);
	                POI poi = new POI();
	                poi.lat = Float.parseFloat(p.getString("lat"));
	                poi.lon = Float.parseFloat(p.getString("lng"));
	                poi.title = p.optString("titleNoFormatting", null);
	                poi.address = p.optString("streetAddress", null);
	                poi.city = p.optString("city", null);
	                poi.region = p.optString("region", null);
	                poi.country = p.optString("country", null);
	                
	                // Phone numbers are optional; a missing array is silently skipped.
	                try {
	                    JSONArray phones = p.getJSONArray("phoneNumbers");
	                    for (int j = 0; j < phones.length(); j++) {
	                        JSONObject phone = (JSONObject) phones.opt(j);
	                        poi.phoneNumbers.addElement(phone.getString("number"));
	                    }
	                } catch (JSONException e) {
	                }
	                
	                pois.addElement(poi);
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
			localSearchListener.localSearchFinished(pois);
			return;
		}
		case 1:
		case 2:
			// The single-path listener receives the layer's shared Path. After a failed fetch, the
			// empty page fails to parse, so the listener gets the reset path with null fields.
			if (pathListener != null) {
				if (pathListener == null || bytes == null)
					return;
				
				path.parse(bytes, bytes.length);
		        pathListener.pathSearchFinished(path);
				return;
			}
			
			if (pathListener2 != null) {
				if (pathListener2 == null || bytes == null)
					return;
				
				// The second listener kind receives a newly parsed object of the package-level
				// Path type instead.
				cn.braverex.ucmap.Path path2 = new cn.braverex.ucmap.Path();
				path2.parse(bytes, bytes.length);
		        pathListener2.pathSearchFinished(path2);
				break;
			}
			break;
		}
	}
    
    /**
     * Fetches one URL on its own thread and passes the body, or an empty array on any failure, to
     * the listener with the request type.
     */
    final class PageFetcher extends Thread {
    	
    	private int pageType;
    	private String url;
    	private HttpURLConnection connection;
    	private InputStream input;
    	private int bufferSize = 1024;
    	private PageFinishedListener listener;
    	
    	PageFetcher(String url, int type, PageFinishedListener listener) {
        	this.url = url;
        	this.pageType = type;
        	this.listener = listener;
        }
    	
        /**
         * Closing the stream before disconnecting makes a read in progress fail, which sends run
         * into its error path; errors here are ignored.
         */
        public void abort() {
        	try {
        		if (input != null)
        			input.close();
        		if (connection == null)
        			return;
				connection.disconnect();
        	} catch(Exception e) {
        	}
        }

        public void run() {
            try{ 
            	URL u = new URL(url);
            	// This is a static setting, so it applies to every HttpURLConnection in the
            	// process.
            	HttpURLConnection.setFollowRedirects(true); 
                connection = (HttpURLConnection) u.openConnection();
                connection.setRequestMethod("GET");
                connection.setUseCaches(false);     
                connection.addRequestProperty("Accept", "*/*");
                connection.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE)");
                connection.connect();
                
                int responseCode = connection.getResponseCode();
                // Any status other than 200 goes to the error path, so the listener gets an empty
                // page.
                if (responseCode != 200) {
                    throw new IOException("Response code not ok");
                }

                input = connection.getInputStream();
                // Reads exactly the Content-Length in chunks of 1024 bytes or fewer. When the
                // length is unknown, the limit is 256000 bytes, and longer bodies are cut off
                // there.
                int len = connection.getContentLength();
                if (len <= 0)
                	len = 256000;
                ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 256000));
                byte [] chunk = new byte[bufferSize];
                int count = 0;
                while (out.size() < len
                		&& (count = input.read(chunk, 0, Math.min(bufferSize, len-out.size()))) != -1) {
                    out.write(chunk, 0, count);
                }
                byte [] buffer = out.toByteArray();
                if (input != null)
                	input.close();
                if (connection != null)
                	connection.disconnect();
                
                if (listener != null)
                	listener.getPageFinished(buffer, pageType);
            } catch(Exception e) {
            	abort();
            	e.printStackTrace();
            	// An empty page parses to no result, so the listener still hears of the search.
            	if (listener != null)
            		listener.getPageFinished(new byte[0], pageType);
                return;
            }
        }
    }
    
	/**
	 * Loads an index of whole-degree cells from the .ind file; per-point samples are read lazily
	 * from the data file and cached in samples, keyed by file offset.
	 */
	final class OffsetTable {
		private byte scale;
		private Hashtable entries, samples;
		
		public OffsetTable(String file) {
			entries = new Hashtable();
			samples = new Hashtable();

			byte [] bytes = FileReader.readAll(file);
			if (bytes != null) {
				// The first byte is the grid scale, followed by 6-byte records: lat, lon, then a
				// little-endian int offset. A trailing partial record is ignored.
				int n = (bytes.length-1)/6;
				int i = 0;
				scale = bytes[i++];
				for (int j = 0; j < n; j++) {
					byte lat = bytes[i++];
					byte lon = bytes[i++]; 
					int offset = Converter.bytesToIntLittleEndian(bytes, i);
					i += 4;
					
					IndexEntry e = new IndexEntry(lon, lat, offset);
					// The key is (lat+90)*360+(lon+180); for example, lat 39 and lon 116 give
					// 46440+296=46736. The bytes are signed, so only degrees from -128 to 127 can
					// be stored.
					entries.put((lat+90)*360+(lon+180), e);
				}
			}
		}
	
		private IndexEntry findEntry(byte lon, byte lat) {
			return (IndexEntry)entries.get((lat+90)*360+(lon+180));
		}
		
		/**
		 * Each cell holds scale×scale samples of 4 bytes (dx, dy as little-endian shorts), stored
		 * at (px*scale+py)*4. A point outside every indexed cell gets a zero offset.
		 */
		public Point offsetAt(double lon, double lat, String data) {
			if (entries.size() == 0)
				return new Point(0, 0);
			
			byte lonIndex, latIndex;
			lonIndex = (byte)lon;
			latIndex = (byte)lat;
			
			IndexEntry e11;
			if ((e11 = findEntry(lonIndex, latIndex)) == null)
				return new Point(0, 0);
			
			IndexEntry e21 = findEntry((byte)(lonIndex+1), latIndex);
			
			//offset:当前点, offset2:纬度方向下一点, offset3:对角点, offset4:经度方向下一点
			int offset2 = 0, offset3 = 0, offset4 = 0;
			
			// For example, with scale 10, lon 116.37 and lat 39.82: px=3, py=8, and the sample
			// sits at e11.offset+152.
			int px = (int)(lon*scale-(int)lon*scale);
			int py = (int)(lat*scale-e11.lat*scale);
			int offset = e11.offset+((px*scale+py)<<2);
			
			double coordX = (int)(lon*scale);
			double coordY = (int)(lat*scale);
			coordX /= scale;
			coordY /= scale;
			
			// On the last row, the next sample in latitude is in the cell to the north, at row 0
			// of the same column. The next column is always 4*scale bytes further on.
			if (py >= scale-1) {
				if (px < scale-1 || e21 != null)
					offset4 = offset+((scale-1)<<2)+4;
				IndexEntry e12 = findEntry(lonIndex, (byte)(latIndex+1));
				IndexEntry e22 = findEntry((byte)(lonIndex+1), (byte)(latIndex+1));
				
				if (e12 != null) {
					offset2 = e12.offset+((px*scale)<<2);
					if (px < scale-1 || e22 != null)
						offset3 = offset2+((scale-1)<<2)+4;
				}
			} else {
				// Otherwise the next sample in latitude is just 4 bytes on. The column neighbor is
				// at offset+4*scale, and the diagonal is 4 bytes after that.
				offset2 = offset+4;
				if (px < scale-1 || e21 != null) {
					offset4 = offset2+((scale-2)<<2)+4;
					offset3 = offset4+4;
				}
			}
			
			OffsetSample osSrc, osDestL, osDestR, osDest;
			Integer keySrc, keyDestL, keyDestR, keyDest;
			keySrc = new Integer(offset);
			osSrc = (OffsetSample)samples.get(keySrc);
			keyDestL = new Integer(offset2);
			osDestL = (OffsetSample)samples.get(keyDestL);
			keyDestR = new Integer(offset3);
			osDestR = (OffsetSample)samples.get(keyDestR);
			keyDest = new Integer(offset4);
			osDest = (OffsetSample)samples.get(keyDest);
			
			if (osSrc != null && osDestL != null && osDestR != null && osDest != null) {
				System.out.println();
			} else {
				//缓存中没有时从偏移文件读取
				IndexEntry e12 = findEntry(lonIndex, latIndex);
				if (e12 == null)
					return new Point(0, 0);
				IndexEntry e22 = findEntry((byte)(lonIndex+1), latIndex);
				int px2 = (int)(lon*scale-(int)lon*scale);
				int py2 = (int)(lat*scale-e12.lat*scale);
				int off = e12.offset+((px2*scale+py2)<<2);
				
				// Reads relative to the current position: after the source sample, skipping
				// (scale-1)*4 bytes lands 4*scale bytes past it, which is the next column.
				FileReader fr = new FileReader(data);
				fr.skip(off);
				byte [] bytes;
				if ((bytes = fr.read(4)) == null) {
					fr.close();
					return new Point(0, 0);
				}
				osSrc = new OffsetSample();
				osSrc.dx = Converter.bytesToShortLittleEndian(bytes, 0); 
				osSrc.dy = Converter.bytesToShortLittleEndian(bytes, 2);

				keySrc = new Integer(off);
				if (samples.get(keySrc) == null)
					samples.put(keySrc, osSrc);
					
				coordX = (int)(lon*scale);
				coordY = (int)(lat*scale);
				coordX /= scale;
				coordY /= scale;
				
				if (py2 >= scale-1) {
					if (px2 < scale-1 || e22 != null) {
						fr.skip((scale-1)<<2);
						bytes = fr.read(4);
						osDest = new OffsetSample();
						osDest.dx = Converter.bytesToShortLittleEndian(bytes, 0); 
						osDest.dy = Converter.bytesToShortLittleEndian(bytes, 2);
						keyDest = new Integer(keySrc.intValue()+(((scale-1)<<2)+4));
						if (samples.get(keyDest) == null)
							samples.put(keyDest, osDest);
					}
					IndexEntry e3 = findEntry(lonIndex, (byte)(latIndex+1));
					IndexEntry e4 = findEntry((byte)(lonIndex+1), (byte)(latIndex+1));
					if (e3 != null) {
						int off2 = e3.offset+((px2*scale)<<2);
						fr.close();
						fr.open(data);
						fr.skip(off2);
						bytes = fr.read(4);
						osDestL = new OffsetSample();
						osDestL.dx = Converter.bytesToShortLittleEndian(bytes, 0); 
						osDestL.dy = Converter.bytesToShortLittleEndian(bytes, 2);
						keyDestL = new Integer(off2);
						if (samples.get(keyDestL) == null)
							samples.put(keyDestL, osDestL);
							
						if (px2 < scale-1 || e4 != null) {
							fr.skip((scale-1)<<2);
							bytes = fr.read(4);
							osDestR = new OffsetSample();
							osDestR.dx = Converter.bytesToShortLittleEndian(bytes, 0); 
							osDestR.dy = Converter.bytesToShortLittleEndian(bytes, 2);
							keyDestR = new Integer(keyDestL.intValue()+(((scale-1)<<2)+4));
							if (samples.get(keyDestR) == null)
								samples.put(keyDestR, osDestR);
						}
					}
				} else {
					bytes = fr.read(4);
					osDestL = new OffsetSample();
					osDestL.dx = Converter.bytesToShortLittleEndian(bytes, 0); 
					osDestL.dy = Converter.bytesToShortLittleEndian(bytes, 2);
					keyDestL = new Integer(keySrc.intValue()+4);
					if (samples.get(keyDestL) == null)
						samples.put(keyDestL, osDestL);
					
					if (px2 < scale-1 || e22 != null) {
						// After the two 4-byte reads, skipping (scale-2)*4 bytes reaches
						// off+4*scale, and one 8-byte read yields the column neighbor and the
						// diagonal together.
						fr.skip((scale-2)<<2);
						bytes = fr.read(8);
						osDest = new OffsetSample();
						osDest.dx = Converter.bytesToShortLittleEndian(bytes, 0); 
						osDest.dy = Converter.bytesToShortLittleEndian(bytes, 2);
						keyDest = new Integer(keyDestL.intValue()+(((scale-2)<<2)+4));
						if (samples.get(keyDest) == null)
							samples.put(keyDest, osDest);
						
						osDestR = new OffsetSample();
						osDestR.dx = Converter.bytesToShortLittleEndian(bytes, 4); 
						osDestR.dy = Converter.bytesToShortLittleEndian(bytes, 6);
						keyDestR = new Integer(keyDest.intValue()+4);
						if (samples.get(keyDestR) == null)
							samples.put(keyDestR, osDestR);
					}
				}
				
				fr.close();
			}
			
			if (osDestL == null)
				osDestL = new OffsetSample();
			if (osDestR == null)
				osDestR = new OffsetSample();
			if (osDest == null)
				osDest = new OffsetSample();
			
			//统计为零的采样点
			int count = 0;
			// An all-zero sample counts as missing, and two or more missing samples mean no
			// offset.
			if (osSrc.dx == 0 && osSrc.dy == 0) {
				++count;
			}
			if (osDestL.dx == 0 && osDestL.dy == 0) {
				++count;
			}
			if (osDestR.dx == 0 && osDestR.dy == 0) {
				++count;
			}
			if (osDest.dx == 0 && osDest.dy == 0) {
				++count;
			}
			if (count >= 2) {
				return new Point(0, 0);
			}
			
			//只有一个点为零时由其余三个点推算
			if (osSrc.dx == 0 && osSrc.dy == 0
				&& osDestL.dx != 0 && osDestL.dy != 0
				&& osDestR.dx != 0 && osDestR.dy != 0
				&& osDest.dx != 0 && osDest.dy != 0) {
				osSrc.dx = (short)(osDestL.dx+osDest.dx-osDestR.dx);
				osSrc.dy = (short)(osDestL.dy+osDest.dy-osDestR.dy);
			} else if (osSrc.dx != 0 && osSrc.dy != 0
				&& osDestL.dx == 0 && osDestL.dy == 0
				&& osDestR.dx != 0 && osDestR.dy != 0
				&& osDest.dx != 0 && osDest.dy != 0) {
				osDestL.dx = (short)(osSrc.dx+osDestR.dx-osDest.dx);
				osDestL.dy = (short)(osSrc.dy+osDestR.dy-osDest.dy);
			} else if (osSrc.dx != 0 && osSrc.dy != 0
				&& osDestL.dx != 0 && osDestL.dy != 0
				&& osDestR.dx == 0 && osDestR.dy == 0
				&& osDest.dx != 0 && osDest.dy != 0) {
				osDestR.dx = (short)(osDest.dx+osDestL.dx-osSrc.dx);
				osDestR.dy = (short)(osDest.dy+osDestL.dy-osSrc.dy);
			} else if (osSrc.dx != 0 && osSrc.dy != 0
				&& osDestL.dx != 0 && osDestL.dy != 0
				&& osDestR.dx != 0 && osDestR.dy != 0
				&& osDest.dx == 0 && osDest.dy == 0) {
				osDest.dx = (short)(osDestR.dx+osSrc.dx-osDestL.dx);
				osDest.dy = (short)(osDestR.dy+osSrc.dy-osDestL.dy);
			}

			//线性插值
			double dominX = (lat-coordY)*scale*(osDestL.dx-osSrc.dx)+osSrc.dx;
			double dominX2 = (lat-coordY)*scale*(osDestR.dx-osDest.dx)+osDest.dx;
			double offsetX = (lon-coordX)*scale*(dominX2-dominX)+dominX;
					
			double dominY = (lat-coordY)*scale*(osDestL.dy-osSrc.dy)+osSrc.dy;
			double dominY2 = (lat-coordY)*scale*(osDestR.dy-osDest.dy)+osDest.dy;
			double offsetY = (lon-coordX)*scale*(dominY2-dominY)+dominY;
					
			return new Point((float)offsetX, (float)-offsetY);
		}
	}
	
	/**
	 * A sample of 0,0 is treated as missing by offsetAt.
	 */
	final class OffsetSample {
		short dx, dy;
		
		OffsetSample() {
			dx = 0;
			dy = 0;
		}
	}
	
	final class IndexEntry {
		byte lat, lon;
		int offset;
		
		IndexEntry(byte lon, byte lat, int offset) {
			this.lon = lon;
			this.lat = lat;
			this.offset = offset;
		}
	}
	
	/**
	 * A route built from an XML response: one Placemark per step, plus total duration and
	 * distance, and one line from the overview polyline.
	 */
	public class Path {
		public String name;
		public Placemark [] markArray;
		public ILineString [] lines;
		public float duration;
		public float distance;
		
		public Path() {
			name = null;
			markArray = null;
			lines = null;
		}
		
		void reset() {
			name = null;
			markArray = null;
			lines = null;
		}
		
		/**
		 * Matches child elements case-insensitively and returns the value of the first match's
		 * first child, or null if no element matches.
		 */
		String childText(Node parent, String child) {
			String s = null;
			
			NodeList children = parent.getChildNodes();
			int count = children.getLength();
			for(int i=0; i<count; i++) {
				Node child2 = children.item(i);
				if (child2.getNodeType() != Node.ELEMENT_NODE)
					continue;
				if (child2.getNodeName().equalsIgnoreCase(child)) {
					s = child2.getFirstChild().getNodeValue();
					break;
				}
			}
			
			return s;
		}
		
		/**
		 * Each value is a run of characters minus 63, with 5 bits of data each and 0x20 as the
		 * continuation bit. The low bit selects the sign, and the values are running deltas in
		 * units of 1e-5 degrees. For example, "AA" decodes to the point (0.00001, 0.00001), and
		 * points are stored as (lon, lat).
		 */
		Vector decodePolyline(String encodedpoints) { 
			int latitude = 0; 
			int longitude = 0;
			Vector pts = new Vector();
			int index = 0;
			int len = encodedpoints.length();
			while (index < len) {
				int wx;
				int nSum = 0;
				int nShift = 0;
				do {
					wx = encodedpoints.charAt(index++)-63;
					nSum |= (wx&0x1F)<<nShift;
					nShift += 5;
				} while (wx >= 0x20);
				
				nSum = ((nSum & 1) != 0) ? ~(nSum>>1) : (nSum>>1);
				latitude += nSum;
				
				nSum = 0;
				nShift = 0;
				do {
					wx = encodedpoints.charAt(index++)-63;
					nSum |= (wx&0x1F)<<nShift;
					nShift += 5;
				} while (wx >= 0x20);
				
				nSum = ((nSum & 1) != 0) ? ~(nSum>>1) : (nSum>>1);
				longitude += nSum;
				
				pts.add(new Point(((double)longitude)/100000d, ((double)latitude)/100000d));
			}
			
			return pts;
		}
		
		/**
		 * Joins the direct text children and drops the text that lies between children that are
		 * exactly "<" and ">".
		 */
		String stripHtmlText(Node desc) {
			StringBuilder sb = new StringBuilder();
			NodeList children = desc.getChildNodes();
			int count = children.getLength();
			boolean inTag = false;
			for(int i=0; i<count; i++) {
				Node child = children.item(i);
				if (child.getNodeType() != Node.TEXT_NODE)
					continue;
				
				String s = child.getNodeValue();
				if (s.equalsIgnoreCase("<")) {
					inTag = true;
					continue;
				} else if (s.equalsIgnoreCase(">")) {
					inTag = false;
					continue;
				}
				if (!inTag)
					sb.append(s);
			}
			
			return sb.toString();
		}

		/**
		 * Decodes the bytes with the platform default charset, and len is not used. Returns false
		 * only if the XML cannot be parsed or has no root.
		 */
		public boolean parse(byte [] buffer, int len) {
			Document dom;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					//禁止DOCTYPE声明，避免解析外部实体
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (Exception ignored) {
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				String s = new String(buffer);
				InputSource is = new InputSource(new StringReader(s));
				dom = db.parse(is);
			} catch (Exception e) {
				return false;
			}
			
			Element root = dom.getDocumentElement();
			if (root == null) {
				return false;
			}
			
			//step
			NodeList steps = root.getElementsByTagName("step");
			int count = steps.getLength();
			markArray = new Placemark[count];
			for (int i = 0; i < count; i++) {
				Element step = (Element)steps.item(i);
				markArray[i] = new Placemark();
				NodeList children = step.getChildNodes();
				for (int j = 0; j < children.getLength(); j++) {
					Node child = children.item(j);
					if (child.getNodeType() != Node.ELEMENT_NODE)
						continue;
					if (child.getNodeName().equalsIgnoreCase("start_location")) {
						String lat = childText(child, "lat");
						String lng = childText(child, "lng");
						markArray[i].point = new Point(Double.parseDouble(lng), Double.parseDouble(lat));
					} else if (child.getNodeName().equalsIgnoreCase("html_instructions")) {
						String s = stripHtmlText(child);
						markArray[i].description = s;
					}
				}
				
				//duration, distance
				if (i == (count-1)) {
					Node n = step;
					for (int m = 0; m < 4 && (n = n.getNextSibling()) != null; m++) {
						if (n.getNodeType() != Node.ELEMENT_NODE)
							continue;
						if (n.getNodeName().equalsIgnoreCase("duration")) {
							duration = Float.parseFloat(childText(n, "value"));
						} else if (n.getNodeName().equalsIgnoreCase("distance")) {
							distance = Float.parseFloat(childText(n, "value"));
						}
					}
				}
			}
			
			//一条线
			NodeList nodes = root.getElementsByTagName("overview_polyline");
			// Only the first overview_polyline is used, and it must have a points child.
			Vector vec = decodePolyline(childText(nodes.item(0), "points"));
			IPoint [] pts = new IPoint[vec.size()];
			vec.copyInto(pts);
			
			lines = new ILineString[1];
			lines[0] = new LineString(pts);
			
			return true;
		}
	}
	
	public class Placemark {
		public String name = null;
		public String description = null;
		public String address = null;
		public IPoint point = null;
		
		public void clear() {
			name = null;
			description = null;
			address = null;
			point = null;
		}
	}
	
	public class POI {
		public float lon, lat;
		public String title = null;
		public String address = null;
		public String city = null;
		public String region = null;
		public String country = null;
		public Vector phoneNumbers = new Vector();
		
		public void clear() {
			title = null;
			address = null;
			city = null;
			region = null;
			country = null;
			phoneNumbers = new Vector();
		}
		
		/**
		 * The phone list is copied into a new vector, so the clone and the original share only the
		 * strings.
		 */
		public POI clone() {
			POI poi2 = new POI();
			poi2.lon = lon;
			poi2.lat = lat;
			poi2.title = title;
			poi2.address = address;
			poi2.city = city;
			poi2.region = region;
			poi2.country = country;
			int n = phoneNumbers.size();
			for (int i = 0; i < n; i++)
				poi2.phoneNumbers.addElement((String)(phoneNumbers.get(i)));
			return poi2;
		}
	}
	
	public boolean delete() {
		return false;
	}

	public void closeOffset() {
		offsetEnabled = false;
	}

	public void openOffset() {
		offsetEnabled = true;
	}
	
	/**
	 * Read on the next draw. The queue's capacity stays as init set it, at twice the initial
	 * high-water mark.
	 */
	public void setCacheSize(int cacheLowWater, int cacheHighWater) {
		this.cacheLowWater = cacheLowWater;
		this.cacheHighWater = cacheHighWater;
	}
}
