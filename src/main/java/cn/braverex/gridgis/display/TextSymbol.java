package cn.braverex.gridgis.display;

/**
 * The symbol a text layer's renderer hands out: EditableFeatureLayer sets each feature's name as
 * its text and Display.DrawText writes it in its colour.
 */
public class TextSymbol extends Symbol implements ITextSymbol {
	private float angle;
	private float size;
	private short horizontalAlignment;
	private short verticalAlignment;
	private boolean rightToLeft;
	private String text;

	public TextSymbol(float size, int color) {
		this.size = size;
		this.color = color;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float f) {
		angle = f;
	}

	/** Float arguments cannot carry a size back, so this leaves them as they are. */
	public void getTextSize(IDisplayTransformation pDT, String text, Float dx, Float dy) {
	}

	public short getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(short alignment) {
		horizontalAlignment = alignment;
	}

	public boolean getRightToLeft() {
		return rightToLeft;
	}

	public void setRightToLeft(boolean b) {
		rightToLeft = b;
	}

	public String getText() {
		return text;
	}

	public void setText(String s) {
		text = s;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		this.size = size;
	}

	public short getVerticalAlignment() {
		return verticalAlignment;
	}

	public void setVerticalAlignment(short alignment) {
		verticalAlignment = alignment;
	}
}
