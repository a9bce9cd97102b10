/*
 * Base in-memory feature class that keeps its features in a Vector. It is built from field names
 * alone or from Field objects, whose names are copied into fieldNames so that getFields and
 * findField work either way. Subclasses such as DynamicFeatureClass work on the features Vector
 * directly.
 */
package cn.braverex.gridgis.geodatabase;

import java.util.Vector;

public class FeatureClass implements IFeatureClass {
	protected Vector features = new Vector();
	protected String[] fieldNames;
	protected Field[] fields;
	protected int shapeType;

	public FeatureClass(String[] fieldNames, int shapeType) {
		this.fieldNames = fieldNames;
		this.shapeType = shapeType;
	}

	public FeatureClass(Field[] fields, int shapeType) {
		this.fields = fields;
		this.shapeType = shapeType;
		// Null fields leaves fieldNames null, which gives a field count of 0 and makes findField
		// return -1.
		if (fields != null) {
			fieldNames = new String[fields.length];
			for (int i = 0; i < fields.length; i++)
				fieldNames[i] = fields[i].name;
		}
	}

	public IFeature getFeature(int index) {
		return (IFeature) features.elementAt(index);
	}

	public int getFeatureCount() {
		return features.size();
	}

	public int getShapeType() {
		return shapeType;
	}

	public String[] getFields() {
		return fieldNames;
	}

	/**
	 * Null when the class was made from field names only.
	 */
	public Field getField(int index) {
		return fields == null ? null : fields[index];
	}

	public int getFieldCount() {
		return fieldNames == null ? 0 : fieldNames.length;
	}

	public int findField(String name) {
		if (name == null || fieldNames == null)
			return -1;
		for (int i = 0; i < fieldNames.length; i++) {
			// Matches without regard to case and returns the first of any duplicate names.
			if (name.equalsIgnoreCase(fieldNames[i]))
				return i;
		}
		return -1;
	}

	public void setFeatures(Vector features) {
		// Keeps the passed Vector itself, so later changes made through the caller's reference
		// show here.
		this.features = features;
	}

	public void addFeatures(Vector features) {
		this.features.addAll(features);
	}

	public void clearFeatures() {
		features.removeAllElements();
	}

	public Vector getFeatureArray() {
		// The live Vector, not a copy.
		return features;
	}

	public void remove(IFeature feature) {
		features.removeElement(feature);
	}
}
