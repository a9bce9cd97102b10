package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.IFeature;

/**
 * Told by AddFeatureTool of a new feature and by EditFeatureTool of an edited one (the edited
 * clone is the tool's newFeature during the call).
 */
public interface IEditListener{
	public void onAddFeature(IFeature feature, ShapefileLayer layer);
	public void onUpdateFeature(IFeature original, ShapefileLayer layer);
}
