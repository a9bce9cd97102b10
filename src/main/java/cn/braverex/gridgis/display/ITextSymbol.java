/*
 * Text symbol built on TextElement, with its text, size, angle, colour (as one int or as red,
 * green and blue parts), horizontal and vertical alignment, and right-to-left flag, plus a
 * text-measuring call.
 */
package cn.braverex.gridgis.display;

public interface ITextSymbol extends TextElement {
	float getAngle();
	void setAngle(float f);
	int getColor();
	void setColor(int c);
	void setColor(int r, int g, int b);
	void getTextSize(IDisplayTransformation pDT, String text, Float dx, Float dy);
	short getHorizontalAlignment();
	void setHorizontalAlignment(short alignment);
	boolean getRightToLeft();
	void setRightToLeft(boolean b);
	String getText();
	void setText(String s);
	float getSize();
	void setSize(float size);
	short getVerticalAlignment();
	void setVerticalAlignment(short alignment);

}
