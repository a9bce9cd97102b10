package cn.braverex.ucmap;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;

import cn.braverex.gridgis.controls.MapControl;
import cn.braverex.gridgis.display.IDisplay;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.mapLayer.Layer;
import cn.braverex.gridgis.util.Image;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * A local raster tile pyramid in the directory path: cache2.dat describes it in three text lines
 * (xmin,ymin,xmax,ymax / tile width,tile height in pixels / the resolutions in map units per
 * pixel, coarsest first), and cache1.dat is a SQLite file whose table tiles(gridid, id, lm, img)
 * holds level gridid's tile row * columns + col, rows counted from the top.
 */
public class RasterLayer extends Layer {
	public String fileName;
	private String path;
	private SQLiteDatabase database;
	private IEnvelope fullExtent;
	private int tileWidth, tileHeight;
	private float[] resolutions;
	private TileGrid[] grids;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private static Vector opened = new Vector();

	public RasterLayer(String path, String name, float maxScale, float minScale, boolean valid, boolean visible, boolean isAbsolutePath) {
		super(name, maxScale, minScale, valid, visible);
		this.path = path;
	}

	/** Reads the description and opens the tiles; false when either is missing. */
	public boolean init(MapControl mapControl, double unitsPerPixel) {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path, "cache2.dat"))))) {
			String[] e = r.readLine().split(","), t = r.readLine().split(","), z = r.readLine().split(",");
			fullExtent = new Envelope(Double.parseDouble(e[0]), Double.parseDouble(e[2]), Double.parseDouble(e[1]), Double.parseDouble(e[3]));
			tileWidth = Integer.parseInt(t[0].trim());
			tileHeight = Integer.parseInt(t[1].trim());
			resolutions = new float[z.length];
			grids = new TileGrid[z.length];
			for (int i = 0; i < z.length; i++) {
				resolutions[i] = Float.parseFloat(z[i]);
				// whole tiles from the top-left corner cover the extent
				double tw = resolutions[i] * tileWidth, th = resolutions[i] * tileHeight;
				double cols = Math.ceil(fullExtent.getWidth() / tw), rows = Math.ceil(fullExtent.getHeight() / th);
				grids[i] = new TileGrid(fullExtent.getXMin(), fullExtent.getYMax() - rows * th,
						fullExtent.getXMin() + cols * tw, fullExtent.getYMax(), tw, th);
			}
			database = SQLiteDatabase.openDatabase(new File(path, "cache1.dat").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		} catch (Exception ex) {
			return false;
		}
		opened.addElement(this);
		return true;
	}

	public IEnvelope getFullExtent() {
		return fullExtent;
	}

	/** Closes the tiles of every raster layer opened so far. */
	public static void close() {
		for (int i = 0; i < opened.size(); i++) {
			RasterLayer l = (RasterLayer)opened.get(i);
			if (l.database != null)
				l.database.close();
			l.database = null;
		}
		opened.clear();
	}

	@Override
	public void draw(IDisplay display) {
		if (database == null || !visible)
			return;
		IDisplayTransformation trans = display.getDisplayTransformation();
		float zoom = trans.getZoom();
		int level = 0;
		while (level < resolutions.length - 1 && resolutions[level + 1] >= zoom)
			level++;
		TileMatrix tm = grids[level].collectTilesFromTop(trans.getVisibleBounds());
		int w = (int)Math.ceil(tileWidth * resolutions[level] / zoom), h = (int)Math.ceil(tileHeight * resolutions[level] / zoom);
		Point pt = new Point();
		paint.setAlpha(alpha);
		for (int r = 0; r < tm.rows; r++)
			for (int c = 0; c < tm.cols; c++) {
				Tile tile = tm.cells[r][c];
				if (tile.image == null) {
					Cursor cur = database.rawQuery("select img from tiles where gridid=? and id=?",
							new String[] { Integer.toString(level), Long.toString(tile.num) });
					if (cur.moveToFirst()) {
						byte[] img = cur.getBlob(0);
						tile.image = new Image();
						if (!tile.image.parse(img, 0, img.length))
							tile.image = null;
					}
					cur.close();
				}
				if (tile.image == null)
					continue;
				trans.fromMapPoint(new Point(tile.mbr.getXMin(), tile.mbr.getYMax()), pt);
				tile.image.draw(display.getCanvas(), (int)pt.getX(), (int)pt.getY(), w, h, paint);
			}
	}

	@Override
	public boolean delete() {
		return false;
	}
}
