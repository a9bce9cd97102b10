/*
 * Checks the URLs a Tile builds from its column, row and level for Bing, Google and WMTS
 * templates.
 */
package cn.braverex.ucmap;

import static org.junit.Assert.*;

import org.junit.Test;

public class TileTest {

	@Test
	public void tileUrlsCarryRowColumnAndQuadkey() {
		Tile t = new Tile(0);
		t.col = 3;
		t.row = 5;
		t.makeBingMapURL("http://t/{q}.jpeg?g=1", 3);
		// Quadkey for column 3, row 5, level 3: reading bits from the top, column bit plus twice
		// the row bit gives 0+2, 1+0, 1+2, so "213".
		assertEquals("http://t/213.jpeg?g=1", t.url);
		t.makeGoogleMapURL("http://g/vt?x={x}&y={y}&z={z}", 3, 1, "http://g/h?x={x}&y={y}&z={z}", 2);
		assertEquals("http://g/h?x=3&y=5&z=3", t.url2);
		t.makeURL("http://w/wmts?TILEMATRIXSET=g", "roads", "image/png", "default", "g:3");
		assertEquals("http://w/wmts?TILEMATRIXSET=g&SERVICE=WMTS&REQUEST=GetTile&VERSION=1.0.0&LAYER=roads&STYLE=default&FORMAT=image/png&TILEMATRIX=g:3&TILEROW=5&TILECOL=3", t.url);
	}
}
