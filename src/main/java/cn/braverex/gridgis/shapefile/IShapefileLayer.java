/*
 * Operations shared by the layers kept in a shapefile workspace: memory limit, name fields,
 * database access, feature lookup by point or by envelope, geometry decoding, export to a
 * shapefile, full extent and update.
 */
package cn.braverex.gridgis.shapefile;

import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;

import java.util.Vector;

/**
 * A layer kept in a shapefile workspace: ShapefileLayer and FixedShapefileLayer.
 */
public interface IShapefileLayer{
	/**
	 * FixedShapefileLayer passes quality straight to the workspace cache.
	 */
	public void setMaxMemory(int quality);
	public String getNameField();
	public String getNameField2();
	public SQLiteDatabase getDatabase();
	public void loadFeatureAttribute(IFeature feature);
	public IFeature selectFeature(IDisplayTransformation transformation, int x, int y, int tolerance);
	public Vector selectFeature(IEnvelope env);
	public IGeometry byteArrayToGeometry(byte[] data);
	public void outputToShapefile(String filename);
	public void outputToShapefile(String filename, boolean append);
	public IEnvelope getFullExtent();
	public int update();
}
