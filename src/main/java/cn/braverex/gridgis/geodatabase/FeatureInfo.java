package cn.braverex.gridgis.geodatabase;

/**
 * One row found by MapControl.searchFeature: the layer, the feature, the asked columns and the
 * feature's bounds.
 */
public class FeatureInfo {
	public byte layerID;
	public int featureID;
	public String[] values;
	public float xmin;
	public float ymin;
	public float xmax;
	public float ymax;

	public FeatureInfo(byte layerID, int featureID, String[] values, float xmin, float ymin, float xmax, float ymax) {
		this.layerID = layerID;
		this.featureID = featureID;
		this.values = values;
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}
}
