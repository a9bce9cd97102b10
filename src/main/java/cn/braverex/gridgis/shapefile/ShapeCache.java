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
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * At most two instances exist at a time, created by createInstance and fetched by getInstance with
 * id 1 or 2.
 */
final class ShapeCache{
	static private ShapeCache instance = null;
	private static ShapeCache secondaryInstance = null;
	SQLiteDatabase database;
	Hashtable layers;
	private String dbPath;
	int linkId;
	private Queue pendingQueue;
	private int pendingCount;

	class LayerInfo{
		FeatureClass featureClass;
		boolean visible;
		String tableName;
		String nameField;
		String name2Field;
		byte geometryType;
		
		String comment;
		IEnvelope extent;

		String charset = "GBK";
		
		Vector nodes;
		FeatureQuadTree index;
		Vector features = new Vector();
		
		byte dataType;
		String[] fieldNames;
		String alias, aliasB, labelField, labelColumn, aliasE, aliasF;
		boolean loaded;
		boolean dirty = false;
		boolean dirty2 = false;
		
		String prefix, idxName;
	}

	final class IndexedLayerInfo extends LayerInfo{
		boolean enabled = true;
		String dbfPath;
		Vector rows;
		long timestamp;
		int rowCount;
		FieldSchema  header;
		int fieldCount;
		int currentIndex = -1;
		Hashtable cache = new Hashtable();
	}
		
	private boolean dirty = false;
	
	private boolean undoEnabled = false;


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
	 * Fills the first free slot and returns its id (1 or 2). Returns 0 when both slots are taken,
	 * and no cache is opened then.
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

	private FeatureIndexHelper editLog = new FeatureIndexHelper();
	private Vector batch = new Vector();
	private String basePath;
	boolean autoRelink = true;
	/**
	 * Orders quadtree nodes by ascending nodeIndex. Equal indexes compare as 0, so
	 * Collections.sort keeps them in their current order.
	 */
	private Comparator featureComparator = new Comparator(){
		public int compare(Object o1, Object o2){
			SimpleQuadTreeNode node1 = (SimpleQuadTreeNode)o1, node2 = (SimpleQuadTreeNode)o2;
			return node1.nodeIndex==node2.nodeIndex?0:(node1.nodeIndex > node2.nodeIndex)?1:-1;
		}
	};
	
	private Runtime runtime = Runtime.getRuntime();
	private int dbfHeaderLength = 52;
	private Vector cachedRows = new Vector();
	private Vector layers2 = new Vector();
	private Vector newBuckets = new Vector();
	private double[] queryBounds = new double[4];
	private IEnvelope currentExtent = null;
	private boolean cacheValid = false;
	private Hashtable featureCache = new Hashtable(40000);
	private StringBuffer queryBuffer = new StringBuffer(1000);
	private double[] queryBounds2 = new double[4];
	private byte[] longBuffer = new byte[8];
	private byte[] intBuffer = new byte[4];
	private byte[] shortBuffer = new byte[2];
	private boolean locked = false;

	private String currentTable;

	final class RecordBounds{
		int id;
		double[] bounds = new double[4];
	}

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

	void enableUndoWithLimit(int maxDepth){
		undoEnabled = true;
		editLog.setMaxDepth(maxDepth);
	}

	void beginUndoEntry(){
		if(undoEnabled)
			editLog.beginGroup();
	}

	void endUndoEntry(){
		if(undoEnabled)
			editLog.endGroup();
	}

	int getUndoSize(){
		if(!undoEnabled) return 0;
		beginEdit();
		int size = editLog.undo();
		endEdit();
		return size;
	}

	int getRedoSize(){
		if(!undoEnabled) return 0;
		beginEdit();
		int size = editLog.redo();
		endEdit();
		return size;
	}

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
		try{
			LayerInfo info = (LayerInfo)layers.get(tableName);
			if(info == null || !(info instanceof IndexedLayerInfo)){
				return false;
			}
			IndexedLayerInfo ili = (IndexedLayerInfo)info;
			if(ili.currentIndex == -1){
				if(ili.enabled){
					File idxFile = new File(basePath + "shp.ix2");
					if(!idxFile.exists()) return false;
					byte[] chunk = new byte[(int)idxFile.length()];
					FileInputStream input = new FileInputStream(idxFile);
					input.read(chunk);
					input.close();
					// 每条记录：100字节表名 + 4字节偏移
					int count = chunk.length/(100+4), offset = 0;
					for(int i = 0; i < count; i++){
						// The scan starts at k = 1, so the name always keeps at least one byte. It
						// stops at the first zero or at 100 bytes.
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
					if(ili.currentIndex == -1) return false;
					return true;
				}else{
					BufferedInputStream input = new BufferedInputStream(new FileInputStream(ili.dbfPath));
					byte[] chunk = new byte[4];
					input.skip(6);//文件头
					input.read(chunk);
					input.close();
					// Skips 6 header bytes, reads a little-endian int, and adds 18 plus fieldCount
					// to it.
					ili.currentIndex = Converter.bytesToIntLittleEndian(chunk, 0) + 18 + ili.fieldCount;
				}
			}
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	/**
	 * Returns null for an unknown or non-indexed layer, a missing index file, or a table name not
	 * found. The offset lookup repeats ensureLayerOffset, so a change to one must be made in both.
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
		// The id is 1-based and each entry takes 8 bytes. The shift binds after the subtraction,
		// so id 3 skips currentIndex + 16.
		rin.skip(ili.currentIndex+(id-1<<3));
		byte[] ichunk = new byte[8];
		rin.read(ichunk);rin.close();
		// Each entry holds two little-endian ints: the byte offset of the record in dbfPath, then
		// its length.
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
	 * Needs layers filled first. It only passes IndexedLayerInfo entries on, and does nothing when
	 * map.idx is missing.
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
		File mapIdx = new File(basePath + "map.idx");
		if(!mapIdx.exists()) return;
		if(countRows("fixed_layer_params") > 0){
	    	try{
		    	byte[] sn = null;String key2 = null;
		    	TelephonyManager tm = (TelephonyManager)App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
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
				// Only a result of 1 goes on to loading. -1 posts message 258 and returns. Any
				// other value posts message 257 with a key, writes that key to a file in external
				// storage, and returns. Exceptions are printed and loading goes on.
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
	    		ex.printStackTrace();
	    	}
			Cursor cursor = database.rawQuery("select table_name,geometry_type,name_field,xmin,ymin,xmax,ymax,idxOffset,idxLength,charset from fixed_layer_params", null);
			if(cursor != null){
				Vector blist = new Vector();
				while(cursor.moveToNext()){
					String tn = cursor.getString(0);
					byte gtype = (byte)cursor.getShort(1);//图层类型是用short存的
					String nameField = cursor.getString(2);
					IndexedLayerInfo ili = new IndexedLayerInfo();
					// The arguments are passed in the order xmin, xmax, ymin, ymax. The stored
					// floats are widened to double.
					ili.extent = new Envelope((double)cursor.getFloat(3),
							(double)cursor.getFloat(5),
							(double)cursor.getFloat(4),
							(double)cursor.getFloat(6));
					if(nameField == null)
						ili.nameField = nameField;
					else{//name_field中可用逗号写入name2_field
						int idx;
						if((idx = nameField.indexOf(",")) == -1)
							ili.nameField = nameField;
						else{
							// Only the first two comma-separated names are used, and any further
							// ones are ignored.
							String[] item = nameField.split(",");
							ili.nameField = item[0];
							ili.name2Field = item[1];
						}
					}
					// dataType keeps the raw stored type. geometryType gets the merged one.
					ili.dataType = gtype;
					// 归并几何类型
					switch(gtype){
					     // 8 merges into 1, 12 into 3 and 10 into 5. Other values pass through
					     // unchanged.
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
					// The idxOffset column goes into rowCount and idxLength into fieldCount.
					// ensureLayerOffset adds fieldCount to its offset.
					ili.rowCount = cursor.getInt(7);
					ili.fieldCount = cursor.getInt(8);
					ili.charset = cursor.getString(9);
					ili.tableName = tn;
					layers.put(tn, ili);
				}
				cursor.close();
				// Runs after every params row is in layers, because it collects the layers from
				// that table.
				loadLayerIndexes();
			}
			// Ordering by rowid keeps each table's columns together and in order. A table name
			// that shows up again later would build a new field set for that layer.
			cursor = database.rawQuery("select table_name,column_name,data_type,length,decimals from fixed_layer_table_layout order by rowid", null);
			if(cursor != null){
				String prevTable = null;
				Vector fields = new Vector();
				while(cursor.moveToNext()){
					String tn = cursor.getString(0);
					// A new table name flushes the collected fields into the previous table's
					// layer. That layer must already be in layers, or this fails with a null
					// pointer.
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
					fields.addElement(new Field(cursor.getString(1), cursor.getString(2).charAt(0), cursor.getInt(3), cursor.getInt(4)));
				}
				// Flushes the last table, which no name change follows.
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
	 * An empty list returns at once. Otherwise nodes are sorted by nodeIndex before loading, and
	 * pendingCount grows by the total item count of all nodes.
	 */
	void sortAndWrite(IndexedLayerInfo ili, Vector nodes){
		int size;
		if((size = nodes.size()) == 0) return;
		Collections.sort(nodes, featureComparator);
		ShapeDatabase.loadFixedNodesFromList(ili.dbfPath, nodes);
		for(int i = 0; i < size; i++)
			pendingCount += ((SimpleQuadTreeNode)nodes.get(i)).items.size();
	}

	void setQuality(int quality){
		dbfHeaderLength = quality;
	}

	/**
	 * Returns the cached featureClass only when the layer is already loaded, is not dirty2, is the
	 * only layer, and its extent lies inside the query extent. Any other case reloads, and an
	 * unknown layer gives null.
	 */
	private IFeatureClass queryLayer(String tableName, IEnvelope extent){
		if(layers==null) return null;
		IndexedLayerInfo ili = (IndexedLayerInfo)layers.get(tableName);
		if(ili == null)
			return null;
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
		if((blocks = ShapeDatabase.quadIndexQueryUseWrap(ili.timestamp, extent.getXMin(),extent.getYMin(),
				extent.getXMax(), extent.getYMax(),true,true,true)) == null){
			// A null block list becomes a single element, so blocks.length/3 is 0 and no block is
			// visited.
			blocks = new int[]{0};
		}
		if(!ili.cache.isEmpty()){
			for(int i = 0, count = blocks.length/3; i < count; i++){
				// Blocks come in triples. The first value's sign is dropped for the cache key, so
				// +k and -k share one bucket.
				int key = Math.abs(blocks[i*3]);
				Vector nodes = (Vector)ili.cache.get(key);
				if(nodes == null){
					ili.cache.put(key, (nodes = new Vector()));
				}
				// Empty buckets are queued and loaded in one batch together with their two block
				// values. Buckets that already hold rows are reused without reading the file.
				if(nodes.isEmpty()){
					newBuckets.addElement(nodes);
					layers2.addElement(blocks[i*3+1]);
					layers2.addElement(blocks[i*3+2]);
					pendingQueue.insert(nodes);
				}else
					cachedRows.addElement(nodes);
				nodes = null;
			}
			if(layers2.size() > 0)
				ShapeDatabase.loadFixedIndexes(ili.dbfPath, newBuckets, layers2, ili.name2Field != null, ili.prefix!=null, ili.idxName!=null);
			cachedRows.addAll(newBuckets);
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
		for(int i = 0, count2 = cachedRows.size(); i < count2; i++){
			Vector nodes = (Vector)cachedRows.elementAt(i);
			if(nodes == null || nodes.size()==0) continue;
			// A non-negative block key tests each feature against the extent. A negative key adds
			// the whole bucket with no test.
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
					// The comparisons are strict, so a feature that only touches the query edge is
					// left out.
					if(xmax > extent.getXMin() && xmin < extent.getXMax() &&
						ymax > extent.getYMin() && ymin < extent.getYMax())
						result.addElement(ft);
				}
			}else result.addAll(nodes);
		}
		// These vectors are fields reused by every call, so they must be emptied before the next
		// query.
		cachedRows.clear();
		layers2.clear();
		newBuckets.clear();
		ili.featureClass.setFeatures(result);
		return ili.featureClass;
	}
}
