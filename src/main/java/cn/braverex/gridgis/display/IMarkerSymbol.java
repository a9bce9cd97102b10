/*
 * Marker symbol with a size, angle, screen offsets and colour; Symbol's setColor(r, g, b) builds
 * an opaque colour.
 */
package cn.braverex.gridgis.display;

public interface IMarkerSymbol extends ISymbol {
	/** Diameter in pixels. */
	float getSize();

	float getAngle();

	float getXOffset();

	float getYOffset();

	int getColor();

	void setColor(int color);

	void setColor(int r, int g, int b);
}
