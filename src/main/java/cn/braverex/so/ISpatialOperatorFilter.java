package cn.braverex.so;

import cn.braverex.gridgis.geodatabase.IFeature;

/**
 * Decides for SpatialOperator.query whether a feature that meets the relation is kept.
 */
public interface ISpatialOperatorFilter {
	public boolean doFilter(SpatialOperator operator, IFeature feature);
}
