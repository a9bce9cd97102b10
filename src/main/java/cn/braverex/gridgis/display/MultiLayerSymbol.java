/*
 * Keeps symbols in the order they were added. getSymbol counts from zero and throws for any index
 * outside 0 to count-1.
 */
package cn.braverex.gridgis.display;

import java.util.Vector;

/**
 * Symbols drawn one over another, first layer first.
 */
public class MultiLayerSymbol implements ISymbol {
	private Vector<ISymbol> layers = new Vector<ISymbol>();

	public void addLayer(ISymbol symbol) {
		layers.addElement(symbol);
	}

	public int getSymbolCount() {
		return layers.size();
	}

	public ISymbol getSymbol(int index) {
		return layers.elementAt(index);
	}
}
