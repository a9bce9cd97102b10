package cn.braverex.gridgis.shapefile;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.geometry.IMultiLineString;
import cn.braverex.gridgis.geometry.IMultiPoint;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.ISpatialRelation;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

// Layers of a shape database held in SQLite, each with a spatial index of its features.
final class ShapeCache {
    Hashtable layers;
    private FeatureIndexHelper editLog = new FeatureIndexHelper();
    private boolean undoEnabled;
    boolean autoRelink = true;
    SQLiteDatabase database;
    private Vector layers2 = new Vector();
    private Vector entries = new Vector();
    int linkId;
    private boolean encrypted = false;
    private String dbPath;
    private String currentTable;

    class LayerInfo {
        FeatureClass featureClass;
        Vector features;
        FeatureQuadTree index;
        String[] fieldNames;
        boolean loaded;
        boolean dirty;
        boolean dirty2;
        byte dataType;
        byte geometryType;
        String nameField;
        String name2Field;
        IEnvelope extent;
        String tableName;
        Vector nodes;
        String idxName;
        String alias;
        String aliasB;
        String prefix;
        String labelField;
        String labelColumn;
        String aliasE;
        String aliasF;
        String comment;
        boolean visible;
        String charset;

        LayerInfo() {
            features = new Vector();
            dirty = false;
            dirty2 = false;
            charset = "GBK";
        }
    }

    final class IndexedLayerInfo extends LayerInfo {
        String dbfPath;
        FieldSchema header;
        int rowCount;
        int fieldCount;
        Vector rows;
        long timestamp;
        Hashtable cache;
        boolean enabled;
        int currentIndex;

        IndexedLayerInfo() {
            currentIndex = -1;
            enabled = true;
            cache = new Hashtable();
        }
    }

    final class RecordBounds {
        int id;
        double[] bounds;

        RecordBounds() {
            bounds = new double[4];
        }
    }

    IFeature findFeatureAt(String layerName, IDisplayTransformation transformation, int x, int y, int tolerance) {
        IFeature feature = null;
        LayerInfo layer;
        if ((layer = (LayerInfo)layers.get(layerName)) != null && layer.featureClass != null && layer.featureClass.getFeatureCount() > 0) {
            IFeatureClass featureClass = layer.featureClass;
            Point point = new Point(x, y);
            IPoint targetMapPoint = new Point();
            int interLap = tolerance / 2;
            switch (layer.featureClass.getShapeType()) {
                case 1:
                    for (int ii = 0; ii < featureClass.getFeatureCount(); ++ii) {
                        IFeature candidate;
                        IGeometry shape;
                        if ((shape = (candidate = featureClass.getFeature(ii)).getShape()) instanceof IMultiPoint) {
                            // a multipoint is hit when one of its points touches the screen point
                            IFeature multiFeature = featureClass.getFeature(ii);
                            boolean isFind = false;
                            Point screenPoint = new Point();
                            MultiPoint curGeometry = (MultiPoint)multiFeature.getShape();
                            for (int j = 0; j < curGeometry.getNumGeometries(); ++j) {
                                transformation.fromMapPoint((IPoint)curGeometry.getGeometry(j), screenPoint);
                                if (screenPoint.touches(point)) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (isFind) {
                                feature = candidate;
                                break;
                            }
                        }
                        else {
                            // a single point is hit when the screen point lies inside the tolerance box around it
                            transformation.fromMapPoint((IPoint)shape, targetMapPoint);
                            int mapX = (int)targetMapPoint.getX();
                            int mapY = (int)targetMapPoint.getY();
                            if (mapX - interLap < x && x < mapX + interLap && mapY - interLap < y && y < mapY + interLap) {
                                feature = candidate;
                                break;
                            }
                        }
                    }
                    break;
                case 3:
                    for (int j2 = 0; j2 < featureClass.getFeatureCount(); ++j2) {
                        IFeature candidate;
                        IGeometry shape;
                        if ((shape = (candidate = featureClass.getFeature(j2)).getShape()) instanceof IMultiLineString) {
                            // a multiline is hit when one of its lines, in screen coordinates, touches the point
                            IFeature multiFeature = featureClass.getFeature(j2);
                            boolean isFind = false;
                            MultiLineString curGeometry3 = (MultiLineString)multiFeature.getShape();
                            for (int ii = 0; ii < curGeometry3.getNumGeometries(); ++ii) {
                                ILineString line = (ILineString)curGeometry3.getGeometry(ii);
                                IPoint[] points = new IPoint[line.getNumPoints()];
                                for (int n = 0; n < points.length; ++n) {
                                    points[n] = new Point();
                                    transformation.fromMapPoint(line.getPoint(n), points[n]);
                                }
                                ISpatialRelation relation = (ISpatialRelation)new LineString(points, points.length, null);
                                if (relation.touches(point)) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (isFind) {
                                feature = candidate;
                                break;
                            }
                        }
                        else {
                            ILineString line = (ILineString)shape;
                            IPoint[] points = new IPoint[line.getNumPoints()];
                            for (int ii = 0; ii < points.length; ++ii) {
                                points[ii] = new Point();
                                transformation.fromMapPoint(line.getPoint(ii), points[ii]);
                            }
                            ISpatialRelation relation = (ISpatialRelation)new LineString(points, points.length, null);
                            if (relation.touches(point)) {
                                feature = candidate;
                                break;
                            }
                        }
                    }
                    break;
                case 5:
                    for (int j2 = 0; j2 < featureClass.getFeatureCount(); ++j2) {
                        IFeature candidate;
                        IGeometry shape;
                        if ((shape = (candidate = featureClass.getFeature(j2)).getShape()) instanceof MultiPolygon) {
                            // a multipolygon is hit when one of its polygons contains the point in map coordinates
                            IFeature multiFeature = featureClass.getFeature(j2);
                            boolean isFind = false;
                            Point targetPoint = new Point();
                            MultiPolygon curGeometry2 = (MultiPolygon)multiFeature.getShape();
                            for (int ii = 0; ii < curGeometry2.getNumGeometries(); ++ii) {
                                Polygon poly = (Polygon)curGeometry2.getGeometry(ii);
                                transformation.toMapPoint(point, targetPoint);
                                if (poly.contains(targetPoint)) {
                                    isFind = true;
                                    break;
                                }
                            }
                            if (isFind) {
                                feature = candidate;
                                break;
                            }
                        }
                        else {
                            Polygon poly = (Polygon)shape;
                            transformation.toMapPoint(point, targetMapPoint);
                            if (poly.contains((IGeometry)targetMapPoint)) {
                                feature = candidate;
                                break;
                            }
                        }
                    }
                    break;
                case 8:
                    for (int j2 = 0; j2 < featureClass.getFeatureCount(); ++j2) {
                        IFeature candidate;
                        MultiPoint curGeometry5 = (MultiPoint)(candidate = featureClass.getFeature(j2)).getShape();
                        for (int ii = 0; ii < curGeometry5.getNumGeometries(); ++ii) {
                            transformation.fromMapPoint((IPoint)curGeometry5.getGeometry(ii), targetMapPoint);
                            if (((ISpatialRelation)targetMapPoint).touches(point)) {
                                feature = candidate;
                                break;
                            }
                        }
                    }
                    break;
                case 10:
                    for (int j2 = 0; j2 < featureClass.getFeatureCount(); ++j2) {
                        IFeature candidate;
                        MultiPolygon temp = (MultiPolygon)(candidate = featureClass.getFeature(j2)).getShape();
                        for (int ii = 0; ii < temp.getNumGeometries(); ++ii) {
                            Polygon temp2 = (Polygon)temp.getGeometry(ii);
                            transformation.toMapPoint(point, targetMapPoint);
                            if (temp2.contains((IGeometry)targetMapPoint)) {
                                feature = candidate;
                                break;
                            }
                        }
                        if (feature != null) {
                            break;
                        }
                    }
                    break;
                case 12:
                    for (int j2 = 0; j2 < featureClass.getFeatureCount(); ++j2) {
                        IFeature candidate;
                        MultiLineString curGeometry6 = (MultiLineString)(candidate = featureClass.getFeature(j2)).getShape();
                        for (int ii = 0; ii < curGeometry6.getNumGeometries(); ++ii) {
                            ILineString line = (ILineString)curGeometry6.getGeometry(ii);
                            IPoint[] points = new IPoint[line.getNumPoints()];
                            for (int n = 0; n < points.length; ++n) {
                                points[n] = new Point();
                                transformation.fromMapPoint(line.getPoint(n), points[n]);
                            }
                            ISpatialRelation relation = (ISpatialRelation)new LineString(points, points.length, null);
                            if (relation.touches(point)) {
                                feature = candidate;
                                break;
                            }
                        }
                        if (feature != null) {
                            break;
                        }
                    }
                    break;
                default:
                    break;
            }
            return feature;
        }
        return null;
    }

    private static String md5Key(String s) {
        String md5Id = "";
        try {
            MessageDigest digestFun = MessageDigest.getInstance("MD5");
            digestFun.update(s.getBytes());
            byte[] bytes = digestFun.digest();
            StringBuffer sbDes = new StringBuffer("");
            for (int n = 0; n < bytes.length; n++) {
                int v = bytes[n];
                if (v < 0) v += 256;
                if (v < 16) sbDes.append("0");
                sbDes.append(Integer.toHexString(v));
            }
            md5Id = sbDes.toString();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return md5Id.substring(8, 24);
    }

    IFeature insertFeature(String tableName, IGeometry shape, String[] values) {
        LayerInfo layerData;
        if (this.undoEnabled && values != null && values.length > 0 && (layerData = (LayerInfo)this.layers.get(tableName)).alias != null) {
            final String aliasB = UUID.randomUUID().toString();
            final String md5IdStr = md5Key(aliasB);
            values[values.length - 1] = md5IdStr;
        }
        IFeature feature = this.insertFeature2(tableName, shape, values);
        if (this.undoEnabled && feature != null) {
            this.editLog.record(0, tableName, null, feature.clone(true, true));
        }
        return feature;
    }

    boolean saveFeature(String tableName, IFeature feature) {
        if (this.undoEnabled && feature.getValues() == null) {
            this.loadFeatureValues(tableName, feature);
        }
        IFeature removed = this.removeFeature(tableName, feature);
        if (this.undoEnabled && removed != null) {
            this.editLog.record(1, tableName, feature.clone(true, true), null);
        }
        return removed != null;
    }

    int deleteFeatures(String tableName, String whereClause) {
        if (whereClause != null) {
            try {
                App.getInstance().semp.acquire();
            } catch (InterruptedException e1) {
				e1.printStackTrace();
			}
            this.database.beginTransaction();
            this.currentTable = tableName;
            String sql = String.format("select rowid,xmin,ymin,xmax,ymax from [%s] where %s", tableName, whereClause);
            Cursor cursor = this.database.rawQuery(sql, null);
            Vector<RecordBounds> att = new Vector<RecordBounds>();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    RecordBounds info = new RecordBounds();
                    info.id = cursor.getInt(0);
                    info.bounds[0] = cursor.getDouble(1);
                    info.bounds[1] = cursor.getDouble(2);
                    info.bounds[2] = cursor.getDouble(3);
                    info.bounds[3] = cursor.getDouble(4);
                    att.addElement(info);
                }
            }
            cursor.close();
            int size = att.size();
            if (size == 0) {
                App.getInstance().semp.release();
                this.database.endTransaction();
                return 0;
            }
            LayerInfo layerData = (LayerInfo)this.layers.get(tableName);
            layerData.dirty2 = true;
            boolean found;
            for (int ii = 0; ii < size; ++ii) {
                int rowId = ((RecordBounds)att.elementAt(ii)).id;
                found = false;
                Vector nodes = new Vector();
                layerData.index.queryNodes(layerData.index, ((RecordBounds)att.elementAt(ii)).bounds, nodes);
                int nodesSize = nodes.size();
                if (nodesSize > 0) {
                    for (int k = 0; k < nodesSize; ++k) {
                        QuadTreeNode node = (QuadTreeNode)nodes.elementAt(k);
                        if (node.items.size() <= 0) {
                            // node keeps only row ids: drop the id and store the shortened list
                            int[] indexs;
                            if ((indexs = node.getIndices()) == null) {
                                continue;
                            }
                            int size2 = indexs.length;
                            for (int n = 0; n < size2; ++n) {
                                if (indexs[n] == rowId) {
                                    found = true;
                                    int[] newIndexs = new int[size2 - 1];
                                    byte[] bData = new byte[newIndexs.length << 2];
                                    int idx = 0;
                                    for (int j = 0; j < n; ++j) {
                                        newIndexs[idx] = indexs[j];
                                        putIntBigEndian(newIndexs[idx], bData, idx << 2);
                                        ++idx;
                                    }
                                    for (int j = n + 1; j < size2; ++j) {
                                        newIndexs[idx] = indexs[j];
                                        putIntBigEndian(newIndexs[idx], bData, idx << 2);
                                        ++idx;
                                    }
                                    node.setIndices(newIndexs);
                                    ContentValues values;
                                    (values = new ContentValues()).put("data", bData);
                                    this.database.update(String.format("[idx_%s_node]", tableName), values, String.format("id = %d", node.nodeIndex), null);
                                    break;
                                }
                            }
                        }
                        else {
                            for (int n = 0; n < node.items.size(); ++n) {
                                IFeature feature;
                                if ((feature = (IFeature)node.items.elementAt(n)).getOid() == rowId) {
                                    found = true;
                                    node.items.remove(n);
                                    layerData.featureClass.remove(feature);
                                    this.updateNodeData(node);
                                    break;
                                }
                            }
                        }
                        if (found) {
                            break;
                        }
                    }
                }
            }
            String sql2 = String.format("update [%s] set shape=null where %s", tableName, whereClause);
            this.database.execSQL(sql2);
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
            final int deletedCnt = att.size();
            if (!this.encrypted) {
                final String password = App.getInstance().getPassword();
                if (password != null) {
                    if (this.autoRelink) {
                        ShapeDatabase.relink(this.linkId);
                    }
                    ShapeDatabase.en(password, this.dbPath);
                }
            }
            App.getInstance().semp.release();
            return deletedCnt;
        }
        return 0;
    }

    boolean updateFieldValue(String tableName, int oid, String fieldName, String newValue) {
        if (tableName != null && fieldName != null) {
            LayerInfo layerData = (LayerInfo)this.layers.get(tableName);
            final int fi;
            if ((fi = layerData.featureClass.findField(fieldName)) < 0) {
                return false;
            }
            final QuadTreeNode curNode;
            if ((curNode = layerData.index.findNode(oid)) != null) {
                IFeature row = (IFeature)curNode.items.get(layerData.index.getFeatureIndex());
                if (layerData.nameField != null && layerData.nameField.equalsIgnoreCase(fieldName)) {
                    row.setName(newValue);
                }
                if (layerData.name2Field != null && layerData.name2Field.equalsIgnoreCase(fieldName)) {
                    row.setName2(newValue);
                }
                if (row.getValues() == null) {
                    this.loadFeatureValues(tableName, row);
                }
                row.setValue(fi, newValue);
            }
            ContentValues values = new ContentValues();
            if (layerData.dirty) {
                values.put("_timestamp", System.currentTimeMillis());
            }
            values.put(fieldName, newValue);
            this.database.update(String.format("[%s]", tableName), values, String.format("rowid=%d", oid), null);
            if (!this.encrypted) {
                final String password = App.getInstance().getPassword();
                if (password != null) {
                    if (this.autoRelink) {
                        ShapeDatabase.relink(this.linkId);
                    }
                    ShapeDatabase.en(password, this.dbPath);
                }
            }
            return true;
        }
        return false;
    }

    boolean updateFeatureRow(String tableName, IFeature feature, IEnvelope oldAABB, boolean updateShape, boolean updateAtt) {
        if (tableName != null && feature != null && (updateShape || updateAtt)) {
            try {
                App.getInstance().semp.acquire();
            } catch (InterruptedException e1) {
				e1.printStackTrace();
			}
            LayerInfo layerData = (LayerInfo)this.layers.get(tableName);
            this.currentTable = tableName;
            boolean nameChanged = false;
            ContentValues values = new ContentValues();
            layerData.dirty2 = true;
            if (layerData.dirty) {
                values.put("_timestamp", System.currentTimeMillis());
            }
            if (updateAtt) {
                // the result tells whether a label field value differs from the feature's name
                int ni = layerData.featureClass.findField(layerData.nameField);
                if (feature.getName() == null) {
                    feature.setName("");
                }
                if (ni >= 0 && !feature.getName().equalsIgnoreCase(feature.getValue(ni))) {
                    nameChanged = true;
                }
                if (ni >= 0 && feature.getValues() != null) {
                    feature.setName(feature.getValues()[ni]);
                }
                int ni2 = layerData.featureClass.findField(layerData.name2Field);
                if (feature.getName2() == null) {
                    feature.setName2("");
                }
                if (ni2 >= 0 && !feature.getName2().equalsIgnoreCase(feature.getValue(ni2))) {
                    nameChanged = true;
                }
                if (ni2 >= 0 && feature.getValues() != null) {
                    feature.setName2(feature.getValues()[ni2]);
                }
                String[] attValues = feature.getValues();
                String[] fields = layerData.featureClass.getFields();
                for (int j = 0; j < fields.length; ++j) {
                    if (layerData.featureClass.getField(j).type == 'N' && !attValues[j].matches("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$")) {
                        App.getInstance().semp.release();
                        return false;
                    }
                    values.put(fields[j], attValues[j]);
                }
            }
            if (updateShape) {
                switch (feature.getShape().getGeometryType()) {
                    case 1:
                    case 8:
                        if (layerData.featureClass.getShapeType() != 1) {
                            App.getInstance().semp.release();
                            return false;
                        }
                        break;
                    case 3:
                    case 12:
                        if (layerData.featureClass.getShapeType() != 3) {
                            App.getInstance().semp.release();
                            return false;
                        }
                        break;
                    case 5:
                    case 10:
                        if (layerData.featureClass.getShapeType() != 5) {
                            App.getInstance().semp.release();
                            return false;
                        }
                        break;
                    default:
                        break;
                }
                feature.getShape().recalcEnvelope();
                if (!layerData.index.canContain(feature)) {
                    App.getInstance().semp.release();
                    return false;
                }
                QuadTreeNode node;
                if ((node = layerData.index.findNode(oldAABB, feature.getOid())) == null) {
                    App.getInstance().semp.release();
                    return false;
                }
                if (!node.items.remove(feature)) {
                    boolean found = false;
                    for (int m = 0, n = node.items.size(); m < n; ++m) {
                        if (((IFeature)node.items.get(m)).getOid() == feature.getOid()) {
                            found = true;
                            node.items.remove(m);
                            layerData.featureClass.remove(feature);
                            break;
                        }
                    }
                    if (!found) {
                        App.getInstance().semp.release();
                        return false;
                    }
                }
                this.updateNodeData(node);
                if (!layerData.index.insert(layerData.index, feature)) {
                    App.getInstance().semp.release();
                    return false;
                }
                double xmin = 0.0;
                double ymin = 0.0;
                double xmax = 0.0;
                double ymax = 0.0;
                IPoint point;
                IEnvelope box;
                if ((box = feature.getShape().getEnvelope()) != null) {
                    xmin = box.getXMin();
                    ymin = box.getYMin();
                    xmax = box.getXMax();
                    ymax = box.getYMax();
                }
                else {
                    xmin = (xmax = (point = (IPoint)feature.getShape()).getX());
                    ymax = (ymin = point.getY());
                }
                values.put("xmin", xmin);
                values.put("ymin", ymin);
                values.put("xmax", xmax);
                values.put("ymax", ymax);
                values.put("shape", this.encodeGeometry(feature.getShape()));
            }
            this.database.update(String.format("[%s]", tableName), values, String.format("rowid=%d", feature.getOid()), null);
            if (!this.encrypted) {
                final String password = App.getInstance().getPassword();
                if (password != null) {
                    if (this.autoRelink) {
                        ShapeDatabase.relink(this.linkId);
                    }
                    ShapeDatabase.en(password, this.dbPath);
                }
            }
            App.getInstance().semp.release();
            return nameChanged;
        }
        return false;
    }

    void clearTable(String tableName) {
        this.rebuildIndex(tableName, (IEnvelope)null);
    }

}
