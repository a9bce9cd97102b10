package cn.braverex.gridgis.geodatabase;

import java.util.Vector;

/**
 * Shape types: 1 point, 3 line, 5 polygon, 8 multipoint, 10 multipolygon, 12 multiline.
 */
public interface IFeatureClass {
	IFeature getFeature(int index);

	int getFeatureCount();

	int getShapeType();

	/**
	 * The field names.
	 */
	String[] getFields();

	/**
	 * Index of the field with this name (case ignored); -1 when absent or name is null.
	 */
	int findField(String name);

	/**
	 * The vector becomes the feature list.
	 */
	void setFeatures(Vector features);

	void addFeatures(Vector features);

	void clearFeatures();
}
