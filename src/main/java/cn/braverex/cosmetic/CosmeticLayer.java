/*
 * Keeps the single cosmetic layer and its in-memory list of Cosmetic objects in step with two
 * SQLite tables reached through FixedShapefileLayer's database. init or createCosmeticLayer must
 * run first, because they fill the static instance and list that every other member reads. The
 * layer's scale range and flags live in the _UCMapCosmeticLayer_idx row with id -1. Each cosmetic
 * is one _UCMapCosmeticLayer row whose rowid is its ID. Mutating calls change the list first, then
 * the database, then call releaseDB.
 */
package cn.braverex.cosmetic;

import android.content.ContentValues;
import android.database.Cursor;

import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.mapLayer.Layer;
import cn.braverex.gridgis.shapefile.FixedShapefileLayer;
import cn.braverex.gridgis.util.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public class CosmeticLayer extends Layer{
	/**
	 * Vector order is load or add order, which sets draw order and which cosmetic selectCosmetic
	 * finds first.
	 */
	private static Vector cosmetics;
	private static CosmeticLayer instance;
  	
	private CosmeticLayer(float maximumScale, float minimumScale, boolean valid, boolean visible)
  	{
		super("UCMapCosmetic", maximumScale, minimumScale, valid, visible);
  	}
	
	/**
	 * Drops the list and the instance so that init or createCosmeticLayer can build them again;
	 * stored rows are left untouched.
	 */
	public static void close() {
		if (instance == null) {
			return;
		}
		cosmetics.clear();
		cosmetics = null;
	
		instance = null;
	}
	
	/**
	 * Deletes every cosmetic row but not the id -1 parameter row, so the layer's scales and flags
	 * survive.
	 */
	public void clear(){
		FixedShapefileLayer.getDB().execSQL("delete from _UCMapCosmeticLayer");
		FixedShapefileLayer.releaseDB();
		
		cosmetics.clear();
	}
	
	/**
	 * Looks the name up in SQLite's catalogue; a query error is reported as absent instead of
	 * being thrown.
	 */
	private static boolean tableExists(String layername) {
		if (layername == null) {
			return false;
		}
    	
		String querySQL_ = null;
		boolean rtn = false;
		Cursor cursor_=null;
		
		try {  			
    		querySQL_ = String.format("select name from SQLITE_MASTER where name='%s'",
    				layername.trim());
    		cursor_ = FixedShapefileLayer.getDB().rawQuery(querySQL_ , null); 
    		if (cursor_.moveToNext()) {	// 表已经存在
        		rtn = true;
    		}     		
		} 
        catch (Exception e) {
        	if (cursor_ != null) {
        		cursor_.close();
        	}
        	return false;
		} 

		cursor_.close();    	
		return rtn;
    }
	
	
	/**
	 * If the cosmetic table is absent, it returns before assigning cosmetics or instance.
	 */
	public static void init() {
		if (!tableExists("_UCMapCosmeticLayer")) return;
		
		cosmetics = new Vector(); 
		Cursor c = FixedShapefileLayer.getDB().rawQuery("select rowid,visible,zoom,data from _UCMapCosmeticLayer", null);
		while (c.moveToNext()) {
			// Any non-zero visible value counts as visible, and the rowid becomes the cosmetic's
			// ID.
			Cosmetic cosmetic = new Cosmetic(c.getInt(0), c.getInt(1)!=0, c.getFloat(2), null);
			cosmetic.fromBinary(c.getBlob(3));
			cosmetics.add(cosmetic);
		}
		c.close();
		
		c = FixedShapefileLayer.getDB().rawQuery("select data from _UCMapCosmeticLayer_idx where id=-1", null);
		c.moveToNext();
		byte[] blob = c.getBlob(0);
		c.close();
		
		// Reads the layout written by encodeParams: maximum scale at offset 0, minimum at 4, valid
		// at 8 and visible at 9; only a byte of exactly 1 is true.
		float maximumScale = Converter.bytesToFloatLittleEndian(blob, 0);
		float minimumScale = Converter.bytesToFloatLittleEndian(blob, 4);
		boolean valid = blob[8]==1;
		boolean visible = blob[9]==1;
		
		instance = new CosmeticLayer(maximumScale, minimumScale, valid, visible);
    }
	
	public static CosmeticLayer getCosmeticLayer()
	{
		return instance;
	}
	
	/**
	 * Returns false when a layer already exists, so it never replaces one; otherwise it stores the
	 * parameter row under id -1 with a zero envelope.
	 */
	public static boolean createCosmeticLayer(float maximumScale, float minimumScale, boolean valid, boolean visible)
	{
		if (instance != null) return false;
		
		FixedShapefileLayer.getDB().execSQL("CREATE TABLE IF NOT EXISTS _UCMapCosmeticLayer ([visible] BOOL, [zoom] FLOAT, [data] BLOB);");
		FixedShapefileLayer.getDB().execSQL("CREATE TABLE IF NOT EXISTS [_UCMapCosmeticLayer_idx] (" +
				"[id] INT, [xmin] FLOAT, [ymin] FLOAT, [xmax] FLOAT, [ymax] FLOAT, [data] BLOB, PRIMARY KEY ([id]));");
		
		instance = new CosmeticLayer(maximumScale, minimumScale, valid, visible);
		cosmetics = new Vector();
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("id", -1);
		initialValues.put("xmin", 0);
		initialValues.put("ymin", 0);
		initialValues.put("xmax", 0);
		initialValues.put("ymax", 0);
		initialValues.put("data", instance.encodeParams());
		FixedShapefileLayer.getDB().insert("_UCMapCosmeticLayer_idx", null, initialValues);
		FixedShapefileLayer.releaseDB();
		return true;
	}
	
	/**
	 * Rewrites only the id -1 row, so scale or flag changes persist only through this call.
	 */
	public void saveLayer()
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("id", -1);
		initialValues.put("xmin", 0);
		initialValues.put("ymin", 0);
		initialValues.put("xmax", 0);
		initialValues.put("ymax", 0);
		initialValues.put("data", instance.encodeParams());
		FixedShapefileLayer.getDB().update("_UCMapCosmeticLayer_idx", initialValues, "id=-1", null);
		FixedShapefileLayer.releaseDB();
	}
	
	private byte[] encodeParams()
	{
		ByteArrayOutputStream temp = new ByteArrayOutputStream();
		try {
			temp.write(Converter.floatToBytes(maximumScale));
			temp.write(Converter.floatToBytes(minimumScale));
			temp.write(valid ? 1 : 0);
			temp.write(visible ? 1 : 0);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return temp.toByteArray();
	}
	
	/**
	 * Returns the first cosmetic in list order whose hitTest accepts the screen point, or null.
	 */
	public Cosmetic selectCosmetic(IDisplayTransformation display, int x, int y)
	{
		int		N = cosmetics.size();
		
		for (int i = 0; i < N; ++i)
		{
			if ( ((Cosmetic)cosmetics.get(i)).hitTest(display, x, y) )
				return (Cosmetic)cosmetics.get(i);
		}
		return null;
	}
	
	/**
	 * Returns 0 without touching the database when the object is not in the list, and 1 after its
	 * row is deleted.
	 */
	public int deleteCosmetic(Cosmetic cosmetic)
	{
		if (!cosmetics.contains(cosmetic))
			return 0;
		
		cosmetics.remove(cosmetic);
		
		FixedShapefileLayer.getDB().execSQL(String.format("delete from [_UCMapCosmeticLayer] where rowid=%d", cosmetic.getID()));
		FixedShapefileLayer.releaseDB();
		
		return 1;
	}
	
	public int deleteCosmetic(int ID)
	{
		boolean		find = false;
		Cosmetic	cosmetic = null;
		
		int	N = cosmetics.size();
		for (int i = 0; i < N; ++i)
		{
			cosmetic = (Cosmetic)cosmetics.elementAt(i);
			if (cosmetic.getID() == ID)
			{
				find = true;
				break;
			}	
		}
		
		if (find == false) return 0;
		cosmetics.remove(cosmetic);
		
		FixedShapefileLayer.getDB().execSQL(String.format("delete from [_UCMapCosmeticLayer] where rowid=%d", cosmetic.getID()));
		FixedShapefileLayer.releaseDB();
		
		return 1;
	}
	
	public Vector getCosmeticArray()
	{
		return cosmetics;
	}
	
	/**
	 * Rejects null or itemless cosmetics with 0. The ID is predicted as the maximum rowid plus
	 * one, so rows up to 7 give 8, matching the rowid SQLite normally assigns to the insert that
	 * follows.
	 */
	public int addCosmetic(Cosmetic cosmetic)
	{
		if (cosmetic == null || cosmetic.getCosmeticItemCount() == 0)
			return 0;

		cosmetics.add(cosmetic);
		
		Cursor c = FixedShapefileLayer.getDB().rawQuery("select max(rowid) as maxid from [_UCMapCosmeticLayer]", null);
		c.moveToNext();
		int id = c.getInt(0) + 1;
		c.close();
		
		cosmetic.setID(id);
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("visible", cosmetic.getVisible());
		initialValues.put("zoom", cosmetic.getZoom());
		initialValues.put("data", cosmetic.toBinary());
		FixedShapefileLayer.getDB().insert("_UCMapCosmeticLayer", null, initialValues);
		FixedShapefileLayer.releaseDB();
		
		return 1;
	}
	
	public int updateCosmetic(Cosmetic cosmetic)
	{
		if (!cosmetics.contains(cosmetic))
			return 0;
		
		// Recomputed before serialising so the stored blob matches the edited geometry.
		cosmetic.recalcEnvelope();
		ContentValues initialValues = new ContentValues();
		initialValues.put("visible", cosmetic.getVisible());
		initialValues.put("zoom", cosmetic.getZoom());
		initialValues.put("data", cosmetic.toBinary());
		FixedShapefileLayer.getDB().update("_UCMapCosmeticLayer", initialValues, String.format("rowid=%d", cosmetic.getID()), null);
		FixedShapefileLayer.releaseDB();
		
		return 1;
	}

	public int getCosmeticCount()
	{
		return cosmetics.size();
	}
	
	@Override
	public void draw(IDisplay display) 
	{
		float zoom = display.getDisplayTransformation().getZoom();
		
		// Zoom must lie strictly inside the range: with minimum 0 and maximum 100, zoom 50 draws
		// but zoom 100 does not.
		if (minimumScale < zoom && zoom < maximumScale && getVisible())
		{
			int N = cosmetics.size();
			for(int i = 0; i < N; i++)
			{
				if (((Cosmetic)cosmetics.get(i)).getVisible())
					((Cosmetic)cosmetics.get(i)).draw(display);
			}
		}
	}

	@Override
	public boolean delete()
	{
		// Always reports false.
		return false;
	}
}
