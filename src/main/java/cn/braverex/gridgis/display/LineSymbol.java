package cn.braverex.gridgis.display;

/**
 * A solid line of the given width in pixels.
 */
public class LineSymbol extends Symbol implements ILineSymbol {
	protected float width;

	public LineSymbol(float width, int color) {
		this.width = width;
		this.color = color;
	}

	@Override
	public float getWidth() {
		return width;
	}

	@Override
	public void setWidth(float width) {
		this.width = width;
	}
}
