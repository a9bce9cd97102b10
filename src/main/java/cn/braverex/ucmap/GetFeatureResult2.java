package cn.braverex.ucmap;

import cn.braverex.gridgis.geodatabase.IFeatureClass;

/**
 * One page of a WFS 2.0 query: the features returned and how many the whole query matched.
 */
public class GetFeatureResult2 {
	private String featureName;
	private IFeatureClass featureClass;
	private int numberMatched;
	private int numberReturned;

	public GetFeatureResult2(String featureName, IFeatureClass featureClass, int numberMatched, int numberReturned) {
		this.featureName = featureName;
		this.featureClass = featureClass;
		this.numberMatched = numberMatched;
		this.numberReturned = numberReturned;
	}

	public String getFeatureName() {
		return featureName;
	}

	public IFeatureClass getFeatureClass() {
		return featureClass;
	}

	public int getNumberMatched() {
		return numberMatched;
	}

	public int getNumberReturned() {
		return numberReturned;
	}
}
