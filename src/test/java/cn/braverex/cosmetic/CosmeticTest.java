/*
 * Tests cosmetics end to end. An SVG is split into editable items scaled to a target size. Every
 * item kind is round-tripped through toBinary and fromBinary and drawn, with the pixels checked.
 * Hit testing and the scale and rotate handles are exercised last. Drawing goes to a proxy
 * IDisplay that answers only getCanvas and getDisplayTransformation. The transformation makes a
 * 200-unit map fill a 200-pixel screen.
 */
package cn.braverex.cosmetic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.braverex.gridgis.display.DisplayTransformation;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Point;

@RunWith(RobolectricTestRunner.class)
public class CosmeticTest {
	// map and screen coincide, with y flipped: map (100,100) is screen (100,100)
	private final DisplayTransformation dt = new DisplayTransformation(new Envelope(0, 200, 0, 200), new Envelope(0, 200, 0, 200), null, 11, false);

	/**
	 * Also used by CosmeticLayerTest. A 100 by 50 viewBox holds six shapes, and rect, line and
	 * circle take their fill, stroke and stroke width from the enclosing group.
	 */
	static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='50' viewBox='0 0 100 50'>"
			+ "<g fill='#00f' stroke='red' stroke-width='2'><rect x='10' y='5' width='30' height='20' rx='3'/>"
			+ "<line x1='0' y1='0' x2='100' y2='50' stroke-dasharray='4 2'/><circle cx='50' cy='25' r='10' fill='none'/></g>"
			+ "<ellipse cx='70' cy='25' rx='20' ry='10'/><path d='M10 40 L30 40 C40 40 40 30 50 30 Z' style='fill:none;stroke:#0f0'/>"
			+ "<text x='5' y='45' font-size='8'>Hi</text></svg>";

	private IDisplay display(Canvas canvas) {
		// Every other IDisplay method returns null, which throws NullPointerException if that
		// method's return type is primitive.
		return (IDisplay) Proxy.newProxyInstance(IDisplay.class.getClassLoader(), new Class[] { IDisplay.class },
				(p, m, a) -> m.getName().equals("getCanvas") ? canvas : m.getName().equals("getDisplayTransformation") ? dt : null);
	}

	@Test
	public void svgSplitsIntoEditableItemsScaledToTheGivenSize() {
		// A target of 200 by 100 is twice the viewBox, so lengths double: x 10 becomes 20, width
		// 30 becomes 60, rx 3 becomes 6, circle radius 10 becomes 20, ellipse rx 20 becomes 40 and
		// font size 8 becomes 16.
		CosmeticItem[] items = CosmeticItemSvg.split(new ByteArrayInputStream(SVG.getBytes()), 200, 100);
		assertEquals(6, items.length);
		CosmeticItemRect rect = (CosmeticItemRect) items[0];
		assertEquals(20, rect.getX(), 1e-4);
		assertEquals(60, rect.getWidth(), 1e-4);
		assertEquals(6, rect.getRx(), 1e-4);
		// The rect takes the group's fill #00f and reports paint type 0; the circle's fill='none'
		// gives paint type 1 below.
		assertEquals(0, rect.getPaintType());
		assertEquals(Color.BLUE, rect.getColor());
		CosmeticItemLine line = (CosmeticItemLine) items[1];
		assertEquals(Color.RED, line.getColor());
		// The group's dash array "4 2" is doubled with the scale to {8,4}.
		assertArrayEquals(new float[] { 8, 4 }, line.getDash(), 1e-4f);
		CosmeticItemCircle circle = (CosmeticItemCircle) items[2];
		assertEquals(1, circle.getPaintType());
		assertEquals(20, circle.getRadius(), 1e-4);
		assertEquals(40, ((CosmeticItemEllipse) items[3]).getRx(), 1e-4);
		CosmeticItemPath path = (CosmeticItemPath) items[4];
		// The path's green comes from its own style attribute stroke:#0f0, not from any group.
		assertEquals(Color.GREEN, path.getColor());
		assertEquals(4, path.getPath().getPointCount());
		assertEquals(16, ((CosmeticItemText) items[5]).getSize(), 1e-4);
	}

	@Test
	public void everyItemKindComesBackFromTheBinaryFormAndDrawsAsSaved() {
		Cosmetic c = new Cosmetic(0, true, 1, new Point(10, 190));
		// Splitting at 100 by 50 matches the viewBox, so sizes stay as written; that is why the
		// reloaded rect's rx is 3.
		CosmeticItem[] items = CosmeticItemSvg.split(new ByteArrayInputStream(SVG.getBytes()), 100, 50);
		for (CosmeticItem item : items)
			c.addCosmeticItem(item);
		c.addCosmeticItem(new CosmeticItemSvg(100, 0, new ByteArrayInputStream(SVG.getBytes()), 1, 1, 0, Color.RED, Color.BLACK));
		c.addCosmeticItem(new CosmeticItemLine(0, 100, 100, 100, Color.BLACK, 4, Paint.Cap.BUTT, Paint.Join.MITER, new float[] { 10, 10 }));
		c.addCosmeticItem(new CosmeticItemLine(0, 130, 100, 130, Color.BLACK, 4, Paint.Cap.BUTT, Paint.Join.MITER, null));
		byte[] bytes = c.toBinary();

		Cosmetic loaded = new Cosmetic(3, true, 1, null);
		// fromBinary returns the number of bytes it consumed, which must be the whole array.
		assertEquals(bytes.length, loaded.fromBinary(bytes));
		assertEquals(10, loaded.getAnchorPoint().getX(), 0);
		assertEquals(c.getCosmeticItemCount(), loaded.getCosmeticItemCount());
		for (int i = 0; i < c.getCosmeticItemCount(); i++) {
			assertEquals(c.getCosmeticItem(i).getClass(), loaded.getCosmeticItem(i).getClass());
			assertArrayEquals(c.getCosmeticItem(i).toBinary(), loaded.getCosmeticItem(i).toBinary());
			// Each loaded item must point back to the cosmetic that read it as its parent.
			assertSame(loaded, loaded.getCosmeticItem(i).getParent());
		}
		assertEquals(3, ((CosmeticItemRect) loaded.getCosmeticItem(0)).getRx(), 1e-4);

		// drawn at the anchor (screen 10,10): the loaded line keeps its dashes, and the rectangle
		// line drawn after it is solid
		Bitmap bmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		loaded.draw(display(new Canvas(bmp)));
		// The anchor (10,190) is screen (10,10), so item y 100 is screen y 110. With the dash
		// {10,10} starting at x 10, x 15 lies in the first dash and x 25 in the first gap.
		assertEquals(Color.BLACK, bmp.getPixel(15, 110));
		assertEquals(0, bmp.getPixel(25, 110));
		// The undashed line at item y 130, screen y 140, must be black at every fifth pixel from
		// 12 to 97.
		for (int x = 12; x < 100; x += 5)
			assertEquals(Color.BLACK, bmp.getPixel(x, 140));
	}

	@Test
	public void tapsHitTheItemUnderThemAndHandlesScaleAndRotate() {
		Cosmetic c = new Cosmetic(0, true, 1, new Point(100, 100));
		CosmeticItemRect rect = new CosmeticItemRect(10, 10, 40, 20, 0, 0, 1, Color.RED, 1, null, null, null);
		CosmeticItemLine line = new CosmeticItemLine(-50, -50, -30, -50, Color.RED, 1, null, null, null);
		c.addCosmeticItem(rect);
		c.addCosmeticItem(line);
		// With the anchor at screen (100,100), the rect covers screen x 110 to 150 and y 110 to
		// 130, and the line runs from (50,50) to (70,50). (180,180) and (120,80) lie off both.
		assertTrue(c.hitTest(dt, 130, 111));
		assertFalse(c.hitTest(dt, 180, 180));
		assertSame(rect, c.selectCosmeticItem(dt, 130, 111));
		assertSame(line, c.selectCosmeticItem(dt, 60, 52));
		assertNull(c.selectCosmeticItem(dt, 120, 80));

		// box (-50,-50)-(50,30) about its centre (0,-10), i.e. screen (100,90): corner 2 at
		// (150,130) dragged to (200,170) doubles it
		double[] h = c.setControlPoint(dt, 2, 200, 170);
		assertTrue(c.isTransformed());
		assertEquals(0, h[0], 1e-4);
		assertEquals(10, h[1], 1e-4);
		// the rotate handle dragged to the right of the centre turns it a quarter clockwise
		h = c.setControlPoint(dt, 8, 160, 90);
		assertEquals(180, h[0], 1e-4);
		assertEquals(-10, h[1], 1e-4);
		// a tap on the turned, doubled rectangle: its corner (10,10) is now at screen (60,130)
		assertTrue(c.hitTest(dt, 60, 130));

		Cosmetic loaded = new Cosmetic(0, true, 1, null);
		loaded.fromBinary(c.toBinary());
		// The handle values survive the binary round trip: getControlPoint on the reloaded
		// cosmetic matches h within 1e-4.
		assertArrayEquals(h.clone(), loaded.getControlPoint(dt), 1e-4);
	}
}
