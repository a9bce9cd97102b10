package cn.braverex.gridgis.shapefile;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IClone;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.Point;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

/**
 * Keeps each layer's features in a SQLite table and a quadtree index. Every edit holds the App
 * semaphore, writes the row, then re-encrypts the database file when a password is set.
 */
final class ShapeCache {

    Hashtable layers;

    // 数据库连接信息
    SQLiteDatabase database;
    private String dbPath;

    boolean autoRelink = true;
    int linkId;

    private String currentTable;

    // 是否记录撤销、重做
    private boolean undoEnabled;
    // 用于撤销、重做的编辑记录
    private FeatureIndexHelper editLog = new FeatureIndexHelper();

    private boolean encrypted = false;

    class LayerInfo {
        String[] fieldNames;
        String layerName;
        FeatureClass featureClass;
        QuadTree index;
        IEnvelope extent;
        String nameField;
        String name2Field;
        byte renderType;
        byte labelType;
        Vector nodes;
        boolean visible;
        String encoding = "GBK";
        String tableName;
        String sourcePath;
        Vector buffer = new Vector<>();
        boolean dirty = false;
        boolean dirty2 = false;
        String label;
        String alias;
        String description;
        String geometryField;
        String idField;
        String timeField;
        String userField;
        boolean readOnly;
    }

    final class IndexedLayerInfo extends LayerInfo {
        String dbfPath;
        QuadNodeSearch header;
        int rowCount;
        int fieldCount;
        Vector rows;
        boolean enabled = true;
        int currentIndex = -1;
        long timestamp;
        Hashtable cache;

        IndexedLayerInfo() {
            cache = new Hashtable<Integer, Vector>();
        }

    }

    final class RecordBounds {
        double[] bounds = new double[4];
        int id;
    }

    // 空间查询时的临时变量
    private double[] queryBounds2 = new double[4];
    private Vector batch = new Vector();
    private Vector layers2 = new Vector();

    private boolean dirty;
    private int pendingCount;

    // 更新要素，开启撤销时记录修改前后的要素
    boolean updateFeature(String layer, IFeature oldFeature, IFeature newFeature, boolean spatialDataDirty, boolean attributeDataDirty) {
        IFeature oldTmp = null;
        if (undoEnabled) {
            if (spatialDataDirty && attributeDataDirty) {
                oldTmp = oldFeature.clone(true, true);
            } else if (spatialDataDirty) {
                oldTmp = oldFeature.clone(true, false);
            } else if (attributeDataDirty) {
                oldTmp = oldFeature.clone(true, true);
            }
        }
        IFeature rtn = applyFeatureUpdate(layer, oldFeature, newFeature, spatialDataDirty, attributeDataDirty);
        if (undoEnabled && rtn != null) {
            if (spatialDataDirty && attributeDataDirty) {
                editLog.recordChange(2, layer, oldTmp, newFeature.clone(true, true));
            } else if (spatialDataDirty) {
                editLog.recordChange(3, layer, oldTmp, newFeature.clone(true, false));
            } else if (attributeDataDirty) {
                editLog.recordChange(4, layer, oldTmp, newFeature.clone(true, true));
            }
        }

        if (rtn != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the stored feature object that was removed, or null if it is not in the index.
     */
    IFeature removeFeature(String layer, IFeature features) {
        LayerInfo li = (LayerInfo) layers.get(layer);
        QuadTreeNode node = li.index.findNodeByFeature(features);
        if (node == null) {
            return null;
        }
        try {
            App.getInstance().semp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        li.dirty2 = true;

        IFeature old = null;
        int index = node.items.indexOf(features);
        // indexOf depends on equals, so a copy of the feature is found by oid instead.
        if (index == -1) {// 如果indexOf没找到，用线性查找再找一次
            boolean found = false;
            for (int i = 0, size = node.items.size(); i < size; i++) {
                if (((IFeature) node.items.get(i)).getOid() == features.getOid()) {
                    found = true;
                    old = ((IFeature) node.items.get(i));// old是待删除要素原来的数据

                    node.items.remove(i);
                    break;
                }
            }
            if (!found) {
                App.getInstance().semp.release();
                return null;
            }
        } else {
            old = ((IFeature) node.items.get(index));// old是待删除要素原来的数据
            node.items.remove(index);
        }

        currentTable = layer;
        // The row is kept and only its shape is nulled, so its rowid still counts toward
        // max(rowid) and is not reused.
        database.execSQL(String.format("update [%s] set shape=null where rowid=%d", layer, features.getOid()));
        updateNodeData(node);

        String key;
        // After each write the file is re-encrypted when a password exists and the database is not
        // flagged encrypted. The link is renewed first if autoRelink is set.
        if (!encrypted && (key = App.getInstance().getPassword()) != null) {
            if (autoRelink) {
                ShapeDatabase.relink(linkId);
            }
            ShapeDatabase.en(key, dbPath);
        }
        // Every path after acquire must release, including each early return.
        App.getInstance().semp.release();
        return old;
    }

    /**
     * Rows whose shape was nulled still count toward this maximum.
     */
    int maxRowId(String layer) {
        String sql = String.format("select max(rowid) as maxid from [%s]", layer);
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToNext();
        int id = cursor.getInt(0);
        cursor.close();
        return id;
    }

    /**
     * att must be null or have exactly one value per layer field. A mismatch returns null before
     * the lock is taken.
     */
    private IFeature insertFeature2(String layer, IGeometry geo, String[] att) {
        LayerInfo li = (LayerInfo) layers.get(layer);
        if (li == null || geo == null) {
            return null;
        }

        if (att != null) {
            if (att.length != li.featureClass.getFields().length) {
                return null;
            }
        }

        // 确保要素类型和图层一致
        int fc = geo.getGeometryType();
        // Types are accepted in pairs (1/8, 3/12, 5/10): either member of a pair fits a layer of
        // either type. Other types are not checked.
        switch (fc) {
            case 1:
            case 8:
                if (li.featureClass.getShapeType() != 1
                        && li.featureClass.getShapeType() != 8) {
                    return null;
                }
                break;
            case 3:
            case 12:
                if (li.featureClass.getShapeType() != 3
                        && li.featureClass.getShapeType() != 12) {
                    return null;
                }
                break;
            case 5:
            case 10:
                if (li.featureClass.getShapeType() != 5
                        && li.featureClass.getShapeType() != 10) {
                    return null;
                }
                break;
            default:
                break;
        }

        // The lock is held from here on, and each early return below releases it.
        try {
            App.getInstance().semp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        li.dirty2 = true;

        currentTable = layer;

        int fid;
        String sql = String.format("select max(rowid) as maxid from [%s]", layer);
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToNext();
        // The new id is one past the largest rowid. For example, max 41 gives fid 42.
        fid = cursor.getInt(0) + 1;
        cursor.close();

        int nameIndex = li.featureClass.findField(li.nameField);
        // The envelope is recalculated before the feature is indexed and its bounds are stored.
        geo.recalcEnvelope();
        String name = null;
        if (nameIndex >= 0 && att != null) {
            name = att[nameIndex];
        }

        nameIndex = li.featureClass.findField(li.name2Field);
        String name2 = null;
        if (nameIndex >= 0 && att != null) {
            name2 = att[nameIndex];
        }

        IFeature feature = new Feature(geo, name, name2, fid);
        feature.setValues(att);

        ContentValues values = new ContentValues();
        if (att != null) {
            String[] fieldName = li.featureClass.getFields();
            String value;
            for (int i = 0; i < fieldName.length; i++) {
                char type = li.featureClass.getField(i).type;
                if (type == 'N') {
                    // Accepts an optional sign with digits and an optional fraction, or a bare
                    // fraction like ".5". An empty value also passes.
                    value = att[i];// 数值字段只接受数字文本
                    if (!value.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$")) {
                        App.getInstance().semp.release();
                        return null;
                    }
                }
                values.put(fieldName[i], att[i]);
            }
        }

        // Values are validated before the index insert, and the index insert comes before the
        // database insert. A rejection therefore leaves neither the index nor the table changed.
        if (!li.index.insertFeature(li.index, feature)) {
            App.getInstance().semp.release();
            return null;
        }

        double left, right, top, bottom;
        IEnvelope env = geo.getEnvelope();
        // A geometry with no envelope is treated as a point, stored as a zero-size box.
        if (env != null) {
            left = env.getXMin();
            bottom = env.getYMin();
            right = env.getXMax();
            top = env.getYMax();
        } else {
            left = ((IPoint) feature.getShape()).getX();
            right = left;
            top = ((IPoint) feature.getShape()).getY();
            bottom = top;
        }

        // Layers flagged dirty carry the extra _uuid and _timestamp columns.
        if (li.dirty) {
            String uuid = UUID.randomUUID().toString();
            values.put("_uuid", uuid);
            values.put("_timestamp", System.currentTimeMillis());
        }

        // 入库
        values.put("xmin", left);
        values.put("ymin", bottom);
        values.put("xmax", right);
        values.put("ymax", top);
        values.put("shape", encodeGeometry(geo));
        // The layer name is bracketed so it is quoted as an identifier.
        database.insert(String.format("[%s]", layer), null, values);

        String key;
        if (!encrypted && (key = App.getInstance().getPassword()) != null) {
            if (autoRelink) {
                ShapeDatabase.relink(linkId);
            }
            ShapeDatabase.en(key, dbPath);
        }

        App.getInstance().semp.release();
        return feature;
    }

    /**
     * Copies only as many values as the layer has fields, so the source must have at least that
     * many. The geometry is cloned so the new feature does not share a shape object with the
     * source.
     */
    IFeature insertFeatureCopy(String layer, IFeature feature) {
        LayerInfo li = (LayerInfo) layers.get(layer);
        String[] att = feature.getValues();
        String[] att2 = new String[li.featureClass.getFields().length];
        for (int i = 0, size = att2.length; i < size; i++) {
            att2[i] = att[i];
        }
        return insertFeature2(layer, (IGeometry) ((IClone) feature.getShape()).Clone(), att2);
    }

    /**
     * Returns the feature object that was stored in the index, or null if nothing was applied. It
     * is a no-op when neither flag is set.
     */
    IFeature applyFeatureUpdate(String layer, IFeature oldFeature, IFeature newFeature, boolean spatialDataDirty, boolean attributeDataDirty) {
        if (oldFeature == null || newFeature == null || (!spatialDataDirty && !attributeDataDirty)) {
            return null;
        }
        try {
            App.getInstance().semp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        LayerInfo li = (LayerInfo) layers.get(layer);
        currentTable = layer;
        IFeature ret = null;

        // 更新时间戳
        ContentValues values = new ContentValues();

        li.dirty2 = true;
        if (li.dirty) {
            values.put("_timestamp", System.currentTimeMillis());
        }

        if (attributeDataDirty) {
            String[] att = newFeature.getValues();
            String[] fields = li.featureClass.getFields();

            // Every numeric field is checked before anything is changed, so a bad value aborts
            // without partial edits.
            for (int i = 0; i < fields.length; i++) {
                char type = li.featureClass.getField(i).type;
                if (type == 'N') {
                    String attValue = att[i];
                    if (!attValue.matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$")) {
                        App.getInstance().semp.release();
                        return null;
                    }
                }
            }

            // Attribute-only change: the indexed instance (ret) is edited in place, so readers of
            // the index see the new values and names.
            if (!spatialDataDirty) {// 单独更新属性的情况
                QuadTreeNode node = li.index.findNodeByFeature(oldFeature);
                if (node == null) {
                    App.getInstance().semp.release();
                    return null;
                }

                // The node is found from oldFeature but searched for newFeature. Both must share
                // the same oid for the fallback match to succeed.
                int index = node.items.indexOf(newFeature);
                if (index == -1) {// 如果indexOf没找到，用线性查找再找一次
                    boolean found = false;
                    for (int i = 0, size = node.items.size(); i < size; i++) {
                        if (((IFeature) node.items.get(i)).getOid() == newFeature.getOid()) {
                            found = true;
                            ret = ((IFeature) node.items.get(i));
                            break;
                        }
                    }
                    if (!found) {
                        App.getInstance().semp.release();
                        return null;
                    }
                } else {
                    ret = ((IFeature) node.items.get(index));
                }

                int nameIndex = li.featureClass.findField(li.nameField);
                if (nameIndex >= 0 && newFeature.getValues() != null) {
                    ret.setName(newFeature.getValues()[nameIndex]);
                }

                nameIndex = li.featureClass.findField(li.name2Field);
                if (nameIndex >= 0 && newFeature.getValues() != null) {
                    ret.setName2(newFeature.getValues()[nameIndex]);
                }

                for (int i = 0; i < fields.length; i++) {
                    ret.setValue(i, att[i]);
                    values.put(fields[i], att[i]);
                }
            } else {
                // When geometry also changes, newFeature replaces the stored object in the index,
                // so its names are set here rather than on ret.
                int nameIndex = li.featureClass.findField(li.nameField);
                if (nameIndex >= 0 && newFeature.getValues() != null) {
                    newFeature.setName(newFeature.getValues()[nameIndex]);
                }

                nameIndex = li.featureClass.findField(li.name2Field);
                if (nameIndex >= 0 && newFeature.getValues() != null) {
                    newFeature.setName2(newFeature.getValues()[nameIndex]);
                }

                for (int i = 0; i < fields.length; i++) {
                    values.put(fields[i], att[i]);
                }
            }
        }

        if (spatialDataDirty && oldFeature != null) {
            // 确保要素类型和图层一致
            int fc = newFeature.getShape().getGeometryType();
            switch (fc) {
                case 1:
                case 8:
                    // Here the layer's shape type must be exactly 1, 3 or 5.
                    if (li.featureClass.getShapeType() != 1) {
                        App.getInstance().semp.release();
                        return null;
                    }
                    break;
                case 3:
                case 12:
                    if (li.featureClass.getShapeType() != 3) {
                        App.getInstance().semp.release();
                        return null;
                    }
                    break;
                case 5:
                case 10:
                    if (li.featureClass.getShapeType() != 5) {
                        App.getInstance().semp.release();
                        return null;
                    }
                    break;
                default:
                    break;
            }
            newFeature.getShape().recalcEnvelope();
            // The bounds check runs before the old item is removed, so a rejected geometry leaves
            // the index unchanged.
            if (!li.index.isFeatureWithinBounds(newFeature)) {
                App.getInstance().semp.release();
                return null;
            }
            // 更新几何和范围
            QuadTreeNode node = li.index.findNodeByFeature(oldFeature);
            if (node == null) {
                App.getInstance().semp.release();
                return null;
            }

            int index = node.items.indexOf(newFeature);
            if (index == -1) {// 如果indexOf没找到，用线性查找再找一次
                boolean found = false;
                for (int i = 0, size = node.items.size(); i < size; i++) {
                    if (((IFeature) node.items.get(i)).getOid() == newFeature.getOid()) {
                        found = true;
                        ret = ((IFeature) node.items.get(i));

                        node.items.remove(i);
                        break;
                    }
                }
                if (!found) {
                    App.getInstance().semp.release();
                    return null;
                }
            } else {
                ret = ((IFeature) node.items.get(index));

                node.items.remove(index);
            }
            // The old item is removed and the new one reinserted because the new extent may belong
            // to a different node.
            updateNodeData(node);
            li.index.insertFeature(li.index, newFeature);

            double left, right, top, bottom;
            IEnvelope env = newFeature.getShape().getEnvelope();
            if (env != null) {
                left = env.getXMin();
                bottom = env.getYMin();
                right = env.getXMax();
                top = env.getYMax();
            } else {
                left = ((Point) newFeature.getShape()).getX();
                right = left;
                top = ((Point) newFeature.getShape()).getY();
                bottom = top;
            }

            values.put("xmin", left);
            values.put("ymin", bottom);
            values.put("xmax", right);
            values.put("ymax", top);
            values.put("shape", encodeGeometry(newFeature.getShape()));
        }

        // One update carries the timestamp, attributes and geometry together. The row is keyed by
        // newFeature's oid as rowid.
        database.update(String.format("[%s]", layer), values, String.format("rowid=%d", newFeature.getOid()), null);

        String key;
        if (!encrypted && (key = App.getInstance().getPassword()) != null) {
            if (autoRelink) {
                ShapeDatabase.relink(linkId);
            }
            ShapeDatabase.en(key, dbPath);
        }

        App.getInstance().semp.release();
        return ret;
    }

    /**
     * Returns the shared batch Vector, which is cleared at the start of every call, so callers
     * must copy it before querying again.
     */
    Vector queryFeatures2(String layer, IEnvelope env) {
        batch.clear();

        LayerInfo li = (LayerInfo) layers.get(layer);
        // A layer with no feature class or no features yields the empty batch.
        if (li.featureClass == null || li.featureClass.getFeatureCount() <= 0) {
            return batch;
        }

        queryBounds2[0] = env.getXMin();
        queryBounds2[1] = env.getYMin();
        queryBounds2[2] = env.getXMax();
        queryBounds2[3] = env.getYMax();

        if (!(li instanceof IndexedLayerInfo)) {
            li.nodes.clear();
            li.index.collectIntersectingNodes(li.index, queryBounds2, li.nodes);
            for (int i = 0, size = li.nodes.size(); i < size; i++) {
                QuadTreeNode node = (QuadTreeNode) li.nodes.get(i);
                Vector items = node.items;
                if (items.size() == 0) {
                    continue;
                }
                // When a node lies wholly inside the query, all its items are taken without
                // testing each one.
                if (node.bounds[0] >= env.getXMin() && node.bounds[1] >= env.getYMin() && node.bounds[2] <= env.getXMax()
                        && node.bounds[3] <= env.getYMax()) {
                    batch.addAll(node.items);
                } else {
                    for (int j = 0, count = items.size(); j < count; j++) {
                        IFeature fea = (IFeature) items.get(j);
                        IEnvelope eeo = fea.getExtent();
                        double left, right, top, bottom;
                        if (eeo != null) {
                            left = eeo.getXMin();
                            bottom = eeo.getYMin();
                            right = eeo.getXMax();
                            top = eeo.getYMax();
                        } else {
                            left = ((Point) fea.getShape()).getX();
                            right = left;
                            top = ((Point) fea.getShape()).getY();
                            bottom = top;
                        }
                        // The comparisons are strict, so a feature that only touches the query
                        // edge is left out. With query xmin 10, a point at x 10 gives right > 10
                        // false and is excluded.
                        if (right > env.getXMin() && left < env.getXMax() && top > env.getYMin() && bottom < env.getYMax()) {
                            batch.add(fea);
                        }
                    }
                }
            }

        } else {
            IndexedLayerInfo ili = (IndexedLayerInfo) li;

            // With autoRelink the native wrap query returns rowids that key into ili.cache. Rowids
            // with no cache entry are skipped.
            if (autoRelink) {
                int[] rowids = ShapeDatabase.quadIndexQueryUseWrap(ili.timestamp, env.getXMin(), env.getYMin(), env.getXMax(), env.getYMax(),
                        false, false, false);
                if (rowids == null) {// 没有查询结果
                    return batch;
                }
                for (int rowid : rowids) {
                    Vector rows = (Vector) ili.cache.get(rowid);
                    if (rows != null) {
                        batch.addAll(rows);
                    }
                }

            } else {
                ili.rows.clear();
                ili.header.collectIntersectingNodes(ili.header, queryBounds2, ili.rows);
                for (int i = 0, size = ili.rows.size(); i < size; i++) {
                    SimpleQuadTreeNode node = (SimpleQuadTreeNode) ili.rows.get(i);
                    Vector items = node.items;
                    if (items.size() == 0) {
                        continue;
                    }
                    if (node.bounds[0] >= env.getXMin() && node.bounds[1] >= env.getYMin() && node.bounds[2] <= env.getXMax()
                            && node.bounds[3] <= env.getYMax()) {
                        batch.addAll(node.items);
                    } else {
                        for (int j = 0, count = items.size(); j < count; j++) {
                            IFeature fea = (IFeature) items.get(j);
                            IEnvelope eeo = fea.getExtent();
                            double left, right, top, bottom;
                            if (eeo != null) {
                                left = eeo.getXMin();
                                bottom = eeo.getYMin();
                                right = eeo.getXMax();
                                top = eeo.getYMax();
                            } else {
                                left = ((Point) fea.getShape()).getX();
                                right = left;
                                top = ((Point) fea.getShape()).getY();
                                bottom = top;
                            }
                            if (right > env.getXMin() && left < env.getXMax() && top > env.getYMin() && bottom < env.getYMax()) {
                                batch.add(fea);
                            }
                        }
                    }
                }
            }
        }

        return batch;
    }

}
