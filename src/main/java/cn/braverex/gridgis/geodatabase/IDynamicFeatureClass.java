package cn.braverex.gridgis.geodatabase;

import cn.braverex.gridgis.geometry.IEnvelope;

/**
 * A feature class that is edited in memory and read through an area filter.
 */
public interface IDynamicFeatureClass extends IFeatureClass {
	/**
	 * From now on getFeatureCount/getFeature see only the features that meet the envelope.
	 */
	void filterFeature(IEnvelope envelope);

	/**
	 * True for a class whose features are texts (their names drawn at their shapes).
	 */
	boolean isText();
}
