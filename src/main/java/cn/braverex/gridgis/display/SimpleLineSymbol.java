package cn.braverex.gridgis.display;

/**
 * A line in one of the styles Display.DrawSimpleline knows, with a second colour (the road edge).
 */
public class SimpleLineSymbol extends LineSymbol implements ISimpleLineSymbol {
	private byte style;
	private int color2;

	public SimpleLineSymbol(float width, int color, byte style, int color2) {
		super(width, color);
		this.style = style;
		this.color2 = color2;
	}

	@Override
	public byte getStyle() {
		return style;
	}

	@Override
	public int getColor2() {
		return color2;
	}

	@Override
	public void setColor2(int color) {
		color2 = color;
	}
}
