package cn.braverex.gridgis.shapefile;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;

import java.io.File;
import java.util.Vector;

/**
 * Walks the features of a shapefile on disk whose bounding box meets an envelope. The records are
 * read in file order; the index file name is accepted but the .shx of the shapefile is the index
 * used. A name that is no file on disk names a workspace layer, whose features meeting the
 * envelope are read from the shape cache as ShapefileLayer.selectFeature(IEnvelope) reads them.
 */
public class FeatureIterator {
	private Shapefile source;
	private IEnvelope env;
	private int read;
	private Vector layerFeatures;

	public void open(String shapefileName, IEnvelope env, String indexFileName) {
		layerFeatures = null;
		if (!new File(shapefileName).exists()) {
			for (int id = 1; id <= 2; id++) {
				ShapeCache cache = ShapeCache.getInstance(id);
				if (cache != null && cache.layers != null && cache.layers.get(shapefileName) != null) {
					// copied: the cache hands out one shared batch
					layerFeatures = new Vector(cache.queryFeatures2(shapefileName, env));
					read = 0;
					return;
				}
			}
		}
		source = new Shapefile(shapefileName);
		source.open();
		this.env = env;
		read = 0;
	}

	/**
	 * Returns null after the last record. Records without a shape are skipped.
	 */
	public IFeature next() {
		if (layerFeatures != null)
			return read < layerFeatures.size() ? (IFeature) layerFeatures.get(read++) : null;
		while (source != null && read < source.recordCount) {
			read++;
			IFeature f = source.nextFeature();
			if (f == null)
				continue;
			IGeometry g = f.getShape();
			g.recalcEnvelope();
			IEnvelope e = g.getEnvelope();
			double xmin, ymin, xmax, ymax;
			if (e != null) {
				xmin = e.getXMin(); ymin = e.getYMin(); xmax = e.getXMax(); ymax = e.getYMax();
			} else {
				xmin = xmax = ((IPoint) g).getX();
				ymin = ymax = ((IPoint) g).getY();
			}
			if (env == null || (xmax >= env.getXMin() && xmin <= env.getXMax() && ymax >= env.getYMin() && ymin <= env.getYMax()))
				return f;
		}
		return null;
	}

	public void close() {
		source = null;
		layerFeatures = null;
	}
}
