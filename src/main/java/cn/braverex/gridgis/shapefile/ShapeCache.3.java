package cn.braverex.gridgis.shapefile;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.util.Queue;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Per-layer cache that tops up the visible feature set after a same-size pan, so only the newly
 * exposed strips need fresh classification. The scratch arrays and buffers below are shared
 * instance fields, so refreshFeatures must not run for two layers at once.
 */
final class ShapeCache {
   SQLiteDatabase   database;
   private Queue    pendingQueue;
   private int      pendingCount;
   Hashtable        layers;
   /**
    * Reused on every refresh: maps each rowid to the one node whose items list receives that row's
    * Feature. It is cleared before each use.
    */
   private Hashtable featureCache = new Hashtable(40000);
   /**
    * Bounds arrays here and in nodes are ordered [xMin, yMin, xMax, yMax]. Float.MAX_VALUE stands
    * for an open side.
    */
   private double[]  queryBounds = new double[4];
   private StringBuffer queryBuffer = new StringBuffer(1000);
   private double[]  queryBounds2 = new double[4];
   private String    tableName;
   boolean          autoRelink = true;
   int              linkId;
   
   final class RecordBounds
   {
      int       id;
      double[]  bounds = new double[4];
   }

   class LayerInfo
   {
      FeatureQuadTree      index;
      Vector         nodes;
      IEnvelope      extent;
      FeatureClass   featureClass;
      boolean        dirty;
      boolean        dirty2;
      String         tableName;
      String         nameField;
      String         alias;
      String         aliasB;
      String         labelField;
      String         labelColumn;
      String         aliasE;
      String         aliasF;
      String         comment;
      String         idxName;
      String         prefix;
      byte           geometryType;
      byte           dataType;
      String[]       fieldNames;
      String         charset="GBK";
      String         name2Field;
      boolean        visible;
      boolean        loaded;
      Vector         features = new Vector();
      
      LayerInfo()
      {
         dirty = false;
         dirty2 = false; 
      }
   }
   
   final class IndexedLayerInfo extends LayerInfo
   {
      String                dbfPath;
      QuadNodeSearch        header;
      Vector                rows;  
      int                   fieldCount;
      int                   rowCount;
      int                   currentIndex;
      long                  timestamp;
      Hashtable             cache;
      boolean               enabled=true;
      IndexedLayerInfo()
      {
         currentIndex = -1;
         cache = new Hashtable();
      }
   }

   /**
    * Returns null when no layers are registered. The incremental path assumes tableName is present
    * in layers and that its index is built.
    */
   IFeatureClass refreshFeatures(String tableName,IEnvelope extent,IEnvelope oldExtent)
   {
      if (layers == null) return null;
      IFeatureClass ret;
      // The incremental path runs only when the width is unchanged and the origin moved. An
      // identical extent or any zoom falls through to a full loadFeatures. && binds tighter than
      // ||, so the three equality checks are grouped together.
      if ( !(extent.getXMin()==oldExtent.getXMin() && extent.getXMax()==oldExtent.getXMax() && extent.getYMin()==oldExtent.getYMin() || extent.getWidth() != oldExtent.getWidth()) )
      {
         LayerInfo info = (LayerInfo)layers.get(tableName);
         this.tableName = tableName;
         // The deltas are narrowed to float. A pan smaller than float resolution at large
         // coordinates yields 0 on that axis.
         float dx = (float)(extent.getXMin() - oldExtent.getXMin());
         float dy = (float)(extent.getYMin() - oldExtent.getYMin());
         // strips uncovered by the pan: (x1..x2, y1..y2) and, for diagonal moves, (x3..x4, y3..y4)
         float x1 = 0, y1 = 0, x2 = 0, y2 = 0, x3 = 0, y3 = 0, x4 = 0, y4 = 0;
         if (dx > 0 && dy > 0)
         {
            x1 = (float)extent.getXMin(); x2 = (float)extent.getXMax(); y1 = (float)oldExtent.getYMax(); y2 = (float)extent.getYMax();
            x3 = (float)oldExtent.getXMax(); x4 = x2; y3 = (float)extent.getYMin(); y4 = y1;
            // Example: old extent (0,0)-(100,100), new extent (10,20)-(110,120). The top strip is
            // x 10..110, y 100..120 and the side strip is x 100..110, y 20..100. queryBounds
            // becomes (-inf,-inf,100,100), the quadrant holding the part of the new view the old
            // view already covered.
            queryBounds[0] = -Float.MAX_VALUE; queryBounds[1] = -Float.MAX_VALUE; queryBounds[2] = oldExtent.getXMax(); queryBounds[3] = oldExtent.getYMax();
         }
         else if (dx < 0 && dy < 0)
         {
            x1 = (float)extent.getXMin(); x2 = (float)extent.getXMax(); y1 = (float)extent.getYMin(); y2 = (float)oldExtent.getYMin();
            x3 = x1; x4 = (float)oldExtent.getXMin(); y3 = y2; y4 = (float)extent.getYMax();
            queryBounds[0] = oldExtent.getXMin(); queryBounds[1] = oldExtent.getYMin(); queryBounds[2] = Float.MAX_VALUE; queryBounds[3] = Float.MAX_VALUE;
         }
         else if (dx > 0 && dy < 0)
         {
            x1 = (float)extent.getXMin(); x2 = (float)extent.getXMax(); y1 = (float)extent.getYMin(); y2 = (float)oldExtent.getYMin();
            x3 = (float)oldExtent.getXMax(); x4 = x2; y3 = y2; y4 = (float)extent.getYMax();
            queryBounds[0] = -Float.MAX_VALUE; queryBounds[1] = oldExtent.getYMin(); queryBounds[2] = oldExtent.getXMax(); queryBounds[3] = Float.MAX_VALUE;
         }
         else if (dx < 0 && dy > 0)
         {
            x1 = (float)extent.getXMin(); x2 = (float)extent.getXMax(); y1 = (float)oldExtent.getYMax(); y2 = (float)extent.getYMax();
            x3 = x1; x4 = (float)oldExtent.getXMin(); y3 = (float)extent.getYMin(); y4 = y1;
            queryBounds[0] = oldExtent.getXMin(); queryBounds[1] = -Float.MAX_VALUE; queryBounds[2] = Float.MAX_VALUE; queryBounds[3] = oldExtent.getYMax();
         }
         else if (dx > 0 && dy == 0)
         {
            x1 = (float)oldExtent.getXMax(); x2 = (float)extent.getXMax(); y1 = (float)extent.getYMin(); y2 = (float)extent.getYMax();
            queryBounds[0] = -Float.MAX_VALUE; queryBounds[1] = -Float.MAX_VALUE; queryBounds[2] = oldExtent.getXMax(); queryBounds[3] = Float.MAX_VALUE;
         }
         else if (dx < 0 && dy == 0)
         {
            x1 = (float)extent.getXMin(); x2 = (float)oldExtent.getXMin(); y1 = (float)extent.getYMin(); y2 = (float)extent.getYMax();
            queryBounds[0] = oldExtent.getXMin(); queryBounds[1] = -Float.MAX_VALUE; queryBounds[2] = Float.MAX_VALUE; queryBounds[3] = Float.MAX_VALUE;
         }
         else if (dx == 0 && dy > 0)
         {
            x1 = (float)extent.getXMin(); x2 = (float)extent.getXMax(); y1 = (float)oldExtent.getYMax(); y2 = (float)extent.getYMax();
            queryBounds[0] = -Float.MAX_VALUE; queryBounds[1] = -Float.MAX_VALUE; queryBounds[2] = Float.MAX_VALUE; queryBounds[3] = oldExtent.getYMax();
         }
         else if (dx == 0 && dy < 0)
         {
            x1 = (float)extent.getXMin(); x2 = (float)extent.getXMax(); y1 = (float)extent.getYMin(); y2 = (float)oldExtent.getYMin();
            queryBounds[0] = -Float.MAX_VALUE; queryBounds[1] = oldExtent.getYMin(); queryBounds[2] = Float.MAX_VALUE; queryBounds[3] = Float.MAX_VALUE;
         }
         FeatureQuadTree index = info.index;
         
         // The node list is reused between refreshes. Its 4000 is only an initial capacity.
         if (info.nodes == null)
            info.nodes = new Vector(4000);
         else
            info.nodes.clear();
         queryBounds2[0] = extent.getXMin(); queryBounds2[1] = extent.getYMin(); queryBounds2[2] = extent.getXMax(); queryBounds2[3] = extent.getYMax();
         Vector ids = new Vector();
         // Fills info.nodes and ids from the index. Only nodes in info.nodes are loaded and
         // strip-tested below. Nodes in ids are consulted only when the strips produced features.
         index.collectOverlappingNodes(index,queryBounds2,info.nodes,queryBounds,ids);
         int count2 = info.nodes.size();
         QuadTreeNode node;
         Vector items;
         int[] indices;
         int count1;
         featureCache.clear();
         queryBuffer.setLength(0);
         // The table name is bracketed so it is quoted as an SQL identifier.
         queryBuffer.append("[");
         queryBuffer.append(tableName);
         queryBuffer.append("]");
         String qtableName = queryBuffer.toString();
         if (autoRelink)
         {
            Vector v = new Vector();
            for (int k = 0;k < count2;k++)
            {
               node = (QuadTreeNode)info.nodes.elementAt(k);
               items = node.items;
               // Only nodes whose items are still empty but that list row indices are fetched.
               // Already populated nodes are kept as they are.
               if (items.size() == 0)
               {
                  indices = node.getIndices();
                  if (indices != null && indices.length != 0)
                  {
                     v.add(node);
                     pendingQueue.insert(items);
                     pendingCount += indices.length;
                  }
               }
            }
            ShapeDatabase.loadNodes(linkId,tableName,info.nameField,info.name2Field,info.prefix,info.idxName,v);
         }
         else
         {
            for (int k = 0;k < count2;k++)
            {
               node = (QuadTreeNode)info.nodes.elementAt(k);
               items = node.items;
               if (items.size() == 0)
               {
                  indices = node.getIndices();
                  if (indices != null && indices.length != 0)
                  {
                     count1 = indices.length;
                     for (int j = 0;j < count1;j++)
                     {
                        // If a rowid appears in two nodes, the later node wins, and the feature is
                        // added to that node only.
                        featureCache.put(indices[j],node);
                     }
                     pendingQueue.insert(items);
                     pendingCount += indices.length;
                  }
               }
            }
            // Each statement binds at most 300 "?" parameters, which stays under SQLite's
            // per-statement limit. Example: 650 rowids run as batches of 300, 300 and 50.
            int maxCount = 300;
            int count3;
            String[] arrStr = new String[maxCount];
            Enumeration e = featureCache.keys();
            while (e.hasMoreElements())
            {
               queryBuffer.setLength(0);
               queryBuffer.append("rowid in (");
               int k = 0;
               while(k < maxCount)
               {
                  if (!e.hasMoreElements())
                     break;
                  count3 = (Integer)e.nextElement();
                  queryBuffer.append('?');
                  arrStr[k] = Integer.toString(count3);
                  queryBuffer.append(",");
                  k++;
               }
               // Drops the trailing comma. At least one id is always appended, because the outer
               // loop only enters while keys remain.
               queryBuffer.deleteCharAt(queryBuffer.length()-1);
               queryBuffer.append(")");
               // arrStr is reused across batches, so only its first k entries are copied. This
               // keeps stale ids from the previous batch from being bound.
               String[] arrStr2 = new String[k];
               System.arraycopy(arrStr,0,arrStr2,0,k);
               Cursor cur;
               int id;
               // Without a name field the Feature gets a null name. Otherwise column 2 supplies
               // it.
               if (info.nameField == null)
               {
                  String[] cols = new String[2];cols[0] = "rowid";cols[1] = "shape";
                  cur = database.query(qtableName,cols,queryBuffer.toString(),arrStr2,null,null,null);
                  while(cur.moveToNext())
                  {
                     id = cur.getInt(0);
                     node = (QuadTreeNode)featureCache.get(id);
                     node.items.addElement(new Feature(ShapeDatabase.bytesToGeometry0(cur.getBlob(1)),null,id,0,0));
                  }
                  cur.close(); 
               }
               else
               {
                  String[] cols = new String[3];cols[0] = "rowid";cols[1] = "shape";cols[2] = info.nameField;
                  cur = database.query(qtableName,cols,queryBuffer.toString(),arrStr2,null,null,null);
                  while(cur.moveToNext())
                  {
                     id = cur.getInt(0);
                     node = (QuadTreeNode)featureCache.get(id);
                     node.items.addElement(new Feature(ShapeDatabase.bytesToGeometry0(cur.getBlob(1)),cur.getString(2),id,0,0));
                  }
                  cur.close(); 
               } 
            }
         }
         
         // The strips are widened by 1/20 of the view on each side. Example: a width of 2000 gives
         // a 100-unit margin, so features straddling a strip edge still count as new.
         float bufWidth = (float)(extent.getWidth() / 20);
         float bufHeight = (float)(extent.getHeight() / 20);
         Vector features = info.features;
         features.clear();
         
         Vector tmpv;
         Vector fv;
         double extXMin = extent.getXMin(); 
         double extYMin = extent.getYMin();
         double extXMax = extent.getXMax(); 
         double extYMax = extent.getYMax();
         fv = new Vector();
         
         // Diagonal pans test two strips. A pan along one axis tests a single strip.
         if (dx !=0 && dy != 0)
         {
            float xMin = x1 - bufWidth;
            float xMax = x2 + bufWidth;
            float xMin2 = x3 -bufWidth;
            float xMax2 = x4 + bufWidth;
            // Upward pan: the side strip ends where the widened top strip begins, so the two do
            // not overlap.
            if (y4==y1)
            {
               y1 -= bufHeight;
               y2 += bufHeight;
               y3 -= bufHeight;
               y4 -= bufHeight;
            }
            else if (y3==y2)
            {
               // Downward pan: the side strip starts where the widened bottom strip ends.
               y1 -= bufHeight;
               y2 += bufHeight;
               y3 += bufHeight;
               y4 += bufHeight;
            }
            for (int k = 0;k < count2;k++)
            {
               node = (QuadTreeNode)info.nodes.elementAt(k);
               items = node.items;
               if (items == null || items.size() == 0)
                  continue;
               // A node lying wholly inside a buffered strip is taken in full with no per-feature
               // test.
               if ((node.bounds[0] >= xMin && node.bounds[1] >= y1 && node.bounds[2] <= xMax && node.bounds[3] <= y2) || 
                  (node.bounds[0] >= xMin2 && node.bounds[1] >= y3 && node.bounds[2] <= xMax2 && node.bounds[3] <= y4))
               {  //全部在内
                  fv.addAll(node.items);
               }
               else
               {
                  IFeature feature;
                  IEnvelope envelope;
                  IPoint point;
                  
                  double x1d, y1d, x2d, y2d;
                  count1 = items.size();
                  for(int j = 0;j < count1;j++)
                  {
                     feature = (IFeature)items.elementAt(j);
                     envelope = feature.getExtent();
                     if (envelope != null)
                     {
                        x1d = envelope.getXMin();
                        y1d = envelope.getYMin();
                        x2d = envelope.getXMax();
                        y2d = envelope.getYMax();
                     }
                     else
                     {
                        // A feature without an extent must have an IPoint shape, or the cast
                        // throws. It is then tested as a zero-size box.
                        point = (IPoint) feature.getShape();
                        x1d = x2d = point.getX();
                        y1d = y2d = point.getY();
                     }
                     // The tests use strict comparisons, so a feature merely touching a strip or
                     // view edge is not counted. Features inside a strip go to fv. Features
                     // elsewhere in the view go to info.features.
                     if (x2d > xMin && x1d < xMax && y2d > y1 && y1d < y2 || x2d > xMin2 && x1d < xMax2 && y2d > y3 && y1d < y4)
                        fv.addElement(feature);
                     else if (x2d > extXMin && x1d < extXMax && y2d > extYMin && y1d < extYMax)  //其余的都在外面
                     {
                        features.addElement(feature);
                     }                        
                  }
               }
            }  
         }
         else
         {
            float xMin = x1 - bufWidth;
            float xMax = x2 + bufWidth;
            float yMin = y1 - bufHeight;
            float yMax = y2 + bufHeight;
            for (int k = 0;k < count2;k++)
            {
               node = (QuadTreeNode)info.nodes.elementAt(k);
               items = node.items;
               if (items == null || items.size() == 0)
                  continue;
               if (node.bounds[0] >= xMin && node.bounds[1] >= yMin && node.bounds[2] <= xMax && node.bounds[3] <= yMax)
               {  //全部在内
                  fv.addAll(node.items);
               }
               else
               {
                  IFeature feature;
                  IEnvelope envelope;
                  IPoint point;
                  
                  double x1d, y1d, x2d, y2d;
                  count1 = items.size();
                  for(int j = 0;j < count1;j++)
                  {
                     feature = (IFeature)items.elementAt(j);
                     envelope = feature.getExtent();
                     if (envelope != null)
                     {
                        x1d = envelope.getXMin();
                        y1d = envelope.getYMin();
                        x2d = envelope.getXMax();
                        y2d = envelope.getYMax();
                     }
                     else
                     {
                        point = (IPoint) feature.getShape();
                        x1d = x2d = point.getX();
                        y1d = y2d = point.getY();
                     }
                     if (x2d > xMin && x1d < xMax && y2d > yMin && y1d < yMax)
                        fv.addElement(feature);
                     else if (x2d > extXMin && x1d < extXMax && y2d > extYMin && y1d < extYMax)  //其余的都在外面
                     {
                        features.addElement(feature);
                     }                        
                  }
               }
            }            
         }
         // When no feature falls in the strips, info.features is replaced by the feature class's
         // current array. An empty fv is still set below.
         if (fv.size() == 0)
         {
            features.clear();
            tmpv = info.featureClass.getFeatureArray();
            if (tmpv!=null)
               features.addAll(tmpv);
         }
         // Nodes in ids are scanned only when the strips yielded something. Wholly contained nodes
         // join fv, and partly overlapping features go to info.features.
         if (fv.size() > 0)
         {
            count2 = ids.size();
            if (count2 > 0)
            {
               for(int k = 0;k < count2;k++)
               {
                  node = (QuadTreeNode)ids.elementAt(k);
                  items = node.items;
                  if (items == null || items.size() == 0)
                     continue;
                  if (node.bounds[0] >= extXMin && node.bounds[1] >= extYMin && node.bounds[2] <= extXMax && node.bounds[3] <= extYMax)
                  {  //全部在内
                     fv.addAll(node.items);
                  }
                  else
                  {
                     IFeature feature;
                     IEnvelope envelope;
                     IPoint point;
                     
                     double x1d, y1d, x2d, y2d;
                     count1 = items.size();
                     for(int j = 0;j < count1;j++)
                     {
                        feature = (IFeature)items.elementAt(j);
                        envelope = feature.getExtent();
                        if (envelope != null)
                        {
                           x1d = envelope.getXMin();
                           y1d = envelope.getYMin();
                           x2d = envelope.getXMax();
                           y2d = envelope.getYMax();
                        }
                        else
                        {
                           point = (IPoint) feature.getShape();
                           x1d = x2d = point.getX();
                           y1d = y2d = point.getY();
                        }
                        if (x2d > extXMin && x1d < extXMax && y2d > extYMin && y1d < extYMax)
                        {
                           features.addElement(feature);
                        }                        
                     }
                  }
               }            
            }
         }
         // The feature class now holds fv, while info.features holds the rest of the view.
         info.featureClass.setFeatures(fv);
         ret = info.featureClass;
      }
      else
      {
         ret = loadFeatures(tableName,extent);
      }
      return ret;
   }
   
   void setDisplayFields(String tableName,int nameFieldIndex,int nameField2Index)
   {
      LayerInfo info = (LayerInfo)layers.get(tableName);
      if (info != null)
      {
         // A negative index leaves the current value unchanged. A non-negative index must be below
         // the field count, or the array access throws.
         if (nameFieldIndex>=0)
            info.prefix = info.featureClass.getFields()[nameFieldIndex];
         if (nameField2Index>=0)
            info.idxName = info.featureClass.getFields()[nameField2Index];
      }
   }

   void setLayerOptions(String tableName,String alias,String label,String associatedTable,String labelTable,String associatedField,
         String labelField,String comment,boolean visible)
   {
      // An unknown tableName is ignored. Each argument is stored in the field at the same
      // position, not in the field with the matching name.
      LayerInfo info = (LayerInfo)layers.get(tableName);
      if (info != null)
      {
         info.alias = alias;
         info.aliasB = label;
         info.labelField = associatedTable;
         info.labelColumn = labelTable;
         info.aliasE = associatedField;
         info.aliasF = labelField;
         info.comment = comment;
         info.visible = visible;
      }
   }
}
