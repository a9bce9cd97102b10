package cn.braverex.gridgis.shapefile;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.Field;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.util.Queue;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the open layer tables of one database. Every method that changes the schema also reruns
 * the password step at its end.
 */
final class ShapeCache {
	
	int linkId;
	private String dbPath;
	private String basePath;
	

	SQLiteDatabase db;
	
	
	
		final class RecordBounds
		{
			int id;
			double[] bounds = new double[4];

		}
		
		class LayerInfo
		{
			String charset = "GBK";
			String tableName;
			String idxName;
			
			byte geometryType;
			String nameField;
			byte dataType;
			IEnvelope	extent;
			String name2Field;
			String[] fieldNames;
			Vector<RecordBounds> features = new Vector<RecordBounds>();
			FeatureClass featureClass;
			Vector nodes;
			boolean dirty = false,loaded;
			String prefix;
			boolean dirty2 = false;
			FeatureQuadTree index;
			String alias,aliasB,labelField,labelColumn;
			String aliasE;
			String aliasF;
			
			String comment;
			boolean visible;
		}
		
		final class IndexedLayerInfo extends LayerInfo
		{
			QuadNodeSearch header;
			int fieldCount;
			String dbfPath;
			int rowCount;
			Vector rows;
			int currentIndex = -1;
			long timestamp;
			boolean enabled = true;
			Hashtable cache = new Hashtable();
			
		}
		
		Hashtable layers;
		private Vector layers2 = new Vector();
		boolean autoRelink = true;
		
		
		
		/**
		 * Drops a layer's tables and metadata rows. Returns false only when the name is not in
		 * layers. A failing SQL statement throws before the layer leaves the map.
		 */
		boolean removeTable(String tableName)
		{
			LayerInfo layer=(LayerInfo) layers.get(tableName);
			if (layer==null)
				return false;
			
			String s;
			
			// Indexed layers keep their metadata in the fixed_ tables and their index entries in
			// shp.ix2. Other layers keep their index in an idx_<table>_node table.
			if (layer instanceof IndexedLayerInfo)
			{
				s="drop table " + quoteIdentifier(tableName);
				db.execSQL(s);
				
				db.execSQL("delete from fixed_layer_params where table_name=?", new Object[] { tableName });
				
				db.execSQL("delete from fixed_layer_table_layout where table_name=?", new Object[] { tableName });
				
				File f = new File(basePath + "shp.ix2");
				
				if (f.exists())
				{
					FileInputStream fis;
					try {
						fis = new FileInputStream(f);
						// The whole index file is read into memory before it is deleted, so the
						// surviving records can be written back.
						int len=(int) f.length();
						byte[] b=new byte[len];
						fis.read(b);
						fis.close();
						
						// rewrite the index file without the records of this table;
						// each record is 104 bytes, starting with the table name (up to 60 bytes)
						f.delete();
						f.createNewFile();
						FileOutputStream fos=new FileOutputStream(f);
						// Trailing bytes that do not fill a whole record are dropped. For example,
						// 530 bytes give 5 records and the last 10 bytes are lost.
						int count=len/(60+44);
						String s1;
						int idx=0;
						for (int i = 0; i < count; i++) {
							int j=1;
							
							while ((j<60) && (b[idx+j] != 0)) j++;
									
							
							s1=new String(b, idx, j,"utf-8");
							// The comparison ignores case, so entries differing only in letter
							// case are removed too.
							if (!s1.equalsIgnoreCase(tableName))
							{
								fos.write(b, idx,  60+44);
							}
							idx+=(60+44);
							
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
				db.execSQL(s);
				
				s="drop table " + quoteIdentifier("idx_" + tableName + "_node");
				db.execSQL(s);
				
				//del info
				db.execSQL("delete from layer_params where table_name=?", new Object[] { tableName });
				
				db.execSQL("delete from layer_table_layout where table_name=?", new Object[] { tableName });
			}
			
			layers.remove(tableName);
			
			// Once this instance is marked encrypted, the password step is skipped.
			if (encrypted)
				return true;
			
			String password = App.getInstance().getPassword();
			if (password != null)
			{
				// Relink runs before en when autoRelink is set.
				if (autoRelink)
					ShapeDatabase.relink(linkId);
				ShapeDatabase.en(password,dbPath);
			}
			
			return true;
			}
		
		/**
		 * Appends features to an existing layer and rebuilds its index. Returns false, with
		 * nothing written, on an unknown table, null features, a geometry mismatch or a field
		 * mismatch.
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

			
			// Fields must match in count and in order. Names are compared ignoring case.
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
				// The semaphore is held until the transaction has ended.
				App.getInstance().semp.acquire();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			
			db.beginTransaction();

			IEnvelope env=null;
			// With no clip box, the index box starts from the layer's current extent. That way it
			// covers both the old and the new rows.
			if (clipBounds==null)
				env = (IEnvelope) ((IClone)layer.extent).Clone();

			count = features.getFeatureCount();
			String[] names2=features.getFields();
			for (int i = 0; i < count; i++) {
				IFeature f=features.getFeature(i);
				// Features without a shape are skipped and are not counted in the box.
				if (f.getShape()==null)
					continue;
				f.getShape().recalcEnvelope();
				IEnvelope bounds=f.getExtent();
			
				ContentValues v = new ContentValues();
				String[] vv = f.getValues();
				if (vv!=null)
				{
					
					// The values array must have at least one entry per field name.
					for (int j = 0; j < names2.length; j++) {
						// Keys are quoted, so field names with spaces or keywords still map to
						// columns.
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
					// A feature without an extent must be a point. Its box collapses to that
					// point, for example (3,7) gives xmin = xmax = 3.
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
				db.insert(quoteIdentifier(tableName), null, v);

			}
			
		
			
			
			

			db.setTransactionSuccessful();
			db.endTransaction();
			
			
			App.getInstance().semp.release();
			
			

			// The index is rebuilt only after the insert transaction has been committed.
			if (clipBounds != null)
			{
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
		 * Appends every record of a shapefile to an existing layer. Its type must map to the
		 * layer's type, and its fields must match by position.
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
			// Shapefile type codes: the point-like variants become 1, the line Z/M forms become 3,
			// and the polygon-like forms become 5.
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

			
			
			db.beginTransaction();

			IEnvelope env=(IEnvelope) ((IClone)layer.extent).Clone();

					
			count=source.recordCount;
			
			for (int i = 0; i < count; i++) {
				IFeature f=source.nextFeature();
				if (f.getShape()==null)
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
				db.insert(quoteIdentifier(tableName), null, v);

			}
			
			
			
			
			
			
			

			db.setTransactionSuccessful();
			db.endTransaction();
			
			
			
			// This runs only after every record has been read.
			source.dropZAndM();

			
			
			
	
			env.expand(0.05f, 0.05f, false);

			rebuildIndex(tableName, env);
			

	
			return true;
		}
		
		
		/**
		 * Creates a layer from features. Every field becomes character type with length 200. The
		 * stored bounds come from queryBounds, not from the features.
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


			b = createLayerTable(tableName, null, this.queryBounds, features.getShapeType(), names, lens, decimals, dataTypes,charset);
			
			if (!b)
				return null;
			
			

			
			db.beginTransaction();
			
			IEnvelope env = null;
			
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
				db.insert(quoteIdentifier(tableName), null, v);

			}
				
			db.setTransactionSuccessful();
			db.endTransaction();
			
			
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
     * Imports a shapefile into a new table named after the file. For example, a/roads.shp becomes
     * roads.
     */
    String importShapefile(String shapefileName,String charset)
		{
			Shapefile source=new Shapefile(shapefileName);
			source.open();
			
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
			
			
			db.beginTransaction();
			

			IEnvelope env =  Envelope.createEnvelope(Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE);

				
			int count=source.recordCount;
	           
           
			for (int i = 0; i < count; i++) {
				IFeature f=source.nextFeature();
				if (f.getShape()==null)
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
				db.insert(quoteIdentifier(tableName), null, v);

			}
			
				
			db.setTransactionSuccessful();
			db.endTransaction();
			
			source.dropZAndM();
			
	
			env.expand(0.05f, 0.05f, false);

			rebuildIndex(tableName, env);
			

	
			return tableName;
		}
	
    /**
     * Creates the data table, its index node table and the metadata rows, then registers the
     * layer. Any exception gives false.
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
                // This is the dBASE record length. The +1 below adds the deletion flag byte, so
                // lengths 10 and 20 give 31.
                rmsLen += fieldLens[i];

            }

            baos.write(shortToBytesWithFlag((short) (rmsLen + 1), false));

            byte[] empty = new byte[20];
            baos.write(empty);

            byte[] empty2 = new byte[15];

            for (int i = 0; i < fieldNames.length; i++) {

                // Each descriptor is 32 bytes: an 11-byte name, a type byte, 4 reserved bytes, a
                // length byte, a decimals byte and 14 reserved bytes. A name longer than 11 GBK
                // bytes makes the padding write throw.
                byte[] bytes = fieldNames[i].getBytes("GBK");
                baos.write(bytes);
                baos.write(empty2, 0, 11 - bytes.length);

                baos.write(fieldTypes[i]);

                baos.write(empty2, 0, 4);

                // write(int) keeps only the low byte, so each length must stay within 0..255.
                baos.write(fieldLens[i]);

                if (fieldTypes[i] == 'N' && fieldDecimals != null) {
                    baos.write(fieldDecimals[i]);
                    baos.write(empty2, 0, 14);
                } else {
                    baos.write(empty2, 0, 15);
                }

            }

            // 0x0d ends the dBASE field descriptor list.
            baos.write(0x0d);
            baos.write(0x20);
            
            byte[] param=baos.toByteArray();

            String sql = "CREATE TABLE IF NOT EXISTS layer_table_layout (table_name nvchar,column_name nvchar,data_type char,length INTEGER,decimals INTEGER,PRIMARY KEY (table_name, column_name));";
			db.execSQL(sql);
			
            StringBuilder stringBuilder = new StringBuilder();

          
            stringBuilder.append("CREATE TABLE ");
            stringBuilder.append(quoteIdentifier(tableName));
            stringBuilder.append(" (");
            for (int i = 0; i < fieldNames.length; i++) {
                if (fieldTypes[i] == 'C')
                    stringBuilder.append(quoteIdentifier(fieldNames[i])
                            + " nvchar,");
                else {
                    // SQLite uses the NUMBER(p,s) declaration only to choose the column affinity.
                    if (fieldDecimals != null)
                        stringBuilder.append(String.format(
                                "%s NUMBER(%d,%d),", quoteIdentifier(fieldNames[i]),
                                fieldLens[i], fieldDecimals[i]));
                    else
                        stringBuilder.append(String.format(
                                "%s NUMBER(%d,%d),", quoteIdentifier(fieldNames[i]),
                                fieldLens[i], 0));
                }

				db.execSQL("insert into layer_table_layout(table_name,column_name,data_type,length,decimals) values(?,?,?,?,?)",
						new Object[] { tableName, fieldNames[i],
						String.valueOf(fieldTypes[i]), fieldLens[i], fieldDecimals==null?0:fieldDecimals[i] });

            }
            stringBuilder.append("[xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, [shape] BLOB);");


            


            
            
            // Plain CREATE TABLE throws if either table already exists, and the method then
            // returns false.
            String txt=String.format("CREATE TABLE %s ([id] INT, [xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, [data] BLOB, PRIMARY KEY ([id]));",quoteIdentifier("idx_" + tableName + "_node"));
            
            db.execSQL(stringBuilder.toString());
          
            db.execSQL(txt);

            
            sql = "CREATE TABLE IF NOT EXISTS layer_params (table_name nvchar,geometry_type TINYINT,name_field nvchar,[xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, dbf_header BLOB, PRIMARY KEY (table_name));";
			db.execSQL(sql);
					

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
			
			db.insert("layer_params", null, v);
			
			

			
			
			// root node of the spatial index
			v=new ContentValues();
			v.putNull("data");
			v.put("id", 0);
			v.put("xmin", (float)bounds[0]);
			v.put("ymin", (float)bounds[1]);
			v.put("xmax", (float)bounds[2]);
			v.put("ymax", (float)bounds[3]);
			
			db.insert(quoteIdentifier("idx_" + tableName + "_node"), null, v);


			LayerInfo layer=new LayerInfo();
			layer.tableName = tableName;
			layer.extent = new Envelope(bounds[0],bounds[2],bounds[1],bounds[3]);
			// "a,b" sets nameField to a and name2Field to b. Anything after a second comma is
			// ignored.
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

			
			// dataType keeps the raw code. geometryType folds 8 to 1, 10 to 5 and 12 to 3.
			layer.dataType=(byte) shapeType;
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
				// Field names are kept in brackets, for example NAME becomes [NAME].
				layer.fieldNames[i] = "[" + fields[i].name + "]";
			}

			
			// The index receives the bounds narrowed to float.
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
    
    
    private boolean encrypted = false;
    
    private static String quoteIdentifier(String name) {
        // Embedded quotes are doubled, so a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
    
    

    
    private double[] queryBounds = new double[4];
	private Queue pendingQueue;
	private int pendingCount;

}
