package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.IFeature;

/**
 * Told of each change that an undo or a redo applies to a layer.
 */
public interface IUndoRedoListener{
	public void onAddFeature(String layerName, IFeature feature);
	public void onDeleteFeature(String layerName, IFeature feature);
	public void onUpdateFeature(String layerName, IFeature oldFeature, IFeature newFeature, boolean spatialDataDirty, boolean attributeDataDirty);
}
