package cn.braverex.gridgis.shapefile;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.FileReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class ShapeCache {
	private static ShapeCache instance;
	private FeatureIndexHelper editLog = new FeatureIndexHelper();
	boolean autoRelink = true;
	private boolean encrypted = false;
	private boolean undoEnabled = false;
	private String dbPath = null;

	/**
	 * Does nothing and returns 0 while undo is off. Otherwise it writes the serialized edit log
	 * over any existing file and returns the byte count, or 0 when serialize gives null. The App
	 * semaphore is held around the write.
	 */
	int saveToFile(String filePath) {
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
			try {
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(df));
				bos.write(en);
				bos.close();
			} catch (Exception e) {
				App.getInstance().semp.release();
				e.printStackTrace();
			}
			App.getInstance().semp.release();
			return en.length;
		}
		App.getInstance().semp.release();
		return 0;
	}

	/**
	 * Replays every redo step of the loaded log inside one transaction. It returns how many redo
	 * steps remain after that replay and then calls clear2 on the log.
	 */
	int loadFromFile(String filePath) {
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

	void beginEdit() {
		// This flag marks that the database changed. endEdit re-encrypts only while the flag is
		// set and a password exists, then resets the flag to false.
		this.encrypted = true;
		this.database.beginTransaction();
	}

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
		// Returns 0 when <basePath><fn>.dat is missing or any step throws, and 1 on success. The
		// .dat file is deleted after a successful copy.
		String temp = String.format("%s%s.dat", this.basePath, fn);
		File obj = new File(temp);
		if (!obj.exists()) {
			return 0;
		}
		LayerInfo layer = (LayerInfo) this.layers.get(fn);
		if (layer instanceof IndexedLayerInfo) {
			IndexedLayerInfo idf = (IndexedLayerInfo) layer;
			// Imported fixed layers read their attributes from <basePath><table>.bin.
			idf.dbfPath = String.format("%s%s.bin", this.basePath, layer.tableName);
			try {
				this.beginEdit();
				SQLiteDatabase db = SQLiteDatabase.openDatabase(temp, null,
						SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				this.database.execSQL("delete from fixed_layer_params where table_name=?",
						new Object[] { layer.tableName });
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
				cur = db.rawQuery("select * from fixed_layer_table_layout", null);
				// The source layout table is read in full and filtered by table name, ignoring
				// case. Only the first character of data_type is stored.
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
					// A type starting with 'C' becomes an nvchar column. Any other type becomes
					// NUMBER(length,decimals) with the values copied from the source.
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
				builder.append("__mbr BLOB);");
				this.database.execSQL(builder.toString());

				builder = new StringBuilder("insert into ");
				String tableName = String.format("[%s]", layer.tableName);
				builder.append(tableName);
				builder.append(" values (");
				// One placeholder per attribute plus one for __mbr. For 3 fields this gives
				// "values (?,?,?,?)" once the trailing comma is removed below.
				for (int i = 0; i < fieldSize + 1; i++) {
					builder.append("?,");
				}
				builder.deleteCharAt(builder.length() - 1);
				builder.append(");");
				tableName = builder.toString();
				Object[] objs = new Object[fieldSize + 1];
				String tableName2 = String.format("[%s]", layer.tableName);
				// Rows are copied by rowid in windows of 300: (0,300], (300,600], and so on. The
				// copy stops at the first window that returns fewer than 300 rows.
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
					if (count == 300) {
						continue;
					}
					cur.close();
					break;
				}
				db.close();
				File f22 = new File(this.basePath + layer.tableName + ".dat");
				f22.delete();
				File idxNew = new File(this.basePath + "__map.idx");
				if (idxNew.exists()) {
					idxNew.delete();
				}
				BufferedOutputStream nf = new BufferedOutputStream(
						new FileOutputStream(idxNew, true));
				File oldFile = new File(this.basePath + "map.idx");
				BufferedInputStream ogi = new BufferedInputStream(
						new FileInputStream(oldFile));
				// The new index file begins with the first 6 bytes of map.idx. Every indexed
				// layer's index block is then appended after it, so offsets start at 6.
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
					layer2.indexLength = length;
					// Other layers copy their block from the old map.idx at the offset stored in
					// the database. The imported layer takes its block from its .bin file at the
					// offset that came with the import. Each block's new offset is the running
					// position. Example: blocks of 1000 and 400 bytes land at 6 and 1006.
					if (!layer1.tableName.equalsIgnoreCase(fn)) {
						// 将旧表的索引复制至新的索引文件
						byte[] old = new byte[layer2.indexLength];
						BufferedInputStream bi = new BufferedInputStream(
								new FileInputStream(this.basePath + "map.idx"));
						bi.skip(offset);
						bi.read(old);
						bi.close();
						nf.write(old);
						layer2.indexOffset = pos;
						pos += layer2.indexLength;
					} else { // 写入新的空间索引
						byte[] old = new byte[layer2.indexLength];
						BufferedInputStream oldB = new BufferedInputStream(
								new FileInputStream(this.basePath + layer1.tableName + ".bin"));
						oldB.skip(offset);
						oldB.read(old);
						oldB.close();
						nf.write(old);
						layer2.indexOffset = pos;
						pos += layer2.indexLength;
					}
				}
				nf.close();

				Enumeration<LayerInfo> enums = this.layers.elements();
				while (enums.hasMoreElements()) {
					LayerInfo info = enums.nextElement();
					if (!(info instanceof IndexedLayerInfo)) {
						continue;
					}
					IndexedLayerInfo fLayer = (IndexedLayerInfo) info;
					// Writes the recomputed offsets and lengths of every indexed layer back to
					// fixed_layer_params. This keeps them in step with the rebuilt index file.
					sql = "update fixed_layer_params set idxOffset=?,idxLength=? where table_name=?";
					this.database.execSQL(sql,
							new Object[] { fLayer.indexOffset, fLayer.indexLength, info.tableName });
				}
				this.endEdit();
				String pwd = App.getInstance().getPassword();
				// endEdit has already reset the flag to false. So this relinks (when autoRelink is
				// set) and encrypts again whenever a password is set.
				if (!this.encrypted && pwd != null) {
					if (this.autoRelink) {
						ShapeDatabase.relink(this.linkId);
					}
					ShapeDatabase.en(pwd, this.dbPath);
				}
				// map.idx is replaced only after the transaction has been committed.
				oldFile.delete();
				idxNew.renameTo(oldFile);
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
				return 0;
			}
		}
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
			// The charset column is copied only when the source layer_params has more than 8
			// columns. Otherwise the inserted row has no charset value.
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
			// Each row needs one placeholder per attribute, four for the bounds and one for the
			// shape. For 3 fields that makes 8.
			for (int i = 0; i < fieldSize + 5; i++) {
				builder.append("?,");
			}
			builder.deleteCharAt(builder.length() - 1);
			builder.append(");");
			tableName = builder.toString();
			Object[] objs = new Object[fieldSize + 5];
			String tableName2 = String.format("[%s]", layer.tableName);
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
				if (k == 300) {
					continue;
				}
				cur.close();
				break;
			}
			// The spatial index node table is dropped and rebuilt from the imported file. It is
			// paged by rowid in the same way as the feature rows.
			this.database.execSQL(String.format("drop table [idx_%s_node]", layer.tableName));
			sql = String
					.format("CREATE TABLE IF NOT EXISTS [idx_%s_node] ([id] INT, [xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, [data] BLOB, PRIMARY KEY ([id]));",
							layer.tableName);
			this.database.execSQL(sql);
			String insertSql = String.format("insert into [idx_%s_node] values (?,?,?,?,?,?)", layer.tableName);
			Object[] objs2 = new Object[6];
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
				if (k == 300) {
					continue;
				}
				cur.close();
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

	final class IndexedLayerInfo extends LayerInfo {
		QuadNodeSearch header;
		Vector rows;
		int indexOffset;
		int indexLength;
		int currentIndex = -1;
		Hashtable cache = new Hashtable();
		long timestamp;
		boolean enabled = true;
		String dbfPath;
	}

	class LayerInfo {
		String tableName;
		String idxName;
		String prefix;
		Vector features = new Vector();
		boolean loaded;
		FeatureQuadTree index;
		boolean dirty = false;
		boolean dirty2 = false;
		String charset = "GBK";
		byte geometryType;
		byte dataType;
		IEnvelope extent;
		String nameField;
		String name2Field;
		String[] fieldNames;
		FeatureClass featureClass;
		Vector nodes;
		String labelField;
		String labelColumn;
		boolean visible;
		String alias;
		String aliasB;
		String aliasE;
		String aliasF;
		String comment;
	}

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
		 * Layout: layerId as an int, then the UTF-8 name length as a short followed by the name
		 * bytes. Each feature follows as an int length and its binary form, with length 0 standing
		 * for null. Returns null if writing fails.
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
		 * Returns the number of bytes consumed so records can be read back to back. Example: name
		 * "ab" with both features null takes 4+2+2+4+4 = 16 bytes. A stored length of 0 or less
		 * leaves that feature null.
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

	final class RecordBounds {
		double[] bounds = new double[4];
		int id;
	}

	final class IntPair {
		int first;
		int end;

		IntPair(int n1, int n2) {
			this.first = n1;
			this.end = n2;
		}
	}

	SQLiteDatabase database;
	private String name;
	private int version;
	private String basePath;
	Hashtable layers;
	private static ShapeCache secondaryInstance;
	private Comparator featureComparator = new Comparator() {
		@Override
		public int compare(Object arg0, Object arg1) {
			SimpleQuadTreeNode p1 = (SimpleQuadTreeNode) arg0;
			SimpleQuadTreeNode p2 = (SimpleQuadTreeNode) arg1;
			// Orders nodes by ascending nodeIndex. Equal indices compare as 0.
			if (p1.nodeIndex == p2.nodeIndex) {
				return 0;
			}
			return p1.nodeIndex > p2.nodeIndex ? 1 : -1;
		}
	};
	private double[] queryBounds2 = new double[4];
	private byte[] buffer8 = new byte[8];
	private byte[] intBuffer = new byte[4];
	int linkId;

	private static String quoteIdentifier(String name) {
		// Wraps the name in double quotes and doubles any quote inside it, so a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

}
