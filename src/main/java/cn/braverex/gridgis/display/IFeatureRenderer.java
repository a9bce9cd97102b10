package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;

/**
 * Draws a feature class, choosing each feature's symbol.
 */
public interface IFeatureRenderer {
	void draw(IFeatureClass featureClass, IDisplay display);

	/** The feature's symbol; for null, the layer's default symbol. */
	ISymbol getSymbolByFeature(IFeature feature);
}
