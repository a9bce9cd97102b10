/*
 * Bridges gridgis geometries and a separate shape model so that spatial predicates and
 * constructive operations can run on them. Each public method converts its inputs with toShape,
 * calls the matching Shape method, and the constructive ones convert the result back with the
 * static toGeometry. query opens a FeatureIterator over a shapefile, limited to an envelope around
 * the query geometry. It tests each feature it yields against the chosen relation and an optional
 * filter, and closes the iterator in a finally block. The only instance state is the ShapeFactory
 * that toShape uses.
 */
package cn.braverex.so;

import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.shapefile.FeatureIterator;

import java.util.Vector;

public class SpatialOperator {
	
	/**
	 * Relation codes that query's int relation argument is switched on; the byte constants widen
	 * to int in the case labels.
	 */
	public static final byte Equals = 0;
	public static final byte Disjoint = 1;
	public static final byte Touches = 2;
	public static final byte Within = 3;
	public static final byte Overlaps = 4;
	public static final byte Crosses = 5;
	public static final byte Intersects = 6;
	public static final byte Contains = 7;
	public static final byte DWithin = 8;
	
	/**
	 * Constructive operation codes start at 20, so they stay apart from the relation codes 0 to 8;
	 * each operation is also exposed as its own method below.
	 */
	public static final byte  Buffer                   = 20;        
	public static final byte  ConvexHull               = 21;
	public static final byte  Difference               = 22;
	public static final byte  Intersection             = 23; 
	public static final byte  SymDifference            = 24;       
	public static final byte  Union                    = 25;

	public SpatialOperator() {
	}
	
	/**
	 * Shared by every toShape call on this instance; toGeometry does not use it and builds gridgis
	 * objects directly.
	 */
	private ShapeFactory factory = new ShapeFactory();
	
	// Converts a gridgis geometry into the shape model used for the spatial tests
	private Shape toShape(IGeometry geo) {
		// Only type codes 1, 3, 5, 7, 8, 10 and 12 are converted; any other code falls out of the
		// switch to the null return.
		switch(geo.getGeometryType()){
		case 1: // point
			{
				IPoint pt = (IPoint)geo;
				return factory.createPoint(new Coord(pt.getX(), pt.getY()));
			}
		case 3: // line string
		// A linear ring takes the line string path, so it becomes a line shape made by createLine,
		// not a RingShape.
		case 7: // linear ring
			{
				LineString lineString = (LineString)geo;
				double[] points = lineString.getPoints();
				// getPoints is read as interleaved x,y pairs: coord i takes indices 2i and 2i+1,
				// so {0,0, 3,4} yields (0,0) and (3,4); an odd trailing value is dropped by the
				// integer division.
				Coord[] coords = new Coord[points.length/2];
				for (int i = 0; i < coords.length; i++) {
					coords[i] = new Coord(points[i << 1],points[(i << 1) + 1]);
				}
				return factory.createLine(coords);
			}
		case 5: // polygon
			{
				IPolygon polygon = (IPolygon)geo;
				LinearRing exterior = (LinearRing)polygon.getExteriorRing();				
				double[] points = exterior.getPoints();
				Coord[] coords = new Coord[points.length/2];
				for (int i = 0; i < coords.length; i++) {
					coords[i] = new Coord(points[i << 1],points[(i << 1) + 1]);
				}
				RingShape exteriorRingShape = factory.createRing(coords);
				// Stays null when the polygon has no holes, so createPolygon receives null rather
				// than an empty array.
				RingShape[] interiorRingShapes = null;
				int num = polygon.getNumInteriorRing();
				if (num > 0) {
					interiorRingShapes = new RingShape[num];
					for (int i = 0; i < num; i++) {
						// Each hole is converted the same way as the exterior, reusing the points
						// and coords variables.
						LinearRing interior = (LinearRing)polygon.getInteriorRing(i);			
						points = interior.getPoints();
						coords = new Coord[points.length/2];
						for (int j = 0; j < coords.length; j++) {
							coords[j] = new Coord(points[j << 1],points[(j << 1) + 1]);
						}
						interiorRingShapes[i] = factory.createRing(coords);
					}
				}
				return factory.createPolygon(exteriorRingShape, interiorRingShapes);
			}
		case 8: // multi point
			{
				MultiPoint multiPoint = (MultiPoint)geo;
				int n = multiPoint.getNumGeometries();
				// One coord per member geometry, read through IPoint rather than from a packed
				// array.
				Coord[] coords = new Coord[n];
				for (int i = 0; i < n; i++) {
					IPoint pt = (IPoint)multiPoint.getGeometry(i);
					coords[i] = new Coord(pt.getX(), pt.getY()); 
				}
				return factory.createMultiPoint(coords);
			}
		case 10: // multi polygon
			{
				MultiPolygon multiPolygon = (MultiPolygon)geo;
				int n = multiPolygon.getNumGeometries();
				PolygonShape[] polygons = new PolygonShape[n];
				// Each member polygon goes through the same exterior-then-holes conversion as the
				// single polygon case.
				for (int k = 0; k < n; k++) {
					IPolygon polygon = (IPolygon)multiPolygon.getGeometry(k);
					LinearRing exterior = (LinearRing)polygon.getExteriorRing();				
					double[] points = exterior.getPoints();
					Coord[] coords = new Coord[points.length/2];
					for (int i = 0; i < coords.length; i++) {
						coords[i] = new Coord(points[i << 1],points[(i << 1) + 1]);
					}
					RingShape exteriorRingShape = factory.createRing(coords);
					RingShape[] interiorRingShapes = null;
					int num = polygon.getNumInteriorRing();	
					if (num > 0) {
						interiorRingShapes = new RingShape[num];
						for (int i = 0; i < num; i++) {
							LinearRing interior = (LinearRing)polygon.getInteriorRing(i);			
							points = interior.getPoints();
							coords = new Coord[points.length/2];
							for (int j = 0; j < coords.length; j++) {
								coords[j] = new Coord(points[j << 1],points[(j << 1) + 1]);
							}
							interiorRingShapes[i] = factory.createRing(coords);
						}
					}
					polygons[k] = factory.createPolygon(exteriorRingShape, interiorRingShapes);
				}	
				return factory.createMultiPolygon(polygons);
			}
		case 12: // multi line string
			{
				MultiLineString multiLine = (MultiLineString)geo;
				int n = multiLine.getNumGeometries();
				// Each member line string is converted on its own and collected for
				// createMultiLine.
				LineShape[] lines = new LineShape[n];
				for (int i = 0; i < n; i++) {
					LineString lineString = (LineString)multiLine.getGeometry(i);
					double[] points = lineString.getPoints();
					Coord[] coords = new Coord[points.length/2];
					for (int j = 0; j < coords.length; j++) {
						coords[j] = new Coord(points[j << 1],points[(j << 1) + 1]);
					}
					lines[i] = factory.createLine(coords);
				}
				return factory.createMultiLine(lines);
			}
		}
		// The predicate methods turn this null into false, or -1 for distance; centroid and the
		// constructive methods call straight into the result.
		return null;
	}
	
	// Converts a shape back into a gridgis geometry
	private static IGeometry toGeometry(Shape shape){
		if(shape instanceof PointShape){
			PointShape p = (PointShape)shape;
			return new Point(p.getX(), p.getY());
		}
		else if(shape instanceof LineShape){
			LineShape lineString = (LineShape)shape;
			int n = lineString.pointCount();
			// n points need 2n doubles, written as n << 1; the LineString constructor is given
			// offset 0 and that same length.
			double[] p = new double[(n << 1)];
			for (int i = 0; i < n; i++) {
				p[(i << 1)    ] = lineString.point(i).getX();
				p[(i << 1) + 1] = lineString.point(i).getY();
			}
			return new LineString(p, 0, (n << 1),null);
		}
		else if(shape instanceof RingShape){
			// A standalone ring comes back as a LineString built from the same coordinates, not as
			// a LinearRing.
			LineShape ring = (LineShape)shape;
			int n = ring.pointCount();
			double[] p = new double[(n << 1)];
			for (int i = 0; i < n; i++) {
				p[(i << 1)    ] = ring.point(i).getX();
				p[(i << 1) + 1] = ring.point(i).getY();
			}
			return new LineString(p, 0, (n << 1),null);
		}
		else if(shape instanceof PolygonShape){
			PolygonShape polygon = (PolygonShape)shape;
			RingShape exteriorRing = (RingShape)polygon.exteriorRing();
			int n = exteriorRing.pointCount();
			double[] p = new double[(n << 1)];
			for (int i = 0; i < n; i++) {
				p[(i << 1)    ] = exteriorRing.point(i).getX();
				p[(i << 1) + 1] = exteriorRing.point(i).getY();
			}
			// The exterior is built as a LinearRing for the Polygon constructor; interiors stays
			// null when there are no holes, the same convention toShape uses.
			LinearRing exterior = new LinearRing(p, 0, (n << 1),null);
			LinearRing[] interiors = null;
			int cnt = polygon.interiorRingCount();
			if(cnt > 0){
				interiors = new LinearRing[cnt];
				for(int i = 0; i < cnt; i++){
					RingShape interiorRing = (RingShape)polygon.interiorRing(i);
					n = interiorRing.pointCount();
					p = new double[(n << 1)];
					for (int k = 0; k < n; k++) {
						p[(k << 1)    ] = interiorRing.point(k).getX();
						p[(k << 1) + 1] = interiorRing.point(k).getY();
					}
					interiors[i] = new LinearRing(p, 0, (n << 1),null);
				}
			}			
			return new Polygon(exterior, interiors);		
		}
		else if(shape instanceof MultiPointShape){
			MultiPointShape mp = (MultiPointShape)shape;
			int n = mp.count();
			// The MultiPoint is sized to n up front and its slots are filled by index; coordinates
			// are read from the coord fields.
			MultiPoint multi = new MultiPoint(n,null);
			for(int i = 0; i < n; i++){
				PointShape p = (PointShape)mp.point(i);
				Coord c = p.coord();
				multi.setGeometry(i, new Point(c.x, c.y));
			}
			return multi;
		}
		else if(shape instanceof MultiLineShape){
			MultiLineShape multiLineShape = (MultiLineShape)shape;
			int n = multiLineShape.count();
			// Sized to the member count, then each slot gets a LineString with its own packed
			// coordinate array.
			MultiLineString multi = new MultiLineString(n,null);
			for(int i = 0; i < n; i++){
				LineShape lineShape = (LineShape)multiLineShape.line(i);
				int npt = lineShape.pointCount();
				double[] p = new double[(npt << 1)];
				for (int j = 0; j < npt; j++) {
					p[(j << 1)    ] = lineShape.point(j).getX();
					p[(j << 1) + 1] = lineShape.point(j).getY();
				}
				multi.setGeometry(i, new LineString(p, 0, (npt << 1),null));
			}
			return multi;
		}
		else if(shape instanceof MultiPolygonShape){
			MultiPolygonShape multiPolygon = (MultiPolygonShape)shape;
			int n = multiPolygon.count();
			// Each member polygon is rebuilt exterior first, then holes, exactly as in the single
			// polygon branch.
			MultiPolygon multi = new MultiPolygon(n,null);
			for(int i = 0; i < n; i++){
				PolygonShape polygon = (PolygonShape)multiPolygon.polygon(i);
				RingShape exteriorRing = (RingShape)polygon.exteriorRing();
				int m = exteriorRing.pointCount();
				double[] p = new double[(m << 1)];
				for (int k = 0; k < m; k++) {
					p[(k << 1)    ] = exteriorRing.point(k).getX();
					p[(k << 1) + 1] = exteriorRing.point(k).getY();
				}
				LinearRing exterior = new LinearRing(p, 0, (m << 1),null);
				LinearRing[] interiors = null;
				int cnt = polygon.interiorRingCount();
				if(cnt > 0){
					interiors = new LinearRing[cnt];
					for(int k = 0; k < cnt; k++){
						RingShape interiorRing = (RingShape)polygon.interiorRing(k);
						m = interiorRing.pointCount();
						p = new double[(m << 1)];
						for (int j = 0; j < m; j++) {
							p[(j << 1)    ] = interiorRing.point(j).getX();
							p[(j << 1) + 1] = interiorRing.point(j).getY();
						}
						interiors[k] = new LinearRing(p, 0, (m << 1),null);
					}
				}			
				multi.setGeometry(i, new Polygon(exterior, interiors));
			}
			return multi;
		}
		return null;
	}
		
	/**
	 * Runs one spatial relation against the features of a shapefile and returns the matches in
	 * iteration order. The query geometry's envelope, grown by distance for DWithin, is the only
	 * search window: features the iterator does not yield for that envelope are never tested.
	 * Returns null when geo is null or the relation is not one of the handled codes, Disjoint
	 * included; no matches give an empty Vector.
	 */
	public Vector query(String shapefileName,int relation,IGeometry geo,double distance,String indexfileName,ISpatialOperatorFilter filter) {
		// A null query geometry returns before any file is opened.
		if(geo==null)
			return null;
		Vector vector = new Vector();
		IEnvelope env = null;
		IFeature feature = null;
	    switch(relation)
		{
		case Equals:{		
				if (!(geo instanceof IGeometry)) return null;					
				// The envelope is recalculated before it is read, so the search window matches the
				// geometry's current coordinates.
				geo.recalcEnvelope();
				env = geo.getEnvelope();
				// A null envelope is taken to mean a Point, which gets a zero-size envelope at its
				// coordinates; any other type with no envelope fails the cast with
				// ClassCastException.
				if(env==null) {
					Point p = (Point)geo;
					env = new Envelope();
					env.putCoords(p.getX(), p.getY(), p.getX(), p.getY());
				}
				// The query shape is converted once; each feature's geometry is converted inside
				// the loop.
				Shape shape = toShape(geo);
				FeatureIterator it = new FeatureIterator();
				it.open(shapefileName, env, indexfileName);
				// The finally block closes the iterator even when a conversion, a shape test or
				// the filter throws.
				try {
				// With no filter, every geometric match is kept.
				if(filter != null){
					while ((feature = it.next()) != null) {
						// && short-circuits, so doFilter runs only for features that already pass
						// the geometric test, and it is handed this operator for further checks.
						if (shape.equal(toShape(feature.getShape()))&& filter.doFilter(this, feature)){
							vector.addElement(feature);
						}
					}
				}
				else {
					while ((feature = it.next()) != null) {
						if (shape.equal(toShape(feature.getShape()))){
							vector.addElement(feature);							
						}
					}
				}
				} finally {
					it.close();
				}
			}
			break;
		case Within: {		
				if (!(geo instanceof IGeometry)) return null;					
				geo.recalcEnvelope();
				env = geo.getEnvelope();
				if(env==null) {
					Point p = (Point)geo;
					env = new Envelope();
					env.putCoords(p.getX(), p.getY(), p.getX(), p.getY());
				}
				Shape shape = toShape(geo);
				FeatureIterator it = new FeatureIterator();
				it.open(shapefileName, env, indexfileName);
				try {
				if(filter != null){
					while ((feature = it.next()) != null) {
						// The query shape is the receiver, so the matches are features that the
						// query geometry lies within.
						if (shape.within(toShape(feature.getShape()))&& filter.doFilter(this, feature)){
							vector.addElement(feature);
						}
					}
				}
				else {
					while ((feature = it.next()) != null) {
						if (shape.within(toShape(feature.getShape()))){
							vector.addElement(feature);							
						}
					}
				}
				} finally {
					it.close();
				}
			}
			break;
		case Contains: {		
				if (!(geo instanceof IGeometry)) return null;					
				geo.recalcEnvelope();
				env = geo.getEnvelope();
				if(env==null) {
					Point p = (Point)geo;
					env = new Envelope();
					env.putCoords(p.getX(), p.getY(), p.getX(), p.getY());
				}
				Shape shape = toShape(geo);
				FeatureIterator it = new FeatureIterator();
				it.open(shapefileName, env, indexfileName);
				try {
				if(filter != null){
					while ((feature = it.next()) != null) {
						// The query shape is the receiver, so the matches are features that lie
						// inside the query geometry.
						if (shape.contains(toShape(feature.getShape()))&& filter.doFilter(this, feature)){
							vector.addElement(feature);
						}
					}
				}
				else {
					int ii= 0;
					while ((feature = it.next()) != null) {
						if (shape.contains(toShape(feature.getShape()))){
							vector.addElement(feature);						
						}
						ii++;
					}
					System.out.println("count="+ii);
				}
				} finally {
					it.close();
				}
			}
			break;
		case Intersects: {		
				if (!(geo instanceof IGeometry)) return null;					
				geo.recalcEnvelope();
				env = geo.getEnvelope();
				if(env==null) {
					Point p = (Point)geo;
					env = new Envelope();
					env.putCoords(p.getX(), p.getY(), p.getX(), p.getY());
				}
				Shape shape = toShape(geo);
				FeatureIterator it = new FeatureIterator();
				it.open(shapefileName, env, indexfileName);
				try {
				if(filter != null){
					while ((feature = it.next()) != null) {
						// Intersects is symmetric, so the receiver order does not affect which
						// features match.
						if (shape.intersects(toShape(feature.getShape()))&& filter.doFilter(this, feature)){
							vector.addElement(feature);
						}
					}
				}
				else {
					while ((feature = it.next()) != null) {
						if (shape.intersects(toShape(feature.getShape()))){
							vector.addElement(feature);				
						}
					}
				}
				} finally {
					it.close();
				}
			}
			break;
		case Overlaps: {		
				if (!(geo instanceof IGeometry)) return null;					
				geo.recalcEnvelope();
				env = geo.getEnvelope();
				if(env==null) {
					Point p = (Point)geo;
					env = new Envelope();
					env.putCoords(p.getX(), p.getY(), p.getX(), p.getY());
				}
				Shape shape = toShape(geo);
				FeatureIterator it = new FeatureIterator();
				it.open(shapefileName, env, indexfileName);
				try {
				if(filter != null){
					while ((feature = it.next()) != null) {
						// Overlaps is called on the query shape with each feature as the argument.
						if (shape.overlaps(toShape(feature.getShape()))&& filter.doFilter(this, feature)){
							vector.addElement(feature);
						}
					}
				}
				else {
					while ((feature = it.next()) != null) {
						if (shape.overlaps(toShape(feature.getShape()))){
							vector.addElement(feature);
						}
					}
				}
				} finally {
					it.close();
				}
			}
			break;
		case Crosses: {		
				if (!(geo instanceof IGeometry)) return null;					
				geo.recalcEnvelope();
				env = geo.getEnvelope();
				if(env==null) {
					Point p = (Point)geo;
					env = new Envelope();
					env.putCoords(p.getX(), p.getY(), p.getX(), p.getY());
				}
				Shape shape = toShape(geo);
				FeatureIterator it = new FeatureIterator();
				it.open(shapefileName, env, indexfileName);
				try {
				if(filter != null){
					while ((feature = it.next()) != null) {
						// Crosses is called on the query shape with each feature as the argument.
						if (shape.crosses(toShape(feature.getShape()))&& filter.doFilter(this, feature)){
							vector.addElement(feature);
						}
					}
				}
				else {
					while ((feature = it.next()) != null) {
						if (shape.crosses(toShape(feature.getShape()))){
							vector.addElement(feature);
						}
					}
				}
				} finally {
					it.close();
				}
			}
			break;
		case Touches: {		
				if (!(geo instanceof IGeometry)) return null;					
				geo.recalcEnvelope();
				env = geo.getEnvelope();
				if(env==null) {
					Point p = (Point)geo;
					env = new Envelope();
					env.putCoords(p.getX(), p.getY(), p.getX(), p.getY());
				}
				env.expand(0.05f, 0.05f, false);
				Shape shape = toShape(geo);
				FeatureIterator it = new FeatureIterator();
				it.open(shapefileName, env, indexfileName);
				try {
				if(filter != null){
					while ((feature = it.next()) != null) {
						// As in the other cases, the filter runs only after touches has returned
						// true.
						if (shape.touches(toShape(feature.getShape()))&& filter.doFilter(this, feature)){
							vector.addElement(feature);
						}
					}
				}
				else {
					while ((feature = it.next()) != null) {
						if (shape.touches(toShape(feature.getShape()))){
							vector.addElement(feature);
						}
					}
				}
				} finally {
					it.close();
				}
			}
			break;
		case DWithin: {		
				if (!(geo instanceof IGeometry)) return null;					
				geo.recalcEnvelope();
				env = geo.getEnvelope();
				if(env==null) {
					Point p = (Point)geo;
					env = new Envelope();
					env.putCoords(p.getX(), p.getY(), p.getX(), p.getY());
				}
				Shape shape = toShape(geo);
				FeatureIterator it = new FeatureIterator();
				// The window is grown by distance on every side, with arguments in the order xmin,
				// xmax, ymin, ymax: an envelope x 10..20, y 5..8 with distance 2 becomes x 8..22,
				// y 3..10.
				it.open(shapefileName, new Envelope(env.getXMin() - distance, env.getXMax() + distance,
						env.getYMin() - distance, env.getYMax() + distance), indexfileName);
				try {
				if(filter != null){
					while ((feature = it.next()) != null) {
						// Each feature is buffered inside the loop because the buffer depends on
						// that feature; the query shape itself is never buffered.
						Shape successShape = toShape(feature.getShape());
						Shape buffer = successShape.buffer(distance);
						// A feature matches when the query shape meets that feature
						// buffered by distance.
						if (shape.intersects(buffer)&& filter.doFilter(this, feature)){
							vector.addElement(feature);
						}
					}
				}
				else {
					while ((feature = it.next()) != null) {
						Shape successShape = toShape(feature.getShape());
						Shape buffer = successShape.buffer(distance);
						if (shape.intersects(buffer)){
							vector.addElement(feature);					
						}
					}
				}
				} finally {
					it.close();
				}
			}
			break;
		default:
			// Unknown relation codes return null without opening the shapefile.
			return null;
		}
		// The Vector holds IFeature objects in the order the iterator yielded them.
		return vector;
	}	
	
	/**
	 * An unconvertible geometry reports false, the same answer as a non-simple one.
	 */
	public boolean isSimple(IGeometry geo){
		Shape shape = toShape(geo);
		if(shape != null){
			return shape.isSimple();
		}
		return false;
	}
	
	/**
	 * There is no null check, so a geometry type that toShape does not handle throws
	 * NullPointerException at centroid.
	 */
	public Point getCentroid(IGeometry geo){
		Shape shape = toShape(geo);
		PointShape p = shape.centroid();
		return new Point(p.getX(),p.getY());
	}
	
	/**
	 * Returns -1, from a float literal widened to double, when either geometry has a type that
	 * toShape does not handle.
	 */
	public double distance(IGeometry geo1, IGeometry geo2){
		Shape shape1 = toShape(geo1);
		Shape shape2 = toShape(geo2);
		if(shape1 != null && shape2 != null)
			return shape1.distance(shape2);
		return -1f;
	}
	
	/**
	 * The second geometry is the one buffered: this asks whether any part of geo1 lies within
	 * distance of geo2, as the DWithin query does. An unconvertible geo2 throws instead of
	 * returning false.
	 */
	public boolean dwithin(IGeometry geo1, IGeometry geo2, double distance) {
		// geo2 is converted and buffered first; the argument order decides which geometry is
		// grown.
		Shape shape2 = toShape(geo2);
		Shape buffer = shape2.buffer(distance);
		Shape shape1 = toShape(geo1);
		if(shape1 != null && buffer != null)
			return shape1.intersects(buffer);
		return false;
	}
	
	/**
	 * False also covers unconvertible input, so a false result does not mean the geometries
	 * intersect.
	 */
	public boolean disjoint(IGeometry geo1, IGeometry geo2){
		Shape shape1 = toShape(geo1);
		Shape shape2 = toShape(geo2);
		if(shape1 != null && shape2 != null)
			return shape1.disjoint(shape2);
		return false;
	}
	
	/**
	 * geo1 is the receiver and geo2 the argument; unconvertible input gives false.
	 */
	public boolean touches(IGeometry geo1, IGeometry geo2){
		Shape shape1 = toShape(geo1);
		Shape shape2 = toShape(geo2);
		if(shape1 != null && shape2 != null)
			return shape1.touches(shape2);
		return false;
	}
	
	/**
	 * Gives false when either geometry cannot be converted, as well as when they do not intersect.
	 */
	public boolean intersects(IGeometry geo1, IGeometry geo2){
		Shape shape1 = toShape(geo1);
		Shape shape2 = toShape(geo2);
		if(shape1 != null && shape2 != null)
			return shape1.intersects(shape2);
		return false;
	}
	
	/**
	 * geo1 is the receiver; unconvertible input gives false.
	 */
	public boolean crosses(IGeometry geo1, IGeometry geo2){
		Shape shape1 = toShape(geo1);
		Shape shape2 = toShape(geo2);
		if(shape1 != null && shape2 != null)
			return shape1.crosses(shape2);
		return false;
	}

	/**
	 * True when geo1 lies within geo2; the argument order is the reverse of contains.
	 */
	public boolean within(IGeometry geo1, IGeometry geo2){
		Shape shape1 = toShape(geo1);
		Shape shape2 = toShape(geo2);
		if(shape1 != null && shape2 != null)
			return shape1.within(shape2);
		return false;
	}
	
	/**
	 * True when geo1 contains geo2; unconvertible input gives false.
	 */
	public boolean contains(IGeometry geo1, IGeometry geo2){
		Shape shape1 = toShape(geo1);
		Shape shape2 = toShape(geo2);
		if(shape1 != null && shape2 != null)
			return shape1.contains(shape2);
		return false;
	}
	
	/**
	 * geo1 is the receiver; unconvertible input gives false.
	 */
	public boolean overlaps(IGeometry geo1, IGeometry geo2){
		Shape shape1 = toShape(geo1);
		Shape shape2 = toShape(geo2);
		if(shape1 != null && shape2 != null)
			return shape1.overlaps(shape2);
		return false;
	}
	
	/**
	 * Takes two IGeometry parameters, so it overloads rather than overrides Object.equals; the
	 * test itself is Shape.equal.
	 */
	public boolean equals(IGeometry geo1, IGeometry geo2){
		Shape shape1 = toShape(geo1);
		Shape shape2 = toShape(geo2);
		if(shape1 != null && shape2 != null)
			return shape1.equal(shape2);
		return false;
	}
	
	/**
	 * A null from Shape.buffer becomes a null result instead of being passed to toGeometry.
	 */
	public IGeometry buffer(IGeometry geo, double distance){
		Shape shape = toShape(geo);
		Shape buffered = shape.buffer(distance);
		if(buffered != null)
			return toGeometry(buffered);
		return null;
	}
	
	/**
	 * The hull is converted back by toGeometry, which returns null for shape types it does not
	 * handle.
	 */
	public IGeometry convexHull(IGeometry geo){
		Shape shape = toShape(geo);
		Shape hull = shape.convexHull();
		if(hull != null)
			return toGeometry(hull);
		return null;
	}
	
	/**
	 * geo1 is the receiver; a null intersection shape gives a null result.
	 */
	public IGeometry intersection(IGeometry geo1,IGeometry geo2){
		Shape shape1 = toShape(geo1);
		Shape shape2 = toShape(geo2);
		Shape shape = shape1.intersection(shape2);
		if(shape != null)
			return toGeometry(shape);
		return null;
	}
	
	/**
	 * geo1 is the receiver; a null union shape gives a null result.
	 */
	public IGeometry union(IGeometry geo1,IGeometry geo2){
		Shape shape1 = toShape(geo1);
		Shape shape2 = toShape(geo2);
		Shape shape = shape1.union(shape2);
		if(shape != null)
			return toGeometry(shape);
		return null;
	}
	
	/**
	 * Order matters: the result is the part of geo1 outside geo2.
	 */
	public IGeometry difference(IGeometry geo1,IGeometry geo2){
		Shape shape1 = toShape(geo1);
		Shape shape2 = toShape(geo2);
		Shape shape = shape1.difference(shape2);
		if(shape != null)
			return toGeometry(shape);
		return null;
	}
	
	/**
	 * geo1 is the receiver; a null result shape gives null.
	 */
	public IGeometry symDifference(IGeometry geo1,IGeometry geo2){
		Shape shape1 = toShape(geo1);
		Shape shape2 = toShape(geo2);
		Shape shape = shape1.symDifference(shape2);
		if(shape != null)
			return toGeometry(shape);
		return null;
	}
}
