package cn.braverex.gridgis.shapefile;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.telephony.TelephonyManager;

import cn.braverex.cosmetic.CosmeticLayer;
import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.Field;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IWrappedGeometry;
import cn.braverex.gridgis.util.FileReader;
import cn.braverex.gridgis.util.FileWriter;
import cn.braverex.gridgis.util.Queue;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 地图的缓存对象
 */
final class ShapeCache {

	// virtual memory cached layer information 内存缓存的图层信息
	class LayerInfo {
		IEnvelope extent;
		String nameField;// 注记字段
		String name2Field;// 第二注记字段
		byte geometryType;
		byte dataType;
		FeatureClass featureClass;
		String[] fieldNames;// 字段名称数组，形如 [name]
		String tableName;// 表名称
		FeatureQuadTree index;
		Vector nodes;
		Vector features = new Vector();
		boolean dirty = false;
		boolean dirty2 = false;

		boolean loaded;
		String charset = "GBK";// 字符集
		String prefix;
		String alias;
		String aliasB;
		String labelField;
		String labelColumn;
		String aliasE;
		String aliasF;
		String idxName;
		String comment;
		boolean visible;
	}

	// virtual memory cached indexed layer information 内存缓存的索引图层信息
	final class IndexedLayerInfo extends LayerInfo {
		int rowCount;
		int fieldCount;
		String dbfPath;
		QuadNodeSearch header;
		Vector rows;
		int currentIndex = -1;
		long timestamp;
		Hashtable cache = new Hashtable();
		boolean enabled = true;
	}

	final class RecordBounds {
		int id;
		double[] bounds = new double[4];
	}

	final class IntPair {
		int first;
		int end;

		IntPair(int first, int end) {
			this.first = first;
			this.end = end;
		}
	}

	// virtual memory cached layer information 内存缓存的图层信息
	Hashtable layers;

	private Runtime runtime = Runtime.getRuntime();

	boolean autoRelink = true;

	private boolean dirty = false;
	// memory limit in MB before cached shapes are released
	private int dbfHeaderLength = 52;

	private Queue pendingQueue;
	private int pendingCount;
	SQLiteDatabase database;
	private String basePath;
	private String dbPath;
	private Vector layers2 = new Vector();
	private int linkId;
	private String currentTable;

	private static ShapeCache instance;
	private static ShapeCache secondaryInstance;

	private void openCache(int id) {
		// The cache opens only once. A second call is a no-op until close resets dirty, and an
		// early return below leaves dirty set too.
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
		// The initial 52 is replaced here, and the field then serves as the memory threshold in MB
		// for trimMemory: 80% of the app's memory class. For example, a memory class of 64 gives a
		// limit of 51 MB.
		dbfHeaderLength = (int) (MemoryClass * 0.8);
		layers = new Hashtable();
		String dic = DataProvider.getDataProvider().getDicPath();
		// The trailing separator is kept, so map.dat sits beside the dictionary file.
		basePath = dic.substring(0, dic.lastIndexOf(File.separatorChar) + 1);
		String dbPath = basePath + "map.dat";
		database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);

		this.dbPath = dbPath;
		if (autoRelink) {
			ShapeDatabase.init(id, dbPath);
		}

		try {
			byte[] licenseAuthBytes = null;
			TelephonyManager tm = (TelephonyManager) App.getInstance()
					.getSystemService(Context.TELEPHONY_SERVICE);

			licenseAuthBytes = FileReader.readAll(App.getInstance()
					.getLicensePath());
			// When the license file is missing, two .sn files in the same directory are tried,
			// named from the values returned below.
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

			// Any result other than 1 sends message 257 with the code, writes it to external
			// storage and stops, so no layers are loaded.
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
			return;
		}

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
				extent = new Envelope(cursor.getFloat(3), cursor.getFloat(5),
						cursor.getFloat(4), cursor.getFloat(6));
				layer.extent = extent;

				if (nameField == null) {
					layer.nameField = nameField;
				} else {
					// "a,b" gives the first and second label fields, and any parts after the
					// second are ignored.
					int index = nameField.indexOf(",");
					if (index == -1) {
						layer.nameField = nameField;
					} else {
						splitNameField = nameField.split(",");
						layer.nameField = splitNameField[0];
						layer.name2Field = splitNameField[1];
					}
				}
				// dataType keeps the stored type, while geometryType is folded to 1, 3 or 5.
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
				// Older tables have no charset column, so the GBK default stays.
				if (cursor.getColumnCount() > 8) {
					layer.charset = cursor.getString(8);
				}
				layer.tableName = tableName;
				layers.put(tableName, layer);
			}
			cursor.close();
		} else {
			// A null cursor leads to creating the parameter tables empty, so later writes have a
			// schema to use.
			database
					.execSQL("CREATE TABLE IF NOT EXISTS layer_params (table_name nvchar,geometry_type TINYINT,name_field nvchar,[xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, dbf_header BLOB,charset nvchar, PRIMARY KEY (table_name));");
			database
					.execSQL("CREATE TABLE IF NOT EXISTS fixed_layer_params (table_name nvchar,geometry_type TINYINT,name_field nvchar,idxOffset INTEGER,idxLength INTEGER,[xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, dbf_header BLOB,charset nvchar, PRIMARY KEY (table_name));");
		}
		cursor = (Cursor) ShapeDatabase.getLayerFields(database);
		if (cursor != null) {
			String tableName = null;
			LayerInfo layer;
			Vector fields = new Vector();
			while (cursor.moveToNext()) {
				String current = cursor.getString(0);
				// This assumes rows arrive grouped by table name. A new name closes the previous
				// group and builds its FeatureClass from the collected fields.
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
							// Names are bracketed so they can be used as SQL identifiers.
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
			// The last table's fields are flushed here, because the loop only flushes when the
			// name changes.
			if (tableName != null) {
				Field[] fieldArray = new Field[fields.size()];
				fields.copyInto(fieldArray);
				layer = (LayerInfo) layers.get(tableName);
				layer.featureClass = new FeatureClass(fieldArray,
						layer.geometryType);
				fields.clear();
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
		try {
			loadFixedLayers();
			CosmeticLayer.init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Cursor queryRowRange(SQLiteDatabase database,
			String tableName, int start, int end) {
		// The page bounds are exclusive below and inclusive above, so start 0 and end 1000 select
		// rowids 1 to 1000.
		return database.query(tableName, null, String.format("rowid>%d and rowid<=%d", start, end),
				null, null, null, null);
	}

	private void loadIndexNodes(String tableName) {
		String format = "[idx_%s_node]";
		String nodeTableName = String.format(format, tableName);
		LayerInfo layer = (LayerInfo) layers.get(tableName);
		Cursor cursor;
		FeatureQuadTree root;
		Hashtable indices = new Hashtable();
		IndexNode node;
		IndexNode parent;
		float[] bounds;
		byte[] values;
		int id;
		int parentId;

		int batchSize = 1000;

		// Node rows are read in rowid pages of 1000, for at most 10,000 pages. Loading stops at
		// the first empty page, so a gap of 1000 or more rowids ends it early.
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
					node = ((IndexNode) indices.get(id));
					if (node != null) {
						node.setBounds(bounds);
						node.loadIndices(values);
					} else {
						node = new IndexNode(id, bounds, values,
								(byte) Math.floor(Math.log(3 * id + 1)
										/ Math.log(4)));
						indices.put(id, node);
					}
					parentId = node.getParentIndex();
					parent = (IndexNode) indices.get(parentId);
					// Rows can arrive before their parent's row, so a placeholder without bounds
					// is stored. It is filled later through setBounds/loadIndices when the
					// parent's own row is read. Parent 0 must be a FeatureQuadTree so the root
					// cast after the loop works.
					if (parent == null) {
						if (parentId != 0) {
							parent = new IndexNode(parentId, null, null,
									(byte) (node.getLevel() - 1));
						} else {
							parent = new FeatureQuadTree(linkId, null, null);
						}
						indices.put(parentId, parent);
					}

					// The offset from the parent's first child picks the quadrant: 0 lower left, 1
					// upper left, 2 upper right, 3 lower right. Any other offset attaches nothing.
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
					node = ((IndexNode) indices.get(id));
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
		// If the node table has no rows, the index is null. If only child rows exist, it is the
		// placeholder root without bounds.
		layer.index = (FeatureQuadTree) indices.get(0);
		indices.clear();
	}

	private void loadAllIndexNodes() {
		String format = "[idx_%s_node]";
		String nodeTableName;
		Hashtable indices = new Hashtable();
		IndexNode node;
		IndexNode parent;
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
						node = ((IndexNode) indices.get(id));
						if (node != null) {
							node.setBounds(bounds);
							node.loadIndices(values);
						} else {
							node = new IndexNode(id, bounds, values,
									(byte) Math.floor(Math.log(3 * id + 1)
											/ Math.log(4)));
							indices.put(id, node);
						}
						parentId = node.getParentIndex();
						parent = (IndexNode) indices.get(parentId);
						if (parent == null) {
							if (parentId != 0) {
								parent = new IndexNode(parentId, null, null,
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
						node = ((IndexNode) indices.get(id));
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

	void trimMemory(IEnvelope aoi) {
		// This is Java heap use plus the memory reported by ShapeDatabase, in MB.
		float usedMemory = (runtime.totalMemory() - runtime.freeMemory())
				/ 1024f / 1024f
				+ ShapeDatabase.getUsedMemory(linkId) / 1024f / 1024f;// MB

		if (usedMemory > dbfHeaderLength) {
			int unsaved = pendingQueue.getSize();
			Vector unsavedShapes;

			// Half of the queued feature groups are released, rounded down. For example, 9 queued
			// groups release 4.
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
				// The vector is cleared so the features it holds can be collected after their
				// shapes are released.
				unsavedShapes.clear();
			}
			System.out.println("usedMemeory=" + usedMemory + " clear up");
		}
	}

	void close() {
		// linkId 1 pairs with instance and any other id with secondaryInstance. Clearing the
		// static first makes a repeated close return early.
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

		// The queue is drained until remove returns null, releasing every wrapped shape.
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
				// The index is released only when autoRelink is set, matching the
				// ShapeDatabase.init call in openCache.
				if (autoRelink) {
					ShapeDatabase.releaseIndex(indexed.timestamp);
				}
			}
		}

		try {
			database.close();
			// If database.close throws, dirty stays true and layers remains, so openCache stays a
			// no-op.
			dirty = false;
			layers = null;
			pendingQueue = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
