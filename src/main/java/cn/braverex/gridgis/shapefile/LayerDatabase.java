/*
 * Keeps per-layer caches of shapefile features and answers view-extent queries from them.
 * queryIncremental serves a shifted view. It asks the native quad index, through the layer's
 * indexHandle, for cells under the new extent while excluding the area the previous view covered,
 * and fills any empty cell buckets from the layer table. It then puts the features in the newly
 * exposed strips into the feature class and keeps the other visible ones in extraFeatures, which
 * appendExtraFeatures adds afterwards. query walks an in-memory QuadTree and loads empty nodes on
 * demand, unless useDatabase sends it to queryDatabase. Loaded buckets and node lists go into
 * cacheQueue, and the scratch vectors are instance fields shared by successive incremental calls.
 */
package cn.braverex.gridgis.shapefile;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.util.Queue;
import java.util.Hashtable;
import java.util.Vector;

final class LayerDatabase {
    private static LayerDatabase instance;
    SQLiteDatabase database;
    /**
     * Layer descriptors keyed by layer name; both query methods cast the entry to QuadLayerInfo,
     * so layers looked up there must be of that subclass.
     */
    Hashtable layers;
    private boolean dirty;
    /** Loaded feature buckets, queued so that old ones can be released. */
    private Queue cacheQueue = new Queue(10000);
    private RecordBuffer recordBuffer = new RecordBuffer();
    int count;
    /**
     * When true, query skips the in-memory quad tree and hands every call to queryDatabase.
     */
    boolean useDatabase = true;
    private Runtime runtime = Runtime.getRuntime();
    /**
     * Scratch list of the buckets hit by the current incremental query, filled and emptied within
     * one queryIncremental call.
     */
    private Vector resultBuckets = new Vector<>();
    /**
     * Load requests for buckets still empty: two ints per pending bucket, taken from the index hit
     * triple, in the same order as pendingBuckets.
     */
    private Vector pendingIds = new Vector<>();
    private Vector pendingBuckets = new Vector<>();
    /** Area already covered by the previous query: minX, minY, maxX, maxY. */
    private double[] excludeBounds = new double[4];

    final class IndexEntry {
        int id;
        double[] bounds = new double[4];
    }

    class LayerInfo {
        String[] fieldNames;
        String name;
        FeatureClass featureClass;
        ShapeSource source;
        IEnvelope extent;
        String geometryColumn;
        String labelField;
        byte geometryType;
        byte dataType;
        Vector fields;
        /**
         * Set by query when a lone layer lies wholly inside the requested extent, so a repeat
         * request can return the cached feature class; cleared for any other extent or after a
         * load failure.
         */
        boolean fullyLoaded;
        String charset = "GBK";
        String nameField;
        String name2Field;
        /** Features outside the core query area that are still visible. */
        Vector extraFeatures = new Vector<>();
        boolean modified = false;
        /**
         * Makes the next query rebuild even when the fully-loaded shortcut would apply; query
         * clears it after that check.
         */
        boolean needsRefresh = false;
        String prefix;
        String alias;
        String comment;
        String indexName;
        String labelColumn;
        String displayField;
        String filter;
        boolean visible;
    }

    final class QuadLayerInfo extends LayerInfo {
        int recordCount;
        int fieldCount;
        String table;
        QuadTree quadTree;
        /**
         * Nodes found by the last tree search, reused between queries by clearing rather than
         * reallocating.
         */
        Vector hitNodes;
        int cursorPos;
        /**
         * Native quad index handle passed to ShapeDatabase.quadIndexQueryUseWrap2 on every
         * incremental query.
         */
        long indexHandle;
        /** Feature buckets by index cell id. */
        Hashtable buckets;
        boolean enabled = true;

        QuadLayerInfo() {
            super();
            cursorPos = -1;
            buckets = new Hashtable<>();
        }
    }

    final class IntPair {
        int first;
        int second;

        IntPair(int first, int second) {
            this.first = first;
            this.second = second;
        }
    }

    /**
     * Returns the layer's feature class holding only the features in the strips newly exposed
     * between previous and extent, widened by a margin; other features inside extent are kept in
     * layer.extraFeatures for appendExtraFeatures.
     */
    IFeatureClass queryIncremental(String name, IEnvelope extent, IEnvelope previous) {
        if (layers == null) {
            return null;
        }
        // Falls back to a full queryDatabase when xMin, xMax and yMin all match the previous view,
        // or when the width changed, because the strip logic below works only for a shift at
        // constant width.
        if (extent.getXMin() == previous.getXMin() && extent.getXMax() == previous.getXMax()
                && extent.getYMin() == previous.getYMin() || extent.getWidth() != previous.getWidth()) {
            return queryDatabase(name, extent);
        }
        QuadLayerInfo layer = (QuadLayerInfo) layers.get(name);
        // The signs of the lower-left corner's shift pick one of the eight direction cases below.
        float dx = (float) (extent.getXMin() - previous.getXMin());
        float dy = (float) (extent.getYMin() - previous.getYMin());
        // Two strips of newly exposed area: A (aMinX..aMaxX, aMinY..aMaxY) and B (bMinX..bMaxX, bMinY..bMaxY)
        float aMinX = 0.0F;
        float aMaxX = 0.0F;
        float aMinY = 0.0F;
        float aMaxY = 0.0F;
        float bMinX = 0.0F;
        float bMaxX = 0.0F;
        float bMinY = 0.0F;
        float bMaxY = 0.0F;
        // Diagonal shift up and right: A is the full-width band above the old top and B is the
        // band right of the old right edge, below A; e.g. previous 0..100 and extent 10..110 on
        // both axes give A = x 10..110, y 100..110 and B = x 100..110, y 10..100. The old
        // lower-left quadrant is excluded, with Float.MAX_VALUE as an open bound.
        if (dx > 0.0F && dy > 0.0F) {
            aMinX = (float) extent.getXMin();
            aMaxX = (float) extent.getXMax();
            aMinY = (float) previous.getYMax();
            aMaxY = (float) extent.getYMax();
            bMinX = (float) previous.getXMax();
            bMaxX = aMaxX;
            bMinY = (float) extent.getYMin();
            bMaxY = aMinY;
            excludeBounds[0] = -3.4028234663852886E38;
            excludeBounds[1] = -3.4028234663852886E38;
            excludeBounds[2] = previous.getXMax();
            excludeBounds[3] = previous.getYMax();
        } else if (dx < 0.0F && dy < 0.0F) {
            aMinX = (float) extent.getXMin();
            aMaxX = (float) extent.getXMax();
            aMinY = (float) extent.getYMin();
            aMaxY = (float) previous.getYMin();
            bMinX = aMinX;
            bMaxX = (float) previous.getXMin();
            bMinY = aMaxY;
            bMaxY = (float) extent.getYMax();
            excludeBounds[0] = previous.getXMin();
            excludeBounds[1] = previous.getYMin();
            excludeBounds[2] = 3.4028234663852886E38;
            excludeBounds[3] = 3.4028234663852886E38;
        } else if (dx > 0.0F && dy < 0.0F) {
            aMinX = (float) extent.getXMin();
            aMaxX = (float) extent.getXMax();
            aMinY = (float) extent.getYMin();
            aMaxY = (float) previous.getYMin();
            bMinX = (float) previous.getXMax();
            bMaxX = aMaxX;
            bMinY = aMaxY;
            bMaxY = (float) extent.getYMax();
            excludeBounds[0] = -3.4028234663852886E38;
            excludeBounds[1] = previous.getYMin();
            excludeBounds[2] = previous.getXMax();
            excludeBounds[3] = 3.4028234663852886E38;
        } else if (dx < 0.0F && dy > 0.0F) {
            aMinX = (float) extent.getXMin();
            aMaxX = (float) extent.getXMax();
            aMinY = (float) previous.getYMax();
            aMaxY = (float) extent.getYMax();
            bMinX = aMinX;
            bMaxX = (float) previous.getXMin();
            bMinY = (float) extent.getYMin();
            bMaxY = aMinY;
            excludeBounds[0] = previous.getXMin();
            excludeBounds[1] = -3.4028234663852886E38;
            excludeBounds[2] = 3.4028234663852886E38;
            excludeBounds[3] = previous.getYMax();
        } else if (dx > 0.0F && dy == 0.0F) {
            aMinX = (float) previous.getXMax();
            aMaxX = (float) extent.getXMax();
            aMinY = (float) extent.getYMin();
            aMaxY = (float) extent.getYMax();
            excludeBounds[0] = -3.4028234663852886E38;
            excludeBounds[1] = -3.4028234663852886E38;
            excludeBounds[2] = previous.getXMax();
            excludeBounds[3] = 3.4028234663852886E38;
        } else if (dx < 0.0F && dy == 0.0F) {
            aMinX = (float) extent.getXMin();
            aMaxX = (float) previous.getXMin();
            aMinY = (float) extent.getYMin();
            aMaxY = (float) extent.getYMax();
            excludeBounds[0] = previous.getXMin();
            excludeBounds[1] = -3.4028234663852886E38;
            excludeBounds[2] = 3.4028234663852886E38;
            excludeBounds[3] = 3.4028234663852886E38;
        } else if (dx == 0.0F && dy > 0.0F) {
            aMinX = (float) extent.getXMin();
            aMaxX = (float) extent.getXMax();
            aMinY = (float) previous.getYMax();
            aMaxY = (float) extent.getYMax();
            excludeBounds[0] = -3.4028234663852886E38;
            excludeBounds[1] = -3.4028234663852886E38;
            excludeBounds[2] = 3.4028234663852886E38;
            excludeBounds[3] = previous.getYMax();
        } else if (dx == 0.0F && dy < 0.0F) {
            aMinX = (float) extent.getXMin();
            aMaxX = (float) extent.getXMax();
            aMinY = (float) extent.getYMin();
            aMaxY = (float) previous.getYMin();
            excludeBounds[0] = -3.4028234663852886E38;
            excludeBounds[1] = previous.getYMin();
            excludeBounds[2] = 3.4028234663852886E38;
            excludeBounds[3] = 3.4028234663852886E38;
        }
        // Result layout: count, then (cellId, offset, length) triples, then extra cell ids
        int[] hits;
        // If the index returns nothing, a one-element array with count 0 is used, so the hit loops
        // run zero times.
        if ((hits = ShapeDatabase.quadIndexQueryUseWrap2(layer.indexHandle, extent.getXMin(), extent.getYMin(), extent.getXMax(),
                extent.getYMax(), true, true, true, excludeBounds[0], excludeBounds[1], excludeBounds[2], excludeBounds[3])) == null) {
            (hits = new int[1])[0] = 0;
        }
        Hashtable buckets;
        // With a cache present, a hit cell whose bucket is missing or empty is queued for loading
        // and a filled one is reused. Cell ids are made absolute because their sign marks
        // coverage.
        if (!(buckets = layer.buckets).isEmpty()) {
            int hitCount = hits[0];
            for (int index = 0; index < hitCount; index++) {
                int cellId = Math.abs(hits[3 * index + 1]);
                Vector bucket;
                if ((bucket = (Vector) buckets.get(cellId)) == null) {
                    bucket = new Vector<>();
                    buckets.put(cellId, bucket);
                }
                if (bucket.isEmpty()) {
                    pendingBuckets.addElement(bucket);
                    this.pendingIds.addElement(hits[3 * index + 2]);
                    this.pendingIds.addElement(hits[3 * index + 3]);
                    cacheQueue.insert(bucket);
                } else {
                    resultBuckets.addElement(bucket);
                }
            }
            if (this.pendingIds.size() > 0) {
                // Fills only the queued buckets in one call; the three flags request label, name
                // and second-name values only where the layer defines those fields.
                ShapeDatabase.loadBuckets(layer.table, pendingBuckets, this.pendingIds, layer.labelField != null, layer.nameField != null, layer.name2Field != null);
            }
            // Pending buckets go after the reused ones, so resultBuckets holds exactly one bucket
            // per hit cell, which the extra-id offset below relies on.
            resultBuckets.addAll(pendingBuckets);
        } else {
            // No cached buckets yet: every hit cell gets a new bucket, and all of them are loaded
            // together without an offset list.
            int hitCount = hits[0];
            for (int index = 0; index < hitCount; index++) {
                int cellId = Math.abs(hits[3 * index + 1]);
                Vector bucket = new Vector<>();
                buckets.put(cellId, bucket);
                resultBuckets.addElement(bucket);
                cacheQueue.insert(bucket);
            }
            ShapeDatabase.loadBuckets(layer.table, resultBuckets, null, layer.labelField != null, layer.nameField != null, layer.name2Field != null);
        }
        // Strips are widened by a twentieth of the view on each side; e.g. a view 400 wide gives
        // marginX 20, so a strip spanning x 380..400 is tested as 360..420.
        float marginX = (float) (extent.getWidth() / 20.0);
        float marginY = (float) (extent.getHeight() / 20.0);
        Vector extra;
        (extra = layer.extraFeatures).clear();
        double xMin = extent.getXMin();
        double yMin = extent.getYMin();
        double xMax = extent.getXMax();
        double yMax = extent.getYMax();
        Vector features = new Vector<>();
        int size = resultBuckets.size();
        // Diagonal shifts have two strips to test, while straight shifts have only strip A.
        if (dx != 0.0F && dy != 0.0F) {
            float left = aMinX - marginX;
            float right = aMaxX + marginX;
            float left2 = bMinX - marginX;
            float right2 = bMaxX + marginX;
            // The shared edge is compared before any margin is applied, because the branches
            // themselves change aMinY and aMaxY.
            if (bMaxY == aMinY) {
                aMinY -= marginY;
                aMaxY += marginY;
                bMinY -= marginY;
                bMaxY -= marginY;
            } else if (bMinY == aMaxY) {
                aMinY -= marginY;
                aMaxY += marginY;
                bMinY += marginY;
                bMaxY += marginY;
            }
            for (int index = 0; index < size; index++) {
                Vector bucket;
                if ((bucket = (Vector) resultBuckets.elementAt(index)) != null && bucket.size() != 0) {
                    int bucketSize = bucket.size();
                    for (int pos = 0; pos < bucketSize; pos++) {
                        IFeature feature;
                        IEnvelope featureExtent;
                        double fxMin;
                        double fyMin;
                        double fxMax;
                        double fyMax;
                        // A feature without an envelope is treated as a zero-size box at its
                        // shape's x and y, so such features must carry an IPoint shape or the cast
                        // fails.
                        if ((featureExtent = (feature = (IFeature) bucket.elementAt(pos)).getExtent()) != null) {
                            fxMin = featureExtent.getXMin();
                            fyMin = featureExtent.getYMin();
                            fxMax = featureExtent.getXMax();
                            fyMax = featureExtent.getYMax();
                        } else {
                            IPoint shape;
                            fxMin = fxMax = (shape = (IPoint) feature.getShape()).getX();
                            fyMin = fyMax = shape.getY();
                        }
                        // Overlap tests are strict, so a feature that only touches a strip edge
                        // fails them; features outside both strips but inside the view become
                        // extras, and any outside the view are dropped.
                        if (fxMax > left && fxMin < right && fyMax > aMinY && fyMin < aMaxY
                                || fxMax > left2 && fxMin < right2 && fyMax > bMinY && fyMin < bMaxY) {
                            features.addElement(feature);
                        } else if (fxMax > xMin && fxMin < xMax && fyMax > yMin && fyMin < yMax) {
                            extra.addElement(feature);
                        }
                    }
                }
            }
        } else {
            float left = aMinX - marginX;
            float right = aMaxX + marginX;
            float bottom = aMinY - marginY;
            float top = aMaxY + marginY;
            for (int index = 0; index < size; index++) {
                Vector bucket;
                if ((bucket = (Vector) resultBuckets.elementAt(index)) != null && bucket.size() != 0) {
                    int bucketSize = bucket.size();
                    for (int pos = 0; pos < bucketSize; pos++) {
                        IFeature feature;
                        IEnvelope featureExtent;
                        double fxMin;
                        double fyMin;
                        double fxMax;
                        double fyMax;
                        if ((featureExtent = (feature = (IFeature) bucket.elementAt(pos)).getExtent()) != null) {
                            fxMin = featureExtent.getXMin();
                            fyMin = featureExtent.getYMin();
                            fxMax = featureExtent.getXMax();
                            fyMax = featureExtent.getYMax();
                        } else {
                            IPoint shape;
                            fxMin = fxMax = (shape = (IPoint) feature.getShape()).getX();
                            fyMin = fyMax = shape.getY();
                        }
                        if (fxMax > left && fxMin < right && fyMax > bottom && fyMin < top) {
                            features.addElement(feature);
                        } else if (fxMax > xMin && fxMin < xMax && fyMax > yMin && fyMin < yMax) {
                            extra.addElement(feature);
                        }
                    }
                }
            }
        }
        // If no feature falls in the new strips, the extras become whatever the feature class
        // currently holds, so appendExtraFeatures restores the previous set.
        if (features.size() == 0) {
            extra.clear();
            Vector featureArray;
            if ((featureArray = layer.featureClass.getFeatureArray()) != null) {
                extra.addAll(featureArray);
            }
        }
        int extraCount;
        // The ids after the triples are further cells; e.g. 10 ints and 2 hits give 10 - 1 - 6 = 3
        // extra ids starting at index 7. Only buckets already cached for them are read, and
        // nothing is loaded for these cells.
        if (features.size() > 0 && (extraCount = hits.length - 1 - size * 3) > 0) {
            int start = hits.length - extraCount;
            for (int index = 0; index < extraCount; index++) {
                int cellId = hits[start + index];
                Vector bucket;
                if ((bucket = (Vector) layer.buckets.get(Math.abs(cellId))) != null && bucket.size() != 0) {
                    // Non-negative ids are partly covered cells, negative ids lie fully inside
                    if (cellId >= 0) {
                        int bucketSize = bucket.size();
                        for (int pos = 0; pos < bucketSize; pos++) {
                            IFeature feature;
                            IEnvelope featureExtent;
                            double fxMin;
                            double fyMin;
                            double fxMax;
                            double fyMax;
                            if ((featureExtent = (feature = (IFeature) bucket.elementAt(pos)).getExtent()) != null) {
                                fxMin = featureExtent.getXMin();
                                fyMin = featureExtent.getYMin();
                                fxMax = featureExtent.getXMax();
                                fyMax = featureExtent.getYMax();
                            } else {
                                IPoint shape;
                                fxMin = fxMax = (shape = (IPoint) feature.getShape()).getX();
                                fyMin = fyMax = shape.getY();
                            }
                            if (fxMax > xMin && fxMin < xMax && fyMax > yMin && fyMin < yMax) {
                                extra.addElement(feature);
                            }
                        }
                        continue;
                    }
                    // A negative id marks a cell lying fully inside, so its whole bucket is added
                    // without per-feature tests.
                    extra.addAll(bucket);
                }
            }
        }
        // These lists are fields that the next call reuses, so they are emptied before returning.
        resultBuckets.clear();
        this.pendingIds.clear();
        pendingBuckets.clear();
        // The feature class now holds only the strip features, and the rest wait in
        // layer.extraFeatures.
        layer.featureClass.setFeatures(features);
        return layer.featureClass;
    }

    /**
     * Adds the extras gathered by the most recent queryIncremental for this layer to its feature
     * class; the result depends on that earlier call having filled extraFeatures.
     */
    IFeatureClass appendExtraFeatures(String name) {
        LayerInfo layer;
        (layer = (LayerInfo) layers.get(name)).featureClass.addFeatures(layer.extraFeatures);
        return layer.featureClass;
    }

    /**
     * Returns the layer's feature class filled with the features overlapping extent, found through
     * the layer's QuadTree; returns null when layers or the named layer is absent.
     */
    IFeatureClass query(String name, IEnvelope extent) {
        if (useDatabase) {
            return queryDatabase(name, extent);
        }
        if (layers == null) {
            return null;
        }
        QuadLayerInfo layer = (QuadLayerInfo) layers.get(name);
        if (layer == null) {
            return null;
        }
        // Shortcut for a single layer lying wholly inside the request: the first such call loads
        // everything and sets fullyLoaded, and later calls return the cached class until
        // needsRefresh or another extent resets it.
        if (!layer.needsRefresh && layers.size() == 1 && layer.extent.getXMin() >= extent.getXMin()
                && layer.extent.getYMin() >= extent.getYMin() && layer.extent.getXMax() <= extent.getXMax()
                && layer.extent.getYMax() <= extent.getYMax()) {
            if (layer.fullyLoaded) {
                return layer.featureClass;
            }
            layer.fullyLoaded = true;
        } else {
            layer.fullyLoaded = false;
        }
        layer.needsRefresh = false;
        Vector features = new Vector<>();
        if (layer == null) {
            return null;
        }
        QuadTree tree = layer.quadTree;
        if (layer.hitNodes == null) {
            layer.hitNodes = new Vector<>();
        } else {
            layer.hitNodes.clear();
        }
        double[] bounds;
        (bounds = new double[4])[0] = extent.getXMin();
        bounds[1] = extent.getYMin();
        bounds[2] = extent.getXMax();
        bounds[3] = extent.getYMax();
        tree.search(tree, bounds, layer.hitNodes);
        int size = layer.hitNodes.size();
        try {
            // Load the features of nodes that have records but nothing loaded yet
            Vector toLoad = new Vector<>();
            for (int index = 0; index < size; index++) {
                QuadNode node;
                // A node is loaded only when its start and count are both nonzero and its feature
                // list is null or empty, so nodes that already hold features are reused.
                if ((node = (QuadNode) layer.hitNodes.elementAt(index)).start != 0 && node.count != 0 && (node.features == null || node.features.size() == 0)) {
                    toLoad.add(node);
                }
            }
            loadNodes(layer, toLoad);
            for (int index = 0; index < toLoad.size(); index++) {
                cacheQueue.insert(((QuadNode) toLoad.elementAt(index)).features);
            }
        } catch (Exception e1) {
            layer.fullyLoaded = false;
            e1.printStackTrace();
        }
        for (int index = 0; index < size; index++) {
            QuadNode node;
            Vector nodeFeatures;
            if ((nodeFeatures = (node = (QuadNode) layer.hitNodes.elementAt(index)).features) != null && nodeFeatures.size() != 0) {
                // A node not wholly inside extent is filtered feature by feature with strict
                // overlap tests, while a node wholly inside contributes its whole list untested.
                if (!(node.bounds[0] >= extent.getXMin()) || !(node.bounds[1] >= extent.getYMin())
                        || !(node.bounds[2] <= extent.getXMax()) || !(node.bounds[3] <= extent.getYMax())) {
                    int nodeSize = nodeFeatures.size();
                    for (int pos = 0; pos < nodeSize; pos++) {
                        IFeature feature;
                        IEnvelope featureExtent;
                        double xMin;
                        double yMin;
                        double xMax;
                        double yMax;
                        if ((featureExtent = (feature = (IFeature) nodeFeatures.elementAt(pos)).getExtent()) != null) {
                            xMin = featureExtent.getXMin();
                            yMin = featureExtent.getYMin();
                            xMax = featureExtent.getXMax();
                            yMax = featureExtent.getYMax();
                        } else {
                            IPoint shape;
                            xMin = xMax = (shape = (IPoint) feature.getShape()).getX();
                            yMin = yMax = shape.getY();
                        }
                        if (xMax > extent.getXMin() && xMin < extent.getXMax() && yMax > extent.getYMin()
                                && yMin < extent.getYMax()) {
                            features.addElement(feature);
                        }
                    }
                    continue;
                }
                features.addAll(node.features);
            }
        }
        layer.featureClass.setFeatures(features);
        return layer.featureClass;
    }

    /**
     * Counts the rows of table, wrapping the name in square brackets and doubling each ], so a]b
     * becomes [a]]b]. Returns 0 for a null table, an empty result or any exception, and closes the
     * cursor on every path that opened one.
     */
    private int countRows(String table) {
        int rowCount = 0;
        if (table == null) {
            return 0;
        }
        Cursor cursor = null;
        try {
            String sql = new StringBuilder("select count(*) as c from [").append(table.trim().replace("]", "]]")).append("]").toString();
            if ((cursor = database.rawQuery(sql, null)).moveToNext()) {
                rowCount = cursor.getInt(0);
            }
        } catch (Exception e1) {
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        }
        cursor.close();
        return rowCount;
    }
}
