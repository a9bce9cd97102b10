/*
 * Keeps an in-memory cache of map layers stored in the SQLite file map.dat beside the dictionary
 * path, with at most two instances chosen by link id 1 or 2. Plain layers keep their rows in
 * per-layer tables with a quadtree in idx_<table>_node. Fixed layers, made by fixLayer, keep
 * packed geometry and labels in binary files found through shp.ix2, shp.idx and map.idx. openCache
 * reads layer parameters, field layouts and trees; loadFeatures, refreshFeatures and queryLayer
 * then fill tree nodes lazily for a view, and trimMemory and close empty what pendingQueue holds.
 * Edits write the table row and the node's id blob together under the App semaphore and are logged
 * by FeatureIndexHelper for undo and redo; outside a beginEdit/endEdit batch each write ends by
 * calling ShapeDatabase.en with the App password. encodeGeometry and parseGeometry convert between
 * shapes and shapefile record bodies for import, export and storage.
 */
package cn.braverex.gridgis.shapefile;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.telephony.TelephonyManager;
import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.Field;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.FileReader;
import cn.braverex.gridgis.util.FileWriter;
import cn.braverex.gridgis.util.Queue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import android.app.ActivityManager;
import android.content.ContentValues;
import cn.braverex.cosmetic.CosmeticLayer;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.geometry.IMultiLineString;
import cn.braverex.gridgis.geometry.IMultiPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.ISpatialRelation;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.ucmap.WMSLayer;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Instances come only from createInstance, which fills at most two static slots; the private
 * constructor keeps other code from making a third.
 */
final class ShapeCache{
	/**
	 * Slot for link id 1; getInstance(1) returns it, and close clears it when the instance with
	 * that link id closes.
	 */
	static private ShapeCache instance = null;
	/**
	 * Slot for link id 2, filled only after slot 1 is taken.
	 */
	private static ShapeCache secondaryInstance = null;
	/**
	 * Open handle on map.dat, set by openCache; every table query and edit in this class goes
	 * through it, and close closes it.
	 */
	SQLiteDatabase database;
	/**
	 * Maps each table name to its LayerInfo, or to an IndexedLayerInfo for a fixed layer; it
	 * becomes null after close, which is why loadFeatures, queryLayer and refreshFeatures check it
	 * first.
	 */
	Hashtable layers;
	private String dbPath;
	/**
	 * 1 or 2, matching the static slot; it is handed to ShapeDatabase and FeatureQuadTree, and
	 * FeatureIndexHelper passes it to getInstance to reach this instance during undo and redo.
	 */
	int linkId;
	/**
	 * Holds every node item vector filled on demand, in the order filled; trimMemory empties half
	 * of them when memory runs high and close empties the rest.
	 */
	private Queue pendingQueue;
	/**
	 * Running total of row ids scheduled for loading; the code only ever increases it.
	 */
	private int pendingCount;

	/**
	 * Per-layer state for a layer stored as an ordinary table: schema, display fields, the
	 * quadtree read from idx_<table>_node and the feature lists of the last query.
	 */
	class LayerInfo{
		FeatureClass featureClass;
		boolean visible;
		String tableName;
		String nameField;
		String name2Field;
		/**
		 * Folded type used for the feature class: 1 for points, 3 for lines, 5 for polygons; the
		 * multi codes 8, 12 and 10 map onto these when a layer is loaded.
		 */
		byte geometryType;
		
		String comment;
		/**
		 * Layer bounds from the params table; loadFeatures and queryLayer compare it with the
		 * query extent to decide whether a previous full load can be reused.
		 */
		IEnvelope extent;

		/**
		 * Charset of attribute text written to exported .dbf files; export and updateDbfHeader
		 * replace a null or empty value with GBK.
		 */
		String charset = "GBK";
		
		/**
		 * Scratch list of tree nodes hit by the last query on this layer; loadFeatures and
		 * refreshFeatures clear and refill it, and queryFeatures2 overwrites it.
		 */
		Vector nodes;
		/**
		 * Root of the layer's quadtree; null until the node table is read, and replaced each time
		 * rebuildIndex runs.
		 */
		FeatureQuadTree index;
		/**
		 * Side list filled by refreshFeatures with features inside the new view but outside the
		 * freshly uncovered strips; commitFeatures adds them to the feature class, and
		 * loadFeatures clears it.
		 */
		Vector features = new Vector();
		
		/**
		 * Type code exactly as stored (1, 3, 5, 8, 10 or 12); applyPendingEdits converts shapes to
		 * match it.
		 */
		byte dataType;
		/**
		 * Field names wrapped in square brackets, ready to use as a column list in
		 * loadFeatureValues.
		 */
		String[] fieldNames;
		/**
		 * setLayerOptions fills these in a shifted order (labelField takes associatedTable,
		 * labelColumn takes labelTable, aliasE takes associatedField, aliasF takes labelField), so
		 * read them by that mapping; alias must be non-null for insertFeature to stamp a key and
		 * for applyPendingEdits to run.
		 */
		String alias, aliasB, labelField, labelColumn, aliasE, aliasF;
		/**
		 * True after a load that covered the whole layer extent, letting the next such call return
		 * the feature class untouched.
		 */
		boolean loaded;
		/**
		 * Set when the second-to-last field is named _uuid; then inserts also write _uuid and
		 * _timestamp, and updates write _timestamp.
		 */
		boolean dirty = false;
		/**
		 * Set by every edit so the next loadFeatures or queryLayer reloads instead of reusing the
		 * loaded set.
		 */
		boolean dirty2 = false;
		
		/**
		 * Field names chosen by setDisplayFields; when set, they add a code part and an @-joined
		 * second part to the label text built for fixed layers.
		 */
		String prefix, idxName;
	}

	/**
	 * State of a fixed layer, whose geometry and labels live in binary files rather than in rows
	 * of its data table.
	 */
	final class IndexedLayerInfo extends LayerInfo{
		/**
		 * When true the rowid offset table is located through shp.ix2 and read from shp.idx; when
		 * false both the offset and the records come from dbfPath.
		 */
		boolean enabled = true;
		/**
		 * File holding the node blocks (row count, per row an id, a length and a 60-byte label,
		 * then the geometry blobs); importLayer points it at <basePath><table>.bin.
		 */
		String dbfPath;
		/**
		 * Scratch node list for queryFeatures2 when autoRelink is off.
		 */
		Vector rows;
		/**
		 * Handle passed to ShapeDatabase.quadIndexQueryUseWrap and to releaseIndex.
		 */
		long timestamp;
		/**
		 * Holds the idxOffset column of fixed_layer_params, where this layer's node directory
		 * starts in map.idx; importLayer stores the recomputed offset here.
		 */
		int rowCount;
		/**
		 * Quadtree root searched by queryFeatures2 when autoRelink is off.
		 */
		QuadNodeSearch header;
		/**
		 * Holds the idxLength column, the byte length of the layer's node directory; when enabled
		 * is false, readGeometry also adds it to the value read from the file header.
		 */
		int fieldCount;
		/**
		 * Byte offset of this layer's rowid table, resolved lazily by ensureLayerOffset or
		 * readGeometry; -1 means not yet found.
		 */
		int currentIndex = -1;
		/**
		 * Maps a block key, the absolute value of the first number of each triple from
		 * quadIndexQueryUseWrap, to the features loaded for that block.
		 */
		Hashtable cache = new Hashtable();
	}
		
	/**
	 * True once openCache has run, so a second call on the same object returns at once; close sets
	 * it back.
	 */
	private boolean dirty = false;
	
	/**
	 * Gate for all undo bookkeeping; while false, edits are not logged and the undo methods return
	 * 0 or false.
	 */
	private boolean undoEnabled = false;


	/**
	 * Returns the slot for id 1 or 2, and null for any other id or for an empty slot.
	 */
	static ShapeCache getInstance(int id){
		switch(id){
		case 1:
			return instance;
		case 2:
			return secondaryInstance;
		}
		return null;
	}

	/**
	 * Fills the first empty slot and opens its cache, returning the link id used; returns 0 when
	 * both slots are taken.
	 */
	static int createInstance(){
		if(instance == null){
			instance = new ShapeCache();
			instance.openCache(1);
			return 1;
		}else if(secondaryInstance == null){
			secondaryInstance = new ShapeCache();
			secondaryInstance.openCache(2);
			return 2;
		}
		return 0;
	}

	/**
	 * Undo and redo log of this instance; its maximum depth starts at 1.
	 */
	private FeatureIndexHelper editLog = new FeatureIndexHelper();
	/**
	 * Shared result vector of queryFeatures2; every call clears it first, so a caller must copy it
	 * before querying again.
	 */
	private Vector batch = new Vector();
	/**
	 * Directory of the dictionary path including the trailing separator; map.dat and all index
	 * files are resolved against it.
	 */
	private String basePath;
	/**
	 * Chooses where index and node loading happens: true hands the work to ShapeDatabase
	 * (restoreIndexesWithBounds, loadNodes, relink), false does it here with SQL queries.
	 */
	boolean autoRelink = true;
	/**
	 * Orders SimpleQuadTreeNode objects by ascending nodeIndex, the order sortAndWrite sorts into
	 * before handing nodes to ShapeDatabase.
	 */
	private Comparator featureComparator = new Comparator(){
		public int compare(Object o1, Object o2){
			SimpleQuadTreeNode node1 = (SimpleQuadTreeNode)o1, node2 = (SimpleQuadTreeNode)o2;
			return node1.nodeIndex==node2.nodeIndex?0:(node1.nodeIndex > node2.nodeIndex)?1:-1;
		}
	};
	
	/**
	 * Read by trimMemory for the heap totals.
	 */
	private Runtime runtime = Runtime.getRuntime();
	/**
	 * Despite its name this is the memory limit in megabytes checked by trimMemory; openCache sets
	 * it to 80% of the app memory class and setQuality overrides it.
	 */
	private int dbfHeaderLength = 52;
	/**
	 * Scratch vectors for queryLayer: node vectors in block order, offset and length pairs of
	 * blocks still to load, and those empty vectors; all three are cleared before queryLayer
	 * returns.
	 */
	private Vector cachedRows = new Vector();
	private Vector layers2 = new Vector();
	private Vector newBuckets = new Vector();
	/**
	 * Written by refreshFeatures as the old extent opened out to infinity on the sides away from
	 * the move; createLayer and importShapefile pass whatever it holds at that moment, zeros
	 * before any refresh, as a new layer's first bounds.
	 */
	private double[] queryBounds = new double[4];
	private IEnvelope currentExtent = null;
	private boolean cacheValid = false;
	/**
	 * Maps a row id to the node that listed it, so rows returned by a batched rowid query go into
	 * the right node; cleared for each query.
	 */
	private Hashtable featureCache = new Hashtable(40000);
	/**
	 * Reused builder for bracketed table names and 'rowid in (...)' clauses.
	 */
	private StringBuffer queryBuffer = new StringBuffer(1000);
	/**
	 * Query rectangle as xmin, ymin, xmax, ymax, reused across queries.
	 */
	private double[] queryBounds2 = new double[4];
	/**
	 * Scratch buffers returned by the byte conversion helpers; each call overwrites the same
	 * array, so a result must be written out before the next conversion.
	 */
	private byte[] longBuffer = new byte[8];
	private byte[] intBuffer = new byte[4];
	private byte[] shortBuffer = new byte[2];
	private boolean locked = false;

	/**
	 * Table whose node table updateNodeData and saveIndex write; each edit method sets it before
	 * touching nodes.
	 */
	private String currentTable;

	/**
	 * Row id and bounding box of one row picked by deleteFeatures, used to search the quadtree for
	 * the node holding it.
	 */
	final class RecordBounds{
		int id;
		double[] bounds = new double[4];
	}

	/**
	 * Absolute offset (first) and byte length (end) of one geometry blob, stored per row id in
	 * fixLayer.
	 */
	final class IntPair{
		int first, end;
		IntPair(int a, int b){
			first = a;
			end = b;
		}
	}
	
	private ShapeCache(){
		dirty = false;
		undoEnabled = false;
	}

	void disableUndo(){
		undoEnabled = false;
	}

	void enableUndo()
	{
		undoEnabled = true;
	}

	/**
	 * setMaxDepth also empties both stacks, so any history logged before this call is lost.
	 */
	void enableUndoWithLimit(int maxDepth){
		undoEnabled = true;
		editLog.setMaxDepth(maxDepth);
	}

	/**
	 * Changes logged between beginUndoEntry and endUndoEntry form one group that a single undo
	 * reverts.
	 */
	void beginUndoEntry(){
		if(undoEnabled)
			editLog.beginGroup();
	}

	void endUndoEntry(){
		if(undoEnabled)
			editLog.endGroup();
	}

	/**
	 * Despite its name this performs one undo step inside an edit batch and returns how many
	 * changes of the reverted group succeeded; 0 when undo is off or nothing is logged.
	 */
	int getUndoSize(){
		if(!undoEnabled) return 0;
		beginEdit();
		int size = editLog.undo();
		endEdit();
		return size;
	}

	/**
	 * Likewise performs one redo step and returns the count of changes that succeeded, or -1 from
	 * the log when nothing can be redone.
	 */
	int getRedoSize(){
		if(!undoEnabled) return 0;
		beginEdit();
		int size = editLog.redo();
		endEdit();
		return size;
	}

	/**
	 * Listeners are stored only while undo is on; a call made while it is off is dropped.
	 */
	void setUndoRedoListeners(IUndoRedoListener undoListener, IUndoRedoListener redoListener){
		if(!undoEnabled) return;
		editLog.setListeners(undoListener, redoListener);
	}

	boolean canUndo(){
		if(!undoEnabled) return false;
		return editLog.canUndo();
	}

	boolean canRedo(){
		if(!undoEnabled) return false;
		return editLog.canRedo();
	}
	//索引的加载
	boolean ensureLayerOffset(String tableName){
		// Resolves currentIndex for a fixed layer and reports whether it is known; a non-fixed or
		// unknown table and any exception give false. Once resolved, the value is kept and later
		// calls return true at once.
		try{
			LayerInfo info = (LayerInfo)layers.get(tableName);
			if(info == null || !(info instanceof IndexedLayerInfo)){
				return false;
			}
			IndexedLayerInfo ili = (IndexedLayerInfo)info;
			if(ili.currentIndex == -1){
				if(ili.enabled){
					// shp.ix2 is read whole; each 104-byte record is a table name padded with zero
					// bytes to 100 bytes, then a 4-byte little-endian offset into shp.idx. A
					// 312-byte file, for example, holds 3 records.
					File idxFile = new File(basePath + "shp.ix2");
					if(!idxFile.exists()) return false;
					byte[] chunk = new byte[(int)idxFile.length()];
					FileInputStream input = new FileInputStream(idxFile);
					input.read(chunk);
					input.close();
					// 每条记录：100字节表名 + 4字节偏移
					int count = chunk.length/(100+4), offset = 0;
					for(int i = 0; i < count; i++){
						int k = 1;
						// The name ends at the first zero byte after its first byte, so it is at
						// least one and at most 100 bytes long; matching ignores case.
						for(; k < 100 && chunk[offset+k] != 0; k++);
						String tn = new String(chunk, offset, k, "utf-8");
						if(tn.equalsIgnoreCase(tableName)){
							offset += 100;
							ili.currentIndex = Converter.bytesToIntLittleEndian(chunk, offset);
							break;
						}
						offset += 100+4;
					}
					// A table not listed in shp.ix2 leaves the offset at -1 and returns false.
					if(ili.currentIndex == -1) return false;
					return true;
				}else{
					// Without shp.ix2 the 4-byte little-endian value after a 6-byte header in
					// dbfPath, plus 18 and the directory length, gives the table start; a stored
					// 1000 with fieldCount 200 gives 1218.
					BufferedInputStream input = new BufferedInputStream(new FileInputStream(ili.dbfPath));
					byte[] chunk = new byte[4];
					input.skip(6);//文件头
					input.read(chunk);
					input.close();
					ili.currentIndex = Converter.bytesToIntLittleEndian(chunk, 0) + 18 + ili.fieldCount;
				}
			}
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Reads one geometry of a fixed layer by row id. It resolves the offset table as
	 * ensureLayerOffset does, reads the 8-byte (offset, length) entry of the id, then decodes that
	 * many bytes from dbfPath with ShapeDatabase.bytesToGeometry0. Returns null for a non-fixed
	 * layer, a missing file or an unlisted table; I/O errors propagate to the caller.
	 */
	IGeometry readGeometry(String tableName, int id) throws IOException{
		LayerInfo info = (LayerInfo)layers.get(tableName);
		if(info == null || !(info instanceof IndexedLayerInfo))
			return null;
		IGeometry geo = null;

		IndexedLayerInfo ili = (IndexedLayerInfo)info;
		if(ili.currentIndex == -1){
			if(ili.enabled){
				File idxFile = new File(basePath + "shp.ix2");
				if(!idxFile.exists()) return null;
				byte[] chunk = new byte[(int)idxFile.length()];
				FileInputStream input = new FileInputStream(idxFile);
				input.read(chunk);
				input.close();
				// 每条记录：100字节表名 + 4字节偏移
				int count = chunk.length/(100+4), offset = 0;
				for(int i = 0; i < count; i++){
					int k = 1;
					for(; k < 100 && chunk[offset+k] != 0; k++);
					String tn = new String(chunk, offset, k, "utf-8");
					if(tn.equalsIgnoreCase(tableName)){
						offset += 100;
						ili.currentIndex = Converter.bytesToIntLittleEndian(chunk, offset);
						break;
					}
					offset += 100+4;
				}
				if(ili.currentIndex == -1) return null;
			}else{
				BufferedInputStream input = new BufferedInputStream(new FileInputStream(ili.dbfPath));
				byte[] chunk = new byte[4];
				input.skip(6);//文件头
				input.read(chunk);
				input.close();
				ili.currentIndex = Converter.bytesToIntLittleEndian(chunk, 0) + 18 + ili.fieldCount;
			}
		}
		
		File input;
		if(ili.enabled)
			input = new File(basePath + "shp.idx");
		else
			input = new File(ili.dbfPath);

		if(!input.exists()) return null;
		FileInputStream rin = new FileInputStream(input);
		// Entry k-1 belongs to row id k: id-1<<3 parses as (id-1)*8, so id 3 skips currentIndex+16
		// bytes.
		rin.skip(ili.currentIndex+(id-1<<3));
		byte[] ichunk = new byte[8];
		rin.read(ichunk);rin.close();
		// Both numbers are little-endian: the blob's absolute position in dbfPath, then its byte
		// length.
		int offset = Converter.bytesToIntLittleEndian(ichunk, 0);
		int length = Converter.bytesToIntLittleEndian(ichunk, 4);
		FileInputStream din = new FileInputStream(ili.dbfPath);
		din.skip(offset);
		ichunk = new byte[length];
		din.read(ichunk);
		din.close();
		geo = ShapeDatabase.bytesToGeometry0(ichunk);
		ichunk = null;
		return geo;
	}

	/**
	 * Passes every fixed layer to ShapeDatabase to restore its index from map.idx; nothing happens
	 * when map.idx is missing. autoRelink picks restoreIndexesWithBounds over restoreIndexes.
	 */
	private void loadLayerIndexes(){
		if(autoRelink){
			File mapFile = new File(basePath + "map.idx");
			if(!mapFile.exists()){
					return;
			}
			Vector layer = new Vector();
			Enumeration it2 = layers.elements();
			while(it2.hasMoreElements()){
				LayerInfo info = (LayerInfo)it2.nextElement();
				if(info instanceof IndexedLayerInfo)
					layer.addElement((IndexedLayerInfo)info);
			}
			ShapeDatabase.restoreIndexesWithBounds(basePath, layer);
		}else{
			File mapIdx = new File(basePath + "map.idx");
			if(!mapIdx.exists()) return;
			Vector layer = new Vector();
			Enumeration it2 = layers.elements();
			while(it2.hasMoreElements()){
				LayerInfo info = (LayerInfo)it2.nextElement();
				if(info instanceof IndexedLayerInfo)
					layer.addElement((IndexedLayerInfo)info);
			}
			ShapeDatabase.restoreIndexes(basePath, layer);
		}
	}
	//固定图层的加载
	private void loadFixedLayers(){
		// Loads fixed layers only when map.idx exists and fixed_layer_params has rows. It repeats
		// the DataProvider and license-file check of openCache, then builds an IndexedLayerInfo
		// per params row, restores their indexes and attaches the field layouts.
		File mapIdx = new File(basePath + "map.idx");
		if(!mapIdx.exists()) return;
		if(countRows("fixed_layer_params") > 0){
	    	try{
		    	byte[] sn = null;String key2 = null;
		    	TelephonyManager tm = (TelephonyManager)App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
	    		// Without a license file at the App path, DataProvider.cxzvasf with last argument
	    		// 1 names a <key>.sn file in the same directory, and with -1 a second file tried
	    		// when the first is missing; a result of -1 sends message 258 and stops loading.
	    		if((sn = FileReader.readAll(App.getInstance().getLicensePath())) == null){
					key2 = DataProvider.cxzvasf(tm, App.getInstance().getPackageName(),0x01);
					if(key2.equalsIgnoreCase("-1")){
						Message msg = new Message();
						msg.what = 258;
						Bundle b = new Bundle();
						b.putString("string", "请在AndroidManifest.xml文件中增加一行声明<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />");
						msg.setData(b);
						msg.arg1 = 1;
						App.getInstance().getMessageHandler().sendMessage(msg);
						return;
					}
					String keyPath = App.getInstance().getLicensePath();
					keyPath = keyPath.substring(0,keyPath.lastIndexOf('/'));
					sn = FileReader.readAll(keyPath+"/"+key2+".sn");
					if(sn == null){
						String key3 = DataProvider.cxzvasf(tm, App.getInstance().getPackageName(),-1);
						sn = FileReader.readAll(keyPath+"/"+key3+".sn");
					}
				}
				// Result 1 lets loading go on; -1 sends message 258; any other value sends message
				// 257 carrying the key from cxzvasf with last argument 0, opens a file named after
				// that key in external storage, writes the key there (plus an underscore and
				// DataProvider.aggewar's value when it is not null) and stops loading.
				switch(DataProvider.rewhnsgg(sn, tm, App.getInstance().getPackageName(),0x01)){
					case -1:
						{
							Message msg = new Message();
							msg.what = 258;
							Bundle b = new Bundle();
							b.putString("string", "请在AndroidManifest.xml文件中增加一行声明<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />");
							msg.setData(b);
							msg.arg1 = 1;
							App.getInstance().getMessageHandler().sendMessage(msg);
							return;
						}
					case 1:
						break;
					default:
						{
							String key = DataProvider.cxzvasf(tm, App.getInstance().getPackageName(),0x00);
							
							Message msg = new Message();
							msg.what = 257;
							Bundle b = new Bundle();
							b.putString("key", key);
							msg.setData(b);
							msg.arg1 = 1;
							App.getInstance().getMessageHandler().sendMessage(msg);
							
							String path = Environment.getExternalStorageDirectory().getPath();
				    	    FileWriter fw = new FileWriter();
				    	    fw.open(path + "/" +key, true);
				    	    fw.write(key);
				    	    String phoneNumber;
				    	    if((phoneNumber = DataProvider.aggewar())!=null)
				    	    {
					    	    fw.write("_");
				    	    	fw.write(phoneNumber);
				    	    }
				    	    fw.close();
				    	    return;
						}
				}
	    	}catch(Exception ex)
	    	{
	    		// An exception during the check is printed and loading goes on.
	    		ex.printStackTrace();
	    	}
			// Column order matters for the reads below: bounds are columns 3 to 6 as xmin, ymin,
			// xmax, ymax, then idxOffset, idxLength and charset at 7, 8 and 9.
			Cursor cursor = database.rawQuery("select table_name,geometry_type,name_field,xmin,ymin,xmax,ymax,idxOffset,idxLength,charset from fixed_layer_params", null);
			if(cursor != null){
				Vector blist = new Vector();
				while(cursor.moveToNext()){
					String tn = cursor.getString(0);
					byte gtype = (byte)cursor.getShort(1);//图层类型是用short存的
					String nameField = cursor.getString(2);
					IndexedLayerInfo ili = new IndexedLayerInfo();
					// The Envelope constructor takes xmin, xmax, ymin, ymax, hence columns 3, 5, 4
					// and 6.
					ili.extent = new Envelope((double)cursor.getFloat(3),
							(double)cursor.getFloat(5),
							(double)cursor.getFloat(4),
							(double)cursor.getFloat(6));
					// A null name field stays null; otherwise 'a,b' splits into nameField a and
					// name2Field b, and only the first two parts are kept.
					if(nameField == null)
						ili.nameField = nameField;
					else{//name_field中可用逗号写入name2_field
						int idx;
						if((idx = nameField.indexOf(",")) == -1)
							ili.nameField = nameField;
						else{
							String[] item = nameField.split(",");
							ili.nameField = item[0];
							ili.name2Field = item[1];
						}
					}
					// dataType keeps the stored code before the switch below folds 8, 12 and 10
					// onto 1, 3 and 5; other codes pass through unchanged.
					ili.dataType = gtype;
					// 归并几何类型
					switch(gtype){
					     case 1:
					     case 8:
							 gtype = 1;break;
					     case 3:
					     case 12:
							 gtype = 3;break;
					     case 5:
					     case 10:
							 gtype = 5;
					}
					ili.geometryType = gtype;
					// rowCount receives idxOffset and fieldCount receives idxLength; importLayer
					// and readGeometry use them with those meanings.
					ili.rowCount = cursor.getInt(7);
					ili.fieldCount = cursor.getInt(8);
					ili.charset = cursor.getString(9);
					ili.tableName = tn;
					// An entry with the same name replaces the earlier one in layers, including a
					// plain layer loaded by openCache.
					layers.put(tn, ili);
				}
				cursor.close();
				// Indexes are restored only after every fixed layer is in layers, since
				// loadLayerIndexes collects them from there.
				loadLayerIndexes();
			}
			// Layout rows arrive in insertion order grouped by table; the field list is turned
			// into a FeatureClass each time the table name changes and once more after the loop
			// for the last table. Every table named here must already be in layers.
			cursor = database.rawQuery("select table_name,column_name,data_type,length,decimals from fixed_layer_table_layout order by rowid", null);
			if(cursor != null){
				String prevTable = null;
				Vector fields = new Vector();
				while(cursor.moveToNext()){
					String tn = cursor.getString(0);
					if(prevTable==null || !prevTable.equalsIgnoreCase(tn)){
						if(prevTable != null){
							Field[] fi = new Field[fields.size()];
							fields.copyInto(fi);
							LayerInfo ili = (LayerInfo)layers.get(prevTable);
							ili.featureClass = new FeatureClass(fi, ili.geometryType);
							fields.clear();
							ili.fieldNames = new String[fi.length];
							for(int i = 0; i < ili.fieldNames.length; i++)
								ili.fieldNames[i] = "[" + fi[i].name + "]";
						}
						prevTable = cursor.getString(0);
					}
					// Only the first character of data_type is kept as the field type, such as C
					// or N.
					fields.addElement(new Field(cursor.getString(1), cursor.getString(2).charAt(0), cursor.getInt(3), cursor.getInt(4)));
				}
				if(prevTable != null){
					Field[] fi = new Field[fields.size()];
					fields.copyInto(fi);
					LayerInfo ili = (LayerInfo)layers.get(prevTable);
					ili.featureClass = new FeatureClass(fi, ili.geometryType);
					fields.clear();
					ili.fieldNames = new String[fi.length];
					for(int i = 0; i < ili.fieldNames.length; i++)
						ili.fieldNames[i] = "[" + fi[i].name + "]";
				}
				cursor.close();
			}else return;
		}
	}

	/**
	 * Sorts the nodes by index and hands them with the layer file to
	 * ShapeDatabase.loadFixedNodesFromList, then adds their item counts to pendingCount; an empty
	 * list does nothing.
	 */
	void sortAndWrite(IndexedLayerInfo ili, Vector nodes){
		int size;
		if((size = nodes.size()) == 0) return;
		Collections.sort(nodes, featureComparator);
		ShapeDatabase.loadFixedNodesFromList(ili.dbfPath, nodes);
		for(int i = 0; i < size; i++)
			pendingCount += ((SimpleQuadTreeNode)nodes.get(i)).items.size();
	}

	/**
	 * Sets the memory limit in megabytes that trimMemory compares against.
	 */
	void setQuality(int quality){
		dbfHeaderLength = quality;
	}

	/**
	 * Loads the features of a fixed layer that fall in the extent. Blocks come from
	 * quadIndexQueryUseWrap as triples of key, offset and length; the features of each block stay
	 * in ili.cache, so later calls load only blocks not yet filled. Returns null when the cache is
	 * closed or the table is not loaded.
	 */
	IFeatureClass queryLayer(String tableName, IEnvelope extent){
		if(layers==null) return null;
		IndexedLayerInfo ili = (IndexedLayerInfo)layers.get(tableName);
		if(ili == null)
			return null;
		// The previous full load is reused only when nothing was edited, this is the only layer,
		// and the whole layer extent lies within the query extent; any other case marks the layer
		// as not loaded.
		if(ili.dirty2 || layers.size()!=1 || ili.extent.getXMin()<extent.getXMin() || ili.extent.getYMin()<extent.getYMin() ||
				ili.extent.getXMax()>extent.getXMax() || ili.extent.getYMax()>extent.getYMax()){
			ili.loaded = false;
		}else{
			if(ili.loaded){
				return ili.featureClass;
			}else
				ili.loaded = true;
		}
		ili.dirty2 = false;
		Vector result = new Vector();
		int[] blocks;
		// A null result becomes {0}; 1/3 is 0 triples, so both loops skip and the feature class
		// ends up empty.
		if((blocks = ShapeDatabase.quadIndexQueryUseWrap(ili.timestamp, extent.getXMin(),extent.getYMin(),
				extent.getXMax(), extent.getYMax(),true,true,true)) == null){
			blocks = new int[]{0};
		}
		// With a warm cache, every block's vector goes into cachedRows but only vectors still
		// empty are queued and loaded, their offset and length going into layers2; the cold path
		// creates every vector and loads all blocks in one call without offsets.
		if(!ili.cache.isEmpty()){
			for(int i = 0, count = blocks.length/3; i < count; i++){
				// The key is stored by absolute value; its sign stays in blocks and is read again
				// below.
				int key = Math.abs(blocks[i*3]);
				Vector nodes = (Vector)ili.cache.get(key);
				if(nodes == null){
					ili.cache.put(key, (nodes = new Vector()));
				}
				cachedRows.addElement(nodes);
				if(nodes.isEmpty()){
					newBuckets.addElement(nodes);
					layers2.addElement(blocks[i*3+1]);
					layers2.addElement(blocks[i*3+2]);
					// Each vector filled on demand is queued so trimMemory and close can release
					// it.
					pendingQueue.insert(nodes);
				}
				nodes = null;
			}
			if(layers2.size() > 0)
				ShapeDatabase.loadFixedIndexes(ili.dbfPath, newBuckets, layers2, ili.name2Field != null, ili.prefix!=null, ili.idxName!=null);
		}else{
			for(int i = 0, count = blocks.length/3; i < count; i++){
				int key = Math.abs(blocks[i*3]);
				Vector nodes = new Vector();
				ili.cache.put(key, nodes);
					cachedRows.addElement(nodes);
					pendingQueue.insert(nodes);
			}
				ShapeDatabase.loadFixedIndexes(ili.dbfPath, cachedRows, null, ili.name2Field != null, ili.prefix!=null, ili.idxName!=null);
		}
		// cachedRows holds one vector per triple in the same order, so index i finds its sign at
		// blocks[i*3]. A negative key takes the block's features whole; a non-negative key tests
		// each feature's box, or the point of a shape without an extent, with strict inequalities,
		// so a feature only touching the edge is left out.
		for(int i = 0, count2 = cachedRows.size(); i < count2; i++){
			Vector nodes = (Vector)cachedRows.elementAt(i);
			if(nodes == null || nodes.size()==0) continue;
			if(blocks[i*3] >= 0){
				double xmin, ymin, xmax, ymax;
				for(int j = 0, count = nodes.size(); j < count; j++){
					IFeature ft = (IFeature)nodes.elementAt(j);
					IEnvelope env;
					if((env = ft.getExtent()) != null){
						xmin = env.getXMin();
						ymin = env.getYMin();
						xmax = env.getXMax();
						ymax = env.getYMax();
					}else{
						IPoint pnt;
						xmin = xmax = (pnt = (IPoint)ft.getShape()).getX();
						ymin = ymax = pnt.getY();
					}
					if(xmax > extent.getXMin() && xmin < extent.getXMax() &&
						ymax > extent.getYMin() && ymin < extent.getYMax())
						result.addElement(ft);
				}
			}else result.addAll(nodes);
		}
		// Scratch vectors are cleared for the next call; the feature vectors themselves stay in
		// ili.cache.
		cachedRows.clear();
		layers2.clear();
		newBuckets.clear();
		ili.featureClass.setFeatures(result);
		return ili.featureClass;
	}

	/**
	 * Opens map.dat beside the dictionary path and loads all layers. Order matters: the memory
	 * limit, database and ShapeDatabase link come first, then the DataProvider check, which
	 * returns early on failure with layers left empty, then plain layer params and field layouts,
	 * then their quadtrees, and last the fixed layers and CosmeticLayer.
	 */
	private void openCache(int id) {
		// dirty is set just below, so a second open of the same object is ignored even when the
		// first one stopped at the check.
		if (dirty) {
			return;
		}
		pendingQueue = new Queue(10000);
		pendingCount = 0;
		dirty = true;
		linkId = id;
		ActivityManager am = (ActivityManager) App.getInstance()
				.getSystemService(Context.ACTIVITY_SERVICE);
		int MemoryClass = am.getMemoryClass(); // unit MB
		// A memory class of 64 MB gives a limit of 51 MB, since the product is cut to an int.
		dbfHeaderLength = (int) (MemoryClass * 0.8);
		layers = new Hashtable();
		String dic = DataProvider.getDataProvider().getDicPath();
		// Everything up to and including the last separator; for /a/b/dic.db this is /a/b/.
		basePath = dic.substring(0, dic.lastIndexOf(File.separatorChar) + 1);
		String dbPath = basePath + "map.dat";
		database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

		this.dbPath = dbPath;
		if (autoRelink) {
			// ShapeDatabase gets its own link on the same file only when autoRelink is on.
			ShapeDatabase.init(id, dbPath);
		}

		try {
			byte[] licenseAuthBytes = null;
			TelephonyManager tm = (TelephonyManager) App.getInstance()
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Same sequence as in loadFixedLayers: the license file at the App path, then <key>.sn
			// from cxzvasf with 1, then with -1.
			licenseAuthBytes = FileReader.readAll(App.getInstance()
					.getLicensePath());
			if (licenseAuthBytes == null) {
				String dc = DataProvider.cxzvasf(tm, App.getInstance()
						.getPackageName(), 1);
				if (dc.equalsIgnoreCase("-1")) {
					Message msg = new Message();
					msg.what = 258;
					Bundle data = new Bundle();
					data
							.putString(
									"string",
									"请在AndroidManifest.xml文件中增加一行声明<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />");

					msg.setData(data);
					msg.arg1 = 1;
					App.getInstance().getMessageHandler().sendMessage(msg);
					return;
				}
				String path = App.getInstance().getLicensePath();
				String argi = path.substring(0, path.lastIndexOf('/'));
				licenseAuthBytes = FileReader
						.readAll(argi + "/" + dc + ".sn");
				if (licenseAuthBytes == null) {
					String code = DataProvider.cxzvasf(tm, App
							.getInstance().getPackageName(), -1);
					licenseAuthBytes = FileReader.readAll(argi + "/" + code
							+ ".sn");
				}
			}

			// 1 lets the open go on; -1 sends message 258 and any other value message 257 plus the
			// key file, and both return with no layers loaded.
			int validationResult;
			validationResult = DataProvider.rewhnsgg(licenseAuthBytes, tm, App
					.getInstance().getPackageName(), 1);
			if (validationResult == -1) {
				Message msg = new Message();
				msg.what = 258;
				Bundle data = new Bundle();
				data
						.putString(
								"string",
								"请在AndroidManifest.xml文件中增加一行声明<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\" />");

				msg.setData(data);
				msg.arg1 = 1;
				App.getInstance().getMessageHandler().sendMessage(msg);
				return;
			}

			if (validationResult != 1) {
				String code = DataProvider.cxzvasf(tm, App.getInstance()
						.getPackageName(), 0);
				Message msg = new Message();
				msg.what = 257;
				Bundle data = new Bundle();
				data.putString("key", code);
				msg.setData(data);
				msg.arg1 = 1;
				App.getInstance().getMessageHandler().sendMessage(msg);

				FileWriter properties = new FileWriter();
				String path = Environment.getExternalStorageDirectory()
						.getPath();
				properties.open(path + "/" + code, true);
				properties.write(code);
				String phone = DataProvider.aggewar();
				if (phone != null) {
					properties.write("_");
					properties.write(phone);
				}
				properties.close();
				return;
			}
		} catch (Exception e) {
			// Any exception during the check also ends the open early.
			return;
		}

		// When no params cursor comes back, both params tables, for plain and for fixed layers,
		// are created empty.
		Cursor cursor = (Cursor) ShapeDatabase.getLayerParams(database);
		if (cursor != null) {
			byte geometryType;
			Envelope extent;
			LayerInfo layer;
			String nameField;
			String[] splitNameField;
			while (cursor.moveToNext()) {
				String tableName = cursor.getString(0);
				geometryType = (byte) cursor.getShort(1);
				nameField = cursor.getString(2);

				layer = new LayerInfo();
				// Envelope arguments are xmin, xmax, ymin, ymax, taken from columns 3, 5, 4 and 6.
				extent = new Envelope(cursor.getFloat(3), cursor.getFloat(5),
						cursor.getFloat(4), cursor.getFloat(6));
				layer.extent = extent;

				if (nameField == null) {
					layer.nameField = nameField;
				} else {
					int index = nameField.indexOf(",");
					if (index == -1) {
						layer.nameField = nameField;
					} else {
						splitNameField = nameField.split(",");
						layer.nameField = splitNameField[0];
						layer.name2Field = splitNameField[1];
					}
				}
				layer.dataType = geometryType;
				// fold multi types into their simple geometry type
				switch (geometryType) {
				case 1:
				case 8:
					geometryType = 1;
					break;
				case 3:
				case 12:
					geometryType = 3;
					break;
				case 5:
				case 10:
					geometryType = 5;
					break;
				default:
					break;
				}
				layer.geometryType = geometryType;
				// charset is read only when the cursor has a ninth column, so a params table
				// without that column still loads.
				if (cursor.getColumnCount() > 8) {
					layer.charset = cursor.getString(8);
				}
				layer.tableName = tableName;
				layers.put(tableName, layer);
			}
			cursor.close();
		} else {
			database
					.execSQL("CREATE TABLE IF NOT EXISTS layer_params (table_name nvchar,geometry_type TINYINT,name_field nvchar,[xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, dbf_header BLOB,charset nvchar, PRIMARY KEY (table_name));");
			database
					.execSQL("CREATE TABLE IF NOT EXISTS fixed_layer_params (table_name nvchar,geometry_type TINYINT,name_field nvchar,idxOffset INTEGER,idxLength INTEGER,[xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, dbf_header BLOB,charset nvchar, PRIMARY KEY (table_name));");
		}
		// Field rows are grouped by table as in loadFixedLayers; a table whose second-to-last
		// field is _uuid is flagged dirty so its edits stamp _uuid and _timestamp.
		cursor = (Cursor) ShapeDatabase.getLayerFields(database);
		if (cursor != null) {
			String tableName = null;
			LayerInfo layer;
			Vector fields = new Vector();
			while (cursor.moveToNext()) {
				String current = cursor.getString(0);
				if (tableName == null
						|| !tableName.equalsIgnoreCase(current)) {
					if (tableName != null) {
						Field[] fieldArray = new Field[fields.size()];
						fields.copyInto(fieldArray);
						layer = (LayerInfo) layers.get(tableName);
						layer.featureClass = new FeatureClass(fieldArray,
								layer.geometryType);
						fields.clear();
						if (fieldArray.length > 1
								&& fieldArray[fieldArray.length - 2].name
										.equalsIgnoreCase("_uuid")) {
							layer.dirty = true;
						}

						layer.fieldNames = new String[fieldArray.length];
						for (int i = 0; i < fieldArray.length; i++) {
							layer.fieldNames[i] = "[" + fieldArray[i].name
									+ "]";
						}
					}
					tableName = cursor.getString(0);
				}
				fields.addElement(new Field(cursor.getString(1), cursor
						.getString(2).charAt(0), cursor.getInt(3), cursor
						.getInt(4)));
			}
			if (tableName != null) {
				Field[] fieldArray = new Field[fields.size()];
				fields.copyInto(fieldArray);
				layer = (LayerInfo) layers.get(tableName);
				layer.featureClass = new FeatureClass(fieldArray,
						layer.geometryType);
				fields.clear();
				if (fieldArray.length > 1
						&& fieldArray[fieldArray.length - 2].name
								.equalsIgnoreCase("_uuid")) {
					layer.dirty = true;
				}
				layer.fieldNames = new String[fieldArray.length];
				for (int i = 0; i < fieldArray.length; i++) {
					layer.fieldNames[i] = "[" + fieldArray[i].name + "]";
				}
			}
			cursor.close();
		} else {
			database
					.execSQL("CREATE TABLE IF NOT EXISTS layer_table_layout (table_name nvchar,column_name nvchar,data_type char,length INTEGER,decimals INTEGER,PRIMARY KEY (table_name, column_name));");
			database
					.execSQL("CREATE TABLE IF NOT EXISTS fixed_layer_table_layout (table_name nvchar,column_name nvchar,data_type char,length INTEGER,decimals INTEGER,PRIMARY KEY (table_name, column_name));");
		}

		// 读取普通图层的索引
		loadAllIndexNodes();
		// Fixed layers and CosmeticLayer load after the plain indexes; a failure in either is
		// printed and leaves what is already loaded in place.
		try {
			loadFixedLayers();
			CosmeticLayer.init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the rows whose rowid lies in the half-open range (start, end]; start 1000 and end
	 * 2000 give rowids 1001 to 2000.
	 */
	private static Cursor queryRowRange(SQLiteDatabase database,
			String tableName, int start, int end) {
		return database.query(tableName, null, String.format("rowid>%d and rowid<=%d", start, end),
				null, null, null, null);
	}

	/**
	 * Rebuilds one layer's quadtree from idx_<table>_node and sets layer.index to the node with id
	 * 0. A node's four children have consecutive ids starting at parent.getFirstChildIndex(), in
	 * the order lower left, upper left, upper right, lower right.
	 */
	private void loadIndexNodes(String tableName) {
		String format = "[idx_%s_node]";
		String nodeTableName = String.format(format, tableName);
		LayerInfo layer = (LayerInfo) layers.get(tableName);
		Cursor cursor;
		FeatureQuadTree root;
		Hashtable indices = new Hashtable();
		QuadTreeNode node;
		QuadTreeNode parent;
		float[] bounds;
		byte[] values;
		int id;
		int parentId;

		int batchSize = 1000;

		// Rows are read in pages of 1000 rowids, up to 10000 pages; the scan stops at the first
		// page with no rows, so a run of 1000 or more missing rowids ends it.
		for (int i = 0; i < 10000; i++) {
			cursor = queryRowRange(database, nodeTableName, i * batchSize, batchSize * (i + 1));
			boolean exists = false;
			while (cursor.moveToNext()) {
				exists = true;
				id = cursor.getInt(0);
				bounds = new float[4];
				bounds[0] = cursor.getFloat(1);
				bounds[1] = cursor.getFloat(2);
				bounds[2] = cursor.getFloat(3);
				bounds[3] = cursor.getFloat(4);
				values = cursor.getBlob(5);

				if (id != 0) // 非根节点
				{
					node = ((QuadTreeNode) indices.get(id));
					if (node != null) {
						node.setBounds(bounds);
						node.loadIndices(values);
					} else {
						// The level is floor(log(3*id+1)/log 4): ids 1 to 4 give level 1 and ids 5
						// to 20 give level 2.
						node = new QuadTreeNode(id, bounds, values,
								(byte) Math.floor(Math.log(3 * id + 1)
										/ Math.log(4)));
						indices.put(id, node);
					}
					parentId = node.getParentIndex();
					parent = (QuadTreeNode) indices.get(parentId);
					// A parent not read yet is created as a placeholder without bounds or ids and
					// filled in when its own row arrives; a missing root becomes a FeatureQuadTree
					// so the cast at the end holds.
					if (parent == null) {
						if (parentId != 0) {
							parent = new QuadTreeNode(parentId, null, null,
									(byte) (node.getLevel() - 1));
						} else {
							parent = new FeatureQuadTree(linkId, null, null);
						}
						indices.put(parentId, parent);
					}

					switch (id - parent.getFirstChildIndex()) {
					case 0:
						parent.lowerLeft = node;
						break;
					case 1:
						parent.upperLeft = node;
						break;
					case 2:
						parent.upperRight = node;
						break;
					case 3:
						parent.lowerRight = node;
						break;
					}
				} else {
					node = ((QuadTreeNode) indices.get(id));
					// A root already created as a placeholder by one of its children gets its
					// bounds and ids now.
					if (node != null) {
						node.setBounds(bounds);
						node.loadIndices(values);
					} else {
						root = new FeatureQuadTree(linkId, bounds, values);
						indices.put(id, root);
					}
				}
			}
			cursor.close();
			if (!exists) {
				break;
			}
		}// end for
		// A table with no root row leaves the index null.
		layer.index = (FeatureQuadTree) indices.get(0);
		indices.clear();
	}

	/**
	 * Does what loadIndexNodes does for every layer in layers, sharing one lookup table that is
	 * cleared after each layer.
	 */
	private void loadAllIndexNodes() {
		String format = "[idx_%s_node]";
		String nodeTableName;
		Hashtable indices = new Hashtable();
		QuadTreeNode node;
		QuadTreeNode parent;
		float[] bounds;
		byte[] values;
		int id;
		FeatureQuadTree root;
		Cursor cursor;
		int parentId;
		LayerInfo layer;
		int batchSize = 1000;
		String tableName;
		Enumeration e = layers.keys();
		while (e.hasMoreElements()) {
			tableName = (String) e.nextElement();
			nodeTableName = String.format(format, tableName);
			for (int i = 0; i < 10000; i++) {
				cursor = queryRowRange(database, nodeTableName, i * batchSize, batchSize * (i + 1));
				boolean exists = false;
				while (cursor.moveToNext()) {
					exists = true;
					id = cursor.getInt(0);
					bounds = new float[4];
					bounds[0] = cursor.getFloat(1);
					bounds[1] = cursor.getFloat(2);
					bounds[2] = cursor.getFloat(3);
					bounds[3] = cursor.getFloat(4);
					values = cursor.getBlob(5);

					if (id != 0) // 非根节点
					{
						node = ((QuadTreeNode) indices.get(id));
						if (node != null) {
							node.setBounds(bounds);
							node.loadIndices(values);
						} else {
							node = new QuadTreeNode(id, bounds, values,
									(byte) Math.floor(Math.log(3 * id + 1)
											/ Math.log(4)));
							indices.put(id, node);
						}
						parentId = node.getParentIndex();
						parent = (QuadTreeNode) indices.get(parentId);
						if (parent == null) {
							if (parentId != 0) {
								parent = new QuadTreeNode(parentId, null, null,
										(byte) (node.getLevel() - 1));
							} else {
								parent = new FeatureQuadTree(linkId, null, null);
							}
							indices.put(parentId, parent);
						}

						switch (id - parent.getFirstChildIndex()) {
						case 0:
							parent.lowerLeft = node;
							break;
						case 1:
							parent.upperLeft = node;
							break;
						case 2:
							parent.upperRight = node;
							break;
						case 3:
							parent.lowerRight = node;
							break;
						}
					} else {
						node = ((QuadTreeNode) indices.get(id));
						if (node != null) {
							node.setBounds(bounds);
							node.loadIndices(values);
						} else {
							root = new FeatureQuadTree(linkId, bounds, values);
							indices.put(id, root);
						}
					}
				}// end while of cursor
				cursor.close();
				if (!exists) {
					break;
				}
			}// end for
			layer = ((LayerInfo) layers.get(tableName));
			layer.index = (FeatureQuadTree) indices.get(0);
			indices.clear();
		}
	}

	/**
	 * When the Java heap in use plus ShapeDatabase.getUsedMemory exceeds the limit in megabytes,
	 * empties half of the queued node vectors: wrapped geometries are released and the vectors
	 * cleared, so those nodes are read from the database again when next needed.
	 */
	void trimMemory(IEnvelope aoi) {
		float usedMemory = (runtime.totalMemory() - runtime.freeMemory())
				/ 1024f / 1024f
				+ ShapeDatabase.getUsedMemory(linkId) / 1024f / 1024f;// MB

		if (usedMemory > dbfHeaderLength) {
			int unsaved = pendingQueue.getSize();
			Vector unsavedShapes;

			// With 9 vectors queued, 4 are emptied, in the order Queue.remove hands them out.
			for (int i = 0, length = unsaved / 2; i < length; i++) {
				unsavedShapes = (Vector) pendingQueue.remove();
				if (!unsavedShapes.isEmpty()) {
					IWrappedGeometry direct = null;
					int size = unsavedShapes.size();
					for (int j = 0; j < size; j++) {
						IGeometry shape = ((IFeature) unsavedShapes.get(j)).getShape();
						if (shape instanceof IWrappedGeometry) {
							direct = (IWrappedGeometry) shape;
							direct.release();
						}
					}
				}
				unsavedShapes.clear();
			}
			System.out.println("usedMemeory=" + usedMemory + " clear up");
		}
	}

	/**
	 * Frees the slot of this link id, closes the ShapeDatabase link, releases every queued
	 * geometry and, with autoRelink, each fixed layer's index, then closes the database. A second
	 * call returns at once because the slot is already null.
	 */
	void close() {
		if (linkId == 1) {
			if (instance == null) {
				return;
			}

			instance = null;
		} else {
			if (secondaryInstance == null) {
				return;
			}

			secondaryInstance = null;
		}
		ShapeDatabase.close(linkId);
		Object unsavedObject;

		while ((unsavedObject = pendingQueue.remove()) != null) {
			Vector unsavedShapes = (Vector) unsavedObject;
			if (!unsavedShapes.isEmpty()) {
				IWrappedGeometry direct = null;
				int size = unsavedShapes.size();
				for (int j = 0; j < size; j++) {
					IGeometry shape = ((IFeature) unsavedShapes.get(j)).getShape();
					if (shape instanceof IWrappedGeometry) {
						direct = (IWrappedGeometry) shape;
						direct.release();
					}
				}
			}
			unsavedShapes.clear();
		}
		pendingQueue.clear();

		Enumeration elements = layers.elements();
		IndexedLayerInfo indexed;
		while (elements.hasMoreElements()) {
			LayerInfo current = (LayerInfo) elements.nextElement();
			if (current instanceof IndexedLayerInfo) {
				indexed = (IndexedLayerInfo) current;
				if (autoRelink) {
					ShapeDatabase.releaseIndex(indexed.timestamp);
				}
			}
		}

		try {
			database.close();
			// Resetting dirty lets openCache run again on this object; layers becomes null, so the
			// query methods return null afterwards.
			dirty = false;
			layers = null;
			pendingQueue = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

   /**
    * Refreshes a layer after a pan that keeps the extent width. Only features in the strips the
    * move uncovered, widened by a twentieth of the extent, go into the feature class; other
    * features inside the new extent go to info.features for commitFeatures. Any other change of
    * extent falls back to loadFeatures.
    */
   IFeatureClass refreshFeatures(String tableName,IEnvelope extent,IEnvelope oldExtent)
   {
      if (layers == null) return null;
      IFeatureClass ret;
      // The branch runs only when the width is unchanged and xmin, xmax and ymin are not all the
      // same; a zoom or an unchanged view goes to loadFeatures.
      if ( !(extent.getXMin()==oldExtent.getXMin() && extent.getXMax()==oldExtent.getXMax() && extent.getYMin()==oldExtent.getYMin() || extent.getWidth() != oldExtent.getWidth()) )
      {
         LayerInfo info = (LayerInfo)layers.get(tableName);
         this.currentTable = tableName;
         float dx = (float)(extent.getXMin() - oldExtent.getXMin());
         float dy = (float)(extent.getYMin() - oldExtent.getYMin());
         // strips uncovered by the pan: (x1..x2, y1..y2) and, for diagonal moves, (x3..x4, y3..y4)
         float x1 = 0, y1 = 0, x2 = 0, y2 = 0, x3 = 0, y3 = 0, x4 = 0, y4 = 0;
         // Moving from (0,0)-(10,10) to (2,3)-(12,13), so dx=2 and dy=3, gives strip one x 2..12,
         // y 10..13, strip two x 10..12, y 3..10, and queryBounds (-MAX,-MAX,10,10). The other
         // branches mirror this for each sign of dx and dy; a purely horizontal or vertical move
         // uses strip one only.
         if (dx > 0 && dy > 0)
         {
            x1 = (float)extent.getXMin(); x2 = (float)extent.getXMax(); y1 = (float)oldExtent.getYMax(); y2 = (float)extent.getYMax();
            x3 = (float)oldExtent.getXMax(); x4 = x2; y3 = (float)extent.getYMin(); y4 = y1;
            queryBounds[0] = -Float.MAX_VALUE; queryBounds[1] = -Float.MAX_VALUE; queryBounds[2] = oldExtent.getXMax(); queryBounds[3] = oldExtent.getYMax();
         }
         else if (dx < 0 && dy < 0)
         {
            x1 = (float)extent.getXMin(); x2 = (float)extent.getXMax(); y1 = (float)extent.getYMin(); y2 = (float)oldExtent.getYMin();
            x3 = x1; x4 = (float)oldExtent.getXMin(); y3 = y2; y4 = (float)extent.getYMax();
            queryBounds[0] = oldExtent.getXMin(); queryBounds[1] = oldExtent.getYMin(); queryBounds[2] = Float.MAX_VALUE; queryBounds[3] = Float.MAX_VALUE;
         }
         else if (dx > 0 && dy < 0)
         {
            x1 = (float)extent.getXMin(); x2 = (float)extent.getXMax(); y1 = (float)extent.getYMin(); y2 = (float)oldExtent.getYMin();
            x3 = (float)oldExtent.getXMax(); x4 = x2; y3 = y2; y4 = (float)extent.getYMax();
            queryBounds[0] = -Float.MAX_VALUE; queryBounds[1] = oldExtent.getYMin(); queryBounds[2] = oldExtent.getXMax(); queryBounds[3] = Float.MAX_VALUE;
         }
         else if (dx < 0 && dy > 0)
         {
            x1 = (float)extent.getXMin(); x2 = (float)extent.getXMax(); y1 = (float)oldExtent.getYMax(); y2 = (float)extent.getYMax();
            x3 = x1; x4 = (float)oldExtent.getXMin(); y3 = (float)extent.getYMin(); y4 = y1;
            queryBounds[0] = oldExtent.getXMin(); queryBounds[1] = -Float.MAX_VALUE; queryBounds[2] = Float.MAX_VALUE; queryBounds[3] = oldExtent.getYMax();
         }
         else if (dx > 0 && dy == 0)
         {
            x1 = (float)oldExtent.getXMax(); x2 = (float)extent.getXMax(); y1 = (float)extent.getYMin(); y2 = (float)extent.getYMax();
            queryBounds[0] = -Float.MAX_VALUE; queryBounds[1] = -Float.MAX_VALUE; queryBounds[2] = oldExtent.getXMax(); queryBounds[3] = Float.MAX_VALUE;
         }
         else if (dx < 0 && dy == 0)
         {
            x1 = (float)extent.getXMin(); x2 = (float)oldExtent.getXMin(); y1 = (float)extent.getYMin(); y2 = (float)extent.getYMax();
            queryBounds[0] = oldExtent.getXMin(); queryBounds[1] = -Float.MAX_VALUE; queryBounds[2] = Float.MAX_VALUE; queryBounds[3] = Float.MAX_VALUE;
         }
         else if (dx == 0 && dy > 0)
         {
            x1 = (float)extent.getXMin(); x2 = (float)extent.getXMax(); y1 = (float)oldExtent.getYMax(); y2 = (float)extent.getYMax();
            queryBounds[0] = -Float.MAX_VALUE; queryBounds[1] = -Float.MAX_VALUE; queryBounds[2] = Float.MAX_VALUE; queryBounds[3] = oldExtent.getYMax();
         }
         else if (dx == 0 && dy < 0)
         {
            x1 = (float)extent.getXMin(); x2 = (float)extent.getXMax(); y1 = (float)extent.getYMin(); y2 = (float)oldExtent.getYMin();
            queryBounds[0] = -Float.MAX_VALUE; queryBounds[1] = oldExtent.getYMin(); queryBounds[2] = Float.MAX_VALUE; queryBounds[3] = Float.MAX_VALUE;
         }
         // The layer's tree must be loaded; nodes hitting the new extent go to info.nodes, while
         // collectOverlappingNodes also fills ids using queryBounds.
         FeatureQuadTree index = info.index;
         
         if (info.nodes == null)
            info.nodes = new Vector(4000);
         else
            info.nodes.clear();
         queryBounds2[0] = extent.getXMin(); queryBounds2[1] = extent.getYMin(); queryBounds2[2] = extent.getXMax(); queryBounds2[3] = extent.getYMax();
         Vector ids = new Vector();
         index.collectOverlappingNodes(index,queryBounds2,info.nodes,queryBounds,ids);
         int count2 = info.nodes.size();
         QuadTreeNode node;
         Vector items;
         int[] indices;
         int count1;
         featureCache.clear();
         queryBuffer.setLength(0);
         queryBuffer.append("[");
         queryBuffer.append(tableName);
         queryBuffer.append("]");
         String qtableName = queryBuffer.toString();
         // Empty nodes with stored ids are filled exactly as in loadFeatures: through
         // ShapeDatabase.loadNodes when autoRelink is on, or here by rowid queries otherwise.
         if (autoRelink)
         {
            Vector v = new Vector();
            for (int k = 0;k < count2;k++)
            {
               node = (QuadTreeNode)info.nodes.elementAt(k);
               items = node.items;
               if (items.size() == 0)
               {
                  indices = node.getIndices();
                  if (indices != null && indices.length != 0)
                  {
                     v.add(node);
                     pendingQueue.insert(items);
                     pendingCount += indices.length;
                  }
               }
            }
            ShapeDatabase.loadNodes(linkId,tableName,info.nameField,info.name2Field,info.prefix,info.idxName,v);
         }
         else
         {
            for (int k = 0;k < count2;k++)
            {
               node = (QuadTreeNode)info.nodes.elementAt(k);
               items = node.items;
               if (items.size() == 0)
               {
                  indices = node.getIndices();
                  if (indices != null && indices.length != 0)
                  {
                     count1 = indices.length;
                     for (int j = 0;j < count1;j++)
                     {
                        featureCache.put(indices[j],node);
                     }
                     pendingQueue.insert(items);
                     pendingCount += indices.length;
                  }
               }
            }
            // Rowids are bound in batches of at most 300: 650 ids give queries of 300, 300 and 50.
            int maxCount = 300;
            int count3;
            String[] arrStr = new String[maxCount];
            Enumeration e = featureCache.keys();
            while (e.hasMoreElements())
            {
               queryBuffer.setLength(0);
               queryBuffer.append("rowid in (");
               int k = 0;
               while(k < maxCount)
               {
                  if (!e.hasMoreElements())
                     break;
                  count3 = (Integer)e.nextElement();
                  queryBuffer.append('?');
                  arrStr[k] = Integer.toString(count3);
                  queryBuffer.append(",");
                  k++;
               }
               // Drops the trailing comma before closing the list.
               queryBuffer.deleteCharAt(queryBuffer.length()-1);
               queryBuffer.append(")");
               String[] arrStr2 = new String[k];
               System.arraycopy(arrStr,0,arrStr2,0,k);
               Cursor cur;
               int id;
               if (info.nameField == null)
               {
                  String[] cols = new String[2];cols[0] = "rowid";cols[1] = "shape";
                  cur = database.query(qtableName,cols,queryBuffer.toString(),arrStr2,null,null,null);
                  while(cur.moveToNext())
                  {
                     id = cur.getInt(0);
                     // The node comes from featureCache, so each row lands in the node that listed
                     // its id.
                     node = (QuadTreeNode)featureCache.get(id);
                     node.items.addElement(new Feature(ShapeDatabase.bytesToGeometry0(cur.getBlob(1)),null,id,0,0));
                  }
                  cur.close(); 
               }
               else
               {
                  String[] cols = new String[3];cols[0] = "rowid";cols[1] = "shape";cols[2] = info.nameField;
                  cur = database.query(qtableName,cols,queryBuffer.toString(),arrStr2,null,null,null);
                  while(cur.moveToNext())
                  {
                     id = cur.getInt(0);
                     node = (QuadTreeNode)featureCache.get(id);
                     node.items.addElement(new Feature(ShapeDatabase.bytesToGeometry0(cur.getBlob(1)),cur.getString(2),id,0,0));
                  }
                  cur.close(); 
               } 
            }
         }
         
         // Strips are widened by a twentieth of the extent: a view 200 units wide adds 10 units on
         // each side.
         float bufWidth = (float)(extent.getWidth() / 20);
         float bufHeight = (float)(extent.getHeight() / 20);
         Vector features = info.features;
         features.clear();
         
         Vector tmpv;
         Vector fv;
         double extXMin = extent.getXMin(); 
         double extYMin = extent.getYMin();
         double extXMax = extent.getXMax(); 
         double extYMax = extent.getYMax();
         fv = new Vector();
         
         // Diagonal moves have two strips. Strip one's y range grows by the buffer at both ends;
         // strip two's ends both move down by it when its top meets strip one (y4==y1) and up when
         // its bottom does (y3==y2).
         if (dx !=0 && dy != 0)
         {
            float xMin = x1 - bufWidth;
            float xMax = x2 + bufWidth;
            float xMin2 = x3 -bufWidth;
            float xMax2 = x4 + bufWidth;
            if (y4==y1)
            {
               y1 -= bufHeight;
               y2 += bufHeight;
               y3 -= bufHeight;
               y4 -= bufHeight;
            }
            else if (y3==y2)
            {
               y1 -= bufHeight;
               y2 += bufHeight;
               y3 += bufHeight;
               y4 += bufHeight;
            }
            for (int k = 0;k < count2;k++)
            {
               node = (QuadTreeNode)info.nodes.elementAt(k);
               items = node.items;
               if (items == null || items.size() == 0)
                  continue;
               // A node wholly inside either widened strip gives all its items; otherwise each
               // feature is tested: overlapping a strip puts it in fv, lying only in the new
               // extent puts it in info.features, and the rest are dropped.
               if ((node.bounds[0] >= xMin && node.bounds[1] >= y1 && node.bounds[2] <= xMax && node.bounds[3] <= y2) || 
                  (node.bounds[0] >= xMin2 && node.bounds[1] >= y3 && node.bounds[2] <= xMax2 && node.bounds[3] <= y4))
               {  //全部在内
                  fv.addAll(node.items);
               }
               else
               {
                  IFeature feature;
                  IEnvelope envelope;
                  IPoint point;
                  
                  double x1d, y1d, x2d, y2d;
                  count1 = items.size();
                  for(int j = 0;j < count1;j++)
                  {
                     feature = (IFeature)items.elementAt(j);
                     envelope = feature.getExtent();
                     if (envelope != null)
                     {
                        x1d = envelope.getXMin();
                        y1d = envelope.getYMin();
                        x2d = envelope.getXMax();
                        y2d = envelope.getYMax();
                     }
                     else
                     {
                        point = (IPoint) feature.getShape();
                        x1d = x2d = point.getX();
                        y1d = y2d = point.getY();
                     }
                     if (x2d > xMin && x1d < xMax && y2d > y1 && y1d < y2 || x2d > xMin2 && x1d < xMax2 && y2d > y3 && y1d < y4)
                        fv.addElement(feature);
                     else if (x2d > extXMin && x1d < extXMax && y2d > extYMin && y1d < extYMax)  //其余的都在外面
                     {
                        features.addElement(feature);
                     }                        
                  }
               }
            }  
         }
         else
         {
            // A straight move tests one strip, widened by the buffer in both directions.
            float xMin = x1 - bufWidth;
            float xMax = x2 + bufWidth;
            float yMin = y1 - bufHeight;
            float yMax = y2 + bufHeight;
            for (int k = 0;k < count2;k++)
            {
               node = (QuadTreeNode)info.nodes.elementAt(k);
               items = node.items;
               if (items == null || items.size() == 0)
                  continue;
               if (node.bounds[0] >= xMin && node.bounds[1] >= yMin && node.bounds[2] <= xMax && node.bounds[3] <= yMax)
               {  //全部在内
                  fv.addAll(node.items);
               }
               else
               {
                  IFeature feature;
                  IEnvelope envelope;
                  IPoint point;
                  
                  double x1d, y1d, x2d, y2d;
                  count1 = items.size();
                  for(int j = 0;j < count1;j++)
                  {
                     feature = (IFeature)items.elementAt(j);
                     envelope = feature.getExtent();
                     if (envelope != null)
                     {
                        x1d = envelope.getXMin();
                        y1d = envelope.getYMin();
                        x2d = envelope.getXMax();
                        y2d = envelope.getYMax();
                     }
                     else
                     {
                        point = (IPoint) feature.getShape();
                        x1d = x2d = point.getX();
                        y1d = y2d = point.getY();
                     }
                     if (x2d > xMin && x1d < xMax && y2d > yMin && y1d < yMax)
                        fv.addElement(feature);
                     else if (x2d > extXMin && x1d < extXMax && y2d > extYMin && y1d < extYMax)  //其余的都在外面
                     {
                        features.addElement(feature);
                     }                        
                  }
               }
            }            
         }
         // With nothing in the strips, the side list is replaced by the features the class already
         // holds, so commitFeatures restores the previous set after the class is emptied below.
         if (fv.size() == 0)
         {
            features.clear();
            tmpv = info.featureClass.getFeatureArray();
            if (tmpv!=null)
               features.addAll(tmpv);
         }
         // With strip hits, features of the nodes in ids are added as well: nodes wholly inside
         // the new extent go to fv, and features of other such nodes that overlap it go to the
         // side list.
         if (fv.size() > 0)
         {
            count2 = ids.size();
            if (count2 > 0)
            {
               for(int k = 0;k < count2;k++)
               {
                  node = (QuadTreeNode)ids.elementAt(k);
                  items = node.items;
                  if (items == null || items.size() == 0)
                     continue;
                  if (node.bounds[0] >= extXMin && node.bounds[1] >= extYMin && node.bounds[2] <= extXMax && node.bounds[3] <= extYMax)
                  {  //全部在内
                     fv.addAll(node.items);
                  }
                  else
                  {
                     IFeature feature;
                     IEnvelope envelope;
                     IPoint point;
                     
                     double x1d, y1d, x2d, y2d;
                     count1 = items.size();
                     for(int j = 0;j < count1;j++)
                     {
                        feature = (IFeature)items.elementAt(j);
                        envelope = feature.getExtent();
                        if (envelope != null)
                        {
                           x1d = envelope.getXMin();
                           y1d = envelope.getYMin();
                           x2d = envelope.getXMax();
                           y2d = envelope.getYMax();
                        }
                        else
                        {
                           point = (IPoint) feature.getShape();
                           x1d = x2d = point.getX();
                           y1d = y2d = point.getY();
                        }
                        if (x2d > extXMin && x1d < extXMax && y2d > extYMin && y1d < extYMax)
                        {
                           features.addElement(feature);
                        }                        
                     }
                  }
               }            
            }
         }
         // The feature class now holds only the strip features; commitFeatures adds the rest.
         info.featureClass.setFeatures(fv);
         ret = info.featureClass;
      }
      else
      {
         ret = loadFeatures(tableName,extent);
      }
      return ret;
   }

   
   /**
    * Picks display fields by index into the field list; a negative index keeps the current choice.
    * The names become prefix and idxName, which label building and ShapeDatabase.loadNodes read.
    * The table must have a feature class.
    */
   void setDisplayFields(String tableName,int nameFieldIndex,int nameField2Index)
   {
      LayerInfo info = (LayerInfo)layers.get(tableName);
      if (info != null)
      {
         if (nameFieldIndex>=0)
            info.prefix = info.featureClass.getFields()[nameFieldIndex];
         if (nameField2Index>=0)
            info.idxName = info.featureClass.getFields()[nameField2Index];
      }
   }

   /**
    * Stores display options that applyPendingEdits passes on to WMSLayer; an unknown table is
    * ignored.
    */
   void setLayerOptions(String tableName,String alias,String label,String associatedTable,String labelTable,String associatedField,
         String labelField,String comment,boolean visible)
   {
      LayerInfo info = (LayerInfo)layers.get(tableName);
      if (info != null)
      {
         info.alias = alias;
         info.aliasB = label;
         info.labelField = associatedTable;
         info.labelColumn = labelTable;
         info.aliasE = associatedField;
         info.aliasF = labelField;
         info.comment = comment;
         info.visible = visible;
      }
   }

	
	/**
	 * True between beginEdit and endEdit. Each write method skips its own ShapeDatabase.en call
	 * while it is set, so endEdit makes that call once for the whole batch.
	 */
	private boolean encrypted = false;

	
	/**
	 * Changes which fields supply feature names. A name that is not a field of the layer makes the
	 * call do nothing, while null clears it. Plain layers store the choice and drop all loaded
	 * features so they reload with the new names; fixed layers rewrite the label slot of every row
	 * in the layer file. Errors are printed, not thrown.
	 */
	void setNameField(String tableName, String nameField, String nameField2) {
		LayerInfo li;
		String sql;
		
		li = (LayerInfo)layers.get(tableName);
		if(li == null)
			return;
		
		if(nameField != null && li.featureClass.findField(nameField) == -1)
			return;
		
		if(nameField2 != null && li.featureClass.findField(nameField2) == -1)
			return;
		
		try {
				if(!(li instanceof IndexedLayerInfo)) {
					if(nameField != null) {
						// The pair is stored as 'name' or 'name,name2', the form openCache splits
						// on a comma.
						if(nameField2 == null || nameField2.equalsIgnoreCase("")) {
							sql = String.format("update layer_params set name_field='%s' where table_name='%s'",
							nameField, tableName);
							li.name2Field = null;
						} else {
							sql = String.format("update layer_params set name_field='%s,%s' where table_name='%s'",
									nameField, nameField2, tableName);
							li.name2Field = nameField2;
						}
					} else
						sql = String.format("update layer_params set name_field=null where table_name='%s'",
							tableName);
					database.execSQL(sql);
					li.nameField = nameField;
					if(nameField == null || nameField.equalsIgnoreCase(""))
						li.name2Field = null;
					li.featureClass.clearFeatures();
					li.dirty2 = true;
					// Infinite bounds collect every node into li.nodes, and their item lists are
					// cleared so the next load fetches rows again with the new name columns.
					double[] bounds = new double[] {-Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
					if(li.nodes != null)
						li.index.collectIntersectingNodes(li.index, bounds, li.nodes);
					int size = 0;
					if(li.nodes != null)
						size = li.nodes.size();
					for(int i = 0; i < size; i++) {
						QuadTreeNode tmpNode = (QuadTreeNode)li.nodes.elementAt(i);
						if(tmpNode.items != null)
							tmpNode.items.clear();
					}
				} else {
					IndexedLayerInfo ili = (IndexedLayerInfo)li;
					ili.nameField = nameField;
					if(nameField == null || nameField.equalsIgnoreCase(""))
						ili.name2Field = null;
					ili.featureClass.clearFeatures();
					ili.cache.clear();
					
					// The layer extent is widened through expand(0.05f, 0.05f, false) so the query
					// covers every block; each triple is node key, offset and length.
					IEnvelope bufExtent = (IEnvelope)((IClone)li.extent).Clone();
					bufExtent.expand(0.05f, 0.05f, false);

					// triples of (node id, offset, length)
					int[] indices = ShapeDatabase.quadIndexQueryUseWrap(ili.timestamp,
						bufExtent.getXMin(), bufExtent.getYMin(), bufExtent.getXMax(), bufExtent.getYMax(),
						true, false, true);
					int cc = indices.length/3;

					// The file is walked forward only: each block starts nodeOffset bytes in, and
					// the bytes after the end of the last block are skipped, so the triples must
					// come in ascending offset order.
					RandomAccessFile raf = new RandomAccessFile(ili.dbfPath, "rw");
					int lastOff = 0;
					int nodeOffset, nodeLen;
					byte[] buf = new byte[8];
					int rowCnt;
					String add;
					Cursor cursor = null;
					int off;
					StringBuilder sb = new StringBuilder();
					String att0;
					int fid0;
					String sql0;
					// The select list holds only the wanted columns, in name, name2, code, survey
					// order, and the branches below read them by that position; name2 is wanted
					// only together with name, and the survey column is read only together with
					// the code.
					boolean wantName = false, wantName2 = false, wantCode = false, wantSurvey = false;
					
					sb.append("select ");
					if(nameField != null && !nameField.equalsIgnoreCase("")) {
						wantName = true;
						sb.append(String.format("[%s],", nameField));
					}
					if(nameField2 != null && !nameField2.equalsIgnoreCase("") && 
							nameField != null && !nameField.equalsIgnoreCase("")) {
						wantName2 = true;
						sb.append(String.format("[%s],", nameField2));
					}
					if(ili.prefix != null) {
						wantCode = true;
						sb.append(String.format("[%s],", ili.prefix));
					}
					if(ili.idxName != null) {
						wantSurvey = true;
						sb.append(String.format("[%s],", ili.idxName));
					}
					
					sb.deleteCharAt(sb.length() - 1);
					sb.append(String.format(" from [%s] where rowid=", tableName));
					sql0 = sb.toString();
					try {
					
					for(int i = 0; i < cc; i++) {
						nodeOffset = indices[i*3 + 1];// offset
						nodeLen = indices[i*3 + 2];// len
						int skip = nodeOffset - lastOff;
						if(skip > 0) 
							raf.skipBytes(skip);
						if(nodeLen > 0) {
							// A block starts with a 4-byte little-endian row count; each row has
							// an 8-byte id and blob length followed by its 60-byte label, and the
							// blobs come after all rows, which skip2 sums so they can be passed
							// over.
							raf.read(buf, 0, 4);
							rowCnt = Converter.bytesToIntLittleEndian(buf, 0);
							int skip2 = 0;
							String att;
							for(int j = 0; j < rowCnt; j++) {
								raf.read(buf);
								fid0 = Converter.bytesToIntLittleEndian(buf, 0);
								off = Converter.bytesToIntLittleEndian(buf, 4);
								skip2 += off;
								
								att0 = null;
								att = null;
								add = null;
								// Without a name, only the code part, with '@' and the survey
								// value when wanted, goes into add; without a code either, no
								// query runs and the label becomes empty.
								if(!wantName) {
									if(wantCode) {
										if(!wantSurvey) {
											sql = String.format("%s%d", sql0, fid0);
											cursor = database.rawQuery(sql, null);
											cursor.moveToNext();
											add = cursor.getString(0);
											cursor.close();
										} else {
											sql = String.format("%s%d", sql0, fid0);
											cursor = database.rawQuery(sql, null);
											cursor.moveToNext();
											add = cursor.getString(0);
											add += "@" + cursor.getString(1);
											cursor.close();
										}
									}
								} else if(!wantName2) {
									if(!wantCode) {
										sql = String.format("%s%d", sql0, fid0);
										cursor = database.rawQuery(sql, null);
										cursor.moveToNext();
										att = cursor.getString(0);
										cursor.close();										
									} else {
										if(!wantSurvey) {
											sql = String.format("%s%d", sql0, fid0);
											cursor = database.rawQuery(sql, null);
											cursor.moveToNext();
											att = cursor.getString(0);
											add = cursor.getString(1);
											cursor.close();											
										} else {
											sql = String.format("%s%d", sql0, fid0);
											cursor = database.rawQuery(sql, null);
											cursor.moveToNext();
											att = cursor.getString(0);
											add = cursor.getString(1);
											add += "@" + cursor.getString(2);
											cursor.close();											
										}
									}
								} else {
									if(!wantCode) {
										sql = String.format("%s%d", sql0, fid0);
										cursor = database.rawQuery(sql, null);
										cursor.moveToNext();
										att = cursor.getString(0);
										att0 = cursor.getString(1);
										cursor.close();										
									} else {
										if(!wantSurvey) {
											sql = String.format("%s%d", sql0, fid0);
											cursor = database.rawQuery(sql, null);
											cursor.moveToNext();
											att = cursor.getString(0);
											att0 = cursor.getString(1);
											add = cursor.getString(2);
											cursor.close();											
										} else {
											sql = String.format("%s%d", sql0, fid0);
											cursor = database.rawQuery(sql, null);
											cursor.moveToNext();
											att = cursor.getString(0);
											att0 = cursor.getString(1);
											add = cursor.getString(2);
											add += "@" + cursor.getString(3);
											cursor.close();											
										}
									}
								}
								// The label joins name, '$' with name2 and '^' with the code, so
								// A, B, C and survey D give A$B^C@D.
								String tmp = "";
								if(att != null)
									tmp = att;
								if(att0 != null)
									tmp += "$" + att0;
								if(add != null)
									tmp += "^" + add;
								// each label slot holds 60 bytes
								byte[] bb = tmp.getBytes("utf-8");
								int len;
								// Over 60 UTF-8 bytes the text is cut to 20 chars, which is at
								// most 60 bytes when no surrogate pairs occur; the slot is then
								// padded with zero bytes to exactly 60.
								if(bb.length > 60) {
									tmp = tmp.substring(0, 20);
									bb = tmp.getBytes("utf-8");
								}
									
								len = bb.length;
								if(len > 0)
									raf.write(bb);
								bb = new byte[60 - len];
								raf.write(bb);
							}
							// After all label slots the blob bytes are skipped, so lastOff marks
							// the block's end for the next relative skip.
							raf.skipBytes(skip2);
							lastOff = nodeOffset + nodeLen;
						}
					}
					} finally {
						if(cursor != null && !cursor.isClosed())
							cursor.close();
						raf.close();
					}
					// The chosen names are saved in fixed_layer_params in the same 'a' or 'a,b'
					// form.
					if(nameField != null) {
						if(nameField2 == null || nameField2.equalsIgnoreCase("")) {
							sql = String.format("update fixed_layer_params set name_field='%s' where table_name='%s'",
							nameField, tableName);
							li.name2Field = null;
						} else {
							sql = String.format("update fixed_layer_params set name_field='%s,%s' where table_name='%s'",
									nameField, nameField2, tableName);
							li.name2Field = nameField2;
						}
					} else
						sql = String.format("update fixed_layer_params set name_field=null where table_name='%s'",
							tableName);
					database.execSQL(sql);
				}
				
				// Outside an edit batch the database is relinked when autoRelink is on and
				// ShapeDatabase.en is called with the App password, as after every write in this
				// class.
				if(!encrypted) {
					String pwd = App.getInstance().getPassword();
					if(pwd != null) {
						if(autoRelink)
							ShapeDatabase.relink(linkId);
						ShapeDatabase.en(pwd, dbPath);
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
	}

	
	/**
	 * Fills the layer's feature class with the features overlapping extent. Nodes from the tree
	 * that hold ids but no items are loaded first; then each node's items are taken whole when the
	 * node lies inside extent, or tested one by one. Returns null when the cache is closed; an
	 * unknown table throws.
	 */
	IFeatureClass loadFeatures(String tablename, IEnvelope extent) {
		if(layers == null)
			return null;
		
		LayerInfo info = (LayerInfo) layers.get(tablename);
		// A full load leaves nothing for commitFeatures to add.
		info.features.clear();
		// Same reuse rule as queryLayer: an unedited single layer whose full extent fits inside
		// extent is loaded once, and later such calls return it as is.
		if(!info.dirty2 && this.layers.size() == 1 && 
				info.extent.getXMin() >= extent.getXMin() && info.extent.getYMin() >= extent.getYMin() 
				&& info.extent.getXMax() <= extent.getXMax() && info.extent.getYMax() <= extent.getYMax()) {
			if(info.loaded) {
				return info.featureClass;
			}
			info.loaded = true;
		} else
			info.loaded = false;
		info.dirty2 = false;
		// find index node have intersection
		this.currentTable = tablename;
		Vector features = new Vector();
		FeatureQuadTree index = info.index;
		if(info.nodes == null)
			info.nodes = new Vector(4000);
		else
			info.nodes.clear();
		queryBounds2[0] = extent.getXMin();
		queryBounds2[1] = extent.getYMin();
		queryBounds2[2] = extent.getXMax();
		queryBounds2[3] = extent.getYMax();
		index.collectIntersectingNodes(index, queryBounds2, info.nodes);
		Vector nodes = info.nodes;
		int size = nodes.size();
		// collect row ids
		this.featureCache.clear();

		QuadTreeNode tmpNode;
		Vector items;
		int[] rids;
		int len;
		int ccc;

		queryBuffer.setLength(0);
		queryBuffer.append("[");
		queryBuffer.append(tablename);
		queryBuffer.append("]");
		String table = queryBuffer.toString();
		// autoRelink hands the nodes to ShapeDatabase.loadNodes with the name, code and survey
		// field names; otherwise rows are fetched here by rowid.
		if(this.autoRelink) {
			Vector nodes1 = new Vector();
			for(int i = 0; i < size; i++) {
				tmpNode = (QuadTreeNode) nodes.elementAt(i);
				items = tmpNode.items;
				if(items.size() != 0)
					continue;
				rids = tmpNode.getIndices();
				if(rids == null)
					continue;
				len = rids.length;
				if(len == 0)
					continue;
				nodes1.add(tmpNode);
				this.pendingQueue.insert(items);
				pendingCount += rids.length;
			}

			ShapeDatabase.loadNodes(linkId, 
					tablename, info.nameField, info.name2Field, info.prefix,
					info.idxName, nodes1);
		} else {
			for(int i = 0; i < size; i++) {
				tmpNode = (QuadTreeNode) nodes.elementAt(i);
				items = tmpNode.items;
				if(items.size() != 0)
					continue;
				rids = tmpNode.getIndices();
				if(rids == null)
					continue;
				len = rids.length;
				if(len == 0)
					continue;
				for(int j = 0; j < len; j++)
					this.featureCache.put(rids[j], tmpNode);
				this.pendingQueue.insert(items);
				pendingCount += rids.length;
			}

			// query from database
			String sql;
			String[] columns;
			String[] sels = new String[300];
			Enumeration enu = this.featureCache.keys();
			Cursor cursor;
			while(enu.hasMoreElements()) {
				queryBuffer.setLength(0);
				queryBuffer.append("rowid in (");
				ccc = 0;
				while(ccc < 300 && enu.hasMoreElements()) {
					int rid = ((Integer)enu.nextElement()).intValue();
					queryBuffer.append('?');
					sels[ccc] = Integer.toString(rid);
					ccc++;
					queryBuffer.append(",");
				}
				queryBuffer.deleteCharAt(queryBuffer.length() - 1);
				queryBuffer.append(")");
				String[] uu = new String[ccc];
				System.arraycopy(sels, 0, uu, 0, ccc);
				// Without a name field only rowid and shape are fetched, and features get a null
				// name.
				if(info.nameField == null) {					
					sql = queryBuffer.toString();
					columns = new String[] {"rowid", "shape"};
					cursor = database.query(table, columns,
							sql, uu, null, null, null);
					while(cursor.moveToNext()) {
						int rid = cursor.getInt(0);
						QuadTreeNode node = (QuadTreeNode)this.featureCache.get(rid);
						items = node.items;
						byte[] shape = cursor.getBlob(1);
						IFeature feat = new Feature(ShapeDatabase.bytesToGeometry0(shape), null, rid, 0, 0);
						items.addElement(feat);
					}
					cursor.close();
				} else {
					sql = queryBuffer.toString();
					columns = new String[] {"rowid", "shape", info.nameField};
					cursor = database.query(table, columns,
							sql, uu, null, null, null);
					while(cursor.moveToNext()) {
						int rid = cursor.getInt(0);
						QuadTreeNode node = (QuadTreeNode)this.featureCache.get(rid);
						items = node.items;
						byte[] shape = cursor.getBlob(1);
						String name = cursor.getString(2);
						IFeature feat = new Feature(ShapeDatabase.bytesToGeometry0(shape), name, rid, 0, 0);
						items.addElement(feat);
					}
					cursor.close();
				}
			}
		}
		// test intersection and append
		double minX, minY, maxX, maxY;
		IPoint pnt;
		for(int i = 0; i < size; i++) {
			tmpNode = (QuadTreeNode) nodes.elementAt(i);
			items = tmpNode.items;
			if(items == null || items.size() == 0)
				continue;
			// A node wholly inside extent is taken whole without testing its features.
			if(tmpNode.bounds[0] >= extent.getXMin()
					&& tmpNode.bounds[1] >= extent.getYMin()
					&& tmpNode.bounds[2] <= extent.getXMax()
					&& tmpNode.bounds[3] <= extent.getYMax()) {
				features.addAll(tmpNode.items);
				continue;
			}

			ccc = items.size();
			for(int j = 0; j < ccc; j++) {
				IFeature feat = (IFeature) items.elementAt(j);
				IEnvelope bbox = feat.getExtent();
				if(bbox != null) {
					minX = bbox.getXMin();
					minY = bbox.getYMin();
					maxX = bbox.getXMax();
					maxY = bbox.getYMax();
				} else {
					pnt = (IPoint) feat.getShape();
					minX = pnt.getX();
					maxX = minX;
					minY = pnt.getY();
					maxY = minY;
				}
				// Strict comparisons leave out features that only touch the extent, including a
				// point exactly on its edge.
				if(maxX > extent.getXMin() && minX < extent.getXMax()
						&& maxY > extent.getYMin() && minY < extent.getYMax())
					features.addElement(feat);
			}
		}
		info.featureClass.setFeatures(features);
		// return feature class
		return info.featureClass;
	}

	
	/**
	 * Reads every field of the row whose rowid is the feature's oid as strings and stores them as
	 * the feature's values; a missing row leaves the values unchanged.
	 */
	void loadFeatureValues(String tablename, IFeature feature) {
		LayerInfo info = (LayerInfo) this.layers.get(tablename);
		String[] columns = info.fieldNames;
		String sql = String.format("rowid=%d", feature.getOid());
		Cursor cursor = database.query(String.format("[%s]", tablename), 
				columns, sql, null, null, null, null);
		if(cursor.moveToNext()) {
			String[] vals = new String[columns.length];
			for(int i = 0; i < columns.length; i++) {
				vals[i] = cursor.getString(i);
			}
			feature.setValues(vals);
		}
		cursor.close();
	}

	
	/**
	 * Writes the root's own id list, then inserts a row for each of its four children, which must
	 * all exist. A child whose items are null gets no data column. The node table comes from
	 * currentTable, so that must name the layer first.
	 */
	void saveIndex(QuadTreeNode rootNode) {
		updateNodeData(rootNode);
		String table = String.format("[idx_%s_node]", this.currentTable);
		QuadTreeNode child;
		IFeature ft;
		int cnt, rowid;
		ContentValues cv;
		
		child = rootNode.lowerLeft;
		cv = new ContentValues();
		if(child.items != null) {
			cnt = child.items.size();
			byte[] data = new byte[cnt*4];
			for(int i = 0; i < cnt; i++) {
				ft = (IFeature) child.items.elementAt(i);
				rowid = ft.getOid();
				// Ids are written 4 bytes each through putIntBigEndian, low byte first.
				ShapeCache.putIntBigEndian(rowid, data, i*4);
			}
			cv.put("data", data);
		}
		cv.put("id", child.nodeIndex);
		cv.put("xmin", child.bounds[0]);
		cv.put("ymin", child.bounds[1]);
		cv.put("xmax", child.bounds[2]);
		cv.put("ymax", child.bounds[3]);
		database.insert(table, null, cv);
		
		child = rootNode.upperLeft;
		cv = new ContentValues();
		if(child.items != null) {
			cnt = child.items.size();
			byte[] data = new byte[cnt*4];
			for(int i = 0; i < cnt; i++) {
				ft = (IFeature) child.items.elementAt(i);
				rowid = ft.getOid();
				ShapeCache.putIntBigEndian(rowid, data, i*4);
			}
			cv.put("data", data);
		}
		cv.put("id", child.nodeIndex);
		cv.put("xmin", child.bounds[0]);
		cv.put("ymin", child.bounds[1]);
		cv.put("xmax", child.bounds[2]);
		cv.put("ymax", child.bounds[3]);
		database.insert(table, null, cv);
		
		child = rootNode.upperRight;
		cv = new ContentValues();
		if(child.items != null) {
			cnt = child.items.size();
			byte[] data = new byte[cnt*4];
			for(int i = 0; i < cnt; i++) {
				ft = (IFeature) child.items.elementAt(i);
				rowid = ft.getOid();
				ShapeCache.putIntBigEndian(rowid, data, i*4);
			}
			cv.put("data", data);
		}
		cv.put("id", child.nodeIndex);
		cv.put("xmin", child.bounds[0]);
		cv.put("ymin", child.bounds[1]);
		cv.put("xmax", child.bounds[2]);
		cv.put("ymax", child.bounds[3]);
		database.insert(table, null, cv);
		
		child = rootNode.lowerRight;
		cv = new ContentValues();
		if(child.items != null) {
			cnt = child.items.size();
			byte[] data = new byte[cnt*4];
			for(int i = 0; i < cnt; i++) {
				ft = (IFeature) child.items.elementAt(i);
				rowid = ft.getOid();
				ShapeCache.putIntBigEndian(rowid, data, i*4);
			}
			cv.put("data", data);
		}
		cv.put("id", child.nodeIndex);
		cv.put("xmin", child.bounds[0]);
		cv.put("ymin", child.bounds[1]);
		cv.put("xmax", child.bounds[2]);
		cv.put("ymax", child.bounds[3]);
		database.insert(table, null, cv);
	}

	
	/**
	 * Rebuilds the node's id list from its current items and stores it both in the node and in the
	 * data column of its row in idx_<currentTable>_node; a node with no items gets an empty blob.
	 * currentTable must already name the layer.
	 */
	void updateNodeData(QuadTreeNode node) {
		node.setIndices((int[])null);
		int size = node.items.size();
		int[] indices = new int[size];
		byte[] buffer = new byte[size << 2];
		for(int i = 0; i < size; i++) {
			IFeature ft = (IFeature)node.items.elementAt(i);
			indices[i] = ft.getOid();
			ShapeCache.putIntBigEndian(indices[i], buffer, i<<2);
		}
		node.setIndices(indices);
		ContentValues cv = new ContentValues();
		cv.put("data", buffer);
		database.update(String.format("[idx_%s_node]", this.currentTable), 
				cv, String.format("id = %d", node.nodeIndex), null);		
	}

	
	/**
	 * Despite its name this writes the low byte first: 0x01020304 at offset 0 gives 04 03 02 01,
	 * the order fixLayer reads back with bytesToIntLittleEndian.
	 */
	final private static void putIntBigEndian(int value, byte[] buffer,
			int offset) {
		int i = 3;
		while (i >= 0) {
			buffer[3 - i + offset] = (byte) (value >> 24 - (i << 3));
			i--;
		}
	}

    private Vector entries = new Vector();

    /**
     * Returns the first loaded feature of the layer under screen position (x, y), or null. Only
     * features already in the feature class are tested; the switch picks the test by the class's
     * shape type.
     */
    IFeature selectFeatureAt(String layerName, IDisplayTransformation transformation, int x, int y, int tolerance) {
        IFeature feature = null;
        LayerInfo layer;
        if ((layer = (LayerInfo)layers.get(layerName)) != null && layer.featureClass != null && layer.featureClass.getFeatureCount() > 0) {
            IFeatureClass featureClass = layer.featureClass;
            Point point = new Point(x, y);
            IPoint targetMapPoint = new Point();
            // Half the tolerance: tolerance 10 gives 5 pixels each way, so a point drawn at
            // (100,200) is hit for 95<x<105 and 195<y<205, edges excluded.
            int interLap = tolerance / 2;
            switch (layer.featureClass.getShapeType()) {
                case 1:
                    for (int ii = 0; ii < featureClass.getFeatureCount(); ++ii) {
                        IFeature candidate;
                        IGeometry shape;
                        if ((shape = (candidate = featureClass.getFeature(ii)).getShape()) instanceof IMultiPoint) {
                            // a multipoint is hit when one of its points touches the screen point
                            IFeature multiFeature = featureClass.getFeature(ii);
                            boolean isFind = false;
                            Point screenPoint = new Point();
                            MultiPoint curGeometry = (MultiPoint)multiFeature.getShape();
                            for (int j = 0; j < curGeometry.getNumGeometries(); ++j) {
                                transformation.fromMapPoint((IPoint)curGeometry.getGeometry(j), screenPoint);
                                if (screenPoint.touches(point)) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (isFind) {
                                feature = candidate;
                                break;
                            }
                        }
                        else {
                            // a single point is hit when the screen point lies inside the tolerance box around it
                            transformation.fromMapPoint((IPoint)shape, targetMapPoint);
                            int mapX = (int)targetMapPoint.getX();
                            int mapY = (int)targetMapPoint.getY();
                            if (mapX - interLap < x && x < mapX + interLap && mapY - interLap < y && y < mapY + interLap) {
                                feature = candidate;
                                break;
                            }
                        }
                    }
                    break;
                // Line features are projected point by point into screen space, and the resulting
                // LineString is tested with touches against the tapped point.
                case 3:
                    for (int j2 = 0; j2 < featureClass.getFeatureCount(); ++j2) {
                        IFeature candidate;
                        IGeometry shape;
                        if ((shape = (candidate = featureClass.getFeature(j2)).getShape()) instanceof IMultiLineString) {
                            // a multiline is hit when one of its lines, in screen coordinates, touches the point
                            IFeature multiFeature = featureClass.getFeature(j2);
                            boolean isFind = false;
                            MultiLineString curGeometry3 = (MultiLineString)multiFeature.getShape();
                            for (int ii = 0; ii < curGeometry3.getNumGeometries(); ++ii) {
                                ILineString line = (ILineString)curGeometry3.getGeometry(ii);
                                IPoint[] points = new IPoint[line.getNumPoints()];
                                for (int n = 0; n < points.length; ++n) {
                                    points[n] = new Point();
                                    transformation.fromMapPoint(line.getPoint(n), points[n]);
                                }
                                ISpatialRelation relation = (ISpatialRelation)new LineString(points, points.length, null);
                                if (relation.touches(point)) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (isFind) {
                                feature = candidate;
                                break;
                            }
                        }
                        else {
                            ILineString line = (ILineString)shape;
                            IPoint[] points = new IPoint[line.getNumPoints()];
                            for (int ii = 0; ii < points.length; ++ii) {
                                points[ii] = new Point();
                                transformation.fromMapPoint(line.getPoint(ii), points[ii]);
                            }
                            ISpatialRelation relation = (ISpatialRelation)new LineString(points, points.length, null);
                            if (relation.touches(point)) {
                                feature = candidate;
                                break;
                            }
                        }
                    }
                    break;
                // Polygons are tested in map space: the tapped point is converted with toMapPoint
                // and checked with contains.
                case 5:
                    for (int j2 = 0; j2 < featureClass.getFeatureCount(); ++j2) {
                        IFeature candidate;
                        IGeometry shape;
                        if ((shape = (candidate = featureClass.getFeature(j2)).getShape()) instanceof MultiPolygon) {
                            // a multipolygon is hit when one of its polygons contains the point in map coordinates
                            IFeature multiFeature = featureClass.getFeature(j2);
                            boolean isFind = false;
                            Point targetPoint = new Point();
                            MultiPolygon curGeometry2 = (MultiPolygon)multiFeature.getShape();
                            for (int ii = 0; ii < curGeometry2.getNumGeometries(); ++ii) {
                                Polygon poly = (Polygon)curGeometry2.getGeometry(ii);
                                transformation.toMapPoint(point, targetPoint);
                                if (poly.contains(targetPoint)) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (isFind) {
                                feature = candidate;
                                break;
                            }
                        }
                        else {
                            Polygon poly = (Polygon)shape;
                            transformation.toMapPoint(point, targetMapPoint);
                            if (poly.contains((IGeometry)targetMapPoint)) {
                                feature = candidate;
                                break;
                            }
                        }
                    }
                    break;
                case 8:
                    for (int j2 = 0; j2 < featureClass.getFeatureCount(); ++j2) {
                        IFeature candidate;
                        // Each point of the multipoint is projected to the screen and tested with
                        // touches against the tapped point.
                        MultiPoint curGeometry5 = (MultiPoint)(candidate = featureClass.getFeature(j2)).getShape();
                        for (int ii = 0; ii < curGeometry5.getNumGeometries(); ++ii) {
                            transformation.fromMapPoint((IPoint)curGeometry5.getGeometry(ii), targetMapPoint);
                            if (((ISpatialRelation)targetMapPoint).touches(point)) {
                                feature = candidate;
                                break;
                            }
                        }
                    }
                    break;
                // Any polygon of a multipolygon that contains the tapped map point selects the
                // feature; the check after the inner loop ends the search.
                case 10:
                    for (int j2 = 0; j2 < featureClass.getFeatureCount(); ++j2) {
                        IFeature candidate;
                        MultiPolygon temp = (MultiPolygon)(candidate = featureClass.getFeature(j2)).getShape();
                        for (int ii = 0; ii < temp.getNumGeometries(); ++ii) {
                            Polygon temp2 = (Polygon)temp.getGeometry(ii);
                            transformation.toMapPoint(point, targetMapPoint);
                            if (temp2.contains((IGeometry)targetMapPoint)) {
                                feature = candidate;
                                break;
                            }
                        }
                        if (feature != null) {
                            break;
                        }
                    }
                    break;
                case 12:
                    for (int j2 = 0; j2 < featureClass.getFeatureCount(); ++j2) {
                        IFeature candidate;
                        MultiLineString curGeometry6 = (MultiLineString)(candidate = featureClass.getFeature(j2)).getShape();
                        for (int ii = 0; ii < curGeometry6.getNumGeometries(); ++ii) {
                            ILineString line = (ILineString)curGeometry6.getGeometry(ii);
                            IPoint[] points = new IPoint[line.getNumPoints()];
                            for (int n = 0; n < points.length; ++n) {
                                points[n] = new Point();
                                transformation.fromMapPoint(line.getPoint(n), points[n]);
                            }
                            ISpatialRelation relation = (ISpatialRelation)new LineString(points, points.length, null);
                            if (relation.touches(point)) {
                                feature = candidate;
                                break;
                            }
                        }
                        if (feature != null) {
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
            return feature;
        }
        return null;
    }

    /**
     * Hex MD5 of the string's default-charset bytes, each byte as two lowercase digits; the 16
     * characters from index 8 to 23 are returned.
     */
    private static String md5Key(String s) {
        String md5Id = "";
        try {
            MessageDigest digestFun = MessageDigest.getInstance("MD5");
            digestFun.update(s.getBytes());
            byte[] bytes = digestFun.digest();
            StringBuffer sbDes = new StringBuffer("");
            for (int n = 0; n < bytes.length; n++) {
                int v = bytes[n];
                if (v < 0) v += 256;
                if (v < 16) sbDes.append("0");
                sbDes.append(Integer.toHexString(v));
            }
            md5Id = sbDes.toString();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return md5Id.substring(8, 24);
    }

    /**
     * Inserts a feature and, with undo on, logs it as change type 0 with a full clone. When the
     * layer has an alias the last value is first replaced by a 16-character key made from a random
     * UUID; applyPendingEdits checks for that length later.
     */
    IFeature insertFeature(String tableName, IGeometry shape, String[] values) {
        LayerInfo layerData;
        if (this.undoEnabled && values != null && values.length > 0 && (layerData = (LayerInfo)this.layers.get(tableName)).alias != null) {
            final String aliasB = UUID.randomUUID().toString();
            final String md5IdStr = md5Key(aliasB);
            values[values.length - 1] = md5IdStr;
        }
        IFeature feature = this.insertFeature2(tableName, shape, values);
        if (this.undoEnabled && feature != null) {
            this.editLog.addChange(0, tableName, null, feature.clone(true, true));
        }
        return feature;
    }

    /**
     * Despite its name this removes the feature. With undo on, values are loaded first so the
     * logged clone of type 1 can restore the attributes on undo. Returns whether a feature was
     * removed.
     */
    boolean saveFeature(String tableName, IFeature feature) {
        if (this.undoEnabled && feature.getValues() == null) {
            this.loadFeatureValues(tableName, feature);
        }
        IFeature removed = this.removeFeature(tableName, feature);
        if (this.undoEnabled && removed != null) {
            this.editLog.addChange(1, tableName, feature.clone(true, true), null);
        }
        return removed != null;
    }

    /**
     * Removes the rows matching whereClause from the quadtree, then nulls their shapes, all in one
     * transaction under the App semaphore; the rows stay in the table until rebuildIndex deletes
     * shapeless rows. Returns the number of matched rows, or 0 for a null clause or no match.
     */
    int deleteFeatures(String tableName, String whereClause) {
        if (whereClause != null) {
            try {
                App.getInstance().semp.acquire();
            } catch (InterruptedException e1) {
				e1.printStackTrace();
			}
            this.database.beginTransaction();
            this.currentTable = tableName;
            String sql = String.format("select rowid,xmin,ymin,xmax,ymax from [%s] where %s", tableName, whereClause);
            Cursor cursor = this.database.rawQuery(sql, null);
            Vector<RecordBounds> att = new Vector<RecordBounds>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    RecordBounds info = new RecordBounds();
                    info.id = cursor.getInt(0);
                    info.bounds[0] = cursor.getDouble(1);
                    info.bounds[1] = cursor.getDouble(2);
                    info.bounds[2] = cursor.getDouble(3);
                    info.bounds[3] = cursor.getDouble(4);
                    att.addElement(info);
                }
            }
            cursor.close();
            int size = att.size();
            if (size == 0) {
                // No match releases the semaphore and ends the transaction without marking it
                // successful, so nothing is committed.
                App.getInstance().semp.release();
                this.database.endTransaction();
                return 0;
            }
            LayerInfo layerData = (LayerInfo)this.layers.get(tableName);
            layerData.dirty2 = true;
            boolean found;
            // Each row is removed from the first intersecting node that lists it: from the stored
            // id list when the node's items are not loaded, or from the items and the feature
            // class when they are.
            for (int ii = 0; ii < size; ++ii) {
                int rowId = ((RecordBounds)att.elementAt(ii)).id;
                found = false;
                Vector nodes = new Vector();
                layerData.index.collectIntersectingNodes(layerData.index, ((RecordBounds)att.elementAt(ii)).bounds, nodes);
                int nodesSize = nodes.size();
                if (nodesSize > 0) {
                    for (int k = 0; k < nodesSize; ++k) {
                        QuadTreeNode node = (QuadTreeNode)nodes.elementAt(k);
                        if (node.items.size() <= 0) {
                            // node keeps only row ids: drop the id and store the shortened list
                            int[] indexs;
                            if ((indexs = node.getIndices()) == null) {
                                continue;
                            }
                            int size2 = indexs.length;
                            for (int n = 0; n < size2; ++n) {
                                if (indexs[n] == rowId) {
                                    found = true;
                                    // The id list is rebuilt without the match and written as the
                                    // node's blob: ids [4,7,9] without 7 become [4,9].
                                    int[] newIndexs = new int[size2 - 1];
                                    byte[] bData = new byte[newIndexs.length << 2];
                                    int idx = 0;
                                    for (int j = 0; j < n; ++j) {
                                        newIndexs[idx] = indexs[j];
                                        putIntBigEndian(newIndexs[idx], bData, idx << 2);
                                        ++idx;
                                    }
                                    for (int j = n + 1; j < size2; ++j) {
                                        newIndexs[idx] = indexs[j];
                                        putIntBigEndian(newIndexs[idx], bData, idx << 2);
                                        ++idx;
                                    }
                                    node.setIndices(newIndexs);
                                    ContentValues values;
                                    (values = new ContentValues()).put("data", bData);
                                    this.database.update(String.format("[idx_%s_node]", tableName), values, String.format("id = %d", node.nodeIndex), null);
                                    break;
                                }
                            }
                        }
                        else {
                            for (int n = 0; n < node.items.size(); ++n) {
                                IFeature feature;
                                if ((feature = (IFeature)node.items.elementAt(n)).getOid() == rowId) {
                                    found = true;
                                    node.items.remove(n);
                                    layerData.featureClass.remove(feature);
                                    this.updateNodeData(node);
                                    break;
                                }
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                }
            }
            // Shapes are nulled instead of deleting the rows, in the same transaction as the node
            // updates.
            String sql2 = String.format("update [%s] set shape=null where %s", tableName, whereClause);
            this.database.execSQL(sql2);
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
            final int deletedCnt = att.size();
            if (!this.encrypted) {
                final String password = App.getInstance().getPassword();
                if (password != null) {
                    if (this.autoRelink) {
                        ShapeDatabase.relink(this.linkId);
                    }
                    ShapeDatabase.en(password, this.dbPath);
                }
            }
            App.getInstance().semp.release();
            return deletedCnt;
        }
        return 0;
    }

    /**
     * Sets one field of one row. If the tree holds the feature in memory, its name, second name
     * and value change too, loading values first when missing. Returns false only for a null table
     * or field name, or a field the layer lacks.
     */
    boolean updateFieldValue(String tableName, int oid, String fieldName, String newValue) {
        if (tableName != null && fieldName != null) {
            LayerInfo layerData = (LayerInfo)this.layers.get(tableName);
            final int fi;
            if ((fi = layerData.featureClass.findField(fieldName)) < 0) {
                return false;
            }
            final QuadTreeNode curNode;
            if ((curNode = layerData.index.findNodeByOid(oid)) != null) {
                // getFeatureIndex gives the position found by the findNodeByOid call just made, so
                // the two calls must stay together.
                IFeature row = (IFeature)curNode.items.get(layerData.index.getFeatureIndex());
                if (layerData.nameField != null && layerData.nameField.equalsIgnoreCase(fieldName)) {
                    row.setName(newValue);
                }
                if (layerData.name2Field != null && layerData.name2Field.equalsIgnoreCase(fieldName)) {
                    row.setName2(newValue);
                }
                if (row.getValues() == null) {
                    this.loadFeatureValues(tableName, row);
                }
                row.setValue(fi, newValue);
            }
            ContentValues values = new ContentValues();
            // Layers with a _uuid field also get a new _timestamp on every update.
            if (layerData.dirty) {
                values.put("_timestamp", System.currentTimeMillis());
            }
            values.put(fieldName, newValue);
            this.database.update(String.format("[%s]", tableName), values, String.format("rowid=%d", oid), null);
            if (!this.encrypted) {
                final String password = App.getInstance().getPassword();
                if (password != null) {
                    if (this.autoRelink) {
                        ShapeDatabase.relink(this.linkId);
                    }
                    ShapeDatabase.en(password, this.dbPath);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Writes a changed feature back. The return value reports whether a name field's stored value
     * differed from the feature's name, not success; every failure also returns false, releasing
     * the semaphore first.
     */
    boolean updateFeatureRow(String tableName, IFeature feature, IEnvelope oldAABB, boolean updateShape, boolean updateAtt) {
        if (tableName != null && feature != null && (updateShape || updateAtt)) {
            try {
                App.getInstance().semp.acquire();
            } catch (InterruptedException e1) {
				e1.printStackTrace();
			}
            LayerInfo layerData = (LayerInfo)this.layers.get(tableName);
            this.currentTable = tableName;
            boolean nameChanged = false;
            ContentValues values = new ContentValues();
            layerData.dirty2 = true;
            if (layerData.dirty) {
                values.put("_timestamp", System.currentTimeMillis());
            }
            if (updateAtt) {
                // the result tells whether a label field value differs from the feature's name
                int ni = layerData.featureClass.findField(layerData.nameField);
                // A null name is replaced by an empty string before comparing; the comparison
                // ignores case, and the name is then copied from the values when they exist.
                if (feature.getName() == null) {
                    feature.setName("");
                }
                if (ni >= 0 && !feature.getName().equalsIgnoreCase(feature.getValue(ni))) {
                    nameChanged = true;
                }
                if (ni >= 0 && feature.getValues() != null) {
                    feature.setName(feature.getValues()[ni]);
                }
                int ni2 = layerData.featureClass.findField(layerData.name2Field);
                if (feature.getName2() == null) {
                    feature.setName2("");
                }
                if (ni2 >= 0 && !feature.getName2().equalsIgnoreCase(feature.getValue(ni2))) {
                    nameChanged = true;
                }
                if (ni2 >= 0 && feature.getValues() != null) {
                    feature.setName2(feature.getValues()[ni2]);
                }
                String[] attValues = feature.getValues();
                String[] fields = layerData.featureClass.getFields();
                for (int j = 0; j < fields.length; ++j) {
                    // Numeric fields must match the pattern: '12', '-3.5', '.5' and the empty
                    // string pass, while '12.' and '1e5' fail. A failure returns false before
                    // anything is written.
                    if (layerData.featureClass.getField(j).type == 'N' && !attValues[j].matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$")) {
                        App.getInstance().semp.release();
                        return false;
                    }
                    values.put(fields[j], attValues[j]);
                }
            }
            if (updateShape) {
                // Single and multi codes share a family (1 with 8, 3 with 12, 5 with 10), and the
                // family must equal the folded type of the layer.
                switch (feature.getShape().getGeometryType()) {
                    case 1:
                    case 8:
                        if (layerData.featureClass.getShapeType() != 1) {
                            App.getInstance().semp.release();
                            return false;
                        }
                        break;
                    case 3:
                    case 12:
                        if (layerData.featureClass.getShapeType() != 3) {
                            App.getInstance().semp.release();
                            return false;
                        }
                        break;
                    case 5:
                    case 10:
                        if (layerData.featureClass.getShapeType() != 5) {
                            App.getInstance().semp.release();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                feature.getShape().recalcEnvelope();
                // The envelope is recomputed first so the bounds check and the new node placement
                // use the moved shape.
                if (!layerData.index.isFeatureWithinBounds(feature)) {
                    App.getInstance().semp.release();
                    return false;
                }
                QuadTreeNode node;
                // The old node is found by the box the feature had before the edit; removal tries
                // the same object first, then an oid match.
                if ((node = layerData.index.findNodeByOidInEnvelope(oldAABB, feature.getOid())) == null) {
                    App.getInstance().semp.release();
                    return false;
                }
                if (!node.items.remove(feature)) {
                    boolean found = false;
                    for (int m = 0, n = node.items.size(); m < n; ++m) {
                        if (((IFeature)node.items.get(m)).getOid() == feature.getOid()) {
                            found = true;
                            node.items.remove(m);
                            layerData.featureClass.remove(feature);
                            break;
                        }
                    }
                    if (!found) {
                        App.getInstance().semp.release();
                        return false;
                    }
                }
                // The old node's id list is rewritten before the feature goes into its new node.
                this.updateNodeData(node);
                if (!layerData.index.insertFeature(layerData.index, feature)) {
                    App.getInstance().semp.release();
                    return false;
                }
                double xmin = 0.0;
                double ymin = 0.0;
                double xmax = 0.0;
                double ymax = 0.0;
                IPoint point;
                IEnvelope box;
                if ((box = feature.getShape().getEnvelope()) != null) {
                    xmin = box.getXMin();
                    ymin = box.getYMin();
                    xmax = box.getXMax();
                    ymax = box.getYMax();
                }
                else {
                    // A shape with no envelope is taken as a point whose box is that point.
                    xmin = (xmax = (point = (IPoint)feature.getShape()).getX());
                    ymax = (ymin = point.getY());
                }
                values.put("xmin", xmin);
                values.put("ymin", ymin);
                values.put("xmax", xmax);
                values.put("ymax", ymax);
                values.put("shape", this.encodeGeometry(feature.getShape()));
            }
            this.database.update(String.format("[%s]", tableName), values, String.format("rowid=%d", feature.getOid()), null);
            if (!this.encrypted) {
                final String password = App.getInstance().getPassword();
                if (password != null) {
                    if (this.autoRelink) {
                        ShapeDatabase.relink(this.linkId);
                    }
                    ShapeDatabase.en(password, this.dbPath);
                }
            }
            App.getInstance().semp.release();
            return nameChanged;
        }
        return false;
    }

    /**
     * Rebuilds the index over the stored extent, which also deletes rows whose shape is null.
     */
    void clearTable(String tableName) {
        this.rebuildIndex(tableName, (IEnvelope)null);
    }

	
	// Drops rows without geometry, optionally stores a new layer extent and
	// rebuilds the layer's quadtree index table.
	void rebuildIndex(String tableName, IEnvelope extent) {
		// Holds the App semaphore for the whole rebuild, so a caller holding it must release it
		// first, as appendFeatures does.
		try {
			App.getInstance().semp.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		database.execSQL(String.format("delete from [%s] where shape is null", tableName));
		LayerInfo layer = (LayerInfo)layers.get(tableName);
		String sql;
		if (extent != null) {
			// Locale.ROOT keeps '.' as the decimal point in the SQL text whatever the device
			// locale.
			sql = String.format(java.util.Locale.ROOT, "update layer_params set xmin=%f,ymin=%f,xmax=%f,ymax=%f where table_name=?",
					extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax());
			database.execSQL(sql, new Object[] { layer.tableName });
			// The new extent also replaces the in-memory one; Envelope takes xmin, xmax, ymin,
			// ymax.
			layer.extent = new Envelope(extent.getXMin(), extent.getXMax(), extent.getYMin(), extent.getYMax());
		}
		double[] da = new double[4];
		da[0] = layer.extent.getXMin();
		da[1] = layer.extent.getYMin();
		da[2] = layer.extent.getXMax();
		da[3] = layer.extent.getYMax();
		// Every row's box is inserted into a fresh tree spanning the layer extent.
		EntryQuadTree quadTree = new EntryQuadTree(da);
		sql = String.format("select rowid,xmin,ymin,xmax,ymax from [%s]", tableName);
		Cursor c = database.rawQuery(sql, null);
		while (c.moveToNext()) {
			quadTree.insertEntry(quadTree, c.getInt(0), c.getFloat(1),
					c.getFloat(2), c.getFloat(3), c.getFloat(4));
		}
		c.close();
		Vector nodes = new Vector();
		quadTree.collectAllNodes(quadTree, nodes);
		String nodeTableName = String.format("[idx_%s_node]", tableName);
		sql = String.format("delete from %s", nodeTableName);
		// Old node rows are deleted and all new ones inserted in one transaction; an empty node
		// gets a null data column.
		database.beginTransaction();
		database.execSQL(sql);
		byte[] data;
		for (int i = 0, size = nodes.size(); i < size; i++) {
			DoubleQuadTreeNode node = (DoubleQuadTreeNode)nodes.elementAt(i);
			int entrySize = node.items.size();
			data = null;
			if (entrySize > 0) {
				data = new byte[entrySize << 2];
				int offset = 0;
				for (int j = 0; j < entrySize; j++) {
					DoubleQuadTreeNode.BoundsEntry entry = (DoubleQuadTreeNode.BoundsEntry)node.items.elementAt(j);
					// Ids are written low byte first.
					putIntBigEndian(entry.index, data, offset);
					offset += 4;
				}
			}
			ContentValues values = new ContentValues();
			values.put("id", node.nodeIndex);
			values.put("xmin", (float)node.bounds[0]);
			values.put("ymin", (float)node.bounds[1]);
			values.put("xmax", (float)node.bounds[2]);
			values.put("ymax", (float)node.bounds[3]);
			values.put("data", data);
			database.insert(nodeTableName, null, values);
		}
		database.setTransactionSuccessful();
		database.endTransaction();
		String password;
		if (!encrypted) {
			password = App.getInstance().getPassword();
			if (password != null) {
				if (autoRelink) {
					ShapeDatabase.relink(linkId);
				}
				ShapeDatabase.en(password, dbPath);
			}
		}
		// The in-memory tree is replaced by one read back from the table, so any features loaded
		// before must be loaded again.
		layer.index = null;
		loadIndexNodes(tableName);
		App.getInstance().semp.release();
	}

	
	// Rebuilds the stored DBF header of a layer from its field layout.
	boolean updateDbfHeader(String tableName) {
		// Builds the header blob from layer_table_layout and stores it in layer_params.dbf_header;
		// returns whether a row was updated, and false on any exception.
		LayerInfo layer = (LayerInfo)layers.get(tableName);
		if (layer.charset == null || layer.charset.equalsIgnoreCase("")) {
			layer.charset = "GBK";
		}
		int size = layer.featureClass.getFields().length;
		int actualIndex;
		String[] names = new String[size];
		int[] lengths = new int[size];
		int[] digits = new int[size];
		char[] types = new char[size];
		String sql = "select column_name,data_type,length,decimals from layer_table_layout where table_name=?";
		Cursor c = database.rawQuery(sql, new String[] { tableName });
		// Layout rows are placed by findField, so the arrays follow the feature class's field
		// order whatever order the rows come in; the table needs exactly that many layout rows.
		for (int i = 0; i < size; i++) {
			c.moveToNext();
			actualIndex = layer.featureClass.findField(c.getString(0));
			names[actualIndex] = c.getString(0);
			types[actualIndex] = c.getString(1).charAt(0);
			lengths[actualIndex] = c.getInt(2);
			digits[actualIndex] = c.getInt(3);
		}
		c.close();
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			short nRecordSize = 0;
			for (int i = 0; i < names.length; i++) {
				nRecordSize += lengths[i];
			}
			// The record size is the sum of field lengths plus one, the leading deletion flag byte
			// of each dBASE record; fields of 10 and 20 bytes give 31.
			nRecordSize++;
			// shortToBytesWithFlag writes the low byte first, so 31 becomes 1F 00.
			baos.write(shortToBytesWithFlag(nRecordSize, false));
			byte[] b = new byte[20];
			baos.write(b);
			b = new byte[15];
			// Each field descriptor is 32 bytes: the GBK name padded to 11, the type, 4 zero
			// bytes, the length, then the decimal count and 14 zeros for N fields or 15 zeros
			// otherwise. Names must fit in 11 bytes, and lengths are written as one byte.
			for (int i = 0; i < names.length; i++) {
				byte[] names_b = names[i].getBytes("GBK");
				baos.write(names_b);
				baos.write(b, 0, 11 - names_b.length);
				baos.write(types[i]);
				baos.write(b, 0, 4);
				baos.write(lengths[i]);
				if (types[i] == 'N') {
					baos.write(digits[i]);
					baos.write(b, 0, 14);
				}
				else {
					baos.write(b, 0, 15);
				}
			}
			// 0x0D ends the descriptors; exportShapefile counts on the trailing space when it
			// computes the header length.
			baos.write(13);
			baos.write(32);
			byte[] bytes = baos.toByteArray();
			ContentValues values = new ContentValues();
			values.put("dbf_header", bytes);
			int i = database.update("layer_params", values, "table_name=?", new String[] { tableName });
			String password;
			if (!encrypted) {
				password = App.getInstance().getPassword();
				if (password != null) {
					if (autoRelink) {
						ShapeDatabase.relink(linkId);
					}
					ShapeDatabase.en(password, dbPath);
				}
			}
			if (i > 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	
	// Writes a layer, or the given features, to .shp, .shx and .dbf files.
	boolean exportShapefile(String tableName, String path, String name, IFeature[] features, boolean force) {
		// Holds the App semaphore from here on; every return path after this releases it.
		try {
			App.getInstance().semp.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// A path without a trailing separator gets one, so 'out' and 'out/' write the same files.
		if (path.charAt(path.length() - 1) != File.separatorChar) {
			path += File.separatorChar;
		}
		LayerInfo layer = (LayerInfo)layers.get(tableName);
		if (layer.charset == null || layer.charset.equalsIgnoreCase("")) {
			layer.charset = "GBK";
		}
		int size = layer.featureClass.getFields().length;
		char[] types = new char[size];
		int[] fieldSizes = new int[size];
		String sql = "select column_name,data_type,length from layer_table_layout where table_name=?";
		Cursor c = database.rawQuery(sql, new String[] { tableName });
		int actualIndex;
		// Types and sizes are put in feature class order by findField, as in updateDbfHeader.
		for (int i = 0; i < size; i++) {
			c.moveToNext();
			actualIndex = layer.featureClass.findField(c.getString(0));
			types[actualIndex] = c.getString(1).charAt(0);
			fieldSizes[actualIndex] = c.getInt(2);
		}
		c.close();
		int recordCount;
		// The record count is needed up front for the .shx length and the .dbf header; for a table
		// export it counts rows that have a shape.
		if (features == null) {
			sql = String.format("select count(*) as num from [%s] where shape is not null", tableName);
			c = database.rawQuery(sql, null);
			c.moveToNext();
			recordCount = c.getInt(0);
			c.close();
		}
		else {
			recordCount = features.length;
		}
		sql = "select dbf_header from layer_params where table_name=?";
		c = database.rawQuery(sql, new String[] { tableName });
		c.moveToNext();
		byte[] header = c.getBlob(0);
		c.close();
		short recordSize = Converter.bytesToShortLittleEndian(header, 0);
		short actualRecordSize = 0;
		for (int i = 0; i < fieldSizes.length; i++) {
			actualRecordSize += fieldSizes[i];
		}
		// lengthDelta is the stored record size minus the field total, normally 1. When the stored
		// header lacks that extra byte, the table's header is rebuilt and the in-memory copy gets
		// the size plus one.
		int lengthDelta = recordSize - actualRecordSize;
		if (lengthDelta == 0) {
			lengthDelta = 1;
			updateDbfHeader(tableName);
			recordSize++;
			// Despite its name shortToBigEndianBytes writes the low byte first, matching the
			// little-endian read above.
			byte[] old = shortToBigEndianBytes(recordSize);
			header[0] = old[0];
			header[1] = old[1];
		}
		try {
			File shp, shx, dbf;
			shp = new File(path + name + ".shp");
			shx = new File(path + name + ".shx");
			dbf = new File(path + name + ".dbf");
			if (shp.exists()) {
				shp.delete();
			}
			if (shx.exists()) {
				shx.delete();
			}
			if (dbf.exists()) {
				dbf.delete();
			}
			BufferedOutputStream bosShp = new BufferedOutputStream(new FileOutputStream(shp));
			BufferedOutputStream bosShx = new BufferedOutputStream(new FileOutputStream(shx));
			BufferedOutputStream bosDbf = new BufferedOutputStream(new FileOutputStream(dbf));
			// Shapefile main header, 100 bytes in both .shp and .shx: file code 9994 big-endian,
			// 20 unused bytes, file length in 16-bit words big-endian, then version 1000, shape
			// type and bounding box little-endian, and 32 zero bytes for the Z and M ranges.
			byte[] b = intToBigEndianBytes(9994);
			bosShp.write(b);
			bosShx.write(b);
			b = new byte[20];
			bosShp.write(b);
			bosShx.write(b);
			// The .shp length is a placeholder, patched at offset 24 once all records are written.
			b = intToBigEndianBytes(1);
			bosShp.write(b);
			// The .shx length is known now: 3 records give (100+24)/2 = 62 words.
			b = intToBigEndianBytes((100 + 8 * recordCount) / 2);
			bosShx.write(b);
			b = intToLittleEndianBytes(1000);
			bosShp.write(b);
			bosShx.write(b);
			b = intToLittleEndianBytes(layer.geometryType);
			bosShp.write(b);
			bosShx.write(b);
			b = doubleToLittleEndianBytes(layer.extent.getXMin());
			bosShp.write(b);
			bosShx.write(b);
			b = doubleToLittleEndianBytes(layer.extent.getYMin());
			bosShp.write(b);
			bosShx.write(b);
			b = doubleToLittleEndianBytes(layer.extent.getXMax());
			bosShp.write(b);
			bosShx.write(b);
			b = doubleToLittleEndianBytes(layer.extent.getYMax());
			bosShp.write(b);
			bosShx.write(b);
			b = new byte[32];
			bosShp.write(b);
			bosShx.write(b);
			// dBASE header: version byte 3, the date as years since 1900, month and day, then the
			// record count and the header length, both low byte first.
			bosDbf.write(3);
			Calendar calendar = Calendar.getInstance();
			b = new byte[1];
			b[0] = (byte)(calendar.get(Calendar.YEAR) - 1900);
			bosDbf.write(b);
			b[0] = (byte)(calendar.get(Calendar.MONTH) + 1);
			bosDbf.write(b);
			b[0] = (byte)calendar.get(Calendar.DAY_OF_MONTH);
			bosDbf.write(b);
			b = intToLittleEndianBytes(recordCount);
			bosDbf.write(b);
			// The header length is 10 fixed bytes plus the stored blob without its final 0x20,
			// that is header.length + 9. That last space therefore opens the first record as its
			// flag byte, and the lengthDelta spaces after each record take the place of the next
			// record's flag.
			bosDbf.write(shortToBigEndianBytes((short)(header.length + 9)));
			bosDbf.write(header);
			// cursor is the byte offset of the next .shp record, starting after the 100-byte
			// header.
			int cursor = 100;
			int headerType = layer.geometryType;
			if (features == null) {
				StringBuilder sbSql = new StringBuilder();
				sbSql.append("select ");
				String[] names = layer.featureClass.getFields();
				for (actualIndex = 0; actualIndex < size; actualIndex++) {
					sbSql.append("[");
					sbSql.append(names[actualIndex]);
					sbSql.append("],");
				}
				sbSql.append("rowid");
				sbSql.append(",[shape] from [");
				sbSql.append(tableName);
				sbSql.append("]");
				c = database.rawQuery(sbSql.toString(), null);
				int rowidIndex = size;
				int shapeIndex = size + 1;
				byte[] shapeBytes;
				String s;
				while (c.moveToNext()) {
					shapeBytes = c.getBlob(shapeIndex);
					if (shapeBytes == null) {
						continue;
					}
					// force re-encodes each stored shape through parseGeometry and encodeGeometry
					// instead of writing the blob as stored.
					if (force) {
						shapeBytes = encodeGeometry(parseGeometry(shapeBytes, 0));
					}
					int rowid = c.getInt(rowidIndex);
					// Any multipoint record, type 8 in its first 4 bytes, makes the header type 8.
					if (Converter.bytesToIntLittleEndian(shapeBytes, 0) == 8) {
						headerType = 8;
					}
					// Index entries and record headers count 16-bit words: a 28-byte shape at
					// offset 100 gives the index entry (50, 14) and moves cursor to 136.
					bosShx.write(intToBigEndianBytes(cursor / 2));
					bosShx.write(intToBigEndianBytes(shapeBytes.length / 2));
					// Table records are numbered by rowid; an exported feature array uses i+1.
					bosShp.write(intToBigEndianBytes(rowid));
					bosShp.write(intToBigEndianBytes(shapeBytes.length / 2));
					bosShp.write(shapeBytes);
					cursor += shapeBytes.length + 8;
					for (int j = 0; j < size; j++) {
						s = c.getString(j);
						if (s == null) {
							s = "";
						}
						shapeBytes = s.getBytes(layer.charset);
						int limit;
						// When the text starts with a byte above 0x7F in the layer charset, or has
						// one second from last, the limit becomes half the field size in
						// characters, as for two-byte characters; otherwise it is the field size.
						if (s.length() > 0 && shapeBytes[0] < 0) {
							limit = fieldSizes[j] / 2;
						}
						else if (shapeBytes.length > 2 && shapeBytes[shapeBytes.length - 2] < 0) {
							limit = fieldSizes[j] / 2;
						}
						else {
							limit = fieldSizes[j];
						}
						if (s.length() > limit && fieldSizes[j] > 0) {
							s = s.substring(0, limit);
						}
						b = s.getBytes(layer.charset);
						long count = fieldSizes[j] - b.length;
						// Numeric values are right-aligned with leading spaces and others
						// left-aligned with trailing ones: field size 10 and '3.5' give seven
						// spaces, then 3.5.
						switch (types[j]) {
						case 'N':
							for (int m = 0; m < count; m++) {
								bosDbf.write(' ');
							}
							bosDbf.write(b);
							break;
						default:
							bosDbf.write(b);
							for (int m = 0; m < count; m++) {
								bosDbf.write(' ');
							}
							break;
						}
					}
					for (int j = 0; j < lengthDelta; j++) {
						bosDbf.write(' ');
					}
				}
				c.close();
			}
			else {
				byte[] shapeBytes;
				for (int i = 0; i < recordCount; i++) {
					byte geometryType = (byte)features[i].getShape().getGeometryType();
					// Each feature's type must belong to the layer's folded family; a mismatch
					// closes the streams, releases the semaphore and returns false, leaving partly
					// written files.
					switch (layer.geometryType) {
					case 1:
						switch (geometryType) {
						case 1:
						case 8:
							break;
						default:
							closeStreams(bosShp, bosShx, bosDbf);
							App.getInstance().semp.release();
							return false;
						}
						break;
					case 3:
						switch (geometryType) {
						case 3:
						case 12:
							break;
						default:
							closeStreams(bosShp, bosShx, bosDbf);
							App.getInstance().semp.release();
							return false;
						}
						break;
					case 5:
						switch (geometryType) {
						case 5:
						case 10:
							break;
						default:
							closeStreams(bosShp, bosShx, bosDbf);
							App.getInstance().semp.release();
							return false;
						}
						break;
					}
					shapeBytes = encodeGeometry(features[i].getShape());
					if (Converter.bytesToIntLittleEndian(shapeBytes, 0) == 8) {
						headerType = 8;
					}
					bosShx.write(intToBigEndianBytes(cursor / 2));
					bosShx.write(intToBigEndianBytes(shapeBytes.length / 2));
					bosShp.write(intToBigEndianBytes(i + 1));
					bosShp.write(intToBigEndianBytes(shapeBytes.length / 2));
					bosShp.write(shapeBytes);
					cursor += shapeBytes.length + 8;
					String[] values = features[i].getValues();
					// Missing values are read from the table by oid; their count must equal the
					// layer's field count.
					if (values == null) {
						loadFeatureValues(tableName, features[i]);
						values = features[i].getValues();
					}
					if (values.length != layer.featureClass.getFields().length) {
						closeStreams(bosShp, bosShx, bosDbf);
						App.getInstance().semp.release();
						return false;
					}
					String s;
					for (int j = 0; j < size; j++) {
						s = values[j];
						if (s == null) {
							s = "";
						}
						shapeBytes = s.getBytes(layer.charset);
						int limit;
						if (s.length() > 0 && shapeBytes[0] < 0) {
							limit = fieldSizes[j] / 2;
						}
						else if (shapeBytes.length > 2 && shapeBytes[shapeBytes.length - 2] < 0) {
							limit = fieldSizes[j] / 2;
						}
						else {
							limit = fieldSizes[j];
						}
						if (s.length() > limit && fieldSizes[j] > 0) {
							s = s.substring(0, limit);
						}
						b = s.getBytes(layer.charset);
						long count = fieldSizes[j] - b.length;
						switch (types[j]) {
						case 'N':
							for (int m = 0; m < count; m++) {
								bosDbf.write(' ');
							}
							bosDbf.write(b);
							break;
						default:
							bosDbf.write(b);
							for (int m = 0; m < count; m++) {
								bosDbf.write(' ');
							}
							break;
						}
					}
					for (int j = 0; j < lengthDelta; j++) {
						bosDbf.write(' ');
					}
				}
			}
			// 0x1A ends the .dbf data.
			bosDbf.write(26);
			bosDbf.close();
			bosShp.close();
			bosShx.close();
			// The .shp file length in words is known only now; it goes at byte 24, big-endian.
			RandomAccessFile shpFile = new RandomAccessFile(shp, "rw");
			// writeInt writes big-endian, as the main header needs; the type at byte 32 is
			// rewritten little-endian in both files, since a multipoint record may have changed
			// it.
			shpFile.seek(24);
			shpFile.writeInt(cursor / 2);
			shpFile.seek(32);
			shpFile.write(intToLittleEndianBytes(headerType));
			shpFile.close();
			RandomAccessFile shxFile = new RandomAccessFile(shx, "rw");
			shxFile.seek(32);
			shxFile.write(intToLittleEndianBytes(headerType));
			shxFile.close();
			App.getInstance().semp.release();
			return true;
		} catch (Exception e) {
			// Any exception releases the semaphore and returns false.
			App.getInstance().semp.release();
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Encodes a geometry as a shapefile record body, all numbers little-endian: type code,
	 * bounding box, part and point counts, part start indexes, then x and y pairs. Multi lines and
	 * multi polygons are written under codes 3 and 5 with one part per line or ring; any other
	 * type gives null.
	 */
	byte[] encodeGeometry(IGeometry geom) {
		if (geom instanceof Polygon) {
			Polygon p = (Polygon) geom;
			p.check();
		} else if (geom instanceof MultiPolygon) {
			MultiPolygon p = (MultiPolygon) geom;
			p.check();
		}

		ByteArrayOutputStream bao = null;
		try {
			switch (geom.getGeometryType()) {
			case 1:
				// A point is 20 bytes: the code and two doubles.
				bao = new ByteArrayOutputStream(20);
				bao.write(intToLittleEndianBytes(1));
				IPoint point = (IPoint) geom;
				bao.write(doubleToLittleEndianBytes(point.getX()));
				bao.write(doubleToLittleEndianBytes(point.getY()));
				break;
			case 3:
				bao = new ByteArrayOutputStream();
				bao.write(intToLittleEndianBytes(3));
				ILineString ls = (ILineString) geom;
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMax()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMax()));
				// A single line is one part holding all its points, starting at index 0.
				bao.write(intToLittleEndianBytes(1));
				bao.write(intToLittleEndianBytes(ls.getNumPoints()));
				bao.write(intToLittleEndianBytes(0));
				for (int i = 0; i < ls.getNumPoints(); i++) {
					bao.write(doubleToLittleEndianBytes(ls.getPoint(i).getX()));
					bao.write(doubleToLittleEndianBytes(ls.getPoint(i).getY()));
				}
				break;
			case 5:
				bao = new ByteArrayOutputStream();
				bao.write(intToLittleEndianBytes(5));
				IPolygon polygon = (IPolygon) geom;
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMax()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMax()));

				// Parts are the exterior ring plus each hole: an exterior of 5 points and one hole
				// of 4 give 2 parts, 9 points and starts 0, 5.
				bao.write(intToLittleEndianBytes(1 + polygon
						.getNumInteriorRing()));
				int tp = ((LinearRing) polygon.getExteriorRing()).getNumPoints();
				for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
					tp += ((LinearRing) polygon.getInteriorRing(i))
							.getNumPoints();
				}
				bao.write(intToLittleEndianBytes(tp));

				bao.write(intToLittleEndianBytes(0));
				int n = ((LinearRing) polygon.getExteriorRing()).getNumPoints();
				for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
					bao.write(intToLittleEndianBytes(n));
					n += ((LinearRing) polygon.getInteriorRing(i))
							.getNumPoints();
				}
				for (int i = 0; i < ((LinearRing) polygon.getExteriorRing())
						.getNumPoints(); i++) {
					bao.write(doubleToLittleEndianBytes(((LinearRing) polygon
							.getExteriorRing()).getPoint(i).getX()));
					bao.write(doubleToLittleEndianBytes(((LinearRing) polygon
							.getExteriorRing()).getPoint(i).getY()));
				}
				for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
					LinearRing ring = (LinearRing) polygon.getInteriorRing(i);
					for (int j = 0; j < ring.getNumPoints(); j++) {
						bao.write(doubleToLittleEndianBytes(ring.getPoint(j)
								.getX()));
						bao.write(doubleToLittleEndianBytes(ring.getPoint(j)
								.getY()));
					}
				}
				break;
			case 12:
				bao = new ByteArrayOutputStream();
				// A multi line is written as code 3; its part starts run through the cumulative
				// point counts.
				bao.write(intToLittleEndianBytes(3));

				MultiLineString mls = (MultiLineString) geom;
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMax()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMax()));

				bao.write(intToLittleEndianBytes(mls.getNumGeometries()));

				int nps = 0;
				for (int i = 0; i < mls.getNumGeometries(); i++) {
					nps += ((ILineString) mls.getGeometry(i)).getNumPoints();
				}
				bao.write(intToLittleEndianBytes(nps));

				int k = 0;
				for (int i = 0; i < mls.getNumGeometries(); i++) {
					bao.write(intToLittleEndianBytes(k));
					k += ((ILineString) mls.getGeometry(i)).getNumPoints();
				}

				for (int i = 0; i < mls.getNumGeometries(); i++) {
					ILineString ls1 = (ILineString) mls.getGeometry(i);
					for (int j = 0; j < ls1.getNumPoints(); j++) {
						bao.write(doubleToLittleEndianBytes(ls1.getPoint(j)
								.getX()));
						bao.write(doubleToLittleEndianBytes(ls1.getPoint(j)
								.getY()));
					}
				}

				break;
			case 10:
				bao = new ByteArrayOutputStream();
				// A multi polygon is written as code 5 with every ring of every polygon as a part:
				// two polygons of 5 and 4 points, the first with a 4-point hole, give starts 0, 5,
				// 9.
				bao.write(intToLittleEndianBytes(5));
				MultiPolygon mpolys = (MultiPolygon) geom;

				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMax()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMax()));

				int polys = mpolys.getNumGeometries();
				for (int i = 0; i < mpolys.getNumGeometries(); i++) {
					polys += ((IPolygon) mpolys.getGeometry(i))
							.getNumInteriorRing();
				}

				bao.write(intToLittleEndianBytes(polys));

				int sizenpp = 0;

				for (int i = 0; i < mpolys.getNumGeometries(); i++) {
					IPolygon pi = (IPolygon) mpolys.getGeometry(i);
					sizenpp += ((LinearRing) pi.getExteriorRing()).getNumPoints();
					for (int j = 0; j < pi.getNumInteriorRing(); j++) {
						sizenpp += ((LinearRing) pi.getInteriorRing(j)).getNumPoints();
					}

				}
				bao.write(intToLittleEndianBytes(sizenpp));

				int ip = 0;
				for (int i = 0; i < mpolys.getNumGeometries(); i++) {
					bao.write(intToLittleEndianBytes(ip));
					IPolygon pi = (IPolygon) mpolys.getGeometry(i);
					ip += ((LinearRing) pi.getExteriorRing()).getNumPoints();
					for (int j = 0; j < pi.getNumInteriorRing(); j++) {
						bao.write(intToLittleEndianBytes(ip));
						ip += ((LinearRing) pi.getInteriorRing(j))
								.getNumPoints();
					}
				}

				for (int i = 0; i < mpolys.getNumGeometries(); i++) {
					IPolygon pi = (IPolygon) mpolys.getGeometry(i);
					LinearRing ext = (LinearRing) pi.getExteriorRing();
					for (int j = 0; j < ext.getNumPoints(); j++) {
						bao.write(doubleToLittleEndianBytes(ext.getPoint(j)
								.getX()));
						bao.write(doubleToLittleEndianBytes(ext.getPoint(j)
								.getY()));
					}
					for (int j = 0; j < pi.getNumInteriorRing(); j++) {
						LinearRing inte = (LinearRing) pi.getInteriorRing(j);
						for (int k1 = 0; k1 < inte.getNumPoints(); k1++) {
							bao.write(doubleToLittleEndianBytes(inte
									.getPoint(k1).getX()));
							bao.write(doubleToLittleEndianBytes(inte
									.getPoint(k1).getY()));
						}
					}
				}

				break;
			case 8:
				MultiPoint mp = (MultiPoint) geom;
				// A multipoint is 40 bytes of code, box and count, then 16 bytes per point.
				bao = new ByteArrayOutputStream(40 + mp.getNumGeometries() * 16);
				bao.write(intToLittleEndianBytes(8));

				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMax()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMax()));

				bao.write(intToLittleEndianBytes(mp.getNumGeometries()));
				for (int i = 0; i < mp.getNumGeometries(); i++) {
					IPoint p = (IPoint) mp.getGeometry(i);
					bao.write(doubleToLittleEndianBytes(p.getX()));
					bao.write(doubleToLittleEndianBytes(p.getY()));
				}
			}

			// Codes other than 1, 3, 5, 8, 10 and 12 leave the stream null and return null; an
			// exception also gives null.
			if (bao == null) {
				return null;
			}
			byte[] buf = bao.toByteArray();
			return buf;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Reads a little-endian geometry record: type, bounding box, part offsets, then the points.
	static IGeometry parseGeometry(byte[] data, int offset) {
		// offset advances only locally; callers pass the start of the record.
		int type = Converter.bytesToIntLittleEndian(data, offset);
		offset += 4;
		switch (type) {
		case 8:
			Envelope env = new Envelope();
			env.setXMin(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setYMin(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setXMax(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setYMax(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			int count = Converter.bytesToIntLittleEndian(data, offset);
			offset += 4;

			// A multipoint record with 0 or 1 points comes back as a single Point read from the
			// first pair.
			if (count <= 1) {
				Point p = new Point();
				p.setX(Converter.bytesToDoubleLittleEndian(data, offset));
				offset += 8;
				p.setY(Converter.bytesToDoubleLittleEndian(data, offset));
				return p;
			}
			// Counts are checked against the remaining bytes before any array is sized, so an
			// impossible count gives null.
			if (!fits(data, offset, count, 16)) {
				return null;
			}
			MultiPoint mp = new MultiPoint(count, env);
			for (int i = 0; i < count; i++) {
				Point p = new Point();
				p.setX(Converter.bytesToDoubleLittleEndian(data, offset));
				offset += 8;
				p.setY(Converter.bytesToDoubleLittleEndian(data, offset));
				offset += 8;
				mp.setGeometry(i, p);
			}
			return mp;
		case 5:
			env = new Envelope();
			env.setXMin(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setYMin(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setXMax(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setYMax(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;

			count = Converter.bytesToIntLittleEndian(data, offset);
			offset += 4;

			int total = Converter.bytesToIntLittleEndian(data, offset);
			offset += 4;

			// A polygon needs at least one part. The part starts get total as a final bound, must
			// not decrease, and the points from br[0] to total must fit in the data.
			if (count < 1 || !fits(data, offset, count, 4)) {
				return null;
			}
			int[] br = new int[count + 1];
			for (int k = 0; k < count; k++) {
				br[k] = Converter.bytesToIntLittleEndian(data, offset);
				offset += 4;
			}
			br[count] = total;
			if (!partsValid(br) || !fits(data, offset, total - br[0], 16)) {
				return null;
			}

			LinearRing[] rings = new LinearRing[count];

			for (int j = 0; j < count; j++) {
				LinearRing ring = new LinearRing(br[j + 1] - br[j], env);
				int ip = 0;
				for (int i = br[j]; i < br[j + 1]; i++) {
					Point p = new Point();
					p.setX(Converter.bytesToDoubleLittleEndian(data, offset));
					offset += 8;
					p.setY(Converter.bytesToDoubleLittleEndian(data, offset));
					offset += 8;
					ring.setPoint(ip++, p);
				}
				rings[j] = ring;
			}
			// Ring 0 opens the first polygon. A later ring that is not counterclockwise opens
			// another polygon, and a counterclockwise ring is a hole of the current one: rings CW,
			// CCW, CW give a MultiPolygon of two polygons, the first with one hole.
			boolean[] bs = new boolean[count];
			int[] holecount = new int[count];
			int ringcount = 1;
			if (count > 1) {
				for (int i = 1; i < count; i++) {
					bs[i] = rings[i].isCCW();
					if (!bs[i]) {
						ringcount++;
					} else {
						if (ringcount > 0) {
							holecount[ringcount - 1]++;
						}
					}
				}
			} else {
				ringcount = 1;
			}
			// With one outer ring, every later ring is a hole, so a plain Polygon is returned.
			if (ringcount == 1) {// simple polygon
				Polygon polygon;
				if (count > 1) {
					polygon = new Polygon(rings[0], count - 1);
					for (int i = 1; i < count; i++) {
						polygon.setInteriorRing(i - 1, rings[i]);
					}
					return polygon;
				}
				polygon = new Polygon(rings[0]);
				return polygon;
			} else {
				MultiPolygon multiPolygon = new MultiPolygon(ringcount, env);
				Polygon polygon = new Polygon(rings[0], holecount[0]);
				int gi = 0;
				int ri = 0;
				for (int i = 1; i < count; i++) {
					if (!bs[i]) {
						multiPolygon.setGeometry(gi, polygon);
						gi++;
						polygon = new Polygon(rings[i], holecount[gi]);
						ri = 0;
					} else {
						polygon.setInteriorRing(ri, rings[i]);
						ri++;
					}
				}
				multiPolygon.setGeometry(gi, polygon);
				return multiPolygon;
			}
		case 3:
			env = new Envelope();
			env.setXMin(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setYMin(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setXMax(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setYMax(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;

			count = Converter.bytesToIntLittleEndian(data, offset);
			offset += 4;

			total = Converter.bytesToIntLittleEndian(data, offset);
			offset += 4;

			// Lines are checked like polygons, except that a part count of zero is allowed and
			// gives an empty MultiLineString.
			if (!fits(data, offset, count, 4)) {
				return null;
			}
			br = new int[count + 1];
			for (int k = 0; k < count; k++) {
				br[k] = Converter.bytesToIntLittleEndian(data, offset);
				offset += 4;
			}
			br[count] = total;
			if (!partsValid(br) || !fits(data, offset, total - br[0], 16)) {
				return null;
			}

			MultiLineString mls = new MultiLineString(count, env);

			for (int j = 0; j < count; j++) {
				LineString lineString = new LineString(br[j + 1] - br[j], env);
				int ip = 0;
				for (int i = br[j]; i < br[j + 1]; i++) {
					Point p = new Point();
					p.setX(Converter.bytesToDoubleLittleEndian(data, offset));
					offset += 8;
					p.setY(Converter.bytesToDoubleLittleEndian(data, offset));
					offset += 8;
					lineString.setPoint(ip++, p);
				}
				mls.setGeometry(j, lineString);
			}
			// A single part comes back as that LineString rather than a multi line.
			if (mls.getNumGeometries() == 1) {
				return mls.getGeometry(0);
			} else {
				return mls;
			}
		case 1:
			Point point = new Point();
			point.setX(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			point.setY(Converter.bytesToDoubleLittleEndian(data, offset));
			return point;
		}
		return null;
	}

	/**
	 * True when count items of size bytes fit after offset; dividing instead of multiplying avoids
	 * int overflow. With 100 bytes, offset 44 and size 16, up to 3 items fit.
	 */
	private static boolean fits(byte[] data, int offset, int count, int size) {
		return count >= 0 && offset >= 0 && offset <= data.length
				&& count <= (data.length - offset) / size;
	}

	/**
	 * Part starts must begin at 0 or more and never decrease.
	 */
	private static boolean partsValid(int[] br) {
		if (br[0] < 0) {
			return false;
		}
		for (int i = 1; i < br.length; i++) {
			if (br[i] < br[i - 1]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Low byte first: 1000 gives E8 03 00 00. The shared intBuffer is returned.
	 */
	private final byte[] intToLittleEndianBytes(int n) {
		for (int i = 3; i >= 0; i--) {
			intBuffer[3 - i] = (byte) (n >> 24 - (i << 3));
		}
		return intBuffer;
	}

	/**
	 * Low byte first despite the name: 0x0102 gives 02 01. The shared shortBuffer is returned.
	 */
	private final byte[] shortToBigEndianBytes(short n) {
		for (int i = 1; i >= 0; i--) {
			shortBuffer[1 - i] = (byte) (n >>> 8 - (i << 3));
		}
		return shortBuffer;
	}

	/**
	 * High byte first: 9994 gives 00 00 27 0A, in the same shared intBuffer as
	 * intToLittleEndianBytes.
	 */
	private final byte[] intToBigEndianBytes(int n) {
		for (int i = 0; i < 4; i++) {
			intBuffer[i] = (byte) (n >> 24 - (i << 3));
		}
		return intBuffer;
	}

	/**
	 * The IEEE bits of the double, low byte first, in the shared longBuffer.
	 */
	private final byte[] doubleToLittleEndianBytes(double n) {
		long n1 = Double.doubleToLongBits(n);
		for (int i = 0; i < 8; i++) {
			longBuffer[i] = new Long(n1).byteValue();
			n1 >>= 8;
		}
		return longBuffer;
	}

	SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Runs the same password step the write methods run, unless an edit batch is open.
	 */
	void applyPassword() {
		if (!encrypted) {
			String psw = App.getInstance().getPassword();
			if (psw != null) {
				if (autoRelink)
					ShapeDatabase.relink(linkId);
				ShapeDatabase.en(psw, dbPath);
			}
		}
	}

	IFeatureClass getFeatureClass(String name) {
		LayerInfo li = (LayerInfo) layers.get(name);
		if (li != null) {
			return li.featureClass;
		} else {
			return null;
		}
	}

	/**
	 * Returns the name field, not any of the alias fields.
	 */
	String getAlias(String layerName) {
		LayerInfo li = (LayerInfo) layers.get(layerName);
		if (li != null) {
			return li.nameField;
		} else {
			return null;
		}
	}

	/**
	 * Returns the second name field.
	 */
	String getPath2(String layerName) {
		LayerInfo li = (LayerInfo) layers.get(layerName);
		if (li != null) {
			return li.name2Field;
		} else {
			return null;
		}
	}

	IEnvelope getEnvelope2(String layerName) {
		LayerInfo li = (LayerInfo) layers.get(layerName);
		if (li != null) {
			return li.extent;
		} else {
			return null;
		}
	}

	/**
	 * Low byte first: 31 gives 1F 00, in a new array rather than a shared buffer.
	 */
	private static byte[] shortToBytesWithFlag(short n, boolean size64) {
		byte[] buffer = new byte[2];
		for (int i = 1; i >= 0; i--) {
			buffer[1 - i] = (byte) (n >>> 8 - (i << 3));
		}
		return buffer;
	}

		
		
		
		/**
		 * Drops a layer's tables and metadata and removes it from layers; false when it is not
		 * loaded. A fixed layer also loses its shp.ix2 record, while its data in the other index
		 * files stays; a plain layer also loses its node table.
		 */
		boolean removeTable(String tableName)
		{
			LayerInfo layer=(LayerInfo) layers.get(tableName);
			if (layer==null)
				return false;
			
			String s;
			
			if (layer instanceof IndexedLayerInfo)
			{
				s="drop table " + quoteIdentifier(tableName);
				database.execSQL(s);
				
				database.execSQL("delete from fixed_layer_params where table_name=?", new Object[] { tableName });
				
				database.execSQL("delete from fixed_layer_table_layout where table_name=?", new Object[] { tableName });
				
				// shp.ix2 is rewritten with every 104-byte record except those whose name matches,
				// ignoring case; I/O errors are printed and the layer is still removed from
				// layers.
				File f = new File(basePath + "shp.ix2");
				
				if (f.exists())
				{
					FileInputStream fis;
					try {
						fis = new FileInputStream(f);
						int len=(int) f.length();
						byte[] b=new byte[len];
						fis.read(b);
						fis.close();
						
						// rewrite the index file without the records of this table;
						// each record is 104 bytes, starting with the table name (up to 100 bytes)
						f.delete();
						f.createNewFile();
						FileOutputStream fos=new FileOutputStream(f);
						int count=len/(100+4);
						String s1;
						int idx=0;
						for (int i = 0; i < count; i++) {
							int j=1;
							
							while ((j<100) && (b[idx+j] != 0)) j++;
									
							
							s1=new String(b, idx, j,"utf-8");
							if (!s1.equalsIgnoreCase(tableName))
							{
								fos.write(b, idx,  100+4);
							}
							idx+=(100+4);
							
						}
						
						fos.close();
						
						
					} catch (Exception e) {
						e.printStackTrace();
					}

					
				}
			}
			else
			{
				//del table
				s="drop table " + quoteIdentifier(tableName);
				database.execSQL(s);
				
				s="drop table " + quoteIdentifier("idx_" + tableName + "_node");
				database.execSQL(s);
				
				//del info
				database.execSQL("delete from layer_params where table_name=?", new Object[] { tableName });
				
				database.execSQL("delete from layer_table_layout where table_name=?", new Object[] { tableName });
			}
			
			layers.remove(tableName);
			
			if (encrypted)
				return true;
			
			String password = App.getInstance().getPassword();
			if (password != null)
			{
				if (autoRelink)
					ShapeDatabase.relink(linkId);
				ShapeDatabase.en(password,dbPath);
			}
			
			return true;
			}

		
		/**
		 * Appends features to a plain layer and rebuilds its index. The source must have the same
		 * geometry family and the same field names in the same order, ignoring case. Without
		 * clipBounds the new extent is the old one grown by each feature; with it, clipBounds
		 * itself is widened and used.
		 */
		boolean appendFeatures(String tableName,IFeatureClass features,IEnvelope clipBounds)
		{

			LayerInfo layer=(LayerInfo) layers.get(tableName);
			if (layer == null)
				return false;
			if (features == null)
				return false;
			
			// the geometry kinds of source and layer must agree
			switch (features.getShapeType()) {
				case 1:
				case 8:	
					if (layer.featureClass.getShapeType()!=1 
							&& layer.featureClass.getShapeType()!=8)
					{
						return false;
					}
					break;
				case 3:
				case 12:
				{
					if (layer.featureClass.getShapeType()!=3
							&& layer.featureClass.getShapeType()!=12)
					{
						return false;
					}			
				}
				break;
				case 5:
				case 10:
				{
					if (layer.featureClass.getShapeType()!=5
							&& layer.featureClass.getShapeType()!=10)
					{
						return false;
					}
						
				}
				break;
			}

			
			if (features.getFields().length != layer.featureClass.getFields().length )
			return false;
			int count = features.getFields().length;
			for (int i = 0; i < count; i++) {
				if (!features.getFields()[i].equalsIgnoreCase(layer.featureClass.getFields()[i]))
				{
					return false;
				}
			}

			
			try {
				App.getInstance().semp.acquire();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			
			// All rows go in one transaction; features without a shape are skipped, and values
			// must have one entry per field.
			database.beginTransaction();

			IEnvelope env=null;
			if (clipBounds==null)
				env = (IEnvelope) ((IClone)layer.extent).Clone();

			count = features.getFeatureCount();
			String[] names2=features.getFields();
			for (int i = 0; i < count; i++) {
				IFeature f=features.getFeature(i);
				if (f.getShape()==null)
					continue;
				f.getShape().recalcEnvelope();
				IEnvelope bounds=f.getExtent();
			
				ContentValues v = new ContentValues();
				String[] vv = f.getValues();
				if (vv!=null)
				{
					
					for (int j = 0; j < names2.length; j++) {
						v.put(quoteIdentifier(names2[j]), vv[j]);
					}

				}
				
				double xmin, ymin, xmax, ymax;
				if (bounds != null) {
					xmin = bounds.getXMin();
					ymin = bounds.getYMin();

					xmax = bounds.getXMax();
					ymax = bounds.getYMax();

				} else {
					xmin = xmax = ((IPoint) f.getShape()).getX();
					ymin = ymax = ((IPoint) f.getShape()).getY();

				}
				if (env!=null)
					env.union(xmin, ymin, xmax, ymax);

				
				
								
				v.put("xmin", xmin);
				v.put("ymin", ymin);
				v.put("xmax", xmax);
				v.put("ymax", ymax);

				v.put("shape", this.encodeGeometry(f.getShape()));
				database.insert(quoteIdentifier(tableName), null, v);

			}
			
		
			
			
			

			database.setTransactionSuccessful();
			database.endTransaction();
			
			
			// The semaphore is released before rebuildIndex because rebuildIndex acquires it
			// again.
			App.getInstance().semp.release();
			
			

			if (clipBounds != null)
			{
				// clipBounds is widened in place, so the caller's envelope changes too.
				clipBounds.expand(0.05f, 0.05f, false);
				rebuildIndex(tableName, clipBounds);
			}
			else {
			
				env.expand(0.05f, 0.05f, false);

				rebuildIndex(tableName, env);
			}
				
	
			return true;
		}

		
		/**
		 * Appends every record of a shapefile to a plain layer. The shapefile's Z, M and multi
		 * codes are folded onto 1, 3 and 5 before comparing with the layer type, and field names
		 * must match in order. Rows go in one transaction and the index is rebuilt over the grown
		 * extent.
		 */
		boolean appendShapefile(String tableName, String shapefileName)
		{
			

			LayerInfo layer=(LayerInfo) layers.get(tableName);
			if (layer == null)
				return false;
			
			
			Shapefile source=new Shapefile(shapefileName);
			source.open();
			
			
			// map the Z/M and multi variants onto the base geometry type
			int shapeType;
			// By the shapefile codes: 8, 18 and 28 (multipoints) and 11, 21 (PointZ, PointM)
			// become 1; 13 and 23 become 3; 15, 25 and 31 (MultiPatch) become 5.
			switch (source.shapeType) {
				case 8:
				case 11:
				case 18:
				case 21:
				case 28:
					shapeType=1;
					break;
				case 13:	
				case 23:
				{
					shapeType=3;
							
				}
				break;
				case 15:
				case 25:
				case 31:
				{
					shapeType=5;
						
				}
				break;
				default:
					shapeType=source.shapeType;
					
			}
			
			if (shapeType!=layer.featureClass.getShapeType())
				return false;
			
			if (source.fieldNames.length != layer.featureClass.getFields().length )
				return false;
			int count = source.fieldNames.length;
			for (int i = 0; i < count; i++) {
				if (!source.fieldNames[i].equalsIgnoreCase(layer.featureClass.getFields()[i]))
				{
					return false;
				}
			}

			
			
			database.beginTransaction();

			IEnvelope env=(IEnvelope) ((IClone)layer.extent).Clone();

					
			count=source.recordCount;
			
			for (int i = 0; i < count; i++) {
				// recordCount reads are made; a null record or one without a shape is skipped.
				IFeature f=source.nextFeature();
				if (f == null || f.getShape()==null)
					continue;
				f.getShape().recalcEnvelope();
				IEnvelope bounds=f.getExtent();
			
				ContentValues v = new ContentValues();
				String[] vv = f.getValues();
				if (vv!=null)
				{
					
					for (int j = 0; j < source.fieldNames.length; j++) {
						v.put(quoteIdentifier(source.fieldNames[j]), vv[j]);
					}

				}
				
				double xmin, ymin, xmax, ymax;
				if (bounds != null) {
					xmin = bounds.getXMin();
					ymin = bounds.getYMin();

					xmax = bounds.getXMax();
					ymax = bounds.getYMax();

				} else {
					xmin = xmax = ((IPoint) f.getShape()).getX();
					ymin = ymax = ((IPoint) f.getShape()).getY();

				}
				env.union(xmin, ymin, xmax, ymax);
				v.put("xmin", xmin);
				v.put("ymin", ymin);
				v.put("xmax", xmax);
				v.put("ymax", ymax);

				v.put("shape", this.encodeGeometry(f.getShape()));
				database.insert(quoteIdentifier(tableName), null, v);

			}
			
			
			
			
			
			
			

			database.setTransactionSuccessful();
			database.endTransaction();
			
			
			
			// Called after the rows are committed and before the index is rebuilt.
			source.dropZAndM();

			
			
			
	
			env.expand(0.05f, 0.05f, false);

			rebuildIndex(tableName, env);
			

	
			return true;
		}

		
		
		/**
		 * Creates a plain layer from a feature class, with every field stored as 200-character
		 * text, inserts its features and builds the index; returns the table name, or null when
		 * the table cannot be created.
		 */
		String createLayer(String tableName,IFeatureClass features,String charset,IEnvelope clipBounds)
		{
			String[] names=features.getFields();
			int[] lens=new int[names.length];
			int[] decimals=new int[names.length];
			char[] dataTypes=new char[names.length];
			for (int i = 0; i < lens.length; i++) {
				lens[i] = 200;
				decimals[i] = 0;
				dataTypes[i] = 'C';
			}
			
			

			boolean b;


			// The first bounds come from queryBounds as it stands; rebuildIndex replaces them with
			// the real extent at the end.
			b = createLayerTable(tableName, null, this.queryBounds, features.getShapeType(), names, lens, decimals, dataTypes,charset);
			
			if (!b)
				return null;
			
			

			
			database.beginTransaction();
			
			IEnvelope env = null;
			
			// Without clipBounds the extent starts inverted, MAX to -MAX, so unions with the
			// features grow it.
			if (clipBounds==null)
				env =  Envelope.createEnvelope(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);

           
           
			int count = features.getFeatureCount();
			String[] names2 = names;
			for (int i = 0; i < count; i++) {
				IFeature f = features.getFeature(i);
				if (f.getShape()==null)
					continue;
				f.getShape().recalcEnvelope();
				IEnvelope bounds = f.getExtent();

				ContentValues v = new ContentValues();
				String[] vv = f.getValues();
				if (vv != null) {

					for (int j = 0; j < names2.length; j++) {
						v.put(quoteIdentifier(names2[j]), vv[j]);
					}

				}

				double xmin, ymin, xmax, ymax;
				if (bounds != null) {
					xmin = bounds.getXMin();
					ymin = bounds.getYMin();

					xmax = bounds.getXMax();
					ymax = bounds.getYMax();

				} else {
					xmin = xmax = ((IPoint) f.getShape()).getX();
					ymin = ymax = ((IPoint) f.getShape()).getY();

				}
				if (env != null)
					env.union(xmin, ymin, xmax, ymax);

				v.put("xmin", xmin);
				v.put("ymin", ymin);
				v.put("xmax", xmax);
				v.put("ymax", ymax);

				v.put("shape", this.encodeGeometry(f.getShape()));
				database.insert(quoteIdentifier(tableName), null, v);

			}
				
			database.setTransactionSuccessful();
			database.endTransaction();
			
			
			if (clipBounds!=null)
			{
				clipBounds.expand(0.05f, 0.05f, false);
				rebuildIndex(tableName, clipBounds);
			}
			else {
			
				env.expand(0.05f, 0.05f, false);

				rebuildIndex(tableName, env);
			}
				
	
			return tableName;
		}

	
    /**
     * Creates a layer named after the shapefile and copies all its records in; returns that name,
     * or null when the table cannot be created, for example because it already exists.
     */
    String importShapefile(String shapefileName,String charset)
		{
			Shapefile source=new Shapefile(shapefileName);
			source.open();
			
			// The name is the file name without directory or extension: /sd/roads.shp gives roads.
			String tableName =shapefileName.substring(shapefileName.lastIndexOf(File.separator)+1, 
					shapefileName.lastIndexOf("."));
			
			
			// map the Z/M and multi variants onto the base geometry type
			int shapeType;
			switch (source.shapeType) {
				case 8:
				case 11:
				case 18:
				case 21:
				case 28:
					shapeType=1;
					break;
				case 13:	
				case 23:
				{
					shapeType=3;
							
				}
				break;
				case 15:
				case 25:
				case 31:
				{
					shapeType=5;
						
				}
				break;
				default:
					shapeType=source.shapeType;
					
			}
			
			

			

			boolean b;

			b = createLayerTable(tableName, null, queryBounds,  shapeType, source.fieldNames, 
					source.fieldLengths, source.fieldDecimals, source.fieldTypes,charset);
			
			if (!b)
				return null;
			
			
			database.beginTransaction();
			

			IEnvelope env =  Envelope.createEnvelope(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);

				
			int count=source.recordCount;
	           
           
			for (int i = 0; i < count; i++) {
				IFeature f=source.nextFeature();
				if (f == null || f.getShape()==null)
					continue;
				f.getShape().recalcEnvelope();
				IEnvelope bounds=f.getExtent();
			
				ContentValues v = new ContentValues();
				String[] vv = f.getValues();
				if (vv!=null)
				{
					
					for (int j = 0; j < source.fieldNames.length; j++) {
						v.put(quoteIdentifier(source.fieldNames[j]), vv[j]);
					}

				}
				
				double xmin, ymin, xmax, ymax;
				if (bounds != null) {
					xmin = bounds.getXMin();
					ymin = bounds.getYMin();

					xmax = bounds.getXMax();
					ymax = bounds.getYMax();

				} else {
					xmin = xmax = ((IPoint) f.getShape()).getX();
					ymin = ymax = ((IPoint) f.getShape()).getY();

				}
				env.union(xmin, ymin, xmax, ymax);
				v.put("xmin", xmin);
				v.put("ymin", ymin);
				v.put("xmax", xmax);
				v.put("ymax", ymax);

				v.put("shape", this.encodeGeometry(f.getShape()));
				database.insert(quoteIdentifier(tableName), null, v);

			}
			
				
			database.setTransactionSuccessful();
			database.endTransaction();
			
			source.dropZAndM();
			
	
			env.expand(0.05f, 0.05f, false);

			rebuildIndex(tableName, env);
			

	
			return tableName;
		}

	
    /**
     * Creates a plain layer: its DBF header blob, layout rows, data table, node table, params row
     * and a root node with the given bounds, then registers a LayerInfo with an empty quadtree.
     * bounds is xmin, ymin, xmax, ymax. Returns false on any exception, including a table that
     * already exists.
     */
    boolean createLayerTable(String tableName, String nameField, double[] bounds,
            int shapeType, String[] fieldNames, int[] fieldLens,
            int[] fieldDecimals, char[] fieldTypes,String charset) {

        try {

            short rmsLen;

            // build a dbf header describing the fields
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            rmsLen = 0;
            for (int i = 0; i < fieldNames.length; i++) {
                rmsLen += fieldLens[i];

            }

            // Record size is the field total plus the flag byte, written low byte first as in
            // updateDbfHeader.
            baos.write(shortToBytesWithFlag((short) (rmsLen + 1), false));

            byte[] empty = new byte[20];
            baos.write(empty);

            byte[] empty2 = new byte[15];

            // Same 32-byte descriptors as updateDbfHeader; decimals are written only for N fields
            // and only when fieldDecimals is given.
            for (int i = 0; i < fieldNames.length; i++) {

                byte[] bytes = fieldNames[i].getBytes("GBK");
                baos.write(bytes);
                baos.write(empty2, 0, 11 - bytes.length);

                baos.write(fieldTypes[i]);

                baos.write(empty2, 0, 4);

                baos.write(fieldLens[i]);

                if (fieldTypes[i] == 'N' && fieldDecimals != null) {
                    baos.write(fieldDecimals[i]);
                    baos.write(empty2, 0, 14);
                } else {
                    baos.write(empty2, 0, 15);
                }

            }

            baos.write(0x0d);
            baos.write(0x20);
            
            byte[] param=baos.toByteArray();

            String sql = "CREATE TABLE IF NOT EXISTS layer_table_layout (table_name nvchar,column_name nvchar,data_type char,length INTEGER,decimals INTEGER,PRIMARY KEY (table_name, column_name));";
			database.execSQL(sql);
			
            StringBuilder stringBuilder = new StringBuilder();

          
            stringBuilder.append("CREATE TABLE ");
            stringBuilder.append(quoteIdentifier(tableName));
            stringBuilder.append(" (");
            // C fields become nvchar and any other type NUMBER(length,decimals), with 0 decimals
            // when none are given; a layout row is inserted for each field as it is added.
            for (int i = 0; i < fieldNames.length; i++) {
                if (fieldTypes[i] == 'C')
                    stringBuilder.append(quoteIdentifier(fieldNames[i])
                            + " nvchar,");
                else {
                    if (fieldDecimals != null)
                        stringBuilder.append(String.format(
                                "%s NUMBER(%d,%d),", quoteIdentifier(fieldNames[i]),
                                fieldLens[i], fieldDecimals[i]));
                    else
                        stringBuilder.append(String.format(
                                "%s NUMBER(%d,%d),", quoteIdentifier(fieldNames[i]),
                                fieldLens[i], 0));
                }

				database.execSQL("insert into layer_table_layout(table_name,column_name,data_type,length,decimals) values(?,?,?,?,?)",
						new Object[] { tableName, fieldNames[i],
						String.valueOf(fieldTypes[i]), fieldLens[i], fieldDecimals==null?0:fieldDecimals[i] });

            }
            // Every data table ends with its box columns and the encoded shape blob, the columns
            // loadFeatures and rebuildIndex read.
            stringBuilder.append("[xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, [shape] BLOB);");


            


            
            
            String txt=String.format("CREATE TABLE %s ([id] INT, [xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, [data] BLOB, PRIMARY KEY ([id]));",quoteIdentifier("idx_" + tableName + "_node"));
            
            database.execSQL(stringBuilder.toString());
          
            database.execSQL(txt);

            
            sql = "CREATE TABLE IF NOT EXISTS layer_params (table_name nvchar,geometry_type TINYINT,name_field nvchar,[xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, dbf_header BLOB,charset nvchar, PRIMARY KEY (table_name));";
			database.execSQL(sql);
					

    		ContentValues v;
            v=new ContentValues();
			v.put("table_name", tableName);
			v.put("geometry_type", (byte) shapeType);
			v.put("name_field",nameField);
			
			v.put("xmin", (float)bounds[0]);
			v.put("ymin", (float)bounds[1]);
			v.put("xmax", (float)bounds[2]);
			v.put("ymax", (float)bounds[3]);
			
			
            v.put("dbf_header", param);
    		v.put("charset", charset);
			
			database.insert("layer_params", null, v);
			
			

			
			
			// root node of the spatial index
			v=new ContentValues();
			// The root node row has id 0 and no ids; rebuildIndex fills the tree later.
			v.putNull("data");
			v.put("id", 0);
			v.put("xmin", (float)bounds[0]);
			v.put("ymin", (float)bounds[1]);
			v.put("xmax", (float)bounds[2]);
			v.put("ymax", (float)bounds[3]);
			
			database.insert(quoteIdentifier("idx_" + tableName + "_node"), null, v);


			LayerInfo layer=new LayerInfo();
			layer.tableName = tableName;
			layer.extent = new Envelope(bounds[0],bounds[2],bounds[1],bounds[3]);
			if (nameField==null)
				layer.nameField=nameField;
			else {
				int idx=nameField.indexOf(",");
				if (idx==-1)
					layer.nameField=nameField;
				else
				{
					String[] ss=nameField.split(",");
					layer.nameField=ss[0];
					
					layer.name2Field=ss[1];
					
				}
			}

			
			layer.dataType=(byte) shapeType;
			// Multi codes fold onto 1, 3 and 5 as in openCache, while dataType keeps the code
			// given.
			int geometryType = shapeType;
			switch(geometryType)
			{
			case 1:
			case 8:
				geometryType = 1;
				break;
			case 5:
			case 10:
				geometryType = 5;
				break;
			case 3:
			case 12:
				geometryType = 3;
				break;
			}
			
			layer.geometryType=(byte) geometryType;
			layer.charset=charset;
			

			Field[] fields = new Field[fieldNames.length];
			for (int i = 0; i < fieldNames.length; i++) {
				if (fieldDecimals != null)
					fields[i] = new Field(fieldNames[i], fieldTypes[i], fieldLens[i], fieldDecimals[i]);
				else
					fields[i] = new Field(fieldNames[i], fieldTypes[i], fieldLens[i],0);

			}

			layer.featureClass = new FeatureClass(fields,layer.geometryType); 

			
			layer.fieldNames = new String[fields.length];
			for (int i = 0; i < fields.length; i++) {
				layer.fieldNames[i] = "[" + fields[i].name + "]";
			}

			
			float[] layerBounds = new float[4];
			layerBounds[0] = (float) bounds[0];
			layerBounds[1] = (float) bounds[1];
			layerBounds[2] = (float) bounds[2];
			layerBounds[3] = (float) bounds[3];

			layer.index=new FeatureQuadTree(linkId,layerBounds,null);
			
			layers.put(tableName,layer);

			if (encrypted)
				return true;
			
			String password = App.getInstance().getPassword();
			if (password != null)
			{
				if (autoRelink)
					ShapeDatabase.relink(linkId);
				ShapeDatabase.en(password,dbPath);
			}
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

    
    /**
     * Closes each non-null stream, printing rather than throwing any error, so the remaining ones
     * still close.
     */
    private static void closeStreams(BufferedOutputStream... streams) {
        for (BufferedOutputStream s : streams) {
            if (s == null)
                continue;
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wraps the name in double quotes and doubles any quote inside, so a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    // 更新要素，开启撤销时记录修改前后的要素
    boolean replaceFeature(String layer, IFeature oldFeature, IFeature newFeature, boolean spatialDataDirty, boolean attributeDataDirty) {
        // The pre-edit clone and the log code depend on what changed: 2 for geometry and
        // attributes, 3 for geometry only with a clone lacking attributes, 4 for attributes only.
        IFeature oldTmp = null;
        if (undoEnabled) {
            if (spatialDataDirty && attributeDataDirty) {
                oldTmp = oldFeature.clone(true, true);
            } else if (spatialDataDirty) {
                oldTmp = oldFeature.clone(true, false);
            } else if (attributeDataDirty) {
                oldTmp = oldFeature.clone(true, true);
            }
        }
        IFeature rtn = applyFeatureUpdate(layer, oldFeature, newFeature, spatialDataDirty, attributeDataDirty);
        if (undoEnabled && rtn != null) {
            if (spatialDataDirty && attributeDataDirty) {
                editLog.addChange(2, layer, oldTmp, newFeature.clone(true, true));
            } else if (spatialDataDirty) {
                editLog.addChange(3, layer, oldTmp, newFeature.clone(true, false));
            } else if (attributeDataDirty) {
                editLog.addChange(4, layer, oldTmp, newFeature.clone(true, true));
            }
        }

        // True when applyFeatureUpdate matched a stored feature.
        if (rtn != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes a feature from its quadtree node, nulls its shape in the table and rewrites the
     * node's id list; returns the feature object the node held, or null when not found. The node
     * is looked up before the semaphore is taken.
     */
    IFeature removeFeature(String layer, IFeature features) {
        LayerInfo li = (LayerInfo) layers.get(layer);
        QuadTreeNode node = li.index.findNodeByFeature(features);
        if (node == null) {
            return null;
        }
        try {
            App.getInstance().semp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        li.dirty2 = true;

        IFeature old = null;
        int index = node.items.indexOf(features);
        if (index == -1) {// 如果indexOf没找到，用线性查找再找一次
            boolean found = false;
            for (int i = 0, size = node.items.size(); i < size; i++) {
                if (((IFeature) node.items.get(i)).getOid() == features.getOid()) {
                    found = true;
                    old = ((IFeature) node.items.get(i));// old是待删除要素原来的数据

                    node.items.remove(i);
                    break;
                }
            }
            if (!found) {
                App.getInstance().semp.release();
                return null;
            }
        } else {
            old = ((IFeature) node.items.get(index));// old是待删除要素原来的数据
            node.items.remove(index);
        }

        currentTable = layer;
        // The row stays with a null shape; rebuildIndex deletes such rows later.
        database.execSQL(String.format("update [%s] set shape=null where rowid=%d", layer, features.getOid()));
        updateNodeData(node);

        String key;
        if (!encrypted && (key = App.getInstance().getPassword()) != null) {
            if (autoRelink) {
                ShapeDatabase.relink(linkId);
            }
            ShapeDatabase.en(key, dbPath);
        }
        App.getInstance().semp.release();
        return old;
    }

    /**
     * Largest rowid in the table, or 0 for an empty table since a null max reads as 0.
     */
    int maxRowId(String layer) {
        String sql = String.format("select max(rowid) as maxid from [%s]", layer);
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToNext();
        int id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    /**
     * Inserts a new feature: checks value count, geometry family and numeric fields, adds it to
     * the quadtree, then inserts the row. Returns the new feature, or null when any check fails.
     */
    private IFeature insertFeature2(String layer, IGeometry geo, String[] att) {
        LayerInfo li = (LayerInfo) layers.get(layer);
        if (li == null || geo == null) {
            return null;
        }

        if (att != null) {
            if (att.length != li.featureClass.getFields().length) {
                return null;
            }
        }

        // 确保要素类型和图层一致
        int fc = geo.getGeometryType();
        switch (fc) {
            case 1:
            case 8:
                if (li.featureClass.getShapeType() != 1
                        && li.featureClass.getShapeType() != 8) {
                    return null;
                }
                break;
            case 3:
            case 12:
                if (li.featureClass.getShapeType() != 3
                        && li.featureClass.getShapeType() != 12) {
                    return null;
                }
                break;
            case 5:
            case 10:
                if (li.featureClass.getShapeType() != 5
                        && li.featureClass.getShapeType() != 10) {
                    return null;
                }
                break;
            default:
                break;
        }

        try {
            App.getInstance().semp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        li.dirty2 = true;

        currentTable = layer;

        int fid;
        // The new oid is max(rowid)+1, the rowid SQLite assigns to a row inserted without one; an
        // empty table gives 1.
        String sql = String.format("select max(rowid) as maxid from [%s]", layer);
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToNext();
        fid = cursor.getInt(0) + 1;
        cursor.close();

        int nameIndex = li.featureClass.findField(li.nameField);
        geo.recalcEnvelope();
        String name = null;
        if (nameIndex >= 0 && att != null) {
            name = att[nameIndex];
        }

        nameIndex = li.featureClass.findField(li.name2Field);
        String name2 = null;
        if (nameIndex >= 0 && att != null) {
            name2 = att[nameIndex];
        }

        // The values array is kept on the feature object as passed.
        IFeature feature = new Feature(geo, name, name2, fid);
        feature.setValues(att);

        ContentValues values = new ContentValues();
        if (att != null) {
            String[] fieldName = li.featureClass.getFields();
            String value;
            for (int i = 0; i < fieldName.length; i++) {
                char type = li.featureClass.getField(i).type;
                if (type == 'N') {
                    value = att[i];// 数值字段只接受数字文本
                    if (!value.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$")) {
                        App.getInstance().semp.release();
                        return null;
                    }
                }
                values.put(fieldName[i], att[i]);
            }
        }

        // The tree insert comes before the row insert; a feature the tree refuses makes the call
        // return null with no row written.
        if (!li.index.insertFeature(li.index, feature)) {
            App.getInstance().semp.release();
            return null;
        }

        double left, right, top, bottom;
        IEnvelope env = geo.getEnvelope();
        if (env != null) {
            left = env.getXMin();
            bottom = env.getYMin();
            right = env.getXMax();
            top = env.getYMax();
        } else {
            left = ((IPoint) feature.getShape()).getX();
            right = left;
            top = ((IPoint) feature.getShape()).getY();
            bottom = top;
        }

        // Layers with a _uuid field get a fresh UUID and timestamp on each insert.
        if (li.dirty) {
            String uuid = UUID.randomUUID().toString();
            values.put("_uuid", uuid);
            values.put("_timestamp", System.currentTimeMillis());
        }

        // 入库
        values.put("xmin", left);
        values.put("ymin", bottom);
        values.put("xmax", right);
        values.put("ymax", top);
        values.put("shape", encodeGeometry(geo));
        database.insert(String.format("[%s]", layer), null, values);

        String key;
        if (!encrypted && (key = App.getInstance().getPassword()) != null) {
            if (autoRelink) {
                ShapeDatabase.relink(linkId);
            }
            ShapeDatabase.en(key, dbPath);
        }

        App.getInstance().semp.release();
        return feature;
    }

    /**
     * Inserts a copy with a cloned shape and the first field-count values; undo and redo use it to
     * bring a feature back, and the copy gets a new oid.
     */
    IFeature insertFeatureCopy(String layer, IFeature feature) {
        LayerInfo li = (LayerInfo) layers.get(layer);
        String[] att = feature.getValues();
        String[] att2 = new String[li.featureClass.getFields().length];
        for (int i = 0, size = att2.length; i < size; i++) {
            att2[i] = att[i];
        }
        return insertFeature2(layer, (IGeometry) ((IClone) feature.getShape()).Clone(), att2);
    }

    /**
     * Applies new attributes, a new geometry or both. The node is found from oldFeature while the
     * item is matched to newFeature by identity or oid. An attribute-only change updates the
     * stored object in place; a geometry change puts newFeature into the tree in place of the
     * stored object. Returns the stored object matched, or null on any failure.
     */
    IFeature applyFeatureUpdate(String layer, IFeature oldFeature, IFeature newFeature, boolean spatialDataDirty, boolean attributeDataDirty) {
        if (oldFeature == null || newFeature == null || (!spatialDataDirty && !attributeDataDirty)) {
            return null;
        }
        try {
            App.getInstance().semp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        LayerInfo li = (LayerInfo) layers.get(layer);
        currentTable = layer;
        IFeature ret = null;

        // 更新时间戳
        ContentValues values = new ContentValues();

        li.dirty2 = true;
        if (li.dirty) {
            values.put("_timestamp", System.currentTimeMillis());
        }

        // Numeric fields are validated before anything changes, with the same pattern as inserts.
        if (attributeDataDirty) {
            String[] att = newFeature.getValues();
            String[] fields = li.featureClass.getFields();

            for (int i = 0; i < fields.length; i++) {
                char type = li.featureClass.getField(i).type;
                if (type == 'N') {
                    String attValue = att[i];
                    if (!attValue.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$")) {
                        App.getInstance().semp.release();
                        return null;
                    }
                }
            }

            if (!spatialDataDirty) {// 单独更新属性的情况
                QuadTreeNode node = li.index.findNodeByFeature(oldFeature);
                if (node == null) {
                    App.getInstance().semp.release();
                    return null;
                }

                int index = node.items.indexOf(newFeature);
                if (index == -1) {// 如果indexOf没找到，用线性查找再找一次
                    boolean found = false;
                    for (int i = 0, size = node.items.size(); i < size; i++) {
                        if (((IFeature) node.items.get(i)).getOid() == newFeature.getOid()) {
                            found = true;
                            ret = ((IFeature) node.items.get(i));
                            break;
                        }
                    }
                    if (!found) {
                        App.getInstance().semp.release();
                        return null;
                    }
                } else {
                    ret = ((IFeature) node.items.get(index));
                }

                int nameIndex = li.featureClass.findField(li.nameField);
                if (nameIndex >= 0 && newFeature.getValues() != null) {
                    ret.setName(newFeature.getValues()[nameIndex]);
                }

                nameIndex = li.featureClass.findField(li.name2Field);
                if (nameIndex >= 0 && newFeature.getValues() != null) {
                    ret.setName2(newFeature.getValues()[nameIndex]);
                }

                for (int i = 0; i < fields.length; i++) {
                    ret.setValue(i, att[i]);
                    values.put(fields[i], att[i]);
                }
            } else {
                // With a geometry change newFeature itself takes the names, since it replaces the
                // stored object.
                int nameIndex = li.featureClass.findField(li.nameField);
                if (nameIndex >= 0 && newFeature.getValues() != null) {
                    newFeature.setName(newFeature.getValues()[nameIndex]);
                }

                nameIndex = li.featureClass.findField(li.name2Field);
                if (nameIndex >= 0 && newFeature.getValues() != null) {
                    newFeature.setName2(newFeature.getValues()[nameIndex]);
                }

                for (int i = 0; i < fields.length; i++) {
                    values.put(fields[i], att[i]);
                }
            }
        }

        if (spatialDataDirty && oldFeature != null) {
            // 确保要素类型和图层一致
            int fc = newFeature.getShape().getGeometryType();
            switch (fc) {
                case 1:
                case 8:
                    if (li.featureClass.getShapeType() != 1) {
                        App.getInstance().semp.release();
                        return null;
                    }
                    break;
                case 3:
                case 12:
                    if (li.featureClass.getShapeType() != 3) {
                        App.getInstance().semp.release();
                        return null;
                    }
                    break;
                case 5:
                case 10:
                    if (li.featureClass.getShapeType() != 5) {
                        App.getInstance().semp.release();
                        return null;
                    }
                    break;
                default:
                    break;
            }
            newFeature.getShape().recalcEnvelope();
            if (!li.index.isFeatureWithinBounds(newFeature)) {
                App.getInstance().semp.release();
                return null;
            }
            // 更新几何和范围
            QuadTreeNode node = li.index.findNodeByFeature(oldFeature);
            if (node == null) {
                App.getInstance().semp.release();
                return null;
            }

            int index = node.items.indexOf(newFeature);
            if (index == -1) {// 如果indexOf没找到，用线性查找再找一次
                boolean found = false;
                for (int i = 0, size = node.items.size(); i < size; i++) {
                    if (((IFeature) node.items.get(i)).getOid() == newFeature.getOid()) {
                        found = true;
                        ret = ((IFeature) node.items.get(i));

                        node.items.remove(i);
                        break;
                    }
                }
                if (!found) {
                    App.getInstance().semp.release();
                    return null;
                }
            } else {
                ret = ((IFeature) node.items.get(index));

                node.items.remove(index);
            }
            // The old node's ids are rewritten before newFeature is inserted, which may place it
            // in another node.
            updateNodeData(node);
            li.index.insertFeature(li.index, newFeature);

            double left, right, top, bottom;
            IEnvelope env = newFeature.getShape().getEnvelope();
            if (env != null) {
                left = env.getXMin();
                bottom = env.getYMin();
                right = env.getXMax();
                top = env.getYMax();
            } else {
                left = ((Point) newFeature.getShape()).getX();
                right = left;
                top = ((Point) newFeature.getShape()).getY();
                bottom = top;
            }

            values.put("xmin", left);
            values.put("ymin", bottom);
            values.put("xmax", right);
            values.put("ymax", top);
            values.put("shape", encodeGeometry(newFeature.getShape()));
        }

        // One update writes attributes, box and shape together, keyed by newFeature's oid.
        database.update(String.format("[%s]", layer), values, String.format("rowid=%d", newFeature.getOid()), null);

        String key;
        if (!encrypted && (key = App.getInstance().getPassword()) != null) {
            if (autoRelink) {
                ShapeDatabase.relink(linkId);
            }
            ShapeDatabase.en(key, dbPath);
        }

        App.getInstance().semp.release();
        return ret;
    }

    /**
     * Returns the shared batch vector holding the loaded features that overlap env, with the same
     * whole-node and strict box tests as loadFeatures; it is empty when the layer has no loaded
     * features.
     */
    Vector queryFeatures2(String layer, IEnvelope env) {
        batch.clear();

        LayerInfo li = (LayerInfo) layers.get(layer);
        if (li.featureClass == null || li.featureClass.getFeatureCount() <= 0) {
            return batch;
        }

        queryBounds2[0] = env.getXMin();
        queryBounds2[1] = env.getYMin();
        queryBounds2[2] = env.getXMax();
        queryBounds2[3] = env.getYMax();

        if (!(li instanceof IndexedLayerInfo)) {
            li.nodes.clear();
            li.index.collectIntersectingNodes(li.index, queryBounds2, li.nodes);
            for (int i = 0, size = li.nodes.size(); i < size; i++) {
                QuadTreeNode node = (QuadTreeNode) li.nodes.get(i);
                Vector items = node.items;
                if (items.size() == 0) {
                    continue;
                }
                if (node.bounds[0] >= env.getXMin() && node.bounds[1] >= env.getYMin() && node.bounds[2] <= env.getXMax()
                        && node.bounds[3] <= env.getYMax()) {
                    batch.addAll(node.items);
                } else {
                    for (int j = 0, count = items.size(); j < count; j++) {
                        IFeature fea = (IFeature) items.get(j);
                        IEnvelope eeo = fea.getExtent();
                        double left, right, top, bottom;
                        if (eeo != null) {
                            left = eeo.getXMin();
                            bottom = eeo.getYMin();
                            right = eeo.getXMax();
                            top = eeo.getYMax();
                        } else {
                            left = ((Point) fea.getShape()).getX();
                            right = left;
                            top = ((Point) fea.getShape()).getY();
                            bottom = top;
                        }
                        if (right > env.getXMin() && left < env.getXMax() && top > env.getYMin() && bottom < env.getYMax()) {
                            batch.add(fea);
                        }
                    }
                }
            }

        } else {
            IndexedLayerInfo ili = (IndexedLayerInfo) li;

            // For fixed layers with autoRelink the numbers from quadIndexQueryUseWrap are used as
            // keys into ili.cache, so only blocks already loaded by queryLayer contribute, whole
            // and untested.
            if (autoRelink) {
                int[] rowids = ShapeDatabase.quadIndexQueryUseWrap(ili.timestamp, env.getXMin(), env.getYMin(), env.getXMax(), env.getYMax(),
                        false, false, false);
                if (rowids == null) {// 没有查询结果
                    return batch;
                }
                for (int rowid : rowids) {
                    Vector rows = (Vector) ili.cache.get(rowid);
                    if (rows != null) {
                        batch.addAll(rows);
                    }
                }

            } else {
                // Otherwise the layer's own header tree is searched with the same tests as for
                // plain layers.
                ili.rows.clear();
                ili.header.collectIntersectingNodes(ili.header, queryBounds2, ili.rows);
                for (int i = 0, size = ili.rows.size(); i < size; i++) {
                    SimpleQuadTreeNode node = (SimpleQuadTreeNode) ili.rows.get(i);
                    Vector items = node.items;
                    if (items.size() == 0) {
                        continue;
                    }
                    if (node.bounds[0] >= env.getXMin() && node.bounds[1] >= env.getYMin() && node.bounds[2] <= env.getXMax()
                            && node.bounds[3] <= env.getYMax()) {
                        batch.addAll(node.items);
                    } else {
                        for (int j = 0, count = items.size(); j < count; j++) {
                            IFeature fea = (IFeature) items.get(j);
                            IEnvelope eeo = fea.getExtent();
                            double left, right, top, bottom;
                            if (eeo != null) {
                                left = eeo.getXMin();
                                bottom = eeo.getYMin();
                                right = eeo.getXMax();
                                top = eeo.getYMax();
                            } else {
                                left = ((Point) fea.getShape()).getX();
                                right = left;
                                top = ((Point) fea.getShape()).getY();
                                bottom = top;
                            }
                            if (right > env.getXMin() && left < env.getXMax() && top > env.getYMin() && bottom < env.getYMax()) {
                                batch.add(fea);
                            }
                        }
                    }
                }
            }
        }

        return batch;
    }

	private static final String ENCODING = "utf-8";

	private static final char[] INDEX_HEADER_MAGIC = new char[]{ 85,67,77,97,112,1 };// "UCMap" + version(1)

	/**
	 * Turns a plain layer into a fixed one. Each node's rows are packed into map0.bin as a block
	 * of ids, lengths, labels and shape blobs; map.idx gets the node directory, shp.idx one
	 * (offset, length) entry per rowid, and shp.ix2 a record naming the table. Params and layout
	 * move to the fixed tables, shapes are nulled, the node table is dropped and the layer leaves
	 * layers. Errors are printed.
	 */
	public void fixLayer(String tableName){
		try {
			LayerInfo layer;
			if((layer = (LayerInfo)layers.get(tableName))==null)
				return;
			if(layer instanceof IndexedLayerInfo)
				return;

			boolean hasNameField = layer.nameField!=null && layer.nameField.length()>0;
			boolean hasName2Field = layer.name2Field!=null && layer.name2Field.length()>0;
			boolean hasPrefix = layer.prefix!=null && layer.prefix.length()>0;
			boolean hasIdxName = layer.idxName != null && layer.idxName.length() > 0;
			// Missing label fields are replaced by rowid, so the select always has name, name2,
			// code and survey at columns 1 to 4 and the shape at column 5.
			String fieldNames = String.format("%s,%s,%s,%s",
					hasNameField?layer.nameField:"rowid",
					hasName2Field?layer.name2Field:"rowid",
					hasPrefix?layer.prefix:"rowid",
					hasIdxName ? layer.idxName : "rowid");

			Vector nodes = new Vector();
			int length;
			int count = 0;
			// Nodes are read in id order. Columns 1 to 4 are the bounds, and column 5 is a blob of
			// 4-byte little-endian record ids. count is the largest record id and sizes pair.
			Cursor cursor = database.rawQuery(String.format("select * from [idx_%s_node] order by id",tableName),null);
			while(cursor.moveToNext()){
				int id = cursor.getInt(0);
				double[] value = new double[4];
				value[0] = cursor.getFloat(1);
				value[1] = cursor.getFloat(2);
				value[2] = cursor.getFloat(3);
				value[3] = cursor.getFloat(4);
				DoubleQuadTreeNode node = new DoubleQuadTreeNode(id,value);
				byte[] bytes = cursor.getBlob(5);
				if(bytes!=null){
					length = bytes.length/4;
					int[] ids = new int[length];
					int p = 0;
					for(int i=0;i<length;i++,p+=4)
						count = Math.max(count, ids[i] = Converter.bytesToIntLittleEndian(bytes,p));
					node.indices = ids;
				}
				nodes.addElement(node);
			}
			cursor.close();

			// New files start with the 6-byte header; existing ones are appended to, and their
			// current length becomes this table's starting offset.
			File idx1 = new File(basePath+"map0"+".bin"),idx2 = new File(basePath+"shp.idx"),idx3 = new File(basePath+"shp.ix2"),idx4 = new File(basePath+"map.idx");
			boolean exist1 = idx1.exists();
			boolean exist2 = idx4.exists();
			boolean exist3 = idx2.exists();
			BufferedOutputStream outputStream1 = new BufferedOutputStream(new FileOutputStream(idx1,true));
			BufferedOutputStream outputStream2 = new BufferedOutputStream(new FileOutputStream(idx4,true));
			BufferedOutputStream outputStream3 = new BufferedOutputStream(new FileOutputStream(idx2,true));
			BufferedOutputStream outputStream4 = new BufferedOutputStream(new FileOutputStream(idx3,true));

			int file0Offset,file3Offset;
			int file1Offset;
			if(!exist1) {
				file0Offset = 6;
				outputStream1.write(INDEX_HEADER_MAGIC[0]);	// 1 byte, char, "magic" -> "UCMap"
				outputStream1.write(INDEX_HEADER_MAGIC[1]);
				outputStream1.write(INDEX_HEADER_MAGIC[2]);
				outputStream1.write(INDEX_HEADER_MAGIC[3]);
				outputStream1.write(INDEX_HEADER_MAGIC[4]);
				outputStream1.write(INDEX_HEADER_MAGIC[5]);	// 1 byte, char, version 1
				outputStream1.flush();
			}else
				file0Offset = (int)idx1.length();
			if(!exist2) {
				file1Offset = 6;
				outputStream2.write(INDEX_HEADER_MAGIC[0]);	// 1 byte, char, "magic" -> "UCMap"
				outputStream2.write(INDEX_HEADER_MAGIC[1]);
				outputStream2.write(INDEX_HEADER_MAGIC[2]);
				outputStream2.write(INDEX_HEADER_MAGIC[3]);
				outputStream2.write(INDEX_HEADER_MAGIC[4]);
				outputStream2.write(INDEX_HEADER_MAGIC[5]);	// 1 byte, char, version 1
				outputStream1.flush();
			}else
				file1Offset = (int)idx4.length();
			if(!exist3) {
				file3Offset = 6;
				outputStream3.write(INDEX_HEADER_MAGIC[0]);	// 1 byte, char, "magic" -> "UCMap"
				outputStream3.write(INDEX_HEADER_MAGIC[1]);
				outputStream3.write(INDEX_HEADER_MAGIC[2]);
				outputStream3.write(INDEX_HEADER_MAGIC[3]);
				outputStream3.write(INDEX_HEADER_MAGIC[4]);
				outputStream3.write(INDEX_HEADER_MAGIC[5]);	// 1 byte, char, version 1
				outputStream3.flush();
			}else
				file3Offset = (int)idx2.length();

			String sql;
			Object[] objs=null;
			int nodeCount = nodes.size();
			int p = 0;
			// The directory starts with one zero byte; p counts its bytes, 1 plus 12 per node, and
			// becomes idxLength: 5 nodes give 61.
			outputStream2.write(0);
			p += 1;
			IntPair[] pair = new IntPair[count+1];
			for(int i=0;i<nodeCount;i++){
				DoubleQuadTreeNode node = (DoubleQuadTreeNode)nodes.get(i);
				int idCount = 0;
				if(node.indices!=null)
					idCount = node.indices.length;
				if(idCount>0) {
					node.offset = file0Offset;
					// header: record count, then per record id, length and a 60-byte label
					int nodeSize = 4+idCount*68;
					outputStream1.write(Converter.intToBytes(idCount));

					Vector blobs = new Vector(idCount);
					// start2 tracks where each blob will land in map0.bin, and pair records it per
					// rowid.
					int start2 = node.offset+nodeSize;
					StringBuffer conditions = new StringBuffer();
					conditions.append("rowid in (");
					for(int j=0;j<idCount;j++){
						conditions.append(node.indices[j]);
						conditions.append(",");
					}
					conditions.deleteCharAt(conditions.length()-1);
					conditions.append(")");
					// Rows come back in the database's order and the blobs are written later in
					// that same order, which keeps start2 in step.
					cursor = database.rawQuery(String.format("select rowid,%s,shape from [%s] where %s",fieldNames,tableName,conditions.toString()),null);
					while (cursor.moveToNext()){
						int rowid = cursor.getInt(0);
						outputStream1.write(Converter.intToBytes(rowid));
						byte[] bytes = cursor.getBlob(5);
						blobs.add(bytes);
						outputStream1.write(Converter.intToBytes(bytes.length));
						nodeSize += bytes.length;
						pair[rowid] = new IntPair(start2,bytes.length);
						start2 += bytes.length;

						String name =null,name2=null,prefix=null;
						String s = "";
						if(hasNameField)
							name = cursor.getString(1);
						if(hasName2Field && hasNameField)
							name2 = cursor.getString(2);
						if(hasPrefix)
							prefix = cursor.getString(3);
						if (hasIdxName && hasPrefix)
							prefix = prefix + "@" + cursor.getString(4);
						if(name!=null)
							s += name;
						if(name2!=null)
							s += "$" + name2;
						if(prefix!=null)
							s += "^" + prefix;
						bytes = s.getBytes(ENCODING);
						if(bytes.length> 60)	// the label slot holds at most 60 bytes
							bytes = s.substring(0,20).getBytes(ENCODING);
						int length1 = bytes.length;
						if(length1>0)
							outputStream1.write(bytes);
						outputStream1.write(new byte[60-length1]);
					}
					cursor.close();
					for(int j=0;j<idCount;j++)
						outputStream1.write((byte[])blobs.get(j));
					blobs.clear();
					node.size = nodeSize;
				}
				//write map.idx
				outputStream2.write(Converter.intToBytes(node.nodeIndex));	//id
				outputStream2.write(Converter.intToBytes(node.offset));	//offset
				outputStream2.write(Converter.intToBytes(node.size));	//size
				p += 12;
				file0Offset += node.size;
			}
			// shp.idx gets one (offset, length) entry per rowid, ascending from 1. Rowids with no
			// record get (0, 0), so entry k-1 belongs to rowid k as readGeometry reads it.
			for(int j=1,n=count+1;j<n;j++){
				IntPair intPair = pair[j];
				outputStream3.write(Converter.intToBytes(intPair==null?0:intPair.first));
				outputStream3.write(Converter.intToBytes(intPair==null?0:intPair.end));
			}
			// The shp.ix2 record is the UTF-8 name, cut to 33 chars when longer than 100 bytes,
			// zero-padded to 100, then this table's starting offset in shp.idx.
			byte[] bs = tableName.getBytes(ENCODING);
			if(bs.length>100)
				bs = tableName.substring(0,33).getBytes(ENCODING);
			length = bs.length;
			if(length>0)
				outputStream4.write(bs);
			outputStream4.write(new byte[100-length]);
			outputStream4.write(Converter.intToBytes(file3Offset));
			outputStream4.close();
			outputStream3.close();
			outputStream1.close();
			outputStream2.close();

			// The plain params row supplies type, name fields, bounds, header and charset for the
			// fixed row.
			cursor = database.rawQuery("select table_name,geometry_type,name_field,xmin,ymin,xmax,ymax,dbf_header,charset from layer_params where table_name=?",new String[]{tableName});
			cursor.moveToNext();
			byte geometryType = (byte)cursor.getInt(1);
			String name = cursor.getString(2);
			float xmin = cursor.getFloat(3);
			float ymin = cursor.getFloat(4);
			float xmax = cursor.getFloat(5);
			float ymax = cursor.getFloat(6);
			byte[] dbfHeader = cursor.getBlob(7);
			String charset = cursor.getString(8);
			cursor.close();

			// Values follow the fixed_layer_params column order: idxOffset is where this table's
			// directory starts in map.idx, idxLength is its size p.
			sql = "insert into fixed_layer_params values (?,?,?,?,?,?,?,?,?,?,?);";
			objs = new Object[]{
				tableName,
				geometryType,
				name,
				file1Offset,
				p,
				xmin,ymin,xmax,ymax,
				dbfHeader,
				charset
			};
			database.execSQL(sql,objs);
			sql = "insert into fixed_layer_table_layout select * from layer_table_layout where table_name=? order by rowid";
			database.execSQL(sql,new Object[]{tableName});
			sql = "delete from layer_params where table_name=?";
			database.execSQL(sql,new Object[]{tableName});
			sql = "delete from layer_table_layout where table_name=?";
			database.execSQL(sql,new Object[]{tableName});
			// Shapes are nulled and the node table dropped, since the geometry now lives in the
			// index files.
			sql = String.format("update [%s] set shape=NULL",tableName);
			database.execSQL(sql);

			sql = String.format("drop table [idx_%s_node]", tableName);
			database.execSQL(sql);
			layers.remove(tableName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replays logged edits of one layer through WMSLayer, only when undo is on and the layer has
	 * an alias. A group is handled when its first change names this layer; each handled group is
	 * then removed from the undo stack, while groups of other layers stay.
	 */
	void applyPendingEdits(String layerName){
		if(!undoEnabled)
			return;

		LayerInfo layerInfo;
		if((layerInfo=(LayerInfo)layers.get(layerName))==null)
			return;
		if(layerInfo.alias==null)
			return;

		Vector fields = new Vector();
		int fieldCount = layerInfo.featureClass.getFieldCount();
		for(int i=0;i<fieldCount;i++)
			fields.addElement(layerInfo.featureClass.getField(i).name);

		Iterator iterator = editLog.undoStack.iterator();
		int n;
		Vector v;
		FeatureChange change;
		MultiPoint multiPoint;
		MultiLineString multiLineString;
		MultiPolygon multiPolygon;
		String fid;
		int id;
		while(iterator.hasNext()){
			v = (Vector)iterator.next();
			n = v.size();
			if(n==0)
				continue;
			change = (FeatureChange)v.elementAt(0);
			if(!change.layerName.equals(layerName))
				continue;
			for(int i=0;i<n;i++){
				change = (FeatureChange)v.get(i);
				switch (change.layerId){
					case 0:
						//add feature
						// convert between single and multi geometries to match the layer's type
						if(change.newFeature.getShape().getGeometryType()!=layerInfo.dataType){
							// A multi shape is reduced to its first part, or a single shape
							// wrapped as a one-part multi, to match dataType; any other mismatch
							// skips that change.
							switch (layerInfo.dataType) {
								case 1:
									if (change.newFeature.getShape().getGeometryType() == 8) {
										multiPoint = (MultiPoint) change.newFeature.getShape();
										change.newFeature.setShape(multiPoint.getGeometry(0));
									}else
										continue;
									break;
								case 3:
									if (change.newFeature.getShape().getGeometryType() == 12) {
										multiLineString = (MultiLineString) change.newFeature.getShape();
										change.newFeature.setShape(multiLineString.getGeometry(0));
									}else
										continue;
									break;
								case 5:
									if (change.newFeature.getShape().getGeometryType() == 10) {
										multiPolygon = (MultiPolygon) change.newFeature.getShape();
										change.newFeature.setShape(multiPolygon.getGeometry(0));
									}else
										continue;
									break;
								case 8:
									if (change.newFeature.getShape().getGeometryType() == 1) {
										multiPoint = new MultiPoint(1, null);
										multiPoint.setGeometry(0, change.newFeature.getShape());
										change.newFeature.setShape(multiPoint);
									}else
										continue;
									break;
								case 10:
									if (change.newFeature.getShape().getGeometryType() == 5) {
										multiPolygon = new MultiPolygon(1, null);
										multiPolygon.setGeometry(0, change.newFeature.getShape());
										change.newFeature.setShape(multiPolygon);
									}else
										continue;
									break;
								case 12:
									if (change.newFeature.getShape().getGeometryType() == 3) {
										multiLineString = new MultiLineString(1, null);
										multiLineString.setGeometry(0, change.newFeature.getShape());
										change.newFeature.setShape(multiLineString);
									}else
										continue;
									break;
							}
						}
						WMSLayer.addFeature(layerInfo.alias, layerName, change.newFeature,layerInfo.aliasB, fields,
								layerInfo.labelField, layerInfo.labelColumn,layerInfo.aliasE, layerInfo.aliasF, layerInfo.comment, layerInfo.visible);
						break;
					case 1:
						//delete feature
						if(change.oldFeature.getValues()==null)
							loadFeatureValues(change.layerName,change.oldFeature);
						// The last field decides the key: a 16-character value, as insertFeature
						// stamps, is sent with its field name and index; anything else is parsed
						// as an integer and sent as _fid, so a value that is neither throws.
						fid = change.oldFeature.getValue(fieldCount-1);
						if(fid.length()==16)
							WMSLayer.deleteFeature(layerInfo.alias, layerName, change.oldFeature, (String)fields.elementAt(fieldCount-1), fieldCount-1,
								layerInfo.labelField, layerInfo.labelColumn, layerInfo.aliasE, layerInfo.aliasF, layerInfo.comment, layerInfo.visible);
						else {
							id = Integer.parseInt(fid);
							WMSLayer.deleteFeature(layerInfo.alias, layerName, change.oldFeature,"_fid", id, layerInfo.labelField, layerInfo.labelColumn,
									layerInfo.aliasE, layerInfo.aliasF, layerInfo.comment, layerInfo.visible);
						}
						break;
					case 2:
						//update feature
						if(change.newFeature.getShape().getGeometryType()!=layerInfo.dataType){
							switch (layerInfo.dataType) {
								case 1:
									if (change.newFeature.getShape().getGeometryType() == 8) {
										multiPoint = (MultiPoint) change.newFeature.getShape();
										change.newFeature.setShape(multiPoint.getGeometry(0));
									}else
										continue;
									break;
								case 3:
									if (change.newFeature.getShape().getGeometryType() == 12) {
										multiLineString = (MultiLineString) change.newFeature.getShape();
										change.newFeature.setShape(multiLineString.getGeometry(0));
									}else
										continue;
									break;
								case 5:
									if (change.newFeature.getShape().getGeometryType() == 10) {
										multiPolygon = (MultiPolygon) change.newFeature.getShape();
										change.newFeature.setShape(multiPolygon.getGeometry(0));
									}else
										continue;
									break;
								case 8:
									if (change.newFeature.getShape().getGeometryType() == 1) {
										multiPoint = new MultiPoint(1, null);
										multiPoint.setGeometry(0, change.newFeature.getShape());
										change.newFeature.setShape(multiPoint);
									}else
										continue;
									break;
								case 10:
									if (change.newFeature.getShape().getGeometryType() == 5) {
										multiPolygon = new MultiPolygon(1, null);
										multiPolygon.setGeometry(0, change.newFeature.getShape());
										change.newFeature.setShape(multiPolygon);
									}else
										continue;
									break;
								case 12:
									if (change.newFeature.getShape().getGeometryType() == 3) {
										multiLineString = new MultiLineString(1, null);
										multiLineString.setGeometry(0, change.newFeature.getShape());
										change.newFeature.setShape(multiLineString);
									}else
										continue;
									break;
							}
							}
						// Full updates send the field list and true; geometry-only updates below
						// send null instead of the fields.
						if(change.newFeature.getValues()==null)
							loadFeatureValues(change.layerName,change.newFeature);
						fid = change.newFeature.getValue(fieldCount-1);
						if(fid.length()==16)
							WMSLayer.updateFeature(layerInfo.alias, layerName, change.newFeature, fields, true, layerInfo.aliasB,
								(String) fields.elementAt(fieldCount - 1), fieldCount - 1,
								layerInfo.labelField, layerInfo.labelColumn, layerInfo.aliasE, layerInfo.aliasF, layerInfo.comment, layerInfo.visible);
						else {
							id = Integer.parseInt(fid);
							WMSLayer.updateFeature(layerInfo.alias, layerName, change.newFeature, fields, true, layerInfo.aliasB,
									"_fid", id, layerInfo.labelField, layerInfo.labelColumn, layerInfo.aliasE, layerInfo.aliasF, layerInfo.comment, layerInfo.visible);
						}
						break;
					case 3:
						//update geometry
						if(change.newFeature.getShape().getGeometryType()!=layerInfo.dataType){
							switch (layerInfo.dataType) {
								case 1:
									if (change.newFeature.getShape().getGeometryType() == 8) {
										multiPoint = (MultiPoint) change.newFeature.getShape();
										change.newFeature.setShape(multiPoint.getGeometry(0));
									}else
										continue;
									break;
								case 3:
									if (change.newFeature.getShape().getGeometryType() == 12) {
										multiLineString = (MultiLineString) change.newFeature.getShape();
										change.newFeature.setShape(multiLineString.getGeometry(0));
									}else
										continue;
									break;
								case 5:
									if (change.newFeature.getShape().getGeometryType() == 10) {
										multiPolygon = (MultiPolygon) change.newFeature.getShape();
										change.newFeature.setShape(multiPolygon.getGeometry(0));
									}else
										continue;
									break;
								case 8:
									if (change.newFeature.getShape().getGeometryType() == 1) {
										multiPoint = new MultiPoint(1, null);
										multiPoint.setGeometry(0, change.newFeature.getShape());
										change.newFeature.setShape(multiPoint);
									}else
										continue;
									break;
								case 10:
									if (change.newFeature.getShape().getGeometryType() == 5) {
										multiPolygon = new MultiPolygon(1, null);
										multiPolygon.setGeometry(0, change.newFeature.getShape());
										change.newFeature.setShape(multiPolygon);
									}else
										continue;
									break;
								case 12:
									if (change.newFeature.getShape().getGeometryType() == 3) {
										multiLineString = new MultiLineString(1, null);
										multiLineString.setGeometry(0, change.newFeature.getShape());
										change.newFeature.setShape(multiLineString);
									}else
										continue;
									break;
							}
							}
						if(change.newFeature.getValues()==null)
							loadFeatureValues(change.layerName,change.newFeature);
						fid = change.newFeature.getValue(fieldCount-1);
						if(fid.length()==16)
							WMSLayer.updateFeature(layerInfo.alias, layerName, change.newFeature, null, true, layerInfo.aliasB,
								(String) fields.elementAt(fieldCount - 1), fieldCount - 1,
								layerInfo.labelField, layerInfo.labelColumn, layerInfo.aliasE, layerInfo.aliasF, layerInfo.comment, layerInfo.visible);
						else {
							id = Integer.parseInt(fid);
							WMSLayer.updateFeature(layerInfo.alias, layerName, change.newFeature, null, true,
									layerInfo.aliasB, "_fid", id, layerInfo.labelField, layerInfo.labelColumn,
									layerInfo.aliasE, layerInfo.aliasF, layerInfo.comment, layerInfo.visible);
						}
						break;
					case 4:
						//update properties
						if(change.newFeature.getValues()==null)
							loadFeatureValues(change.layerName,change.newFeature);
						fid = change.newFeature.getValue(fieldCount-1);
						// Attribute-only updates pass false where the other update cases pass
						// true.
						if(fid.length()==16)
							WMSLayer.updateFeature(layerInfo.alias, layerName, change.newFeature, fields, false, layerInfo.aliasB,
								(String) fields.elementAt(fieldCount - 1), fieldCount - 1,
								layerInfo.labelField, layerInfo.labelColumn, layerInfo.aliasE, layerInfo.aliasF, layerInfo.comment, layerInfo.visible);
						else {
							id = Integer.parseInt(fid);
							WMSLayer.updateFeature(layerInfo.alias, layerName, change.newFeature, fields, false, layerInfo.aliasB,
									"_fid", id, layerInfo.labelField, layerInfo.labelColumn, layerInfo.aliasE, layerInfo.aliasF, layerInfo.comment, layerInfo.visible);
						}
						break;
				}
			}
			// Removal goes through the iterator so the loop can go on over the remaining groups.
			iterator.remove();
		}
	}

	/**
	 * Does nothing and returns 0 while undo is off. Otherwise it writes the serialized edit log
	 * over any existing file and returns the byte count, or 0 when serialize gives null or the
	 * write fails. The App
	 * semaphore is held around the write.
	 */
	int makeDiffFile(String filePath) {
		if (!undoEnabled) {
			return 0;
		}
		try {
			App.getInstance().semp.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		byte[] en = editLog.serialize();
		if (en != null) {
			File df = new File(filePath);
			if (df.exists()) {
				df.delete();
			}
			BufferedOutputStream bos = null;
			try {
				bos = new BufferedOutputStream(
						new FileOutputStream(df));
				bos.write(en);
				bos.close();
			} catch (Exception e) {
				closeStreams(bos);
				App.getInstance().semp.release();
				e.printStackTrace();
				return 0;
			}
			App.getInstance().semp.release();
			return en.length;
		}
		App.getInstance().semp.release();
		return 0;
	}

	/**
	 * Reads a saved log into the redo stack and replays every group in one edit batch, in the
	 * order the groups were first logged, then clears both stacks so the replayed edits cannot be
	 * undone.
	 */
	int loadDiffFile(String filePath) {
		byte[] de = FileReader.readAll(filePath);
		editLog.deserialize(de);
		this.beginEdit();
		while (editLog.redo() >= 0)
			;
		this.endEdit();
		int n = editLog.getRedoCount();
		editLog.clear2();
		return n;
	}

	/**
	 * Opens a transaction and sets encrypted so the write methods skip their own ShapeDatabase.en
	 * calls until endEdit.
	 */
	void beginEdit() {
		this.encrypted = true;
		this.database.beginTransaction();
	}

	/**
	 * Commits the batch and makes one ShapeDatabase.en call when a password is set, then clears
	 * the flag.
	 */
	void endEdit() {
		this.database.setTransactionSuccessful();
		this.database.endTransaction();
		String pwd = App.getInstance().getPassword();
		if (this.encrypted && pwd != null) {
			ShapeDatabase.en(pwd, dbPath);
		}
		this.encrypted = false;
	}

	// Replaces a layer with the copy held in <basePath><name>.dat; rows are copied in pages of 300 rowids.
	public int importLayer(String fn) {
		// Returns 0 when the file is missing or on any exception and 1 on success; fn must name a
		// loaded layer.
		String temp = String.format("%s%s.dat", this.basePath, fn);
		File obj = new File(temp);
		if (!obj.exists()) {
			return 0;
		}
		LayerInfo layer = (LayerInfo) this.layers.get(fn);
		if (layer instanceof IndexedLayerInfo) {
			IndexedLayerInfo idf = (IndexedLayerInfo) layer;
			// A fixed layer's blocks are read from <basePath><table>.bin from now on.
			idf.dbfPath = String.format("%s%s.bin", this.basePath, layer.tableName);
			try {
				this.beginEdit();
				SQLiteDatabase db = SQLiteDatabase.openDatabase(temp, null,
						SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				this.database.execSQL("delete from fixed_layer_params where table_name=?",
						new Object[] { layer.tableName });
				// The params row is copied as is, including its offset and length, which refer to
				// the .bin file until map.idx is rebuilt below.
				String sql = "select table_name,geometry_type,name_field,idxOffset,idxLength,xmin,ymin,xmax,ymax,dbf_header,charset from fixed_layer_params where table_name=?";
				Cursor cur = db.rawQuery(sql, new String[] { layer.tableName });
				cur.moveToNext();
				ContentValues values = new ContentValues();
				values.put("table_name", cur.getString(0));
				int t = cur.getInt(1);
				values.put("geometry_type", t);
				String str = cur.getString(2);
				values.put("name_field", str);
				int offset = cur.getInt(3);
				values.put("idxOffset", offset);
				int length = cur.getInt(4);
				values.put("idxLength", length);
				float xmin = cur.getFloat(5);
				values.put("xmin", xmin);
				float ymin = cur.getFloat(6);
				values.put("ymin", ymin);
				float xmax = cur.getFloat(7);
				values.put("xmax", xmax);
				float ymax = cur.getFloat(8);
				values.put("ymax", ymax);
				byte[] hds = cur.getBlob(9);
				values.put("dbf_header", hds);
				String charset = cur.getString(10);
				values.put("charset", charset);
				this.database.insert("fixed_layer_params", null, values);
				cur.close();

				this.database.execSQL("delete from fixed_layer_table_layout where table_name=?",
						new Object[] { layer.tableName });
				Vector<String> names = new Vector<String>();
				Vector<String> types = new Vector<String>();
				Vector<Integer> lengths = new Vector<Integer>();
				Vector<Integer> decimals = new Vector<Integer>();
				// Only layout rows of this table are copied, matching its name while ignoring
				// case.
				cur = db.rawQuery("select * from fixed_layer_table_layout", null);
				while (cur.moveToNext()) {
					String table = cur.getString(0);
					if (!table.equalsIgnoreCase(layer.tableName)) {
						continue;
					}
					String name = cur.getString(1);
					names.addElement(name);
					String type = cur.getString(2);
					types.addElement(type);
					int l = cur.getInt(3);
					lengths.addElement(l);
					int d = cur.getInt(4);
					decimals.addElement(d);
					String temp1 = "insert into [fixed_layer_table_layout] (table_name,column_name,data_type,length,decimals) values(?,?,?,?,?)";
					this.database.execSQL(temp1,
							new Object[] { layer.tableName, name, String.valueOf(type.charAt(0)), l, d });
				}
				cur.close();

				this.database.execSQL(String.format("drop table [%s]", layer.tableName));

				int fieldSize = names.size();
				StringBuilder builder = new StringBuilder();
				builder.append("CREATE TABLE IF NOT EXISTS [");
				builder.append(layer.tableName);
				builder.append("] (");
				for (int i = 0; i < fieldSize; i++) {
					String s = (String) types.elementAt(i);
					if (s.charAt(0) == 'C') {
						String name = (String) names.get(i);
						temp = String.format("%s nvchar,", quoteIdentifier(name));
						builder.append(temp);
					} else {
						temp = String.format("%s NUMBER(%d,%d),", quoteIdentifier(names.get(i)),
								lengths.get(i), decimals.get(i));
						builder.append(temp);
					}
				}
				// The rebuilt fixed table has the fields plus one __mbr blob column in place of
				// box and shape columns.
				builder.append("__mbr BLOB);");
				this.database.execSQL(builder.toString());

				builder = new StringBuilder("insert into ");
				String tableName = String.format("[%s]", layer.tableName);
				builder.append(tableName);
				builder.append(" values (");
				for (int i = 0; i < fieldSize + 1; i++) {
					builder.append("?,");
				}
				builder.deleteCharAt(builder.length() - 1);
				builder.append(");");
				tableName = builder.toString();
				Object[] objs = new Object[fieldSize + 1];
				String tableName2 = String.format("[%s]", layer.tableName);
				// Rows are copied by rowid in windows of 300: (0,300], (300,600], and so on. The
				// copy stops after the window that holds the largest rowid.
				Cursor maxCur = db.rawQuery(String.format("select max(rowid) from %s", tableName2), null);
				int maxRowid = maxCur.moveToNext() ? maxCur.getInt(0) : 0;
				maxCur.close();
				for (int page = 0; true; page += 300) {
					sql = String.format("select * from %s where rowid>%d and rowid<=%d", tableName2, page,
							page + 300);
					cur = db.rawQuery(sql, null);
					int count = 0;
					while (cur.moveToNext()) {
						for (int i = 0; i < fieldSize; i++) {
							String value = cur.getString(i);
							objs[i] = value;
						}
						byte[] temp1 = cur.getBlob(fieldSize);
						objs[fieldSize] = temp1;
						this.database.execSQL(tableName, objs);
						count++;
					}
					cur.close();
					if (count == 300 || page + 300 < maxRowid) {
						continue;
					}
					break;
				}
				db.close();
				File f22 = new File(this.basePath + layer.tableName + ".dat");
				f22.delete();
				// map.idx is rebuilt into __map.idx: the 6-byte header, then each fixed layer's
				// directory in params order, from the old map.idx for other layers and from this
				// layer's .bin for the imported one. rowCount and fieldCount then hold each
				// directory's new offset and length.
				File idxNew = new File(this.basePath + "__map.idx");
				if (idxNew.exists()) {
					idxNew.delete();
				}
				BufferedOutputStream nf = new BufferedOutputStream(
						new FileOutputStream(idxNew, true));
				File oldFile = new File(this.basePath + "map.idx");
				BufferedInputStream ogi = new BufferedInputStream(
						new FileInputStream(oldFile));
				byte[] header = new byte[6];
				ogi.read(header);
				ogi.close();
				nf.write(header);
				int pos = 6;

				Cursor cr = this.database
						.rawQuery("select table_name,idxOffset,idxLength from fixed_layer_params", null);
				while (cr.moveToNext()) {
					String name = cr.getString(0);
					LayerInfo layer1 = (LayerInfo) this.layers
							.get(name);
					if (!(layer1 instanceof IndexedLayerInfo)) {
						continue;
					}
					IndexedLayerInfo layer2 = (IndexedLayerInfo) layer1;
					offset = cr.getInt(1);
					length = cr.getInt(2);
					layer2.fieldCount = length;
					if (!layer1.tableName.equalsIgnoreCase(fn)) {
						// 将旧表的索引复制至新的索引文件
						byte[] old = new byte[layer2.fieldCount];
						BufferedInputStream bi = new BufferedInputStream(
								new FileInputStream(this.basePath + "map.idx"));
						bi.skip(offset);
						bi.read(old);
						bi.close();
						nf.write(old);
						layer2.rowCount = pos;
						pos += layer2.fieldCount;
					} else { // 写入新的空间索引
						byte[] old = new byte[layer2.fieldCount];
						BufferedInputStream oldB = new BufferedInputStream(
								new FileInputStream(this.basePath + layer1.tableName + ".bin"));
						oldB.skip(offset);
						oldB.read(old);
						oldB.close();
						nf.write(old);
						layer2.rowCount = pos;
						pos += layer2.fieldCount;
					}
				}
				nf.close();

				// The new offsets and lengths are written back for every fixed layer before the
				// batch ends.
				Enumeration<LayerInfo> enums = this.layers.elements();
				while (enums.hasMoreElements()) {
					LayerInfo info = enums.nextElement();
					if (!(info instanceof IndexedLayerInfo)) {
						continue;
					}
					IndexedLayerInfo fLayer = (IndexedLayerInfo) info;
					sql = "update fixed_layer_params set idxOffset=?,idxLength=? where table_name=?";
					this.database.execSQL(sql,
							new Object[] { fLayer.rowCount, fLayer.fieldCount, info.tableName });
				}
				this.endEdit();
				String pwd = App.getInstance().getPassword();
				if (!this.encrypted && pwd != null) {
					if (this.autoRelink) {
						ShapeDatabase.relink(this.linkId);
					}
					ShapeDatabase.en(pwd, this.dbPath);
				}
				// The old map.idx is replaced only after the database changes are committed.
				oldFile.delete();
				idxNew.renameTo(oldFile);
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
		// Plain layers: params, layout, data rows and node rows are all replaced from the file in
		// one edit batch.
		try {
			this.beginEdit();

			SQLiteDatabase db = SQLiteDatabase.openDatabase(temp, null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			this.database.execSQL("delete from layer_params where table_name=?",
					new Object[] { layer.tableName });
			String sql = "select * from layer_params where table_name=?";
			Cursor cur = db.rawQuery(sql, new String[] { layer.tableName });
			cur.moveToNext();
			ContentValues values = new ContentValues();
			values.put("table_name", cur.getString(0));
			int type = cur.getInt(1);
			values.put("geometry_type", type);
			String str = cur.getString(2);
			values.put("name_field", str);
			float xmin = cur.getFloat(3);
			values.put("xmin", xmin);
			float ymin = cur.getFloat(4);
			values.put("ymin", ymin);
			float xmax = cur.getFloat(5);
			values.put("xmax", xmax);
			float ymax = cur.getFloat(6);
			values.put("ymax", ymax);
			byte[] hds = cur.getBlob(7);
			values.put("dbf_header", hds);
			// charset is copied only when the source params table has that ninth column.
			if (cur.getColumnCount() > 8) {
				String charset = cur.getString(8);
				values.put("charset", charset);
			}
			this.database.insert("layer_params", null, values);
			cur.close();

			this.database.execSQL("delete from layer_table_layout where table_name=?",
					new Object[] { layer.tableName });
			Vector<String> names = new Vector<String>();
			Vector<String> types = new Vector<String>();
			Vector<Integer> lengths = new Vector<Integer>();
			Vector<Integer> decimals = new Vector<Integer>();
			cur = db.rawQuery("select * from layer_table_layout", null);
			while (cur.moveToNext()) {
				String table = cur.getString(0);
				if (!table.equalsIgnoreCase(layer.tableName)) {
					continue;
				}
				String name = cur.getString(1);
				names.addElement(name);
				String s = cur.getString(2);
				types.addElement(s);
				int l = cur.getInt(3);
				lengths.addElement(l);
				int d = cur.getInt(4);
				decimals.addElement(d);
				String temp1 = "insert into [layer_table_layout] (table_name,column_name,data_type,length,decimals) values(?,?,?,?,?)";
				this.database.execSQL(temp1,
						new Object[] { layer.tableName, name, String.valueOf(s.charAt(0)), l, d });
			}
			cur.close();

			this.database.execSQL(String.format("drop table [%s]", layer.tableName));

			int fieldSize = names.size();
			StringBuilder builder = new StringBuilder();
			builder.append("CREATE TABLE IF NOT EXISTS [");
			builder.append(layer.tableName);
			builder.append("] (");
			for (int i = 0; i < fieldSize; i++) {
				String s = (String) types.elementAt(i);
				if (s.charAt(0) == 'C') {
					String strname = (String) names.get(i);
					temp = String.format("%s nvchar,", quoteIdentifier(strname));
					builder.append(temp);
				} else {
					temp = String.format("%s NUMBER(%d,%d),", quoteIdentifier(names.get(i)),
							lengths.get(i), decimals.get(i));
					builder.append(temp);
				}
			}
			builder.append("[xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, [shape] BLOB);");
			this.database.execSQL(builder.toString());
			builder = new StringBuilder("insert into ");
			String tableName = String.format("[%s]", layer.tableName);
			builder.append(tableName);
			builder.append(" values (");
			// Each row is the fields plus the four box values and the shape.
			for (int i = 0; i < fieldSize + 5; i++) {
				builder.append("?,");
			}
			builder.deleteCharAt(builder.length() - 1);
			builder.append(");");
			tableName = builder.toString();
			Object[] objs = new Object[fieldSize + 5];
			String tableName2 = String.format("[%s]", layer.tableName);
			Cursor maxCur = db.rawQuery(String.format("select max(rowid) from %s", tableName2), null);
			int maxRowid = maxCur.moveToNext() ? maxCur.getInt(0) : 0;
			maxCur.close();
			for (int i0 = 0; true; i0 += 300) {
				sql = String.format("select * from %s where rowid>%d and rowid<=%d", tableName2, i0,
						i0 + 300);
				cur = db.rawQuery(sql, null);
				int k = 0;
				while (cur.moveToNext()) {
					for (int i = 0; i < fieldSize; i++) {
						String value = cur.getString(i);
						objs[i] = value;
					}
					float x0 = cur.getFloat(fieldSize);
					objs[fieldSize] = x0;
					float y0 = cur.getFloat(fieldSize + 1);
					objs[fieldSize + 1] = y0;
					float x1 = cur.getFloat(fieldSize + 2);
					objs[fieldSize + 2] = x1;
					float y1 = cur.getFloat(fieldSize + 3);
					objs[fieldSize + 3] = y1;
					byte[] temp1 = cur.getBlob(fieldSize + 4);
					objs[fieldSize + 4] = temp1;
					this.database.execSQL(tableName, objs);
					k++;
				}
				cur.close();
				if (k == 300 || i0 + 300 < maxRowid) {
					continue;
				}
				break;
			}
			this.database.execSQL(String.format("drop table [idx_%s_node]", layer.tableName));
			sql = String
					.format("CREATE TABLE IF NOT EXISTS [idx_%s_node] ([id] INT, [xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, [data] BLOB, PRIMARY KEY ([id]));",
							layer.tableName);
			this.database.execSQL(sql);
			String insertSql = String.format("insert into [idx_%s_node] values (?,?,?,?,?,?)", layer.tableName);
			Object[] objs2 = new Object[6];
			// Node rows are copied in pages of 300 until a page comes back short.
			for (int i0 = 0; true; i0 += 300) {
				sql = String.format("select * from [idx_%s_node] where rowid>%d and rowid<=%d", layer.tableName,
						i0, i0 + 300);
				cur = db.rawQuery(sql, null);
				int k = 0;
				while (cur.moveToNext()) {
					int id = cur.getInt(0);
					objs2[0] = id;
					float x0 = cur.getFloat(1);
					objs2[1] = x0;
					float y0 = cur.getFloat(2);
					objs2[2] = y0;
					float x1 = cur.getFloat(3);
					objs2[3] = x1;
					float y1 = cur.getFloat(4);
					objs2[4] = y1;
					byte[] temp1 = cur.getBlob(5);
					objs2[5] = temp1;
					this.database.execSQL(insertSql, objs2);
					k++;
				}
				cur.close();
				if (k == 300) {
					continue;
				}
				break;
			}
			this.endEdit();
			String pwd = App.getInstance().getPassword();
			if (!this.encrypted && pwd != null) {
				if (this.autoRelink) {
					ShapeDatabase.relink(this.linkId);
				}
				ShapeDatabase.en(pwd, this.dbPath);
			}
			db.close();
			File f = new File(this.basePath + layer.tableName + ".dat");
			System.out.println(f.getAbsolutePath());
			f.delete();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 1;
	}

	/**
	 * One logged edit. layerId holds the kind of change: 0 insert, 1 delete, 2 geometry and
	 * attributes, 3 geometry only, 4 attributes only.
	 */
	final class FeatureChange {
		int layerId;
		String layerName;
		IFeature oldFeature;
		IFeature newFeature;

		FeatureChange(int id, String name, IFeature oldFe, IFeature newFe) {
			this.layerId = id;
			this.layerName = name;
			this.oldFeature = oldFe;
			this.newFeature = newFe;
		}

		@Override
		public String toString() {
			return new StringBuilder(String.valueOf(this.layerId)).append(
					",layerName=").append(this.layerName).append(",oldFID=")
					.append(this.oldFeature != null ? this.oldFeature.getOid() : "null")
					.append(",newFID").append(
							this.newFeature != null ? this.newFeature.getOid()
									: "null").toString();
		}

		/**
		 * Layout: 4-byte kind, 2-byte name length, UTF-8 name, then for the old and the new
		 * feature a 4-byte length (0 for none) and its toBinary bytes. Returns null on an I/O
		 * error.
		 */
		byte[] toBytes() {
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				bout.write(Converter.intToBytes(this.layerId));
				byte[] bLayerName = this.layerName.getBytes("utf-8");
				bout.write(Converter.shortToBytes((short) bLayerName.length));
				bout.write(bLayerName);
				if (this.oldFeature == null) {
					bout.write(Converter.intToBytes(0));
				} else {
					byte[] bOldFeature = oldFeature.toBinary();
					bout.write(Converter.intToBytes(bOldFeature.length));
					bout.write(bOldFeature);
				}
				if (this.newFeature == null) {
					bout.write(Converter.intToBytes(0));
				} else {
					byte[] bNewFeature = newFeature.toBinary();
					bout.write(Converter.intToBytes(bNewFeature.length));
					bout.write(bNewFeature);
				}
				byte[] bytes = bout.toByteArray();
				return bytes;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Reads what toBytes writes, with numbers read little-endian, starting at pos; returns the
		 * number of bytes used so the caller can step to the next change. A zero length leaves
		 * that feature null.
		 */
		int fromBytes(byte[] data, int pos) {
			int startPos = pos;
			this.layerId = Converter.bytesToIntLittleEndian(data, pos);
			pos += 4;
			short len = Converter.bytesToShortLittleEndian(data, pos);
			pos += 2;
			try {
				this.layerName = new String(data, pos, len, "utf-8");
				pos += len;
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			this.oldFeature = null;
			int oldLen = Converter.bytesToIntLittleEndian(data, pos);
			pos += 4;
			if (oldLen > 0) {
				this.oldFeature = new Feature(null, null);
				((Feature) this.oldFeature).fromBinary(data, pos);
				pos += oldLen;
			}
			this.newFeature = null;
			int newLen = Converter.bytesToIntLittleEndian(data, pos);
			pos += 4;
			if (newLen > 0) {
				this.newFeature = new Feature(null, null);
				((Feature) this.newFeature).fromBinary(data, pos);
				pos += newLen;
			}
			return pos - startPos;
		}
	}

	
	/**
	 * Undo and redo log: each stack holds groups, newest last, each group a Vector of
	 * FeatureChange applied through the instance that getInstance finds by linkId. maxDepth caps
	 * both stacks, dropping the oldest group when full.
	 */
	final class FeatureIndexHelper {
	    private int maxDepth;
	    LinkedList undoStack;
	    private LinkedList redoStack;
	    /**
	     * Group under construction between beginGroup and endGroup.
	     */
	    private Vector pendingEdits;
	    private boolean grouping;
	    private IUndoRedoListener undoListener;
	    private IUndoRedoListener redoListener;
	    
	    FeatureIndexHelper() {
	        undoListener = null;
	        redoListener = null;
	        maxDepth = 1;
	        grouping = false;
	        undoStack = new LinkedList();
	        redoStack = new LinkedList();
	        pendingEdits = new Vector();
	    }
	    
	    void setListeners(IUndoRedoListener undoListener,
	            IUndoRedoListener redoListener) {
	        this.undoListener = undoListener;
	        this.redoListener = redoListener;
	    }
	    
	    /**
	     * Layout: group count, then per group its change count and each change's toBytes, oldest
	     * group first; null when nothing is logged.
	     */
	    byte[] serialize() {
	        if (undoStack.size() == 0) {
	            return null;
	        }
	        try {
	            ByteArrayOutputStream stream = new ByteArrayOutputStream();
	            stream.write(Converter.intToBytes(undoStack.size()));
	            for (Iterator i = undoStack.iterator(); i.hasNext();) {
	                Vector items = (Vector) i.next();
	                int size = items.size();
	                stream.write(Converter.intToBytes(size));
	                for (int j = 0; j < size; j++) {
	                    FeatureChange change = (FeatureChange) items
	                            .get(j);
	                    stream.write(change.toBytes());
	                }
	            }
	            return stream.toByteArray();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return null;
	    }
	    
	    /**
	     * Each group is pushed to the front of the redo stack, so the group read first ends up
	     * last, and redo, which takes the last group, replays them in their logged order.
	     */
	    void deserialize(byte[] data) {
	        int k = 0;
	        int size = Converter.bytesToIntLittleEndian(data, k);
	        k += 4;
	        for (int i = 0; i < size; i++) {
	            int size2 = Converter.bytesToIntLittleEndian(data, k);
	            k += 4;
	            Vector items = new Vector(size2);
	            for (int j = 0; j < size2; j++) {
	                FeatureChange change = new FeatureChange(0, null,
	                        null, null);
	                k += change.fromBytes(data, k);
	                items.addElement(change);
	            }
	            redoStack.addFirst(items);
	        }
	    }
	    
	    void setMaxDepth(int value) {
	        maxDepth = value;
	        undoStack.clear();
	        redoStack.clear();
	    }
	    
	    boolean canUndo() {
	        if (undoStack.isEmpty()) {
	            return false;
	        } else {
	            return true;
	        }
	    }
	    
	    boolean canRedo() {
	        if (redoStack.isEmpty()) {
	            return false;
	        } else {
	            return true;
	        }
	    }
	    
	    /**
	     * Reverts the newest group of changes; returns how many of them succeeded.
	     */
	    int undo() {
	        if (!canUndo()) {
	            return 0;
	        }
	        // The newest group is applied and then moved to the redo stack; size drops by one for
	        // each change that fails, while the listener is called either way.
	        Vector items = ((Vector) undoStack.getLast());
	        int size = items.size();
	        for (int i = 0; i < items.size(); i++) {
	            FeatureChange change = ((FeatureChange) items.get(i));
	            switch (change.layerId) {
	            case 0: {
	                // an added feature is removed again
	                IFeature deleted = ShapeCache
	                        .getInstance(linkId).removeFeature(
	                                change.layerName,
	                                change.newFeature);
	                if (undoListener != null) {
	                    undoListener.onDeleteFeature(
	                            change.layerName,
	                            change.newFeature);
	                }
	                if (deleted == null) {
	                    size--;
	                }
	            }
	                break;
	            case 1:
	                // a deleted feature is inserted again
	            {
	                IFeature inserted = ShapeCache
	                        .getInstance(linkId).insertFeatureCopy(
	                                change.layerName,
	                                change.oldFeature);
	                if (undoListener != null) {
	                    undoListener.onAddFeature(change.layerName,
	                            change.oldFeature);
	                }
	                // The reinserted feature has a new oid, so every logged change of this layer
	                // that is not a delete and refers to the old oid is pointed at the new one;
	                // for insert records only newFeature is matched.
	                if (inserted != null) {
	                    IFeature old = change.oldFeature;
	                    // the re-inserted feature gets a new oid; update the references to it
	                    for (Iterator j = undoStack.iterator(); j
	                            .hasNext();) {
	                        Vector newer = (Vector) j.next();
	                        int count = newer.size();
	                        for (int k = 0; k < count; k++) {
	                            FeatureChange previous = (FeatureChange) newer
	                                    .get(k);
	                            if (previous.layerId != 1
	                                    && previous.layerName
	                                    .equalsIgnoreCase(change.layerName)) {
	                                if (previous.layerId != 0) {
	                                    if (previous.oldFeature != null
	                                            && previous.oldFeature
	                                            .getOid() == old
	                                            .getOid()) {
	                                        ((Feature) previous.oldFeature)
	                                                .setOid(inserted
	                                                        .getOid());
	                                    }
	                                }
	                                if (previous.newFeature != null
	                                        && previous.newFeature
	                                        .getOid() == old
	                                        .getOid()) {
	                                    ((Feature) previous.newFeature)
	                                            .setOid(inserted
	                                                    .getOid());
	                                }
	                            }
	                        }
	                    }
	                    ((Feature) change.oldFeature).setOid(inserted
	                            .getOid());
	                } else {
	                    size--;
	                }
	            }
	                break;
	            // To revert, the current state newFeature is the feature to find and a clone of
	            // oldFeature the replacement.
	            case 2: {
	                IFeature old = change.oldFeature.clone(true,
	                        true);
	                IFeature updated = ShapeCache
	                        .getInstance(linkId).applyFeatureUpdate(
	                                change.layerName,
	                                change.newFeature, old, true,
	                                true);
	                if (undoListener != null) {
	                    undoListener.onUpdateFeature(
	                            change.layerName,
	                            change.newFeature, old,
	                            true, true);
	                }
	                if (updated == null) {
	                    size--;
	                }
	            }
	                break;
	            case 3: {
	                IFeature old = change.oldFeature.clone(true,
	                        false);
	                IFeature updated = ShapeCache
	                        .getInstance(linkId).applyFeatureUpdate(
	                                change.layerName,
	                                change.newFeature, old, true,
	                                false);
	                if (undoListener != null) {
	                    undoListener.onUpdateFeature(
	                            change.layerName,
	                            change.newFeature, old,
	                            true, false);
	                }
	                if (updated == null) {
	                    size--;
	                }
	            }
	                break;
	            case 4:
	                if (ShapeCache.getInstance(linkId).applyFeatureUpdate(
	                        change.layerName, change.newFeature,
	                        change.oldFeature, false, true) == null) {
	                    size--;
	                }
	                if (undoListener != null) {
	                    undoListener.onUpdateFeature(
	                            change.layerName,
	                            change.newFeature, change.oldFeature,
	                            false, true);
	                }
	                break;
	            default:
	                break;
	            }
	        }
	        // When the redo stack is full its oldest group is dropped first.
	        if (maxDepth == redoStack.size()) {
	            dropOldest(redoStack);
	        }
	        redoStack.addLast(items);
	        undoStack.removeLast();
	        return size;
	    }
	    
	    int getRedoCount() {
	        return redoStack.size();
	    }
	    
	    /**
	     * Reapplies the newest undone group of changes; returns how many of them succeeded.
	     */
	    int redo() {
	        if (!canRedo()) {
	            return -1;
	        }
	        Vector items = ((Vector) redoStack.getLast());
	        int size = items.size();
	        for (int i = 0; i < items.size(); i++) {
	            FeatureChange change = ((FeatureChange) items.get(i));
	            switch (change.layerId) {
	            case 0: {
	                // the added feature is inserted again
	                IFeature inserted = ShapeCache.getInstance(linkId)
	                        .insertFeatureCopy(change.layerName,
	                                change.newFeature);
	                if (redoListener != null) {
	                    redoListener.onAddFeature(change.layerName,
	                            change.newFeature);
	                }
	                // As in undo, references in the redo stack to the feature's old oid move to
	                // the new one, except in insert records.
	                if (inserted != null) {
	                    // the re-inserted feature gets a new oid; update the references to it
	                    for (Iterator j = redoStack.iterator(); j
	                            .hasNext();) {
	                        Vector newer = (Vector) j.next();
	                        int count = newer.size();
	                        for (int k = 0; k < count; k++) {
	                            FeatureChange previous = (FeatureChange) newer
	                                    .get(k);
	                            if (previous.layerId != 0
	                                    && previous.layerName
	                                    .equalsIgnoreCase(change.layerName)) {
	                                if (previous.oldFeature != null
	                                        && previous.oldFeature
	                                        .getOid() == change.newFeature
	                                        .getOid()) {
	                                    ((Feature) previous.oldFeature)
	                                            .setOid(inserted
	                                                    .getOid());
	                                }
	                                if (previous.newFeature != null
	                                        && previous.newFeature
	                                        .getOid() == change.newFeature
	                                        .getOid()) {
	                                    ((Feature) previous.newFeature)
	                                            .setOid(inserted
	                                                    .getOid());
	                                }
	                            }
	                        }
	                    }
	                    ((Feature) change.newFeature)
	                            .setOid(inserted.getOid());
	                } else {
	                    size--;
	                }
	            }
	                break;
	            case 1:
	                // the deleted feature is removed again
	            {
	                IFeature deleted = ShapeCache
	                        .getInstance(linkId).removeFeature(
	                                change.layerName,
	                                change.oldFeature);
	                if (redoListener != null) {
	                    redoListener.onDeleteFeature(
	                            change.layerName,
	                            change.oldFeature);
	                }
	                if (deleted == null) {
	                    size--;
	                }
	            }
	                break;
	            // To reapply, oldFeature is the feature to find and a clone of newFeature the
	            // replacement.
	            case 2: {
	                IFeature old = change.newFeature.clone(true,
	                        true);
	                IFeature updated = ShapeCache
	                        .getInstance(linkId).applyFeatureUpdate(
	                                change.layerName,
	                                change.oldFeature, old, true,
	                                true);
	                if (redoListener != null) {
	                    redoListener.onUpdateFeature(
	                            change.layerName,
	                            change.oldFeature, old,
	                            true, true);
	                }
	                if (updated == null) {
	                    size--;
	                }
	            }
	                break;
	            case 3: {
	                IFeature old = change.newFeature.clone(true,
	                        false);
	                IFeature updated = ShapeCache
	                        .getInstance(linkId).applyFeatureUpdate(
	                                change.layerName,
	                                change.oldFeature, old, true,
	                                false);
	                if (redoListener != null) {
	                    redoListener.onUpdateFeature(
	                            change.layerName,
	                            change.oldFeature, old,
	                            true, false);
	                }
	                if (updated == null) {
	                    size--;
	                }
	            }
	                break;
	            case 4:
	                if (ShapeCache.getInstance(linkId).applyFeatureUpdate(
	                        change.layerName, change.oldFeature,
	                        change.newFeature, false, true) == null) {
	                    size--;
	                }
	                if (redoListener != null) {
	                    redoListener.onUpdateFeature(
	                            change.layerName,
	                            change.oldFeature, change.newFeature,
	                            false, true);
	                }
	                break;
	            default:
	                break;
	            }
	        }
	        if (maxDepth == undoStack.size()) {
	            dropOldest(undoStack);
	        }
	        undoStack.addLast(items);
	        redoStack.removeLast();
	        return size;
	    }
	    
	    void clear2() {
	        undoStack.clear();
	        redoStack.clear();
	    }
	    
	    void addChange(int layerId, String layerName,
	            IFeature oldFeature, IFeature newFeature) {
	        if (canRedo()) { // 当加入新的修改后，原有得重做不可用
	            int count = redoStack.size();
	            for (int i = 0; i < count; i++) {
	                dropOldest(redoStack);
	            }
	        }
	        // Outside a group each change becomes a one-change group at once.
	        if (!grouping) {
	            pendingEdits.clear();
	            pendingEdits.add(new FeatureChange(layerId,
	                    layerName, oldFeature, newFeature));
	            endGroup();
	            return;
	        }
	        pendingEdits
	                .add(new FeatureChange(layerId, layerName,
	                        oldFeature, newFeature));
	    }
	    
	    void beginGroup() {
	        grouping = true;
	        pendingEdits.clear();
	    }
	    
	    /**
	     * Pushes a copy of the pending group, even an empty one, dropping the oldest group first
	     * when the stack is full.
	     */
	    void endGroup() {
	        grouping = false;
	        if (maxDepth == undoStack.size()) {
	            dropOldest(undoStack);
	        }
	        undoStack.add(new Vector(pendingEdits));
	    }

	    /**
	     * Nulls the features of the oldest group before removing it.
	     */
	    private static void dropOldest(LinkedList stack) {
	        if (stack.isEmpty()) {
	            return;
	        }
	        Vector items = (Vector) stack.getFirst();
	        int size = items.size();
	        for (int i = 0; i < size; i++) {
	            FeatureChange feature = (FeatureChange) items.get(i);
	            feature.oldFeature = null;
	            feature.newFeature = null;
	        }
	        stack.removeFirst();
	    }
	}

    /**
     * Adds the features set aside by the last refreshFeatures for this layer. The name must be a
     * loaded layer.
     */
    IFeatureClass commitFeatures(String name) {
        LayerInfo layer;
        (layer = (LayerInfo) layers.get(name)).featureClass.addFeatures(layer.features);
        return layer.featureClass;
    }

    /**
     * Counts rows of the named table, escaping ']' as ']]' inside brackets, so a]b becomes [a]]b];
     * a null name or a query error, as for a missing table, gives 0.
     */
    private int countRows(String table) {
        int rowCount = 0;
        if (table == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            String sql = new StringBuilder("select count(*) as c from [").append(table.trim().replace("]", "]]")).append("]").toString();
            if ((cursor = database.rawQuery(sql, null)).moveToNext()) {
                rowCount = cursor.getInt(0);
            }
        } catch (Exception e1) {
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        }
        cursor.close();
        return rowCount;
    }
}
