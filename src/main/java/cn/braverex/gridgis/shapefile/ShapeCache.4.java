package cn.braverex.gridgis.shapefile;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.Queue;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// Layer bookkeeping of the shape database: name fields, loading features by extent
// and the quad index nodes stored in SQLite.
final class ShapeCache {

	/**
	 * Row id with its bounding box.
	 */
	final class RecordBounds {

		int id;

		double[] bounds = new double[4];
	}

	/**
	 * Per-table layer state. The charset defaults to GBK.
	 */
	class LayerInfo {
		String tableName;

		FeatureClass featureClass;

		FeatureQuadTree index;

		IEnvelope extent;

		String nameField;

		String name2Field;

		String charset = "GBK";

		byte geometryType;

		byte dataType;

		String prefix;

		String idxName;

		Vector features = new Vector();

		String[] fieldNames;

		boolean dirty = false;
		
		boolean dirty2 = false;
		
		Vector nodes;

		boolean loaded;
		
		String alias;
		
		String aliasB;
		
		String labelField;
		
		String labelColumn;
		
		String aliasE;
		
		String aliasF;
		
		String comment;
		
		boolean visible;
	}
	
	/**
	 * Layer whose labels are kept in fixed 60-byte slots of the file at dbfPath, located through
	 * quadIndexQueryUseWrap.
	 */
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
	
	Hashtable layers;

	SQLiteDatabase database;
	
	private String currentTable;

	boolean autoRelink = true;

	/**
	 * Maps rowid to its IndexNode during one non-relink load. It is cleared at the start of each
	 * load.
	 */
	private Hashtable featureCache = new Hashtable(40000);

	private StringBuffer queryBuffer = new StringBuffer(1000);

	private double[] queryBounds2 = new double[4];
	
	private boolean encrypted = false;

	private Queue pendingQueue;
	
	private int pendingCount;
		
	int linkId;
	
	private String dbPath;
	
	void setNameField(String tableName, String nameField, String nameField2) {
		LayerInfo li;
		String sql;
		
		li = (LayerInfo)layers.get(tableName);
		if(li == null)
			return;
		
		// A name that the feature class doesn't have makes the whole call a no-op, with no
		// database change.
		if(nameField != null && li.featureClass.findField(nameField) == -1)
			return;
		
		if(nameField2 != null && li.featureClass.findField(nameField2) == -1)
			return;
		
		try {
				if(!(li instanceof IndexedLayerInfo)) {
					if(nameField != null) {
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
					// An unbounded query box collects every node of the layer.
					double[] bounds = new double[] {-Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
					li.index.collectIntersectingNodes(li.index, bounds, li.nodes);
					int size = 0;
					if(li.nodes != null)
						size = li.nodes.size();
					// Emptying items makes loadFeatures refetch these nodes, because it only loads
					// nodes whose items are empty.
					for(int i = 0; i < size; i++) {
						IndexNode tmpNode = (IndexNode)li.nodes.elementAt(i);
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
					
					IEnvelope bufExtent = (IEnvelope)((IClone)li.extent).Clone();
					bufExtent.expand(0.05f, 0.05f, false);

					// triples of (node id, offset, length)
					int[] indices = ShapeDatabase.quadIndexQueryUseWrap(ili.timestamp,
						bufExtent.getXMin(), bufExtent.getYMin(), bufExtent.getXMax(), bufExtent.getYMax(),
						true, false, true);
					int cc = indices.length/3;

					RandomAccessFile raf = new RandomAccessFile(ili.dbfPath, "rw");
					int lastOff = 0;
					int nodeOffset, nodeLen;
					byte[] buf = new byte[8];
					int rowCnt;
					String add;
					Cursor cursor;
					int off;
					StringBuilder sb = new StringBuilder();
					String att0;
					int fid0;
					String sql0;
					boolean wantName = false, wantName2 = false, wantCode = false, wantSurvey = false;
					
					// Columns are appended in the order name, name2, prefix, idxName. The cursor
					// indices read below depend on that order and on which flags are set.
					sb.append("select ");
					if(nameField != null && !nameField.equalsIgnoreCase("")) {
						wantName = true;
						sb.append(String.format("[%s],", nameField));
					}
					// A second name field is only used together with a first one.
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
					
					// Each node record is a 4-byte little-endian row count, then one entry per
					// row: an 8-byte (fid, off) header followed by a 60-byte label slot that is
					// overwritten in place. The off values are summed and skipped after the last
					// row.
					for(int i = 0; i < cc; i++) {
						nodeOffset = indices[i*3 + 1];// offset
						nodeLen = indices[i*3 + 2];// len
						// Skips are relative to the current file position, so the triples must
						// come in ascending offset order. lastOff must equal the file pointer when
						// the next node starts.
						int skip = nodeOffset - lastOff;
						if(skip > 0) 
							raf.skipBytes(skip);
						if(nodeLen > 0) {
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
								// When neither a name nor a prefix is wanted, no query runs and
								// the row gets an empty, all-zero label slot.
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
								// The label is built as name, then "$" + second name, then "^" +
								// code, with "@" + idxName value appended to the code. For
								// example, "A$B^C@D".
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
								// Falling back to 20 chars keeps the label within 60 bytes, since
								// each UTF-16 char needs at most 3 UTF-8 bytes.
								if(bb.length > 60) {
									tmp = tmp.substring(0, 20);
									bb = tmp.getBytes("utf-8");
								}
									
								len = bb.length;
								if(len > 0)
									raf.write(bb);
								// Zero-pad so exactly 60 bytes are consumed and the next row
								// header lines up.
								bb = new byte[60 - len];
								raf.write(bb);
							}
							raf.skipBytes(skip2);
							// Assumes the rows plus the skipped off bytes end exactly at
							// nodeOffset + nodeLen.
							lastOff = nodeOffset + nodeLen;
						}
					}
					raf.close();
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
				
				// After a change to an unencrypted database, it is re-encrypted whenever a
				// password is set.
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
	
	IFeatureClass loadFeatures(String tablename, IEnvelope extent) {
		if(layers == null)
			return null;
		
		LayerInfo info = (LayerInfo) layers.get(tablename);
		// With a single layer whose whole extent lies inside the request, the second such call
		// returns the previous features unchanged. Any other request, or dirty2, clears loaded, so
		// the next covering call rebuilds.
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
		// The node vector is reused between calls. It is cleared rather than replaced.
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

		IndexNode tmpNode;
		Vector items;
		int[] rids;
		int len;
		int ccc;

		queryBuffer.setLength(0);
		queryBuffer.append("[");
		queryBuffer.append(tablename);
		queryBuffer.append("]");
		String table = queryBuffer.toString();
		if(this.autoRelink) {
			Vector nodes1 = new Vector();
			for(int i = 0; i < size; i++) {
				tmpNode = (IndexNode) nodes.elementAt(i);
				items = tmpNode.items;
				// Nodes that already hold features keep them. Only empty nodes with stored row ids
				// are fetched.
				if(items.size() != 0)
					continue;
				rids = tmpNode.getIndices();
				if(rids == null)
					continue;
				len = rids.length;
				if(len == 0)
					continue;
				nodes1.add(tmpNode);
				// The queued vector is the same one that gets filled with features, so consumers
				// see it fill up.
				this.pendingQueue.insert(items);
				pendingCount += rids.length;
			}

			// In this mode loading is handed off per node, and featureCache stays empty.
			ShapeDatabase.loadNodes(linkId, 
					tablename, info.nameField, info.name2Field, info.prefix,
					info.idxName, nodes1);
		} else {
			for(int i = 0; i < size; i++) {
				tmpNode = (IndexNode) nodes.elementAt(i);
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
				// Each IN query binds at most 300 parameters. For example, 650 ids run as 300, 300
				// and 50.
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
				if(info.nameField == null) {					
					sql = queryBuffer.toString();
					columns = new String[] {"rowid", "shape"};
					cursor = database.query(table, columns,
							sql, uu, null, null, null);
					while(cursor.moveToNext()) {
						int rid = cursor.getInt(0);
						IndexNode node = (IndexNode)this.featureCache.get(rid);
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
						IndexNode node = (IndexNode)this.featureCache.get(rid);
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
			tmpNode = (IndexNode) nodes.elementAt(i);
			items = tmpNode.items;
			if(items == null || items.size() == 0)
				continue;
			// Node bounds are [xmin, ymin, xmax, ymax]. A node lying fully inside the extent
			// contributes all of its features without a per-feature test.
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
					// A feature without an envelope is treated as a point.
					pnt = (IPoint) feat.getShape();
					minX = pnt.getX();
					maxX = minX;
					minY = pnt.getY();
					maxY = minY;
				}
				// The overlap test is strict, so shapes that only touch the extent edge, or points
				// exactly on it, are left out.
				if(maxX > extent.getXMin() && minX < extent.getXMax()
						&& maxY > extent.getYMin() && minY < extent.getYMax())
					features.addElement(feat);
			}
		}
		info.featureClass.setFeatures(features);
		// return feature class
		return info.featureClass;
	}
	
	void loadFeatureValues(String tablename, IFeature feature) {
		LayerInfo info = (LayerInfo) this.layers.get(tablename);
		String[] columns = info.fieldNames;
		String sql = String.format("rowid=%d", feature.getOid());
		Cursor cursor = database.query(String.format("[%s]", tablename), 
				columns, sql, null, null, null, null);
		// If no row matches, the feature's values are left as they were. The value order follows
		// fieldNames.
		if(cursor.moveToNext()) {
			String[] vals = new String[columns.length];
			for(int i = 0; i < columns.length; i++) {
				vals[i] = cursor.getString(i);
			}
			feature.setValues(vals);
		}
		cursor.close();
	}
	
	void saveIndex(IndexNode rootNode) {
		// The root's own row is updated first. Then one new row is inserted per child, in the
		// order lowerLeft, upperLeft, upperRight, lowerRight.
		updateNodeData(rootNode);
		// The table name comes from the most recent loadFeatures call, not from the node.
		String table = String.format("[idx_%s_node]", this.currentTable);
		IndexNode child;
		IFeature ft;
		int cnt, rowid;
		ContentValues cv;
		
		child = rootNode.lowerLeft;
		cv = new ContentValues();
		// A child with null items is inserted without a data column.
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
	
	void updateNodeData(IndexNode node) {
		// Indices are rebuilt from the current items, 4 bytes per feature id. For example, 3
		// features give a 12-byte blob.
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
	 * Despite the name, this writes the lowest byte first: 0x01020304 at offset 0 becomes 04 03 02
	 * 01. The shift is (value >> (24 - i*8)), because subtraction binds tighter than the shift.
	 */
	final private static void putIntBigEndian(int value, byte[] buffer,
			int offset) {
		int i = 3;
		while (i >= 0) {
			buffer[3 - i + offset] = (byte) (value >> 24 - (i << 3));
			i--;
		}
	}
}
