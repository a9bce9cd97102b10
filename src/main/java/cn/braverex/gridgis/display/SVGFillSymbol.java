package cn.braverex.gridgis.display;

import cn.braverex.gridgis.util.SVGImage;

/**
 * A fill that repeats an SVG picture as its pattern.
 */
public class SVGFillSymbol extends FillSymbol {
	private SVGImage svgImage;

	private SVGFillSymbol(SVGImage svgImage, ILineSymbol outline) {
		super(svgImage.getReplaceColor(), outline);
		this.svgImage = svgImage;
	}

	/** svg is the file's path; the angle is in degrees. */
	public static SVGFillSymbol createFromLib(String svg, float rateX, float rateY, float angle, int originalColor, int replaceColor, LineSymbol outline) {
		return new SVGFillSymbol(new SVGImage(svg, rateX, rateY, angle, originalColor, replaceColor), outline);
	}

	public SVGImage getSVGImage() {
		return svgImage;
	}
}
