package cn.braverex.gridgis.shapefile;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.Queue;
import cn.braverex.ucmap.WMSLayer;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

final class ShapeCache {
	private static final String ENCODING = "utf-8";
	private static final char[] INDEX_HEADER_MAGIC = new char[]{ 85,67,77,97,112,1 };// "UCMap" + version(1)

	private static ShapeCache instance = null;

	final class RecordBounds{
		int id;
		double bounds[] = new double[4];
	}

	class LayerInfo{
		String tableName;
		boolean loaded;
		String charset = "GBK";
		FeatureClass featureClass;
		FeatureQuadTree index;
		Vector nodes;
		Vector features = new Vector();
		IEnvelope extent;
		byte geometryType,dataType;
		boolean dirty = false;
		boolean dirty2 = false;
		String[] fieldNames;
		String nameField, name2Field,prefix,idxName;
		String alias,aliasB,labelField,labelColumn,aliasE,aliasF,comment;
		boolean visible;
	}

	final class IndexedLayerInfo extends LayerInfo{
		QuadNodeSearch header;
		boolean enabled = true;
		String dbfPath;
		int rowCount,fieldCount;
		Vector rows;
		int currentIndex = -1;
		long timestamp;
		Hashtable cache = new Hashtable();
	}

	/**
	 * Pairs an offset with a length, filled per rowid while map0.bin is written.
	 */
	final class IntPair{
		int first,end;

		IntPair(int first,int end) {
			this.first = first;
			this.end = end;
		}

	}

	int linkId;
	SQLiteDatabase database;
	boolean autoRelink = true;
	private String basePath;
	Hashtable layers;
	private boolean undoEnabled;
	private Queue pendingQueue;
	private EditLog editLog = new EditLog();
	private Vector batch = new Vector();

	/**
	 * This moves a layer's quadtree nodes and shapes out of SQLite into the appended binary index
	 * files. It does nothing for unknown or indexed layers. Every exception is printed and
	 * swallowed, so the caller cannot tell a failure apart from success.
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
			// An empty optional field is replaced by rowid, so the select below always has the
			// same layout: 0 rowid, 1 to 4 these fields, 5 shape.
			String fieldNames = String.format("%s,%s,%s,%s",
					hasNameField?layer.nameField:"rowid",
					hasName2Field?layer.name2Field:"rowid",
					hasPrefix?layer.prefix:"rowid",
					hasIdxName ? layer.idxName : "rowid");

			Vector nodes = new Vector();
			int length;
			int count = 0;
			// Nodes are read in id order. Columns 1 to 4 are the bounds, and column 5 is a blob of
			// 4-byte little-endian record ids. count totals the ids and sizes pair.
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
					// Only whole 4-byte ids are read. For example, a 12-byte blob gives 3 ids.
					length = bytes.length/4;
					count += length;
					int[] ids = new int[length];
					int p = 0;
					for(int i=0;i<length;i++,p+=4)
						ids[i] = Converter.bytesToIntLittleEndian(bytes,p);
					node.recordIds = ids;
				}
				nodes.addElement(node);
			}
			cursor.close();

			File idx1 = new File(basePath+"map0"+".bin"),idx2 = new File(basePath+"shp.idx"),idx3 = new File(basePath+"shp.ix2"),idx4 = new File(basePath+"map.idx");
			boolean exist1 = idx1.exists();
			boolean exist2 = idx4.exists();
			boolean exist3 = idx2.exists();
			// All four streams append, so each call's data lands after what is already there, at
			// the offsets taken from the file lengths.
			BufferedOutputStream outputStream1 = new BufferedOutputStream(new FileOutputStream(idx1,true));
			BufferedOutputStream outputStream2 = new BufferedOutputStream(new FileOutputStream(idx4,true));
			BufferedOutputStream outputStream3 = new BufferedOutputStream(new FileOutputStream(idx2,true));
			BufferedOutputStream outputStream4 = new BufferedOutputStream(new FileOutputStream(idx3,true));

			int file0Offset,file3Offset;
			int file1Offset;
			// A new file gets the 6-byte header, so data starts at 6. An existing file is appended
			// to, so data starts at its current length.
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
			// This layer's map.idx section starts with one zero byte, then holds 12 bytes per
			// node. p counts the section length, so 10 nodes give p = 1+10*12 = 121.
			outputStream2.write(0);
			p += 1;
			IntPair[] pair = new IntPair[count+1];
			for(int i=0;i<nodeCount;i++){
				DoubleQuadTreeNode node = (DoubleQuadTreeNode)nodes.get(i);
				int idCount = 0;
				if(node.recordIds!=null)
					idCount = node.recordIds.length;
				if(idCount>0) {
					node.offset = file0Offset;
					// header: record count, then per record id, length and a 60-byte label
					int nodeSize = 4+idCount*68;
					outputStream1.write(Converter.intToBytes(idCount));

					Vector blobs = new Vector(idCount);
					// Shape blobs begin right after this node's header block. For example, a node
					// at offset 6 with 3 records has its first blob at 6+208 = 214.
					int start2 = node.offset+nodeSize;
					StringBuffer conditions = new StringBuffer();
					conditions.append("rowid in (");
					for(int j=0;j<idCount;j++){
						conditions.append(node.recordIds[j]);
						conditions.append(",");
					}
					// This drops the trailing comma. idCount > 0 here, so the list is never empty.
					conditions.deleteCharAt(conditions.length()-1);
					conditions.append(")");
					cursor = database.rawQuery(String.format("select rowid,%s,shape from [%s] where %s",fieldNames,tableName,conditions.toString()),null);
					while (cursor.moveToNext()){
						int rowid = cursor.getInt(0);
						outputStream1.write(Converter.intToBytes(rowid));
						byte[] bytes = cursor.getBlob(5);
						blobs.add(bytes);
						outputStream1.write(Converter.intToBytes(bytes.length));
						nodeSize += bytes.length;
						// IntPair.first is an absolute offset into map0.bin and IntPair.end is a
						// byte length, not an end position. For example, a 40-byte shape at offset
						// 214 is stored as (214, 40).
						pair[rowid] = new IntPair(start2,bytes.length);
						start2 += bytes.length;

						// The label is name, then "$" and name2, then "^" and prefix, with the idx
						// value appended to the prefix after "@". For example, name "A", prefix
						// "P" and idx "7" give "A^P@7". name2 is read only when the name field is
						// also set.
						String name =null,name2=null,prefix=null;
						String s = "";
						if(hasNameField)
							name = cursor.getString(1);
						if(hasName2Field && hasNameField)
							name2 = cursor.getString(2);
						if(hasPrefix)
							prefix = cursor.getString(3);
						if (hasIdxName)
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
						// The label is zero-padded to exactly 60 bytes, so every record header
						// stays 68 bytes.
						outputStream1.write(new byte[60-length1]);
					}
					cursor.close();
					// Blobs follow the header block in the order their headers were written, so
					// the offsets kept in pair match the bytes on disk.
					for(int j=0;j<idCount;j++)
						outputStream1.write((byte[])blobs.get(j));
					blobs.clear();
					node.size = nodeSize;
				}
				//write map.idx
				outputStream2.write(Converter.intToBytes(node.id));	//id
				outputStream2.write(Converter.intToBytes(node.offset));	//offset
				outputStream2.write(Converter.intToBytes(node.size));	//size
				p += 12;
				// The offset advances by the node's full size (headers plus blobs), so the next
				// node starts just past this one.
				file0Offset += node.size;
			}
			// shp.idx gets one (offset, length) entry per rowid, ascending from 1. Rowids with no
			// record write nothing, so an entry's position is not its rowid.
			for(int j=1,n=count+1;j<n;j++){
				IntPair intPair = pair[j];
				if(intPair!=null){
					outputStream3.write(Converter.intToBytes(intPair.first));
					outputStream3.write(Converter.intToBytes(intPair.end));
				}
			}
			// A shp.ix2 entry is the table name padded to 100 bytes, then the 4-byte offset where
			// this layer's shp.idx entries begin.
			byte[] bs = tableName.getBytes(ENCODING);
			if(bs.length>100)
				bs = tableName.substring(0,33).getBytes(ENCODING);
			length = bs.length;
			if(length>0)
				outputStream4.write(bs);
			outputStream4.write(new byte[100-length]);
			outputStream4.write(Converter.intToBytes(file3Offset));
			// All files are written and closed before the database is touched. An exception up to
			// here leaves the table, its shapes and the node table unchanged.
			outputStream4.close();
			outputStream3.close();
			outputStream1.close();
			outputStream2.close();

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

			// This row keeps file1Offset, where this layer's map.idx section starts, and p, that
			// section's length in bytes.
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
			// The layout rows are copied before the originals are deleted.
			sql = "insert into fixed_layer_table_layout select * from layer_table_layout where table_name=? order by rowid";
			database.execSQL(sql,new Object[]{tableName});
			sql = "delete from layer_params where table_name=?";
			database.execSQL(sql,new Object[]{tableName});
			sql = "delete from layer_table_layout where table_name=?";
			database.execSQL(sql,new Object[]{tableName});
			// The shapes now live in map0.bin, so the column is cleared, the node table dropped
			// and the layer removed from layers.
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
	 * This replays undo-stack groups for this layer to WMSLayer and removes each replayed group.
	 * It runs only when undo is enabled and the layer has an alias. A group whose first change
	 * names another layer is skipped and kept.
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
		// Field names are taken in layer order. The last one holds the feature id used below.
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
				// layerId is used here as the kind of change.
				switch (change.layerId){
					case 0:
						//add feature
						// convert between single and multi geometries to match the layer's type
						if(change.newFeature.getShape().getGeometryType()!=layerInfo.dataType){
							switch (layerInfo.dataType) {
								case 1:
									if (change.newFeature.getShape().getGeometryType() == 8) {
										multiPoint = (MultiPoint) change.newFeature.getShape();
										// Only the first part is kept, and any further parts are
										// dropped.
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
						// A 16-character id is sent with the id field's name and index. Any other
						// value is parsed as an integer and sent as "_fid". A non-numeric value
						// throws NumberFormatException out of this method.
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
			// The group is removed through the iterator, so the iteration over undoStack goes on.
			iterator.remove();
		}
	}

}
