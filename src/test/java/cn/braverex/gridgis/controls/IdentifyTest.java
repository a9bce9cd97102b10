/*
 * Taps through the control over the red square map with the info tool, the selector and the snap
 * manager, and checks that each finds the square's one feature. The selector runs in single,
 * multiple and pan modes; snapping is tried beside a corner and in the middle. Map point (50,50)
 * lies inside the square and (30,30) outside it.
 */
package cn.braverex.gridgis.controls;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.shapefile.Selector;

@RunWith(RobolectricTestRunner.class)
public class IdentifyTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MapControl mc;

	@After
	public void close() {
		mc.closeMap();
	}

	Point screen(double x, double y) {
		Point p = new Point();
		mc.getDisplay().getDisplayTransformation().fromMapPoint(new Point(x, y), p);
		return p;
	}

	@Test
	public void infoToolSelectorAndSnapFindTheFeatureUnderTheFinger() throws Exception {
		mc = Maps.square(tmp.getRoot());
		Object[] heard = new Object[3];
		// The callback keeps the layer, the first field name and the first value for the
		// assertions.
		mc.setCurrentTool(new InfoTool(mc, (c, layer, ft, names, values) -> {
			heard[0] = layer;
			heard[1] = names[0];
			heard[2] = values[0];
		}));
		Point in = screen(50, 50), out = screen(30, 30);
		Maps.drag(mc, (int)in.getX(), (int)in.getY(), (int)in.getX(), (int)in.getY());
		assertSame(mc.getMap().getLayer(0), heard[0]);
		assertEquals("NAME", heard[1]);
		// The value is trimmed before the comparison.
		assertEquals("f0", heard[2].toString().trim());

		Selector selector = new Selector(mc);
		mc.setCurrentTool(selector);
		// A tap outside the square selects nothing.
		Maps.drag(mc, (int)out.getX(), (int)out.getY(), (int)out.getX(), (int)out.getY());
		assertNull(selector.getSelectedFeature());
		Maps.drag(mc, (int)in.getX(), (int)in.getY(), (int)in.getX(), (int)in.getY());
		IFeature ft = selector.getSelectedFeature();
		assertSame(mc.getMap().getLayer(0), selector.getSelectedLayer());
		selector.openMultipleSelection(0);
		// The box from (30,30) to (50,50) reaches into the square and picks its single feature.
		Maps.drag(mc, (int)out.getX(), (int)out.getY(), (int)in.getX(), (int)in.getY());
		assertEquals(1, selector.getSelectedFeatures().size());
		assertEquals(ft.getOid(), ((IFeature)selector.getSelectedFeatures().get(0)).getOid());
		// in the pan modes a tap selects as well
		Selector panning = new Selector(mc);
		panning.setMode(10);
		mc.setCurrentTool(panning);
		Maps.drag(mc, (int)in.getX(), (int)in.getY(), (int)in.getX(), (int)in.getY());
		assertEquals(ft.getOid(), panning.getSelectedFeature().getOid());

		SnapManager snap = new SnapManager();
		snap.init(mc);
		Point corner = screen(60, 40);
		// One pixel right of the corner (60,40) snaps to that exact vertex.
		Point p = snap.getSnap((int)corner.getX() + 1, (int)corner.getY());
		assertEquals(60, p.getX(), 1e-9);
		assertEquals(40, p.getY(), 1e-9);
		assertSame(mc.getMap().getLayer(0), snap.getSnappedLayer());
		// The square's centre lies 10 map units from every edge, too far to snap.
		assertNull(snap.getSnap((int)in.getX(), (int)in.getY()));
	}
}
