/*
 * Keeps user-created features in two stores: a SQLite database with one table per feature class,
 * loaded into memory on construction and edited through the add, update and delete methods, and a
 * fixed-layout binary file plus an attribute file, read by init and load and rewritten by save. A
 * single shared instance comes from getInstance. For the binary store, setDataSource must come
 * first to fix both paths. init must then parse the header and build one feature class per layer
 * before load fills those classes from the records. draw renders only the database-backed classes.
 */
package cn.braverex.gridgis.geodatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IFillSymbol;
import cn.braverex.gridgis.display.ILineSymbol;
import cn.braverex.gridgis.display.IMarkerSymbol;
import cn.braverex.gridgis.display.ISymbol;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.FileReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class UserDataInterface { 
	/**
	 * Path of the binary feature file read by init and load and rewritten by save.
	 */
	private String dataSourcePath;
	/**
	 * Derived in setDataSource by replacing the last three characters of dataSourcePath with
	 * "dat"; it holds each feature's non-name attributes as fixed-width text.
	 */
	private String attributeFilePath;
	
	private FileHeader fileHeader;
	/**
	 * Read from bytes 4 to 7 of the file; it counts those four bytes plus the header body, so
	 * records begin at headerLength + 4.
	 */
	private int headerLength;
	/**
	 * Header body kept as read, so save can write the header back unchanged except for its
	 * trailing record count.
	 */
	private byte[] headerBytes;
	
	/**
	 * Attribute file contents, read on first use by innerLoadOtherAttribute and reset by init so
	 * the next read reflects the file on disk.
	 */
	private byte[] attributeBytes;
	
	/**
	 * Feature classes backed by database tables, filled by loadFeatureClasses and changed only
	 * through addFeatureClass and removeFeatureClass.
	 */
	private Vector featureClasses;
	private SQLiteDatabase database;
	
	private static UserDataInterface instance;
	
	/**
	 * Number of records in the binary file; set by init from the header and recomputed by save.
	 * load does nothing while it is zero.
	 */
	private int recordCount;

	/**
	 * Draws every feature of the database-backed classes, and if withName is true, labels them.
	 * Each symbol is cast to the interface its geometry kind needs.
	 */
	public void draw(IDisplay display, boolean withName, ISymbol pointSymbol,
			ISymbol lineSymbol, ISymbol fillSymbol) {
		if (featureClasses == null) {
			return;
		}

		int count = featureClasses.size();

		for (int i = 0; i < count; i++) {
			DynamicFeatureClass featureClass = (DynamicFeatureClass) featureClasses
					.elementAt(i);

			int featureCount = featureClass.getFeatureCount();

			for (int j = 0; j < featureCount; j++) {

				IFeature feature = featureClass.getFeature(j);

				IGeometry geometry = feature.getShape();
				// Geometry codes 5 and 10 are filled, 3 and 12 are stroked and 1 and 8 are drawn
				// as markers; any other code is skipped.
				switch (geometry.getGeometryType()) {
				// polygon, multipolygon
				case 5:
				case 10:
					display.DrawPolygon(geometry, (IFillSymbol) fillSymbol);
					break;
				// line string, multi line string
				case 3:
				case 12:
					display.DrawPolyline(geometry, (ILineSymbol) lineSymbol);
					break;
				// point, multipoint
				case 1:
				case 8:
					display.DrawPoint(geometry, (IMarkerSymbol) pointSymbol);
					break;
				}
			}
		}

		// Labels are drawn in a separate pass after all shapes, so no later shape can cover a
		// label.
		if (withName) {
			for (int i = 0; i < count; i++) {
				DynamicFeatureClass featureClass = (DynamicFeatureClass) featureClasses
						.elementAt(i);

				int featureCount = featureClass.getFeatureCount();

				for (int j = 0; j < featureCount; j++) {
					IFeature feature = featureClass.getFeature(j);
					display.labelFeature(feature, -1);
				}
			}
		}
	}
	
	/**
	 * Returns the existing class when one already has this name, ignoring case; no table is
	 * created and the new field list is ignored. Otherwise it registers a new class and creates
	 * its table.
	 */
	public DynamicFeatureClass addFeatureClass(String className, String[] fields){
		for(int i=0; i<featureClasses.size(); i++){
			if( ((DynamicFeatureClass)featureClasses.elementAt(i)).getName().equalsIgnoreCase(className) ){
				return (DynamicFeatureClass)featureClasses.elementAt(i);
			}
		}
		
		DynamicFeatureClass featureClass = new DynamicFeatureClass(className, fields,0);
		featureClasses.addElement(featureClass);
		// For fields {"name","note"}, the statement is CREATE TABLE [cls] ([shape] BLOB, [name]
		// nvchar, [note] nvchar); loadFeatureClasses relies on the shape being the first column.
		String str = "CREATE TABLE [" + className + "] ([shape] BLOB";
		if(null != fields) {
			for (int i=0; i<fields.length; i++) {
				str += ", [" + fields[i] + "] nvchar";
			}
		}
		str += ");";
		database.execSQL(str);
		return featureClass;
	}
	
	/**
	 * The table is dropped only when the class was in the list, so passing an unknown class does
	 * not touch the database.
	 */
	public void removeFeatureClass(DynamicFeatureClass featureClass){		
		if (featureClasses.removeElement(featureClass)) {
			database.execSQL("drop table [" + featureClass.getName() + "]");
		}
	}
	
	/**
	 * Stores the feature as a new table row, then adds a copy carrying the row's rowid as its oid
	 * to the in-memory class. Returns null for an unknown class, a value count that differs from
	 * the field count, or an empty query result.
	 */
	public IFeature addFeature(DynamicFeatureClass fClass, IGeometry geo, String[] values){
		if (!featureClasses.contains(fClass))
			return null;

		// When the class has fields, values must hold exactly one entry per field; a class with no
		// fields accepts any values.
		if (fClass.getFields() != null && (values == null || fClass.getFields().length!= values.length))
			return null;
		String name = "";
		if(fClass.getNameIndex() != -1)
			name = values[fClass.getNameIndex()];
		
		IFeature feature = new Feature(geo, name, 0, 0, 0);
		
		feature.setValues(values);
		
		// The shape is stored as Java serialization bytes, which loadFeatureClasses reads back
		// with ObjectInputStream; a write failure is only printed.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(feature.getShape());
			oos.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		
		ContentValues values2 = new ContentValues();   
		values2.put("shape", bos.toByteArray());
		// Each value goes into the column named by its field, in field order.
		for(int i=0; fClass.getFields() != null && i<fClass.getFields().length; i++){
			values2.put(fClass.getFields()[i], feature.getValue(i));
		}
		
		database.insert(fClass.getName(), null, values2);
		int oid;
		// The largest rowid in the table is taken as the oid of the row just inserted;
		// updateFeature and deleteFeature later match rows by this rowid.
		Cursor cursor = database.query(fClass.getName(), new String[]{"max(rowid)"}, null, null, null, null, null);
		if(cursor.moveToNext()){
			oid = cursor.getInt(0);
		}else{
			cursor.close();
			return null;
		}
		
		// The feature built earlier has oid 0 and is used only for serializing and reading values;
		// this copy carries the real oid.
		IFeature feature2 = new Feature(geo, name, oid, 0, 0);
		feature2.setValues(values);
		fClass.addFeature(feature2);
		
		cursor.close();
		return feature2;
	}
	
	/**
	 * Linear search of the in-memory class for the first feature with this oid; returns null if
	 * the class is not registered or no feature matches.
	 */
	public IFeature getFeature(DynamicFeatureClass fClass, int oid){ 
		if(!featureClasses.contains(fClass)){
			return null;
		}
		
		for(int i=0; i<fClass.getFeatureCount(); i++){
			if(fClass.getFeature(i).getOid() == oid)
				return fClass.getFeature(i);
		}
		return null;
	}
	
	/**
	 * Rewrites every field column of the feature's row and, only when updateShape is true, its
	 * serialized shape. The class is not checked against the registered list.
	 */
	public void updateFeature(DynamicFeatureClass fClass, IFeature feature, boolean updateShape) { 
		ContentValues values2 = new ContentValues();
		if (updateShape) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				ObjectOutputStream oos = new ObjectOutputStream(bos);
				oos.writeObject(feature.getShape());
				oos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			values2.put("shape", bos.toByteArray());
		}

		for (int i = 0; fClass.getFields() != null && i < fClass.getFields().length; i++) {
			values2.put(fClass.getFields()[i], feature.getValue(i));
		} 

		// The row is matched by rowid, so the feature must carry the oid given to it by addFeature
		// or loadFeatureClasses.
		database.update(fClass.getName(), values2,
				String.format("rowid=%d", feature.getOid()), null);
	}
		
	/**
	 * Removes the feature from memory and deletes its row by rowid. Returns false for an
	 * unregistered class, or for a class with fields when the feature's value count differs.
	 */
	public boolean deleteFeature(DynamicFeatureClass fClass, IFeature feature){ 
		if (!featureClasses.contains(fClass))
			return false;
		
		// A null feature passes this check.
		if (fClass.getFields() != null && feature != null &&
				(feature.getValues() == null || fClass.getFields().length!= feature.getValues().length))
			return false;
		
		fClass.removeFeature(feature);
		
		String str = String.format("delete from [%s] where rowid=%d", fClass.getName(), feature.getOid());
		database.execSQL(str);
		
		return true;
	}
	
	/**
	 * Rebuilds feature classes from every table named in sqlite_master. Column 0 is the rowid,
	 * column 1 the serialized shape, and the remaining columns are text fields.
	 */
	private void loadFeatureClasses() {
		String [] columns = new String[]{
		        "name"
		};
		
		Cursor c = database.query("sqlite_master", columns, null, null, null, null, null);
		Vector nameList = new Vector(); 
		
		// The first row is consumed before the loop, so its name is never collected.
		c.moveToNext();
		while(c.moveToNext()) {
			nameList.addElement(c.getString(0));
		}
		c.close();
		String[] fields = null;
		int nameindex = -1;
		int count = -1;
		DynamicFeatureClass fc = null;
		Feature feature = null;
		
		try{
				for (int i=0; i<nameList.size(); i++) {
					
			        // Putting rowid first keeps its position fixed ahead of the table's own
			        // columns.
			        columns = new String[]{"rowid", "*"};
					
					c = database.query((String)nameList.get(i), columns, null, null, null, null, null);
					
					boolean init = false;
					fc = null;
					nameindex = -1;
					int oid;
					while(c.moveToNext()) {
						count = c.getColumnCount();
						// Field names come from the first row's cursor columns; a table with only
						// a shape column gets a null field array and the loop below does not run.
						if(!init) {
							if(count > 2) {
								fields = new String[count -2];
							} else {
								fields = null;
							}
							for (int j=2; j<count; j++) {
								fields[j-2] = c.getColumnName(j);
								// nameindex holds the cursor column index (field index plus 2),
								// matching the comparison in the value loop below.
								if(fields[j-2].equalsIgnoreCase("name"))
									nameindex = j;
							}
							
							fc = new DynamicFeatureClass((String)nameList.get(i), fields,0);
							init = true;
						}
						
						oid = c.getInt(0);
						IGeometry geometry;
						try {
							ByteArrayInputStream bis = new ByteArrayInputStream(c.getBlob(1));
							ObjectInputStream ois = new ObjectInputStream(bis);
							geometry = (IGeometry)ois.readObject();
							ois.close();
							bis.close();
						} catch (Exception e) {
							e.printStackTrace();
							// A row whose blob does not deserialize to a geometry is skipped, but
							// the row stays in the table.
							continue;
						}
						
						String[] values = new String[count -2];
						String name = null;
						for (int j=2; j<count; j++) {
							if(nameindex == j)
								name = c.getString(j);
							values[j-2] = c.getString(j);
						}
						feature = new Feature(geometry,name, oid, 0, 0);
						feature.setValues(values);
						fc.addFeature(feature);
						
					}
		
					c.close();
					// a table without rows is dropped
					if(fc == null) {
						database.execSQL("drop table ["
								+  (String)nameList.get(i) + "]");
					}else {
					    featureClasses.addElement(fc);
					}
				}
			} catch (Exception e) {
				// Any other failure stops the scan, so tables after the failing one are not
				// loaded.
				c.close();
				e.printStackTrace();
			}
	}
	
	public int getFeatureClassCount() {
		return featureClasses.size();
	}

	public DynamicFeatureClass getFeatureClass(int index) {
		return (DynamicFeatureClass)featureClasses.elementAt(index);
	}
	
	/**
	 * Opens, or creates, the database next to the dictionary file and loads its classes at once,
	 * so the instance is ready when getInstance returns.
	 */
	private UserDataInterface() {
		featureClasses = new Vector();		

		String dic = DataProvider.getDataProvider().getDicPath();
		// The last three characters are replaced, so a path such as data.dic becomes data.bin.
		String sdbFullName = dic.substring(0, dic.length() - 3) + "bin";
		
       database = SQLiteDatabase.openOrCreateDatabase(new File(sdbFullName), null);
       loadFeatureClasses();
	}
	
	/**
	 * For example, city.map gives the attribute path city.dat.
	 */
	public void setDataSource(String dataSourcePath){
		this.dataSourcePath = dataSourcePath;
		attributeFilePath = dataSourcePath.substring(0, dataSourcePath.length()-3) + "dat";
	}
	
	/**
	 * Builds the instance lazily on first call and then returns that same object.
	 */
	public static UserDataInterface getInstance(){
		if (instance == null)
			instance = new UserDataInterface();
		return instance;
	}
	
	public FileHeader getFileHeader(){
		return fileHeader;
	}
	
	/**
	 * Parses recordCount records from the binary file into the classes that init created. Each
	 * record holds a layer index byte, a little-endian attribute offset, a fixed-width UTF-8 name
	 * and a geometry whose layout depends on the layer type. oids are numbered from 0 in file
	 * order across all layers.
	 */
	public void load() {
		int oid = 0;
		int otherAttOffset;
		byte layerIndex;
		LayerParameter layer;
		String name;
		if(recordCount==0) {
			return;
		}
		
		byte[] bs = FileReader.readAll(dataSourcePath);
		// Skips the 4-byte marker, the 4-byte header length and the header body. With headerLength
		// 100, bytes 8 to 103 hold the body and the first record starts at byte 104.
		int index = headerLength + 4;
		
		for (int i=0; i<recordCount; i++){
			layerIndex = bs[index++];
			layer = fileHeader.layers[layerIndex];
			
			// The offset of this feature's attributes in the attribute file, or -1 when the layer
			// has no fields other than the name.
			otherAttOffset = Converter.bytesToIntLittleEndian(bs, index);
			index += 4;
			
			name = "";
			try {
				// Field 0 of every layer is the name, stored as a space-padded fixed-width field
				// that trim removes.
				name = new String(bs, index, layer.fields[0].length, "UTF-8").trim();
			} catch (Exception e) {
				e.printStackTrace();
			}
			index += layer.fields[0].length;
			
			int numGeometries, numPoints;
			numPoints = 0;
			int k;
			IGeometry geo = null;
			IEnvelope another;
			// The parser is chosen by the layer type, not by a per-record type, so every record of
			// a layer uses the same layout.
			switch(layer.type){
			// line string
			case 3:
				another = new Envelope();
				another.setXMin(Converter.bytesToFloatLittleEndian(bs, index));
				index += 4;
				another.setYMin(Converter.bytesToFloatLittleEndian(bs, index));
				index += 4;
				another.setXMax(Converter.bytesToFloatLittleEndian(bs, index));
				index += 4;
				another.setYMax(Converter.bytesToFloatLittleEndian(bs, index));
				index += 4;
				
				numGeometries = Converter.bytesToIntLittleEndian(bs, index);
				index += 4;
				numPoints = Converter.bytesToIntLittleEndian(bs, index);
				index += 4;
				// Holds each part's first point index. The extra slot is filled with the total
				// point count so every part's size is next start minus own start.
				int[] numParts = new int[numGeometries+1];
				for(k=0; k<numGeometries; k++){
					numParts[k] = Converter.bytesToIntLittleEndian(bs, index);
					index += 4;
				}
				// With 2 parts, 5 points and starts 0 and 3, the parts get 3 and 2 points.
				numParts[numGeometries] = numPoints; 
				LineString line;
				Point point;
				MultiLineString pl = new MultiLineString(numGeometries,another);
				for(k=0; k<numGeometries; k++){
				      line = new LineString (numParts[k+1]-numParts[k], another);
				      int num=0;
				      for (int l=numParts[k] ;l<numParts[k+1];l++ ){
				    	 point = new Point();
				    	 point.setX(Converter.bytesToFloatLittleEndian(bs, index));
				         index+=4;
				         point.setY(Converter.bytesToFloatLittleEndian(bs, index));
				         index += 4;
				         line.setPoint(num++, point);
				      }
				     pl.setGeometry(k, line);
				}
				
			    // A single part is returned as a plain line string rather than a one-part multi
			    // line string.
			    if(pl.getNumGeometries() == 1){
			    	geo = pl.getGeometry(0);
			    }else{
			    	geo = pl;
			    }				
				
				break;
			// point
			case 1:
				// A point record has no envelope, only x then y.
				geo = new Point();
				((IPoint)geo).setX(Converter.bytesToFloatLittleEndian(bs, index));
				index += 4;
				((IPoint)geo).setY(Converter.bytesToFloatLittleEndian(bs, index));
				index += 4;
				break;
			// polygon
			case 5:
				another = new Envelope();
				another.setXMin(Converter.bytesToFloatLittleEndian(bs, index));
				index += 4;
				another.setYMin(Converter.bytesToFloatLittleEndian(bs, index));
				index += 4;
				another.setXMax(Converter.bytesToFloatLittleEndian(bs, index));
				index += 4;
				another.setYMax(Converter.bytesToFloatLittleEndian(bs, index));
				index += 4;
				numGeometries = Converter.bytesToIntLittleEndian(bs, index);
				index += 4;
				numPoints = Converter.bytesToIntLittleEndian(bs, index);
				index += 4;
				// Same start-index scheme as line parts, with the sentinel set to numPoints, so
				// the rings here have sizes 3 and 2 for starts 0 and 3 out of 5 points.
				int[] numRingPoints = new int[numGeometries+1];
				LinearRing[] linearRings = new LinearRing[numGeometries];
				for(k=0; k<numGeometries; k++){
					numRingPoints[k] = Converter.bytesToIntLittleEndian(bs, index) ;
					index += 4;
				}
				numRingPoints[numGeometries] = numPoints;
				
				int num, l;
				
				for(k=0; k<numGeometries; k++){
					LinearRing linearRing = new LinearRing(numRingPoints[k+1]-numRingPoints[k], another);
					num=0;
					for(l=numRingPoints[k]; l<numRingPoints[k+1]; l++){
						IPoint p = new Point();
						p.setX(Converter.bytesToFloatLittleEndian(bs, index));
						index += 4;
						p.setY(Converter.bytesToFloatLittleEndian(bs, index));
						index += 4;
						linearRing.setPoint(num++, p);
					}
					linearRings[k] = linearRing;
				}
				// clockwise rings are exterior rings, counter-clockwise ones are holes of the preceding exterior ring
				boolean[] isCCW = new boolean[numGeometries];
				int numExternalRing=0;
				int[] numInternalRing = new int[numGeometries];
				int currentLoc=0;
				// A lone ring is taken as the exterior without testing its orientation. A
				// counter-clockwise ring found before any clockwise ring is not counted as a hole.
				if(numGeometries>1) {
					for(k=0; k<numGeometries; k++){
						isCCW[k] = linearRings[k].isCCW();
						if(!isCCW[k]){
							numExternalRing++;
							currentLoc++;
						}else{
							if(currentLoc>0) {
								numInternalRing[currentLoc-1]++;
							}
						}
					}
				}
				else {
					numExternalRing = 1;
				}
				
				// With one exterior, every ring after ring 0 becomes a hole of ring 0, in file
				// order.
				if(numExternalRing == 1){
					if (numGeometries > 1) {
						geo = new Polygon(linearRings[0], numGeometries-1);
						int pr= 0;
						for (k=1; k<numGeometries; k++){
							((Polygon)geo).setInteriorRing(pr++, linearRings[k]);
						}
					}else{
						geo = new Polygon(linearRings[0]);
					}
				}else{
					// For rings clockwise, counter-clockwise, clockwise: polygon A is built on
					// ring 0 with one hole, ring 1 becomes that hole, ring 2 stores A at slot 0
					// and starts polygon B with no holes, and B is stored at slot 1 after the
					// loop.
					MultiPolygon mpolygon = new MultiPolygon(numExternalRing, another);
					Polygon polygon;
					int locationExterior = 0;
					int locationInterior = 0;
					linearRings[0].recalcEnvelope();
					polygon = new Polygon(linearRings[0],numInternalRing[0]);
					for(k=1; k<numGeometries; k++){
						if(!isCCW[k]){
							mpolygon.setGeometry(locationExterior++, polygon);
							linearRings[k].recalcEnvelope();
							// locationExterior has already been incremented, so this reads the
							// hole count of the exterior ring just found.
							polygon = new Polygon(linearRings[k],numInternalRing[locationExterior]);
							locationInterior = 0;
						}else{
							polygon.setInteriorRing(locationInterior++, linearRings[k]);
						}
					}
					mpolygon.setGeometry(locationExterior, polygon);
					geo = mpolygon;
				}
				
				break;
			// multipoint
			case 8:
				another = new Envelope();
				another.setXMin(Converter.bytesToFloatLittleEndian(bs, index));
				index += 4;
				another.setYMin(Converter.bytesToFloatLittleEndian(bs, index));
				index += 4;
				another.setXMax(Converter.bytesToFloatLittleEndian(bs, index));
				index += 4;
				another.setYMax(Converter.bytesToFloatLittleEndian(bs, index));
				index += 4;
				numGeometries = Converter.bytesToIntLittleEndian(bs, index);
				index += 4;
				MultiPoint mpoint = new MultiPoint(numGeometries, another);
				for(k=0; k<numGeometries; k++){
					Point p = new Point();
					p.setX(Converter.bytesToFloatLittleEndian(bs, index));
					index += 4;
					p.setY(Converter.bytesToFloatLittleEndian(bs, index));
					index += 4;
					mpoint.setGeometry(k, p);
				}
				geo = mpoint;
				break;
			}
			
			// The feature gets the next sequential oid and keeps its attribute offset, which
			// innerLoadOtherAttribute needs.
			Feature feature = new Feature(geo, name, oid++, -1, otherAttOffset);
			// Attributes are read synchronously here, before the feature joins its class.
			innerLoadOtherAttribute(layerIndex,feature);
			layer.fClass.addFeature(feature);
		}
	}
	
	/** Returns false when the files could not be written; the error is printed. */
	public boolean save() {
		// The main file is built in bso and the attribute file in baso, and both are built
		// completely in memory before either file on disk is replaced.
		ByteArrayOutputStream bso = null;
		ByteArrayOutputStream baso = null;
		try {
			bso = new ByteArrayOutputStream();
			baso = new ByteArrayOutputStream();

			// The leading 4-byte value is skipped by init.
			bso.write(intToBytes(1, false));

			bso.write(intToBytes(headerLength, false));

			// The stored header body minus its last 4 bytes, the old record count, which is
			// replaced by a count of the features now held.
			bso.write(headerBytes, 0, headerBytes.length-4);

			recordCount = 0;
			// clearFilter is called on every class before its features are counted and again
			// before they are written.
			for (int i = 0; i < fileHeader.layerCount; i++) {
				DynamicFeatureClass fClass = fileHeader.layers[i].fClass;
				fClass.clearFilter();
				recordCount += fClass.getFeatureCount();
			}
			bso.write(intToBytes(recordCount, false));

			int otherAttOffset = 0;
			for (int i = 0; i < fileHeader.layerCount; i++) {
				DynamicFeatureClass fClass = fileHeader.layers[i].fClass;
				int featureCount = fClass.getFeatureCount();
				// Field 0 is the name, written into this file; the rest go to the attribute file.
				int fieldCount = fClass.getFields().length - 1;
				for (int j = 0; j < featureCount; j++) {
					IFeature feature = fClass.getFeature(j);
					// Writes only the low byte of the layer index, matching the single byte that
					// load reads.
					bso.write(i);

					// The -1 marker makes innerLoadOtherAttribute return null for features of this
					// layer.
					if(fieldCount<=0){
						bso.write(intToBytes(-1, false));
					} else {
						bso.write(intToBytes(otherAttOffset, false));
					}

					// For a field 20 bytes wide and a name of 10 characters of 3 UTF-8 bytes each,
					// maxLength is 6, giving 18 bytes plus 2 spaces of padding.
					byte[] bs = feature.getName().getBytes("UTF-8");
					int length = fileHeader.layers[i].fields[0].length;
					// multi-byte text gets a third of the field width in characters
					int maxLength = length;
					String str = feature.getName();
					String str2 = str;
					if(str.length()>0){
						if(bs[0]<0)
							maxLength = length/3;
						else {
							if((bs.length>3)&&(bs[bs.length-3]<0))
								maxLength = length/3;
						}
					}
					if (str.length() > maxLength&&length>0) {
						str2 = str.substring(0, maxLength);
					}
					bs = str2.getBytes("UTF-8");
					// Cuts further characters until the encoding fits the field, in case the
					// character limit alone was not enough.
					while (length > 0 && bs.length > length) {
						str2 = str2.substring(0, str2.length() - 1);
						bs = str2.getBytes("UTF-8");
					}
					bso.write(bs);
					// Space padding keeps every record a fixed width; load removes it with trim.
					for( long padding = length - bs.length; padding > 0; padding--)
						bso.write(' ');

					// Each other field uses the same truncate-and-pad rule, with its width taken
					// from fields[k+1].
					for (int k = 0; k < fieldCount; k++) {
						String str1 = feature.getValue(k);
						byte[] bs1 = str1.getBytes("UTF-8");
						length = fileHeader.layers[i].fields[k+1].length;
						maxLength = length;
						String str3 = str1;
						if(str1.length()>0){
							if(bs1[0]<0)
								maxLength = length/3;
							else {
								if((bs1.length>3)&&(bs1[bs1.length-3]<0))
									maxLength = length/3;
							}
						}


						if (str1.length() > maxLength&&length>0) {
							str3 = str1.substring(0, maxLength);
						}

						bs1 = str3.getBytes("UTF-8");
						while (length > 0 && bs1.length > length) {
							str3 = str3.substring(0, str3.length() - 1);
							bs1 = str3.getBytes("UTF-8");
						}
						baso.write(bs1);
						for( long padding = length - bs1.length; padding > 0; padding--)
							baso.write(' ');
						// The offset grows by each field's full width, so it always points at the
						// next feature's first attribute across all layers.
						otherAttOffset += length;
					}

					geometryToBytes(feature.getShape(), bso);
				}
			}
			// An existing file is deleted and recreated before the bytes are written.
			File fFile = new File(dataSourcePath);
			if( fFile.exists() )
				fFile.delete();
            fFile.createNewFile();
            FileOutputStream fileo = new FileOutputStream(fFile);
            try {
                fileo.write(bso.toByteArray());
                bso.close();
            } finally {
                fileo.close();
            }

			File dat = new File(attributeFilePath);
			if( dat.exists() )
				dat.delete();
            dat.createNewFile();
            FileOutputStream osa = new FileOutputStream(dat);
            try {
                osa.write(baso.toByteArray());
                baso.close();
            } finally {
                osa.close();
            }
            return true;
        } catch(Exception e) {
        	System.out.println("UseDataInterface.save error" + e.getMessage());
            e.printStackTrace();
            return false;
        }
	}
	
	
	/**
	 * Runs innerLoadOtherAttribute on a separate thread and blocks the caller, checking every 500
	 * ms until it finishes. Returns null if the wait is interrupted.
	 */
	public String[] loadOtherAttribute(byte layerIndex, IFeature feature){
		OtherAttributeLoader loader = new OtherAttributeLoader();
		loader.owner = this;
		loader.layerIndex = layerIndex;
		loader.feature = feature;
		loader.start();
		
		try{
			while(true){
				if(loader.finished){
					break;
				}else{
					Thread.sleep(500);
				}
			}
			
			
			// attributes is written before the volatile finished flag, so once the flag is seen
			// here the array is visible too.
			return loader.attributes;
			
		}catch(Exception exception){
			exception.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads a feature's non-name attributes from the attribute file at its stored offset as
	 * fixed-width UTF-8 text. Stores them on the feature and returns them. Returns null for a
	 * negative layer index, a null feature or an offset of -1.
	 */
	public String[] innerLoadOtherAttribute(byte layerIndex, IFeature feature){
		if(layerIndex<0||feature==null||feature.getOtherAttOffset()==-1) {
			return null;
		}
		LayerParameter layer = fileHeader.layers[layerIndex];
		// One less than the layer's field count because field 0, the name, lives in the main file.
		int fieldCount = layer.propertyFieldCount - 1;
		
		if(attributeBytes==null){
			attributeBytes = FileReader.readAll(attributeFilePath);
		}
		
		int index = feature.getOtherAttOffset();
		String[] attributes = new String[fieldCount];
		for(byte i=0; i<fieldCount; i++){
			if(layer.fields[i].length<0) {
				System.out.println(layer.name);
				System.out.println(i);
				System.out.println(layer.fields[i+1].name);
			}
			try{
				// Each slice is the field's full byte width; trim removes the space padding save
				// added. A failed slice leaves that entry null.
				attributes[i] = new String(attributeBytes, index, layer.fields[i+1].length, "UTF-8").trim();
			}catch(Exception e){
				e.printStackTrace();
			}
			index += layer.fields[i+1].length;
		}
		
		feature.setValues(attributes);
		return attributes;
	}
	
	/**
	 * Parses the header of the binary file into fileHeader and creates an empty feature class for
	 * each layer, ready for load. A missing file leaves a fresh empty header and returns.
	 */
	public void init(){
		int index = 0;
		FileInputStream fis = null;
		attributeBytes = null; // read again from the file as it is now
		try{
			this.fileHeader = new FileHeader();
			File fFile = new File(dataSourcePath);
			if( !fFile.exists() )
				return;
			
			fis = new FileInputStream(fFile);
			// The first 4 bytes are the marker that save writes as 1.
			fis.skip(4);
			
			byte[] bs = new byte[4];
			fis.read(bs);
			headerLength = Converter.bytesToIntLittleEndian(bs, 0);
			// The header length includes its own 4 bytes, so the body is 4 bytes shorter.
			headerBytes = new byte[headerLength-4];
			fis.read(headerBytes);
			
			// Header body: map name (20 bytes), distance unit and layer count (1 byte each), then
			// the full extent as four little-endian floats.
			fileHeader.mapName = new String(headerBytes, index, 20, "UTF-8").trim();
			index += 20;
			fileHeader.distanceUnit = headerBytes[index++]; 
			fileHeader.layerCount = headerBytes[index++];
			fileHeader.fullExtent = new Envelope();
			fileHeader.fullExtent.setXMin(Converter.bytesToFloatLittleEndian(headerBytes,index));
			index += 4;
			fileHeader.fullExtent.setYMin(Converter.bytesToFloatLittleEndian(headerBytes,index));
			index += 4;
			fileHeader.fullExtent.setXMax(Converter.bytesToFloatLittleEndian(headerBytes,index));
			index += 4;
			fileHeader.fullExtent.setYMax(Converter.bytesToFloatLittleEndian(headerBytes,index));
			index += 4;
			
			fileHeader.layers = new LayerParameter[fileHeader.layerCount];
			
			// Each layer entry holds a 20-byte name, a type byte, a field-count byte and a 2-byte
			// length, followed by field entries each holding a 12-byte name, a type byte and a
			// 2-byte width.
			for(byte i=0; i<fileHeader.layerCount; i++){
				LayerParameter layer = new LayerParameter();
				layer.name = new String(headerBytes, index, 20, "UTF-8").trim();
				index += 20;
				layer.type = headerBytes[index++];
				layer.propertyFieldCount = headerBytes[index++];
				layer.propertyLength = (int)Converter.bytesToShortLittleEndian(headerBytes, index);
				index += 2;
				layer.fields = new FieldParameter[layer.propertyFieldCount];
				String[] names = new String[layer.propertyFieldCount];
				
				for(byte j=0; j<layer.propertyFieldCount; j++){
					FieldParameter field = new FieldParameter();
					field.name = new String(headerBytes, index, 12, "UTF-8").trim();
					index += 12;
					field.type = (char)headerBytes[index++];
					field.length = Converter.bytesToShortLittleEndian(headerBytes, index);
					index += 2;
					
					layer.fields[j] = field;
					names[j] = field.name;
				}
				// The class gets every field name including the name field, which is why save
				// subtracts one from its field count.
				layer.fClass = new DynamicFeatureClass(layer.name, names, 0);
				
				fileHeader.layers[i] = layer;
			}
			// The record count follows the last layer entry.
			recordCount = Converter.bytesToIntLittleEndian(headerBytes, index);
			
			fis.close();
		}catch(Exception e){
			System.out.println("UseDataInterface.init error" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Writes a geometry in the record layout that load parses: floats and ints little-endian, with
	 * every double narrowed to float. Any exception is printed and the bytes written so far stay
	 * in the stream.
	 */
	public final void geometryToBytes(IGeometry geo, ByteArrayOutputStream os) {
		try {
			int i, j;
			int ringCount;
			ILineString lineString;
			switch (geo.getGeometryType()) {
			// point
			case 1:
				// A point gets no envelope or counts, only x and y.
				IPoint pt = (IPoint) geo;
				os.write(doubleToBytes((float) pt.getX(),false));
				os.write(doubleToBytes((float) pt.getY(),false));
				break;
			// line string
			case 3:
				  lineString = (ILineString) geo;
					
					os.write(doubleToBytes((float) geo.getEnvelope().getXMin(),false));
					os.write(doubleToBytes((float) geo.getEnvelope().getYMin(),false));
					os.write(doubleToBytes((float) geo.getEnvelope().getXMax(),false));
					os.write(doubleToBytes((float) geo.getEnvelope().getYMax(),false));

					// Written as one part of all points starting at index 0, which load reads back
					// as a single line string.
					os.write(intToBytes(1, false));
					os.write(intToBytes(lineString.getNumPoints(), false));
					os.write(intToBytes(0, false));

					for (i = 0; i < lineString.getNumPoints(); i++) {
						os.write(doubleToBytes((float) lineString.getPoint(i).getX(),false));
						os.write(doubleToBytes((float) lineString.getPoint(i).getY(),false));
					}
				break;
			// polygon
			case 5:
				IPolygon polygon = (IPolygon) geo;
				
				os.write(doubleToBytes((float) geo.getEnvelope().getXMin(),false));
				os.write(doubleToBytes((float) geo.getEnvelope().getYMin(),false));
				os.write(doubleToBytes((float) geo.getEnvelope().getXMax(),false));
				os.write(doubleToBytes((float) geo.getEnvelope().getYMax(),false));

				// Ring count is the exterior plus all holes, then the total point count, then each
				// ring's start index.
				os.write(intToBytes(1 + polygon.getNumInteriorRing(), false));
				int totalPoint = ((LinearRing)polygon.getExteriorRing()).getNumPoints();
				for(i=0; i<polygon.getNumInteriorRing(); i++){
					totalPoint += ((LinearRing)polygon.getInteriorRing(i)).getNumPoints();
				}
				os.write(intToBytes(totalPoint, false));
				os.write(intToBytes(0, false));
				// Exterior start is 0; each hole starts after all earlier rings. For an exterior
				// of 5 points and holes of 4 and 4, the starts are 0, 5 and 9.
				int currentPoint=((LinearRing)polygon.getExteriorRing()).getNumPoints();
				for(i=0; i<polygon.getNumInteriorRing(); i++){
					os.write(intToBytes(currentPoint, false));
					currentPoint += ((LinearRing)polygon.getInteriorRing(i)).getNumPoints();
				}

				LinearRing linearRing = (LinearRing)polygon.getExteriorRing();
				for(j=0; j<linearRing.getNumPoints(); j++){
					os.write(doubleToBytes((float)linearRing.getPoint(j).getX(),false));
					os.write(doubleToBytes((float)linearRing.getPoint(j).getY(),false));
				}
				for(i=0; i<polygon.getNumInteriorRing(); i++){
					linearRing = (LinearRing)polygon.getInteriorRing(i);
					for(j=0; j<linearRing.getNumPoints(); j++){
						os.write(doubleToBytes((float)linearRing.getPoint(j).getX(),false));
						os.write(doubleToBytes((float)linearRing.getPoint(j).getY(),false));
					}
				}

				break;
			// multipoint
			case 8:
				MultiPoint mPoint = (MultiPoint) geo;
				
				os.write(doubleToBytes((float) geo.getEnvelope().getXMin(),false));
				os.write(doubleToBytes((float) geo.getEnvelope().getYMin(),false));
				os.write(doubleToBytes((float) geo.getEnvelope().getXMax(),false));
				os.write(doubleToBytes((float) geo.getEnvelope().getYMax(),false));

				// A multipoint has no total point count or start indices, only the point count and
				// the coordinates.
				os.write(intToBytes(mPoint.getNumGeometries(), false));

				for (i = 0; i < mPoint.getNumGeometries(); i++) {
					IPoint p = (IPoint) mPoint.getGeometry(i);
					os.write(doubleToBytes((float) p.getX(),false));
					os.write(doubleToBytes((float) p.getY(),false));
				}
				break;
			// multi line string
			case 12:
				MultiLineString mline = (MultiLineString) geo;

				os.write(doubleToBytes((float) geo.getEnvelope().getXMin(),false));
				os.write(doubleToBytes((float) geo.getEnvelope().getYMin(),false));
				os.write(doubleToBytes((float) geo.getEnvelope().getXMax(),false));
				os.write(doubleToBytes((float) geo.getEnvelope().getYMax(),false));

				// Part starts accumulate from 0. A layer of type 3 reads this back through the
				// same line-string branch of load.
				os.write(intToBytes(mline.getNumGeometries(), false));
				totalPoint = 0;
				for (i = 0; i < mline.getNumGeometries(); i++) {
					totalPoint += ((ILineString) mline.getGeometry(i)).getNumPoints();
				}
				os.write(intToBytes(totalPoint, false));
				currentPoint=0;
				for(i=0; i<mline.getNumGeometries(); i++){
					os.write(intToBytes(currentPoint, false));
					currentPoint += ((ILineString)mline.getGeometry(i)).getNumPoints();
				}

				for (i = 0; i < mline.getNumGeometries(); i++) {
					lineString = (ILineString)mline.getGeometry(i);
					for(j=0; j<lineString.getNumPoints(); j++){
						os.write(doubleToBytes((float)lineString.getPoint(j).getX(),false));
						os.write(doubleToBytes((float)lineString.getPoint(j).getY(),false));
					}
				}
				break;
			// multipolygon
			case 10:
				MultiPolygon mp = (MultiPolygon) geo;

				os.write(doubleToBytes((float) geo.getEnvelope().getXMin(),false));
				os.write(doubleToBytes((float) geo.getEnvelope().getYMin(),false));
				os.write(doubleToBytes((float) geo.getEnvelope().getXMax(),false));
				os.write(doubleToBytes((float) geo.getEnvelope().getYMax(),false));

				// Exteriors and holes are written as one flat ring list with no grouping, so load
				// rebuilds the polygons from each ring's orientation.
				ringCount = mp.getNumGeometries();
				for(i=0; i<mp.getNumGeometries(); i++){
					ringCount += ((IPolygon)mp.getGeometry(i)).getNumInteriorRing();
				}
				os.write(intToBytes(ringCount, false));
				totalPoint = 0;
				for(i=0; i<mp.getNumGeometries(); i++){
					polygon = (IPolygon)mp.getGeometry(i);
					totalPoint += ((LinearRing)polygon.getExteriorRing()).getNumPoints();
					for(j=0; j<polygon.getNumInteriorRing(); j++){
						totalPoint += ((LinearRing)polygon.getInteriorRing(j)).getNumPoints();
					}
				}
				os.write(intToBytes(totalPoint, false));
				// Start indices follow each polygon's exterior then its holes, the same order in
				// which the coordinates are written below.
				currentPoint=0;
				for(i=0; i<mp.getNumGeometries(); i++){
					os.write(intToBytes(currentPoint, false));
					polygon = (IPolygon)mp.getGeometry(i);
					currentPoint += ((LinearRing)polygon.getExteriorRing()).getNumPoints();
					for(j=0; j<polygon.getNumInteriorRing(); j++){
						os.write(intToBytes(currentPoint, false));
						currentPoint += ((LinearRing)polygon.getInteriorRing(j)).getNumPoints();
					}
				}
				for (i = 0; i < mp.getNumGeometries(); i++) {
					polygon = (IPolygon)mp.getGeometry(i);
					linearRing = (LinearRing)polygon.getExteriorRing();
					for(j=0; j<linearRing.getNumPoints(); j++){
						os.write(doubleToBytes((float)linearRing.getPoint(j).getX(),false));
						os.write(doubleToBytes((float)linearRing.getPoint(j).getY(),false));
					}
					for(j=0; j<polygon.getNumInteriorRing(); j++){
						linearRing = (LinearRing)polygon.getInteriorRing(j);
						for(int k=0; k<linearRing.getNumPoints(); k++){
							os.write(doubleToBytes((float)linearRing.getPoint(k).getX(),false));
							os.write(doubleToBytes((float)linearRing.getPoint(k).getY(),false));
						}
					}
				}
				break;
			}
		} catch (Exception pe) {
			pe.printStackTrace();
		}
	}
	
	
	
	/**
	 * With com false, bytes[3-n] takes v shifted right by 24-8n, so 0x01020304 becomes 04 03 02
	 * 01, least significant byte first. With com true the order is reversed.
	 */
	private static final byte[] intToBytes(int v, boolean com) {
		byte[] bytes = new byte[4];
		if (!com) {
			for( int n = 3; n >= 0; n-- )
			    	bytes[3-n] = (byte)(v>>(24 - (n<<3)));
				
		}
		else {
			for( int n = 0; n < 4; n++ )
			 		bytes[n] = (byte)(v>>(24 - (n<<3)));
		}
		return bytes;
	}
	/**
	 * Encodes the float's IEEE bit pattern through intToBytes, always little-endian whatever the
	 * second argument is.
	 */
	private static final byte[] doubleToBytes(float d, boolean com) {
			int n = Float.floatToIntBits(d);
			return intToBytes(n, false);
	}
	
	
	/**
	 * Parsed form of the binary file header; layers holds layerCount entries in file order, and a
	 * record's layer index points into that array.
	 */
	public final class FileHeader{
		public String mapName;
		public byte distanceUnit;
		public byte layerCount;
		public IEnvelope fullExtent; 
		public LayerParameter[] layers;
	}
	
	/**
	 * One layer entry: type is the geometry code that selects the parser in load, fields[0] is the
	 * name field and fClass receives the features that load parses.
	 */
	public final class LayerParameter {
		public String name;
		public byte type;
		public byte propertyFieldCount;
		public int propertyLength;
		public FieldParameter[] fields;
		public DynamicFeatureClass fClass;
	}
	
	/**
	 * length is the fixed byte width of the field in the main file or the attribute file, padded
	 * with spaces.
	 */
	public final class FieldParameter {
		public String name;
		public char type;
		public short length;
	}
	
	/**
	 * Worker thread for loadOtherAttribute; the caller sets its fields before start and reads
	 * attributes only after finished becomes true.
	 */
	final class OtherAttributeLoader extends Thread{
		UserDataInterface owner;
		byte layerIndex;
        IFeature feature;
		String[] attributes;
		/**
		 * Set last in run, and volatile so the polling thread sees it.
		 */
		volatile boolean finished;
		
		/**
		 * Names the thread and gives it maximum priority, since the caller blocks until it ends.
		 */
		OtherAttributeLoader(){
			super("loadOtherAttribute thread");
			setPriority(MAX_PRIORITY);
		}
		
		/**
		 * Any exception thrown here ends the thread before finished is set.
		 */
		public void run(){
			attributes = owner.innerLoadOtherAttribute(layerIndex, feature);
			finished = true;
		}
	}
}
