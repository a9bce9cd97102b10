package cn.braverex.gridgis.display;

import cn.braverex.gridgis.util.Image;
import cn.braverex.gridgis.util.SVGImage;

/**
 * A picture marker drawn from an SVG file, scaled, turned and recoloured as the SVGImage is.
 */
public class SVGMarkerSymbol extends PictureMarkerSymbol {
	private SVGImage svgImage;

	private SVGMarkerSymbol(SVGImage svgImage, Image picture) {
		super(Math.max(svgImage.getWidth(), svgImage.getHeight()), 0, svgImage.getReplaceColor(), 0, 0, picture);
		this.svgImage = svgImage;
	}

	/** svg is the file's path; the angle is in degrees. */
	public static SVGMarkerSymbol createFromLib(String svg, float rateX, float rateY, float angle, int originalColor, int replaceColor) {
		SVGImage image = new SVGImage(svg, rateX, rateY, angle, originalColor, replaceColor);
		Image picture = new Image(image.getBitmap());
		picture.fileName = svg;
		return new SVGMarkerSymbol(image, picture);
	}

	public SVGImage getSVGImage() {
		return svgImage;
	}
}
