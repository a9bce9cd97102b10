/*
 * Checks that UniqueValueRenderer picks the symbol mapped to the value in field 1, takes the value
 * given in the five-argument Feature constructor first, returns null for an unmapped value, and
 * returns a for a null feature.
 */
package cn.braverex.gridgis.display;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import cn.braverex.gridgis.geodatabase.Feature;

public class UniqueValueRendererTest {
	@Test
	public void symbolIsChosenByTheFeaturesValue() {
		UniqueValueRenderer r = new UniqueValueRenderer(null, null);
		r.setFieldIndex(1);
		ISymbol a = new LineSymbol(1, 1), b = new LineSymbol(1, 2);
		r.setSymbol("a", a);
		r.setSymbol("b", b);
		Feature f = new Feature(null, "n");
		f.setValues(new String[] { "a", "b" });
		// Field index 1 selects "b" from the values array.
		assertSame(b, r.getSymbolByFeature(f));
		// a value read with the shape comes first
		assertSame(a, r.getSymbolByFeature(new Feature(null, null, null, "a", 1)));
		assertNull(r.getSymbolByFeature(new Feature(null, null, null, "c", 1)));
		assertSame(a, r.getSymbolByFeature(null));
	}
}
