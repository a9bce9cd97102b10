/*
 * Draws symbols and labels through a Display onto a 100x100 bitmap and checks pixel colours. setUp
 * maps the map extent 0..200 on both axes onto screen 0..100, so screen coordinates are half the
 * map's with y flipped (map y 200 is screen row 0). beginDraw runs before every test draws.
 */
package cn.braverex.gridgis.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
	private static final int RED = 0xffff0000, BLUE = 0xff0000ff;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * A new ARGB_8888 bitmap is fully transparent, so pixels nothing drew on read as 0, which the
	 * tests assert.
	 */
	private final Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
	private Display display;

	@Before
	public void setUp() {
		display = new Display(new Canvas(bitmap), null);
		display.setDisplayTransformation(new DisplayTransformation(new Envelope(0, 100, 0, 100), new Envelope(0, 200, 0, 200), null, 11, false));
		display.beginDraw();
	}

	@Test
	public void fillSymbolFillsThePolygonWhereTheTransformationPutsIt() {
		// map square 20..80 x 120..180 is screen 10..40 x 10..40
		LinearRing ring = new LinearRing(new double[] { 20, 120, 80, 120, 80, 180, 20, 180, 20, 120 });
		FeatureRenderer.drawSymbol(display, new Polygon(ring), new FillSymbol(RED, null));
		assertEquals(RED, bitmap.getPixel(25, 25));
		// 45,25 and 25,45 lie just right of and just below the square's screen edges at 40.
		assertEquals(0, bitmap.getPixel(45, 25));
		assertEquals(0, bitmap.getPixel(25, 45));
	}

	@Test
	public void markerAndLineSymbolsDrawThroughDisplay() {
		MultiLayerSymbol both = new MultiLayerSymbol();
		// A red marker of size 10 at map 100,100 covers screen 50,50.
		both.addLayer(new MarkerSymbol(10, 0, RED, 0, 0));
		FeatureRenderer.drawSymbol(display, new Point(100, 100), both);
		assertEquals(RED, bitmap.getPixel(50, 50));
		// Map y 20 is screen row (200-20)/2 = 90; a width of 3 covers row 90 but not row 85.
		FeatureRenderer.drawSymbol(display, new LineString(new double[] { 0, 20, 200, 20 }), new LineSymbol(3, BLUE));
		assertEquals(BLUE, bitmap.getPixel(30, 90));
		assertEquals(0, bitmap.getPixel(30, 85));
	}

	@Test
	public void aTwoPartLineIsLabelledOnItsFirstPart() {
		MultiLineString road = new MultiLineString(2, null);
		road.setGeometry(0, new LineString(new double[] { 20, 100, 100, 100, 180, 100 }));
		road.setGeometry(1, new LineString(new double[] { 20, 20, 180, 20 }));
		FeatureClass roads = new FeatureClass(new String[] { "NAME" }, 3);
		Vector features = new Vector();
		features.add(new Feature(road, "HHH"));
		roads.setFeatures(features);
		display.setLabelColor(BLUE);
		display.label(roads, -1, 0, 1);
		// centred on the first part's middle vertex, map 100,100: screen 50,50
		int blue = 0;
		for (int x = 30; x < 70; x++)
			for (int y = 40; y < 60; y++)
				if ((bitmap.getPixel(x, y) & 0xffffff00) == 0xff000000 && (bitmap.getPixel(x, y) & 0xff) > 0x80)
					blue++;
		assertTrue(blue > 10);
	}

	@Test
	public void svgLineSymbolDrawsEachStrokeAsideAndRecoloursTheOriginalColour() throws Exception {
		File svg = tmp.newFile("line.svg");
		FileWriter w = new FileWriter(svg);
		// Red stroke at y 2 and blue stroke at y 8, both inside the 10-high picture.
		w.write("<svg xmlns='http://www.w3.org/2000/svg' width='20' height='10'>"
				+ "<line x1='0' y1='2' x2='20' y2='2' stroke='#ff0000' stroke-width='2'/>"
				+ "<line x1='0' y1='8' x2='20' y2='8' stroke='#0000ff' stroke-width='2'/></svg>");
		w.close();
		SVGLineSymbol symbol = SVGLineSymbol.createFromLib(svg.getPath(), RED, 0xff00ff00);
		FeatureRenderer.drawSymbol(display, new LineString(new double[] { 0, 100, 200, 100 }), symbol);
		int above = bitmap.getPixel(50, 47), below = bitmap.getPixel(50, 53);
		// Three pixels above and below the line at screen row 50 must be one green and one blue,
		// in either order, hence the sets; red is not expected, and green takes its place.
		assertEquals(new HashSet<Integer>(Arrays.asList(0xff00ff00, BLUE)), new HashSet<Integer>(Arrays.asList(above, below)));
		// The line's own row stays empty, so the strokes are drawn offset to each side of it.
		assertEquals(0, bitmap.getPixel(50, 50));
	}
}
