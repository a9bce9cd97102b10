/*
 * Gives every feature the single symbol passed to its constructor. An exact LineSymbol drawn on a
 * Display takes a batched path; every other case falls back to FeatureRenderer's draw.
 */
package cn.braverex.gridgis.display;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;

/**
 * Draws every feature with one symbol.
 */
public class SimpleRenderer extends FeatureRenderer {
	private String label;
	private String description;
	private ISymbol symbol;

	public SimpleRenderer(String label, String description, ISymbol symbol) {
		this.label = label;
		this.description = description;
		this.symbol = symbol;
	}

	@Override
	public ISymbol getSymbolByFeature(IFeature feature) {
		return symbol;
	}

	/** Plain lines are batched into few Canvas calls through Display's line buffers. */
	@Override
	public void draw(IFeatureClass featureClass, IDisplay display) {
		// The getClass() comparison leaves out subclasses such as SimpleLineSymbol,
		// MarkerLineSymbol and SVGLineSymbol, which take the general path.
		if (featureClass == null || symbol == null || symbol.getClass() != LineSymbol.class || !(display instanceof Display)) {
			super.draw(featureClass, display);
			return;
		}
		Display d = (Display) display;
		d.applyLineSymbol(symbol);
		int count = featureClass.getFeatureCount();
		for (int i = 0; i < count; i++) {
			IFeature feature = featureClass.getFeature(i);
			// Features that are null or have no shape are skipped without ending the batch.
			if (feature != null && feature.getShape() != null)
				d.bufferLine(feature.getShape(), (ILineSymbol) symbol);
		}
		// Flushed once after every feature has been buffered, in the same way the symbol is
		// applied once before the loop.
		d.flushBuffers();
	}
}
