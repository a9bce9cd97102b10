package cn.braverex.gridgis.display;

/**
 * Base of the one-colour symbols. Colours are ARGB.
 */
public abstract class Symbol implements ISymbol {
	protected int color;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	/** Opaque colour from its red, green and blue parts. */
	public void setColor(int r, int g, int b) {
		color = 0xff000000 | (r << 16) | (g << 8) | b;
	}
}
