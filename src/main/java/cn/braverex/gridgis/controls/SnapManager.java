/*
 * Finds the map vertex under a screen position, works out where the snapped line or ring crosses
 * other features of the same layer, and returns the run of vertices between the snapped vertex and
 * a chosen crossing. Callers call getSnap on a vertex, then getCrossPoints, then getSnap again on
 * one of the returned cross points, and then getSnaps; each step reads fields that the step before
 * set. getSnap records the hit shape and its part, ring and vertex indices, and getCrossPoints
 * copies them into the cross fields so that later getSnap calls can overwrite them. draw paints
 * the hit shape's vertices and the cross points on a canvas in screen coordinates.
 */
package cn.braverex.gridgis.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import cn.braverex.gridgis.display.IDisplayTransformation;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.gridMap.IMap;
import cn.braverex.gridgis.mapLayer.IFeatureLayer;
import cn.braverex.gridgis.mapLayer.ILayer;
import cn.braverex.so.SpatialOperator;

import java.util.Vector;

/**捕捉管理类
 */
public class SnapManager
{
	/**
	 * When false, getCrossPoints and getSnaps return null at once, but getSnap still tests any
	 * cross points left from an earlier call.
	 */
	private boolean crossMode=true;
	
	public void setCrossMode(boolean crossMode) {
		this.crossMode = crossMode;
	}

	/**
	 * Supplies the map layers and the display transformation that converts map points to screen
	 * points; init must run before getSnap or draw, because both dereference it.
	 */
	private MapControl mapControl;
	
	public SnapManager()
	{
	}
	
	/**初始化
	 * @param mapControl 地图控件
	 */
	public void init(MapControl mapControl)
	{
		this.mapControl=mapControl;		
	}
	
	/**
	 * Layer of the last vertex hit by getSnap; it is null after a miss and after a hit on a cross
	 * point.
	 */
	private ILayer snappedLayer;
	
	/**得到捕捉到的图层
	 * @return ILayer 捕捉到的图层
	 */
	public ILayer getSnappedLayer()
	{
		return snappedLayer;
	}
	
	/**
	 * Feature of the last vertex hit; getCrossPoints skips query results with its oid so that the
	 * feature is not crossed with itself.
	 */
	private IFeature snappedFeature;
	
	/**得到捕捉到的要素
	 * @return IFeature 捕捉到的要素
	 */
	public IFeature getSnappedFeature()
	{
		return snappedFeature;
	}
	
	/**
	 * Shape of the feature whose vertex getSnap hit. It is kept across a cross-point hit, so draw
	 * keeps showing it, and it is null after a miss.
	 */
	private IGeometry hitGeometry=null;
	/**
	 * Part index within a MultiLineString or MultiPolygon; getSnap sets it only when the hit shape
	 * has several parts.
	 */
	private int geometryIndex;
	/**
	 * 0 means the exterior ring and n+1 means interior ring n, which is why readers subtract one
	 * before calling getInteriorRing.
	 */
	private int ringIndex;
	private int vertexIndex;
	
	/**
	 * Crossing points in map coordinates from the last getCrossPoints call; getSnap tests them
	 * first and draw paints them red.
	 */
	private Vector crossPoints;
	/**
	 * Parallel to crossPoints: for each crossing, the index of the vertex of the snapped line or
	 * ring at exactly the same coordinates, or -1.
	 */
	private Vector crossIndices;
	/**
	 * Index into crossPoints of the crossing hit by the last getSnap; it is -1 when that call hit
	 * a vertex or nothing, and then getSnaps returns null.
	 */
	private int snapIndex;
	/**
	 * Taken from hitGeometry, vertexIndex, geometryIndex and ringIndex when getCrossPoints runs,
	 * because the next getSnap overwrites those fields.
	 */
	private IGeometry crossGeometry;
	/**
	 * Vertex from which the walk in appendSnapPoints starts; that vertex is not itself added.
	 */
	private int anchorIndex;
	/**
	 * Used by getSnaps to pick the line out of crossGeometry, with the same meaning as
	 * geometryIndex and ringIndex.
	 */
	private int safeGeometryIndex;
	private int safeRingIndex;

	/** 得到交叉点集合
	 * @return Vector 交叉点集合
	 */
	public Vector getCrossPoints()
	{
		if(!crossMode)return null;
		// Old results are dropped first, so any early null return also leaves getSnap and draw
		// with no cross points.
		crossPoints=null;
		crossIndices=null;
		// Points have no line to cross, so only line and polygon hits go on.
		if(hitGeometry==null||hitGeometry instanceof Point||hitGeometry instanceof MultiPoint)return null;
		if(snappedLayer==null)return null;
		safeGeometryIndex=geometryIndex;
		safeRingIndex=ringIndex;
		crossGeometry=hitGeometry;
		anchorIndex=vertexIndex;
		IGeometry baseGeometry=hitGeometry;
		// polygon type
		if(hitGeometry.getGeometryType()==5)
		{
			// Only the snapped ring is intersected, so crossings lie on the boundary and are not
			// areas. A MultiPolygon is passed on whole.
			if(ringIndex==0)
				baseGeometry=(IGeometry)((Polygon)hitGeometry).getExteriorRing().toLineRing();
			else
				baseGeometry=(IGeometry)((Polygon)hitGeometry).getInteriorRing(ringIndex-1).toLineRing();
		}
		// Only the snapped layer is queried, so crossings with features of other layers are not
		// found.
		SpatialOperator operator=new SpatialOperator();
		Vector query=operator.query(snappedLayer.getName(),6,
				baseGeometry,0.0,null,null);
		if(query==null||query.size()==0)return null;
		crossPoints=new Vector();
		crossIndices=new Vector();
		for (int i = 0; i < query.size(); i++)
		{
			if(((IFeature)query.elementAt(i)).getOid()==snappedFeature.getOid())continue;
			IGeometry crossGeometry=operator.intersection(baseGeometry,((IFeature)query.elementAt(i)).getShape());
			// Each intersection is reduced to points. A point is kept, each point of a multi-point
			// is kept, and a shared line section adds its two end points. Any other result type
			// ends the call with null.
			switch(crossGeometry.getGeometryType())
			{
			case 1:
				IPoint point=(Point)crossGeometry;
				crossPoints.add(new Point(point.getX(),point.getY()));
				// The index is looked up against hitGeometry, not baseGeometry, so findVertexIndex
				// reaches the same part and ring through geometryIndex and ringIndex. Example: a
				// crossing equal to vertex 4 of the snapped ring stores 4; a crossing in the
				// middle of a segment stores -1, and getSnaps later adds nothing for it.
				crossIndices.add(findVertexIndex(hitGeometry,(Point)crossPoints.lastElement()));
				break;
			case 8:
				MultiPoint multiPoint=(MultiPoint)crossGeometry;
				for (int j = 0; j < multiPoint.getNumGeometries(); j++)
				{
					IPoint subPoint=(Point)multiPoint.getGeometry(j);
					crossPoints.add(new Point(subPoint.getX(),subPoint.getY()));
					crossIndices.add(findVertexIndex(hitGeometry,(Point)crossPoints.lastElement()));
				}
				break;
			case 3:
				LineString lineString=(LineString)crossGeometry;
				point=lineString.getStartPoint();
				crossPoints.add(new Point(point.getX(),point.getY()));
				crossIndices.add(findVertexIndex(hitGeometry,(Point)crossPoints.lastElement()));
				point=lineString.getEndPoint();
				crossPoints.add(new Point(point.getX(),point.getY()));
				crossIndices.add(findVertexIndex(hitGeometry,(Point)crossPoints.lastElement()));
				break;
			default:
				return null;
			}
		}
		// The field itself is returned, so changes made by the caller show in getSnap and draw.
		return crossPoints;
	}
		
	/** 查找点在几何中的顶点索引
	 * @param geometry
	 * @param testPoint
	 * @return int 顶点索引，未找到时为-1
	 */
	private int findVertexIndex(IGeometry geometry,Point testPoint)
	{
		// Each pass unwraps one level: a multi-part shape gives its part at geometryIndex, a
		// polygon gives its ring at ringIndex, and a line or ring is scanned. Example: a
		// MultiPolygon with geometryIndex 1 and ringIndex 2 becomes interior ring 1 of part 1,
		// which is then scanned.
		while(true)
		{
			if(geometry==null)return -1;
			switch(geometry.getGeometryType())
			{
			case 3:
			case 7:
				LineString lineString=(LineString)geometry;
				int numPoints=lineString.getNumPoints();
				IPoint point=null;
				for (int j = 0; j < numPoints; j++)
				{
					point=lineString.getPoint(j);
					// A match needs exactly equal coordinates, with no tolerance. The first
					// matching vertex wins, so if a ring repeats its first point at the end, index
					// 0 is returned for that point.
					if(point.getX()==testPoint.getX()&&point.getY()==testPoint.getY())
					{
						return j;
					}
				}
				break;
			case 5:
				Polygon polygon=(Polygon)geometry;
				if(ringIndex==0)
					geometry=(LineString)polygon.getExteriorRing();
				else
					geometry=(LineString)polygon.getInteriorRing(ringIndex-1);
				continue;
			case 10:
				MultiPolygon multiPolygon=(MultiPolygon)geometry;
				geometry=multiPolygon.getGeometry(geometryIndex);
				continue;
			case 12:
				MultiLineString multiLineString=(MultiLineString)geometry;
				geometry=multiLineString.getGeometry(geometryIndex);
				continue;
			}
			// Reached after a line with no match, or for any other shape type.
			return -1;
		}
	}
	
	/** 附加点
	 * @param vector
	 * @param lineString
	 * @param forward
	 */
	private void appendSnapPoints(Vector vector,LineString lineString,boolean forward)
	{
		// Target vertex of the chosen cross point. When it is -1 nothing is added. Vertices are added from
		// anchorIndex, excluded, up to the target, included. Forward takes the direct way;
		// otherwise the walk wraps through the line ends. Example with 8 vertices, anchor 2 and
		// target 5: forward adds 3,4,5, backward adds 1,0,7,6,5. With anchor 5 and target 2:
		// forward adds 4,3,2, backward adds 6,7,0,1,2.
		int count=(Integer)crossIndices.elementAt(snapIndex);
		if(count<0)return;
		IPoint point=null;
		if(anchorIndex>count)
		{
			if(forward)
			{
				for (int i = anchorIndex-1; i >=count; i--)
				{
					point=lineString.getPoint(i);
					// Each vertex is copied into a new Point, so the result shares no objects with
					// the line.
					vector.addElement(new Point(point.getX(),point.getY()));
				}
			}
			else
			{
				int n=lineString.getNumPoints();
				for (int i = anchorIndex+1; i < n; i++)
				{
					point=lineString.getPoint(i);
					vector.addElement(new Point(point.getX(),point.getY()));
				}
				for (int i = 0; i <=count; i++)
				{
					point=lineString.getPoint(i);
					vector.addElement(new Point(point.getX(),point.getY()));
				}
			}
		}
		else
		{
			// When the anchor equals the target, forward adds nothing and backward goes round the
			// whole line. With 8 vertices and both set to 3, it adds 2,1,0,7,6,5,4,3.
			if(forward)
			{
				for (int i = anchorIndex+1; i <=count; i++)
				{
					point=lineString.getPoint(i);
					vector.addElement(new Point(point.getX(),point.getY()));
				}
			}
			else
			{
				int n=lineString.getNumPoints();
				for (int i = anchorIndex-1; i >= 0; i--)
				{
					point=lineString.getPoint(i);
					vector.addElement(new Point(point.getX(),point.getY()));
				}
				for (int i = n-1; i >=count; i--)
				{
					point=lineString.getPoint(i);
					vector.addElement(new Point(point.getX(),point.getY()));
				}
			}
		}
	}
	
	/**捕捉特征点
	 * @param forward
	 * @return Vector
	 */
	public Vector getSnaps(boolean forward)
	{
		// Returns null when cross mode is off or when the last getSnap did not land on a crossing.
		// Otherwise it returns a vector, possibly empty, of copied vertices from the anchor toward
		// the chosen crossing.
		if(!crossMode)return null;
		if(snapIndex!=-1&&crossGeometry!=null)
		{
			Vector vector=new Vector();
			// Any shape type without a case here gives an empty vector.
			switch(crossGeometry.getGeometryType())
			{
			case 3:
				LineString lineString=(LineString)crossGeometry;
				appendSnapPoints(vector,lineString,forward);						
				break;
			case 5:
				// The ring and part are chosen by the ring and part index values taken with
				// crossGeometry.
				if(safeRingIndex==0)
				{
					lineString=(LineString)((Polygon)crossGeometry).getExteriorRing();
				}
				else
				{
					lineString=(LineString)((Polygon)crossGeometry).getInteriorRing(safeRingIndex-1);
				}
				appendSnapPoints(vector,lineString,forward);
				break;
			case 10:
				// The part is chosen by safeGeometryIndex before its ring is chosen by
				// safeRingIndex.
				Polygon polygon=(Polygon)(((MultiPolygon)crossGeometry).getGeometry(safeGeometryIndex));
				if(safeRingIndex==0)
				{
					lineString=(LineString)polygon.getExteriorRing();
				}
				else
				{
					lineString=(LineString)polygon.getInteriorRing(safeRingIndex-1);
				}
				appendSnapPoints(vector,lineString,forward);						
				break;
			case 12:
				lineString=(LineString)((MultiLineString)crossGeometry).getGeometry(safeGeometryIndex);
				appendSnapPoints(vector,lineString,forward);
				break;
			}
			return vector;
		}
		else
		{
			return null;
		}
	}
		
	/**点捕捉
	 * @param x X轴方向
	 * @param y Y轴方向
	 * @return Point 点要素
	 */
	public Point getSnap(int x,int y)
	{
		// x and y are screen coordinates. Every candidate map point is converted to screen space
		// with this transformation and tested against queryPoint with touches, so the hit
		// tolerance is whatever touches applies.
		IDisplayTransformation dt=mapControl.getDisplay().getDisplayTransformation();
		// Cleared at the start, so a cross-point hit or a miss leaves both null.
		snappedLayer=null;
		snappedFeature=null;
		Point queryPoint=new Point(x,y);
		IMap map=mapControl.getMap();
		IFeatureLayer featureLayer=null;
		IFeatureClass featureClass=null;
		int featureCount,shapeType;
		IFeature feature=null;
		IPoint point=null;
		LineString ls;
		LinearRing lr;
		int n,m,k;
		Polygon polygon;
		MultiPoint multiPoint;
		MultiLineString multiLineString;
		MultiPolygon multiPolygon;
		int layerCount = map.getLayerCount();
		Point lastPoint=new Point();
		// Cross points are tested before any feature, so a crossing wins over a vertex at the same
		// spot. On that path hitGeometry and the index fields keep their values from the earlier
		// vertex hit.
		snapIndex=-1;
		if(crossPoints!=null&&crossPoints.size()>0)
		{
			int count=crossPoints.size();
			for (int i = 0; i < count; i++)
			{
				dt.fromMapPoint((IPoint)crossPoints.elementAt(i),lastPoint);
				if(lastPoint.touches(queryPoint))
				{
					snapIndex=i;
					// The stored point itself is returned, not a copy.
					return (Point)crossPoints.elementAt(i);
				}
			}
		}
		hitGeometry=null;
		// Layers are scanned from index 0 upward and the first touching vertex is returned.
		// Non-feature, hidden and unselectable layers are skipped.
		for(int i=0;i<layerCount;i++)
		{
			// Assigned before the checks, so that on a hit it names the layer holding the feature.
			snappedLayer=map.getLayer(i);
			if(!(snappedLayer instanceof IFeatureLayer))continue;
			if(!snappedLayer.getVisible())continue;
			featureLayer=(IFeatureLayer)snappedLayer;
			if(!featureLayer.getSelectable())continue;
			featureClass=featureLayer.getFeatureClass();
			featureCount=featureClass.getFeatureCount();
			shapeType=featureClass.getShapeType();
			// The class shape type picks the scan. A type-1 class may hold Point or MultiPoint
			// shapes, type 3 LineString or MultiLineString, and type 5 Polygon or MultiPolygon;
			// other types are not searched.
			switch(shapeType)
			{
			case 1:
				for(int j=0;j<featureCount;j++)
				{
					feature=featureClass.getFeature(j);
					// Left pointing at the hit shape on return, for draw and getCrossPoints.
					hitGeometry=(IGeometry)feature.getShape();
					if(hitGeometry instanceof MultiPoint)
					{
						multiPoint=(MultiPoint)hitGeometry;
						n=multiPoint.getNumGeometries();
						for (int k1 = 0; k1 < n; k1++)
						{
							point=(Point)multiPoint.getGeometry(k1);
							dt.fromMapPoint(point,lastPoint);
							if(lastPoint.touches(queryPoint))
							{
								// A point hit sets no part, ring or vertex index, since
								// getCrossPoints ignores point shapes.
								snappedFeature=featureClass.getFeature(j);
								return new Point(point.getX(),point.getY());
							}
						}
					}
					else
					{
						point=(Point)hitGeometry;
						dt.fromMapPoint(point,lastPoint);
						if(lastPoint.touches(queryPoint))
						{
							snappedFeature=featureClass.getFeature(j);
							return new Point(point.getX(),point.getY());
						}
					}
				}
				break;
			case 3:
				for(int j=0;j<featureCount;j++)
				{
					feature=featureClass.getFeature(j);
					hitGeometry=(IGeometry)feature.getShape();
					if(hitGeometry instanceof MultiLineString)
					{
						multiLineString=(MultiLineString)hitGeometry;
						m=multiLineString.getNumGeometries();
						for (int u = 0; u < m; u++)
						{
							ls=(LineString)multiLineString.getGeometry(u);
							n=ls.getNumPoints();
							for (int k1 = 0; k1 < n; k1++)
							{
								point=(Point)ls.getPoint(k1);
								dt.fromMapPoint(point,lastPoint);
								if(lastPoint.touches(queryPoint))
								{
									snappedFeature=featureClass.getFeature(j);
									geometryIndex=u;
									vertexIndex=k1;
									return new Point(point.getX(),point.getY());
								}
							}
						}
					}
					else
					{
						ls=(LineString)hitGeometry;
						n=ls.getNumPoints();
						for (int k1 = 0; k1 < n; k1++)
						{
							point=(Point)ls.getPoint(k1);
							dt.fromMapPoint(point,lastPoint);
							if(lastPoint.touches(queryPoint))
							{
								snappedFeature=featureClass.getFeature(j);
								vertexIndex=k1;
								return new Point(point.getX(),point.getY());
							}
						}
					}
				}
				break;
			case 5:
				for(int j=0;j<featureCount;j++)
				{
					feature=featureClass.getFeature(j);
					hitGeometry=(IGeometry)feature.getShape();
					if(hitGeometry instanceof MultiPolygon)
					{
						multiPolygon=(MultiPolygon)hitGeometry;
						m=multiPolygon.getNumGeometries();
						for (int u = 0; u < m; u++)
						{
							polygon=(Polygon)multiPolygon.getGeometry(u);
							lr=(LinearRing)polygon.getExteriorRing();
							n=lr.getNumPoints();
							// The exterior ring is tested first, then each interior ring; a hit on
							// interior ring u1 is stored as ringIndex u1+1.
							for (k = 0; k < n; k++)
							{
								point=(Point)lr.getPoint(k);
								dt.fromMapPoint(point,lastPoint);
								if(lastPoint.touches(queryPoint))
								{
									snappedFeature=featureClass.getFeature(j);
									geometryIndex=u;
									ringIndex=0;
									vertexIndex=k;
									return new Point(point.getX(),point.getY());
								}
							}
							k=polygon.getNumInteriorRing();
							for (int u1 = 0; u1 < k; u1++)
							{
								lr=(LinearRing)polygon.getInteriorRing(u1);
								n=lr.getNumPoints();
								for (int k1 = 0; k1 < n; k1++)
								{
									point=(Point)lr.getPoint(k1);
									dt.fromMapPoint(point,lastPoint);
									if(lastPoint.touches(queryPoint))
									{
										snappedFeature=featureClass.getFeature(j);
										geometryIndex=u;
										ringIndex=u1+1;
										vertexIndex=k1;
										return new Point(point.getX(),point.getY());
									}
								}
							}
						}
					}
					else
					{
						polygon=(Polygon)hitGeometry;
						lr=(LinearRing)polygon.getExteriorRing();
						n=lr.getNumPoints();
						for (int u = 0; u < n; u++)
						{
							point=(Point)lr.getPoint(u);
							dt.fromMapPoint(point,lastPoint);
							if(lastPoint.touches(queryPoint))
							{
								snappedFeature=featureClass.getFeature(j);
								ringIndex=0;
								vertexIndex=u;
								return new Point(point.getX(),point.getY());
							}
						}
						m=polygon.getNumInteriorRing();
						for (int u1 = 0; u1 < m; u1++)
						{
							lr=(LinearRing)polygon.getInteriorRing(u1);
							n=lr.getNumPoints();
							for (int k1 = 0; k1 < n; k1++)
							{
								point=(Point)lr.getPoint(k1);
								dt.fromMapPoint(point,lastPoint);
								if(lastPoint.touches(queryPoint))
								{
									snappedFeature=featureClass.getFeature(j);
									ringIndex=u1+1;
									vertexIndex=k1;
									return new Point(point.getX(),point.getY());
								}
							}
						}
					}
				}
				break;
			}
		}
		// After a miss, nothing is left for draw or getCrossPoints.
		hitGeometry=null;
		snappedLayer=null;
		return null;
	}
		
    /**
     * 绘制捕捉点
     * @param canvas 画布
     * @param paint 画笔
     */
    public void draw(Canvas canvas,Paint paint)
	{
		// Nothing is drawn unless there is a vertex hit or there are cross points.
		if(hitGeometry==null&&(crossPoints==null||crossPoints.size()==0))return;
		IDisplayTransformation dt=mapControl.getDisplay().getDisplayTransformation();
		paint.setColor(Color.GREEN);
		Paint.Style safeStyle=paint.getStyle();
		paint.setStyle(Paint.Style.FILL);
		Point point=new Point();
		// Green circles of radius 4 mark every vertex of the hit shape, across all of its parts
		// and rings, not only the snapped one.
		if(hitGeometry!=null)
		{
			switch(hitGeometry.getGeometryType())
			{
			case 1:
				dt.fromMapPoint((Point)hitGeometry,point);
				canvas.drawCircle((float)point.getX(),(float)point.getY(),4, paint);
				break;
			case 8:
				MultiPoint multiPoint=(MultiPoint)hitGeometry;
				for (int i = 0; i < multiPoint.getNumGeometries(); i++)
				{
					dt.fromMapPoint((Point)multiPoint.getGeometry(i),point);
					canvas.drawCircle((float)point.getX(),(float)point.getY(),4, paint);
				}
				break;
			case 3:
				LineString lineString=(LineString)hitGeometry;
				for (int i = 0; i < lineString.getNumPoints(); i++)
				{
					dt.fromMapPoint((Point)lineString.getPoint(i),point);
					canvas.drawCircle((float)point.getX(),(float)point.getY(),4, paint);
				}
				break;
			case 12:
				MultiLineString multiLineString=(MultiLineString)hitGeometry;
				for (int i = 0; i < multiLineString.getNumGeometries(); i++)
				{
					lineString=(LineString)multiLineString.getGeometry(i);
					for (int j = 0; j < lineString.getNumPoints(); j++)
					{
						dt.fromMapPoint((Point)lineString.getPoint(j),point);
						canvas.drawCircle((float)point.getX(),(float)point.getY(),4, paint);
					}
				}
				break;
			case 5:
				Polygon polygon=(Polygon)hitGeometry;						
				LinearRing lr=(LinearRing)polygon.getExteriorRing();
				int n=lr.getNumPoints();
				for(int j=0;j<n;j++)
				{
					dt.fromMapPoint((Point)lr.getPoint(j),point);
					canvas.drawCircle((float)point.getX(),(float)point.getY(),4, paint);
				}
				int m=polygon.getNumInteriorRing();
				for (int j = 0; j < m; j++)
				{
					lr=(LinearRing)polygon.getInteriorRing(j);
					n=lr.getNumPoints();
					for(int k=0;k<n;k++)
					{
						dt.fromMapPoint((Point)lr.getPoint(k),point);
						canvas.drawCircle((float)point.getX(),(float)point.getY(),4, paint);
					}
				}
				break;
			case 10:
				MultiPolygon multiPolygon=(MultiPolygon)hitGeometry;
				int k=multiPolygon.getNumGeometries();
				for (int j = 0; j < k; j++)
				{
					polygon=(Polygon)multiPolygon.getGeometry(j);
					lr=(LinearRing)polygon.getExteriorRing();
					n=lr.getNumPoints();
					for(int u=0;u<n;u++)
					{
						dt.fromMapPoint((Point)lr.getPoint(u),point);
						canvas.drawCircle((float)point.getX(),(float)point.getY(),4, paint);
					}
					int m1=polygon.getNumInteriorRing();
					for (int u1 = 0; u1 < m1; u1++)
					{
						lr=(LinearRing)polygon.getInteriorRing(u1);
						n=lr.getNumPoints();
						for(int k1=0;k1<n;k1++)
						{
							dt.fromMapPoint((Point)lr.getPoint(k1),point);
							canvas.drawCircle((float)point.getX(),(float)point.getY(),4, paint);
						}
					}
				}
				break;
			default:
				break;
			}
		}
		// Crossings are drawn after the vertices as larger red circles, so they stay visible on
		// top.
		if(crossPoints!=null&&crossPoints.size()>0)
		{
			paint.setColor(Color.RED);						
			int count=crossPoints.size();
			for (int i = 0; i < count; i++)
			{
				dt.fromMapPoint((IPoint)crossPoints.elementAt(i),point);
				canvas.drawCircle((float)point.getX(),(float)point.getY(),8, paint);
			}
		}
		// Only the style is restored; the paint keeps the last color set here.
		paint.setStyle(safeStyle);
	}		
}
