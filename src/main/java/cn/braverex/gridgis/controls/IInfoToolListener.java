/*
 * Receives a query result: the map control, the layer and feature found, and its field names and
 * values.
 */
package cn.braverex.gridgis.controls;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;

/** 查询工具的结果监听
 */
public interface IInfoToolListener
{
	void notify(MapControl mapControl, IFeatureLayer layer, IFeature feature, String[] fieldNames, String[] values);
}
