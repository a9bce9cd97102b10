/*
 * Checks that a feature layer's draw fills its feature class with just the features the current
 * view needs. A grid-backed layer takes its inner cells whole and its edge-cell features by the
 * visible bounds, a hidden layer ends up with none, and an editable layer keeps only its in-view
 * features. Each draw gets a fresh display from display(), so no state carries between draws
 * except the layer's own.
 */
package cn.braverex.gridgis.mapLayer;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import cn.braverex.gridgis.display.Display;
import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.MarkerSymbol;
import cn.braverex.gridgis.display.SimpleRenderer;
import cn.braverex.gridgis.geodatabase.DataProvider;
import cn.braverex.gridgis.geodatabase.DataProviderTest;
import cn.braverex.gridgis.geodatabase.DynamicFeatureClass;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Point;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeatureLayerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A display whose visible bounds are x 0..20, y 70..90. */
	static Display display() {
		// The 20 by 20 pixel bitmap matches the 0..20 device envelope given first to the
		// transformation, and the visible box is 20 units wide too, so one pixel is one map unit
		// across.
		Canvas c = new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
		return new Display(c, new DisplayTransformation(new Envelope(0, 20, 0, 20), new Envelope(0, 20, 70, 90), null, 11, false));
	}

	/**
	 * Concatenates the feature names in index order, so "AB" means A then B, and an empty class
	 * gives "".
	 */
	static String names(IFeatureClass fc) {
		String s = "";
		for (int i = 0; i < fc.getFeatureCount(); i++)
			s += fc.getFeature(i).getName();
		return s;
	}

	@Test
	public void takesInnerCellsWholeAndEdgeCellsByTheVisibleBounds() throws Exception {
		DataProvider dp = DataProviderTest.gridData(tmp.getRoot());
		// the whole grid is loaded: cell (0,0) lies on the cover's edge, the centre cell inside it
		dp.refreshNodes(new Envelope(0, 90, 0, 90), 10);
		SimpleRenderer r = new SimpleRenderer(null, null, new MarkerSymbol(4, 0, 0xff0000ff, 0, 0));
		FeatureLayer layer = new FeatureLayer((short) 0, "poi", 1000, 0, true, true, "NAME", true, false,
				new FeatureClass(new String[] { "NAME", "KIND" }, 1), r);
		layer.draw(display());
		// A is inside the view, C (edge cell) is not; B comes with its inner cell unchecked
		assertEquals("AB", names(layer.getFeatureClass()));
		// Hiding the layer must make the next draw leave the feature class empty rather than keep
		// the last result.
		layer.setVisible(false);
		layer.draw(display());
		assertEquals(0, layer.getFeatureClass().getFeatureCount());
	}

	@Test
	public void editableLayerDrawsTheFeaturesInView() {
		// Two features: (5, 75) lies inside the view of x 0..20, y 70..90, and (50, 50) lies
		// outside it.
		DynamicFeatureClass fc = new DynamicFeatureClass("marks", new String[] { "name" }, 0);
		fc.addFeature(new Feature(new Point(5, 75), "in"));
		fc.addFeature(new Feature(new Point(50, 50), "out"));
		SimpleRenderer r = new SimpleRenderer(null, null, new MarkerSymbol(4, 0, 0xff0000ff, 0, 0));
		EditableFeatureLayer layer = new EditableFeatureLayer((short) 1, "marks", 0, 1000, true, true, null, true, false, fc, r);
		layer.draw(display());
		// The check reads fc itself, so the editable layer's draw is expected to narrow the very
		// class it was given.
		assertEquals("in", names(fc));
	}
}
