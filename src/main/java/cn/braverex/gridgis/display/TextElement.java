package cn.braverex.gridgis.display;

/**
 * What Display.DrawText writes: a text and its colour.
 */
public interface TextElement {
	int getColor();

	String getText();
}
