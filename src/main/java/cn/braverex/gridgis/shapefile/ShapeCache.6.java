package cn.braverex.gridgis.shapefile;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.Queue;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps shapefile layers in a SQLite database, with per-layer settings in layers keyed by table
 * name.
 */
final class ShapeCache {
	
	private static ShapeCache instance;
	private static ShapeCache secondaryInstance;
	
	SQLiteDatabase database;
	Hashtable layers;
	private Vector layers2 = new Vector();
	private String dbPath;
	boolean autoRelink = true;
	int linkId;
	private int dbfHeaderLength = 52;
	private boolean encrypted = false;
	private Queue pendingQueue;
	
	// Drops rows without geometry, optionally stores a new layer extent and
	// rebuilds the layer's quadtree index table.
	void rebuildIndex(String tableName, IEnvelope extent) {
		try {
			App.getInstance().semp.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Rows without geometry are deleted first, so they never get index entries or count toward
		// later exports.
		database.execSQL(String.format("delete from [%s] where shape is null", tableName));
		LayerInfo layer = (LayerInfo)layers.get(tableName);
		String sql;
		if (extent != null) {
			sql = String.format("update layer_params set xmin=%f,ymin=%f,xmax=%f,ymax=%f where table_name=?",
					extent.getXMin(), extent.getYMin(), extent.getXMax(), extent.getYMax());
			database.execSQL(sql, new Object[] { layer.tableName });
			// Envelope takes both x bounds and then both y bounds; the arrays here use min corner
			// then max corner.
			layer.extent = new Envelope(extent.getXMin(), extent.getXMax(), extent.getYMin(), extent.getYMax());
		}
		double[] da = new double[4];
		da[0] = layer.extent.getXMin();
		da[1] = layer.extent.getYMin();
		da[2] = layer.extent.getXMax();
		da[3] = layer.extent.getYMax();
		EntryQuadTree quadTree = new EntryQuadTree(da);
		sql = String.format("select rowid,xmin,ymin,xmax,ymax from [%s]", tableName);
		Cursor c = database.rawQuery(sql, null);
		while (c.moveToNext()) {
			// Entries are keyed by rowid, using the bounds stored in the row's own columns.
			quadTree.insertEntry(quadTree, c.getInt(0), c.getFloat(1),
					c.getFloat(2), c.getFloat(3), c.getFloat(4));
		}
		c.close();
		Vector nodes = new Vector();
		// All nodes are collected, including empty ones; those are stored with a null data blob.
		quadTree.collectAllNodes(quadTree, nodes);
		String nodeTableName = String.format("[idx_%s_node]", tableName);
		sql = String.format("delete from %s", nodeTableName);
		// Clearing and refilling the node table in one transaction replaces it as a whole rather
		// than committing each insert separately.
		database.beginTransaction();
		database.execSQL(sql);
		byte[] data;
		for (int i = 0, size = nodes.size(); i < size; i++) {
			DoubleQuadTreeNode node = (DoubleQuadTreeNode)nodes.elementAt(i);
			int entrySize = node.items.size();
			data = null;
			if (entrySize > 0) {
				// Four bytes per entry, holding each rowid big-endian; for example, 3 entries give
				// a 12-byte blob.
				data = new byte[entrySize << 2];
				int offset = 0;
				for (int j = 0; j < entrySize; j++) {
					DoubleQuadTreeNode.BoundsEntry entry = (DoubleQuadTreeNode.BoundsEntry)node.items.elementAt(j);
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
		// Runs only when this cache is not marked encrypted and the app has a password; relinking
		// comes first only when autoRelink is set.
		if (!encrypted) {
			password = App.getInstance().getPassword();
			if (password != null) {
				if (autoRelink) {
					ShapeDatabase.relink(linkId);
				}
				ShapeDatabase.en(password, dbPath);
			}
		}
		// Clearing the loaded index forces loadIndexNodes to read the rows just written.
		layer.index = null;
		loadIndexNodes(tableName);
		App.getInstance().semp.release();
	}
	
	// Rebuilds the stored DBF header of a layer from its field layout.
	boolean updateDbfHeader(String tableName) {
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
		// Expects exactly one layout row per field. Rows are placed by findField, so the layout
		// order need not match the field order.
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
			// One extra byte for the DBF per-record deletion flag; for example, fields of 10 and
			// 20 give 31.
			nRecordSize++;
			baos.write(shortToBytesWithFlag(nRecordSize, false));
			byte[] b = new byte[20];
			baos.write(b);
			b = new byte[15];
			for (int i = 0; i < names.length; i++) {
				// Names are always encoded as GBK, whatever the layer charset, and must fit 11
				// bytes; the rest of the slot is zero-filled.
				byte[] names_b = names[i].getBytes("GBK");
				baos.write(names_b);
				baos.write(b, 0, 11 - names_b.length);
				baos.write(types[i]);
				baos.write(b, 0, 4);
				// Only the low byte of the length and of the decimal count is written. Each
				// descriptor totals 32 bytes.
				baos.write(lengths[i]);
				if (types[i] == 'N') {
					baos.write(digits[i]);
					baos.write(b, 0, 14);
				}
				else {
					baos.write(b, 0, 15);
				}
			}
			// 13 ends the field descriptors. The trailing space falls outside the header length
			// written on export, so it becomes the first record's deletion flag.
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
		try {
			App.getInstance().semp.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Ensures the directory path ends with a separator before file names are appended.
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
		for (int i = 0; i < size; i++) {
			c.moveToNext();
			actualIndex = layer.featureClass.findField(c.getString(0));
			types[actualIndex] = c.getString(1).charAt(0);
			fieldSizes[actualIndex] = c.getInt(2);
		}
		c.close();
		int recordCount;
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
		// A zero difference means the stored size lacks the deletion flag byte. The header is then
		// rebuilt, and the local copy is set to the size plus one. That difference is padded as
		// spaces after every record.
		int lengthDelta = recordSize - actualRecordSize;
		if (lengthDelta == 0) {
			lengthDelta = 1;
			updateDbfHeader(tableName);
			recordSize++;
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
			// Shapefile file code. Lengths and offsets in the .shp and .shx files count 16-bit
			// words.
			byte[] b = intToBigEndianBytes(9994);
			bosShp.write(b);
			bosShx.write(b);
			b = new byte[20];
			bosShp.write(b);
			bosShx.write(b);
			b = intToBigEndianBytes(1);
			bosShp.write(b);
			// The index holds a 100-byte header plus 8 bytes per record; 10 records give (100 +
			// 80) / 2 = 90 words.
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
			// Zero Z and M ranges.
			b = new byte[32];
			bosShp.write(b);
			bosShx.write(b);
			// dBASE version 3. The year is counted from 1900, and the month is made 1-based
			// because Calendar months start at 0.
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
			// Declared header length = 10 leading bytes + the stored header minus its final byte.
			bosDbf.write(shortToBigEndianBytes((short)(header.length + 9)));
			bosDbf.write(header);
			// Byte offset of the next .shp record. A 28-byte first shape gives offset 50 and
			// length 14 in words, and the next offset is 136.
			int cursor = 100;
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
					// With force, the stored blob is parsed and re-encoded instead of copied as
					// is.
					if (force) {
						shapeBytes = encodeGeometry(parseGeometry(shapeBytes, 0));
					}
					int rowid = c.getInt(rowidIndex);
					bosShx.write(intToBigEndianBytes(cursor / 2));
					bosShx.write(intToBigEndianBytes(shapeBytes.length / 2));
					// Records are numbered by rowid here and by position from 1 for a given
					// feature array.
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
						// Non-ASCII text at the start or near the end is taken as two bytes per
						// character, so a 10-byte field keeps at most 5 characters. A zero field
						// size disables cutting.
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
						// Numeric fields are right-aligned with leading spaces; all other types
						// are left-aligned with trailing spaces.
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
			else {
				byte[] shapeBytes;
				for (int i = 0; i < recordCount; i++) {
					byte geometryType = features[i].getShape().getGeometryType();
					// Each layer type accepts only its own geometry type or a paired one (1 or 8,
					// 3 or 12, 5 or 10). This early return must release the semaphore itself.
					switch (layer.geometryType) {
					case 1:
						switch (geometryType) {
						case 1:
						case 8:
							break;
						default:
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
							App.getInstance().semp.release();
							return false;
						}
						break;
					}
					shapeBytes = encodeGeometry(features[i].getShape());
					bosShx.write(intToBigEndianBytes(cursor / 2));
					bosShx.write(intToBigEndianBytes(shapeBytes.length / 2));
					bosShp.write(intToBigEndianBytes(i + 1));
					bosShp.write(intToBigEndianBytes(shapeBytes.length / 2));
					bosShp.write(shapeBytes);
					cursor += shapeBytes.length + 8;
					String[] values = features[i].getValues();
					// Attribute values are loaded on demand when the feature has none yet.
					if (values == null) {
						loadFeatureValues(tableName, features[i]);
						values = features[i].getValues();
					}
					if (values.length != layer.featureClass.getFields().length) {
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
			// DBF end-of-file marker.
			bosDbf.write(26);
			bosDbf.close();
			bosShp.close();
			bosShx.close();
			App.getInstance().semp.release();
			return true;
		} catch (Exception e) {
			App.getInstance().semp.release();
			e.printStackTrace();
			return false;
		}
	}
	
	class LayerInfo {
		
		String tableName, prefix;
		
		boolean loaded;
		
		byte geometryType;
		
		byte dataType;
		
		IEnvelope extent;
		
		FeatureClass featureClass;
		
		FeatureQuadTree index;
		
		Vector features;
		
		boolean dirty, dirty2;
		
		String nameField, name2Field;
		
		String[] fieldNames;
		
		Vector nodes;
		
		String alias, aliasB,
				labelField, labelColumn,
				aliasE, aliasF, comment;
		
		boolean visible;
		
		String charset;
		
		String idxName;
		
		/**
		 * New layers default to GBK and start with no pending changes.
		 */
		LayerInfo() {
			charset = "GBK";
			features = new Vector();
			dirty = false;
			dirty2 = false;
		}
	}
	
	final class IndexedLayerInfo extends LayerInfo {
		
		int currentIndex;
		
		int fieldCount, rowCount;
		
		QuadNodeSearch header;
		
		Vector rows;
		
		String dbfPath;
		
		Hashtable cache;
		
		long timestamp;
		
		boolean enabled;
		
		IndexedLayerInfo() {
			currentIndex = -1;
			enabled = true;
			cache = new Hashtable();
		}
	}
	
	final class IntPair {
		
		int first, second;
		
		IntPair(int a, int b) {
			first = a;
			second = b;
		}
	}
	
	final class RecordBounds {
		
		int id;
		
		double[] bounds = new double[4];
	}
}
