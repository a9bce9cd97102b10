package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;

/**
 * Gives SpatialAnalysisTool the result geometry for the two picked features.
 */
public interface ISpatialAnalysisToolListener{
	public IGeometry onSubmit(IFeatureLayer layer1, IFeature ft1, IFeatureLayer layer2, IFeature ft2);
}
