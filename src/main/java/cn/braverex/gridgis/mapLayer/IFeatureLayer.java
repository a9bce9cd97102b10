/*
 * Adds vector-data access to a layer: the feature class, its renderer, the display field, and the
 * selectable and symbol-scaling flags.
 */
package cn.braverex.gridgis.mapLayer;

import cn.braverex.gridgis.display.IFeatureRenderer;
import cn.braverex.gridgis.geodatabase.IFeatureClass;

public interface IFeatureLayer{
	
	public String getDisplayField();
	
	public IFeatureClass getFeatureClass();
	
	public boolean getScaleSymbols();
	
	public boolean getSelectable();
	
	public int getShapeType();
	
	public void setDisplayField(String displayField);
	
	public void setFeatureClass(IFeatureClass featureClass);
	
	public void setScaleSymbols(boolean scaleSymbols);
	
	public void setSelectable(boolean selectable);

	public IFeatureRenderer getRenderer();
	
	public void setRenderer(IFeatureRenderer renderer);
	
	/**
	 * Called after drawing; FeatureLayer leaves it empty.
	 */
	public void finalDraw();
	
	
}
