/*
 * Fill symbol: a colour plus an outline line symbol that may be null.
 */
package cn.braverex.gridgis.display;

public interface IFillSymbol extends ISymbol {
	int getColor();

	void setColor(int color);

	/** May be null. */
	ILineSymbol getOutline();
}
