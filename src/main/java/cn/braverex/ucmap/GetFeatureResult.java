package cn.braverex.ucmap;

import cn.braverex.gridgis.geodatabase.IFeatureClass;

import java.util.Vector;

/**
 * The feature classes a WFS query returned, one per feature type name.
 */
public class GetFeatureResult {
	public Vector fNames;
	public Vector fClasses;

	public GetFeatureResult(Vector names, Vector featureClasses) {
		fNames = names;
		fClasses = featureClasses;
	}

	public int getCount() {
		return fClasses.size();
	}

	public String getFeatureName(int i) {
		return (String)fNames.get(i);
	}

	public IFeatureClass getFeatureClass(int i) {
		return (IFeatureClass)fClasses.get(i);
	}
}
