package cn.braverex.gridgis.display;

/**
 * A solid fill with an optional outline.
 */
public class FillSymbol extends Symbol implements IFillSymbol {
	protected ILineSymbol outline;

	public FillSymbol(int color, ILineSymbol outline) {
		this.color = color;
		this.outline = outline;
	}

	@Override
	public ILineSymbol getOutline() {
		return outline;
	}
}
