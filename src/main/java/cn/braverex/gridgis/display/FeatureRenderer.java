/*
 * Renders a feature class by walking its features by index, skipping null features and those
 * without a shape. Each remaining shape goes with the symbol the subclass picks to drawSymbol.
 * That method dispatches on the symbol's type to the matching Display call and recurses into
 * multi-layer symbols.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IGeometry;

/**
 * Draws every feature with the symbol getSymbolByFeature gives it, each symbol through the
 * Display method made for it.
 */
public abstract class FeatureRenderer implements IFeatureRenderer {

	@Override
	public void draw(IFeatureClass featureClass, IDisplay display) {
		if (featureClass == null)
			return;
		int count = featureClass.getFeatureCount();
		for (int i = 0; i < count; i++) {
			IFeature feature = featureClass.getFeature(i);
			if (feature != null && feature.getShape() != null)
				drawFeature(display, feature);
		}
	}

	/** Draws one feature, which has a shape, with its symbol. */
	protected void drawFeature(IDisplay display, IFeature feature) {
		drawSymbol(display, feature.getShape(), getSymbolByFeature(feature));
	}

	/**
	 * A symbol goes to the first type in this chain that it matches, so picture markers come
	 * before plain markers and the SVG and marker line types before ILineSymbol. A null or
	 * unmatched symbol draws nothing.
	 */
	static void drawSymbol(IDisplay display, IGeometry geometry, ISymbol symbol) {
		// The layers draw one after another in index order, all with the same geometry.
		if (symbol instanceof MultiLayerSymbol) {
			MultiLayerSymbol mls = (MultiLayerSymbol) symbol;
			for (int i = 0; i < mls.getSymbolCount(); i++)
				drawSymbol(display, geometry, mls.getSymbol(i));
		} else if (symbol instanceof IPictureMarkerSymbol)
			display.DrawImagePoint(geometry, (IPictureMarkerSymbol) symbol);
		else if (symbol instanceof IMarkerSymbol)
			display.DrawPoint(geometry, (IMarkerSymbol) symbol);
		else if (symbol instanceof ISimpleLineSymbol)
			display.DrawSimpleline(geometry, (ISimpleLineSymbol) symbol);
		else if (symbol instanceof SVGLineSymbol)
			display.DrawPolyline(geometry, (SVGLineSymbol) symbol);
		else if (symbol instanceof MarkerLineSymbol)
			display.DrawPolyline(geometry, (MarkerLineSymbol) symbol);
		else if (symbol instanceof ILineSymbol)
			display.DrawPolyline(geometry, (ILineSymbol) symbol);
		else if (symbol instanceof SVGFillSymbol)
			display.DrawPolygon(geometry, (SVGFillSymbol) symbol);
		else if (symbol instanceof IFillSymbol)
			display.DrawPolygon(geometry, (IFillSymbol) symbol);
	}
}
