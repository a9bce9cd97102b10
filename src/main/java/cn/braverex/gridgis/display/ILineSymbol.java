/*
 * Line symbol with a width and a colour; LineSymbol measures the width in pixels.
 */
package cn.braverex.gridgis.display;

public interface ILineSymbol extends ISymbol {
	float getWidth();

	void setWidth(float width);

	int getColor();

	void setColor(int color);
}
