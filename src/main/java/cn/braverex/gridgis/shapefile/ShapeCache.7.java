package cn.braverex.gridgis.shapefile;

import android.database.sqlite.SQLiteDatabase;
import cn.braverex.gridgis.controls.App;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.IPolygon;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;
import cn.braverex.gridgis.util.Converter;
import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Geometries are written by encodeGeometry and read back by parseGeometry in the same
 * little-endian record layout. The conversion helpers reuse shared byte buffers, so one instance
 * must not encode on two threads at once.
 */
final class ShapeCache {
	private static ShapeCache instance;
	private static ShapeCache secondaryInstance;

	class LayerInfo {
		boolean dirty;
		FeatureClass featureClass;
		Vector features;
		FeatureQuadTree index;
		String tableName;
		String idxName;
		boolean dirty2;
		Vector nodes;
		IEnvelope extent;
		byte geometryType;
		byte dataType;
		String nameField;
		String name2Field;
		boolean loaded;
		String charset;
		String alias;
		String aliasB;
		String labelField;
		String labelColumn;
		String aliasE;
		String aliasF;
		String[] fieldNames;
		String comment;
		String prefix;
		boolean visible;

		LayerInfo() {
			features = new Vector();
			dirty = false;
			dirty2 = false;
			charset = "GBK";
		}
	}

	SQLiteDatabase database;
	Hashtable layers;

	private Vector batch = new Vector();

	private FeatureIndexHelper editLog = new FeatureIndexHelper();

	int linkId;
	private String currentTable;
	boolean autoRelink = true;

	private String dbPath;
	private boolean dirty;

	private byte[] buffer8 = new byte[8];
	private byte[] intBuffer = new byte[4];
	private byte[] shortBuffer = new byte[2];
	
	
	private boolean encrypted = false;

	/**
	 * Writes type, bounding box, part count, point count, part start offsets, then x/y pairs.
	 * Returns null for an unhandled geometry type or on any write error.
	 */
	byte[] encodeGeometry(IGeometry geom) {
		// Polygons are checked before any bytes are written, so the rings read below are the ones
		// after check().
		if (geom instanceof Polygon) {
			Polygon p = (Polygon) geom;
			p.check();
		} else if (geom instanceof MultiPolygon) {
			MultiPolygon p = (MultiPolygon) geom;
			p.check();
		}

		ByteArrayOutputStream bao = null;
		try {
			switch (geom.getGeometryType()) {
			case 1:
				// 20 bytes is exact: a 4-byte type and two 8-byte doubles.
				bao = new ByteArrayOutputStream(20);
				// Each converter returns a shared buffer that the next call overwrites, so it must
				// be written to bao before converting again.
				bao.write(intToLittleEndianBytes(1));
				IPoint point = (IPoint) geom;
				bao.write(doubleToLittleEndianBytes(point.getX()));
				bao.write(doubleToLittleEndianBytes(point.getY()));
				break;
			case 3:
				bao = new ByteArrayOutputStream();
				bao.write(intToLittleEndianBytes(3));
				ILineString ls = (ILineString) geom;
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMax()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMax()));
				// A single line is stored as one part starting at point 0.
				bao.write(intToLittleEndianBytes(1));
				bao.write(intToLittleEndianBytes(ls.getNumPoints()));
				bao.write(intToLittleEndianBytes(0));
				for (int i = 0; i < ls.getNumPoints(); i++) {
					bao.write(doubleToLittleEndianBytes(ls.getPoint(i).getX()));
					bao.write(doubleToLittleEndianBytes(ls.getPoint(i).getY()));
				}
				break;
			case 5:
				bao = new ByteArrayOutputStream();
				bao.write(intToLittleEndianBytes(5));
				IPolygon polygon = (IPolygon) geom;
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMax()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMax()));

				// Each ring is one part. Example: an exterior ring of 5 points and one hole of 4
				// gives 2 parts, 9 points and offsets 0, 5.
				bao.write(intToLittleEndianBytes(1 + polygon
						.getNumInteriorRing()));
				int tp = ((LinearRing) polygon.getExteriorRing()).getNumPoints();
				for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
					tp += ((LinearRing) polygon.getInteriorRing(i))
							.getNumPoints();
				}
				bao.write(intToLittleEndianBytes(tp));

				bao.write(intToLittleEndianBytes(0));
				int n = ((LinearRing) polygon.getExteriorRing()).getNumPoints();
				for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
					bao.write(intToLittleEndianBytes(n));
					n += ((LinearRing) polygon.getInteriorRing(i))
							.getNumPoints();
				}
				for (int i = 0; i < ((LinearRing) polygon.getExteriorRing())
						.getNumPoints(); i++) {
					bao.write(doubleToLittleEndianBytes(((LinearRing) polygon
							.getExteriorRing()).getPoint(i).getX()));
					bao.write(doubleToLittleEndianBytes(((LinearRing) polygon
							.getExteriorRing()).getPoint(i).getY()));
				}
				for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
					LinearRing ring = (LinearRing) polygon.getInteriorRing(i);
					for (int j = 0; j < ring.getNumPoints(); j++) {
						bao.write(doubleToLittleEndianBytes(ring.getPoint(j)
								.getX()));
						bao.write(doubleToLittleEndianBytes(ring.getPoint(j)
								.getY()));
					}
				}
				break;
			case 12:
				bao = new ByteArrayOutputStream();
				// A multi-line is stored under line type 3. It reads back as a LineString when it
				// has exactly one part.
				bao.write(intToLittleEndianBytes(3));

				MultiLineString mls = (MultiLineString) geom;
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMax()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMax()));

				bao.write(intToLittleEndianBytes(mls.getNumGeometries()));

				int nps = 0;
				for (int i = 0; i < mls.getNumGeometries(); i++) {
					nps += ((ILineString) mls.getGeometry(i)).getNumPoints();
				}
				bao.write(intToLittleEndianBytes(nps));

				int k = 0;
				for (int i = 0; i < mls.getNumGeometries(); i++) {
					bao.write(intToLittleEndianBytes(k));
					k += ((ILineString) mls.getGeometry(i)).getNumPoints();
				}

				for (int i = 0; i < mls.getNumGeometries(); i++) {
					ILineString ls1 = (ILineString) mls.getGeometry(i);
					for (int j = 0; j < ls1.getNumPoints(); j++) {
						bao.write(doubleToLittleEndianBytes(ls1.getPoint(j)
								.getX()));
						bao.write(doubleToLittleEndianBytes(ls1.getPoint(j)
								.getY()));
					}
				}

				break;
			case 10:
				bao = new ByteArrayOutputStream();
				// A multi-polygon is stored under polygon type 5. parseGeometry rebuilds the
				// grouping only from ring orientation, not from this record.
				bao.write(intToLittleEndianBytes(5));
				MultiPolygon mpolys = (MultiPolygon) geom;

				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMax()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMax()));

				// The part count covers every ring. Example: two polygons, one of them with a
				// hole, gives 3 parts.
				int polys = mpolys.getNumGeometries();
				for (int i = 0; i < mpolys.getNumGeometries(); i++) {
					polys += ((IPolygon) mpolys.getGeometry(i))
							.getNumInteriorRing();
				}

				bao.write(intToLittleEndianBytes(polys));

				int sizenpp = 0;

				for (int i = 0; i < mpolys.getNumGeometries(); i++) {
					IPolygon pi = (IPolygon) mpolys.getGeometry(i);
					sizenpp += ((LinearRing) pi.getExteriorRing()).getNumPoints();
					for (int j = 0; j < pi.getNumInteriorRing(); j++) {
						sizenpp += ((LinearRing) pi.getInteriorRing(j)).getNumPoints();
					}

				}
				bao.write(intToLittleEndianBytes(sizenpp));

				int ip = 0;
				// Offsets follow the order the points are written below: each polygon's exterior
				// ring, then its holes.
				for (int i = 0; i < mpolys.getNumGeometries(); i++) {
					bao.write(intToLittleEndianBytes(ip));
					IPolygon pi = (IPolygon) mpolys.getGeometry(i);
					ip += ((LinearRing) pi.getExteriorRing()).getNumPoints();
					for (int j = 0; j < pi.getNumInteriorRing(); j++) {
						bao.write(intToLittleEndianBytes(ip));
						ip += ((LinearRing) pi.getInteriorRing(j))
								.getNumPoints();
					}
				}

				for (int i = 0; i < mpolys.getNumGeometries(); i++) {
					IPolygon pi = (IPolygon) mpolys.getGeometry(i);
					LinearRing ext = (LinearRing) pi.getExteriorRing();
					for (int j = 0; j < ext.getNumPoints(); j++) {
						bao.write(doubleToLittleEndianBytes(ext.getPoint(j)
								.getX()));
						bao.write(doubleToLittleEndianBytes(ext.getPoint(j)
								.getY()));
					}
					for (int j = 0; j < pi.getNumInteriorRing(); j++) {
						LinearRing inte = (LinearRing) pi.getInteriorRing(j);
						for (int k1 = 0; k1 < inte.getNumPoints(); k1++) {
							bao.write(doubleToLittleEndianBytes(inte
									.getPoint(k1).getX()));
							bao.write(doubleToLittleEndianBytes(inte
									.getPoint(k1).getY()));
						}
					}
				}

				break;
			case 8:
				MultiPoint mp = (MultiPoint) geom;
				// 40 header bytes are the type, the box and the count, plus 16 bytes per point.
				// Example: 3 points need 88 bytes.
				bao = new ByteArrayOutputStream(40 + mp.getNumGeometries() * 16);
				bao.write(intToLittleEndianBytes(8));

				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMin()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getXMax()));
				bao.write(doubleToLittleEndianBytes(geom.getEnvelope()
						.getYMax()));

				bao.write(intToLittleEndianBytes(mp.getNumGeometries()));
				for (int i = 0; i < mp.getNumGeometries(); i++) {
					IPoint p = (IPoint) mp.getGeometry(i);
					bao.write(doubleToLittleEndianBytes(p.getX()));
					bao.write(doubleToLittleEndianBytes(p.getY()));
				}
			}

			if (bao == null) {
				return null;
			}
			byte[] buf = bao.toByteArray();
			return buf;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Reads a little-endian geometry record: type, bounding box, part offsets, then the points.
	static IGeometry parseGeometry(byte[] data, int offset) {
		int type = Converter.bytesToIntLittleEndian(data, offset);
		offset += 4;
		switch (type) {
		case 8:
			Envelope env = new Envelope();
			env.setXMin(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setYMin(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setXMax(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setYMax(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			int count = Converter.bytesToIntLittleEndian(data, offset);
			offset += 4;

			// A point record with a count of 0 or 1 comes back as a single Point, so a one-point
			// MultiPoint does not round-trip as MultiPoint.
			if (count <= 1) {
				Point p = new Point();
				p.setX(Converter.bytesToDoubleLittleEndian(data, offset));
				offset += 8;
				p.setY(Converter.bytesToDoubleLittleEndian(data, offset));
				return p;
			}
			if (!fits(data, offset, count, 16)) {
				return null;
			}
			MultiPoint mp = new MultiPoint(count, env);
			for (int i = 0; i < count; i++) {
				Point p = new Point();
				p.setX(Converter.bytesToDoubleLittleEndian(data, offset));
				offset += 8;
				p.setY(Converter.bytesToDoubleLittleEndian(data, offset));
				offset += 8;
				mp.setGeometry(i, p);
			}
			return mp;
		case 5:
			env = new Envelope();
			env.setXMin(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setYMin(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setXMax(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setYMax(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;

			count = Converter.bytesToIntLittleEndian(data, offset);
			offset += 4;

			int total = Converter.bytesToIntLittleEndian(data, offset);
			offset += 4;

			// A polygon needs at least one ring. The line case below accepts zero parts.
			if (count < 1 || !fits(data, offset, count, 4)) {
				return null;
			}
			int[] br = new int[count + 1];
			for (int k = 0; k < count; k++) {
				br[k] = Converter.bytesToIntLittleEndian(data, offset);
				offset += 4;
			}
			// br holds the part starts with total as a sentinel, so part j covers br[j] up to br[j
			// + 1].
			br[count] = total;
			if (!partsValid(br) || !fits(data, offset, total - br[0], 16)) {
				return null;
			}

			LinearRing[] rings = new LinearRing[count];

			for (int j = 0; j < count; j++) {
				LinearRing ring = new LinearRing(br[j + 1] - br[j], env);
				int ip = 0;
				for (int i = br[j]; i < br[j + 1]; i++) {
					Point p = new Point();
					p.setX(Converter.bytesToDoubleLittleEndian(data, offset));
					offset += 8;
					p.setY(Converter.bytesToDoubleLittleEndian(data, offset));
					offset += 8;
					ring.setPoint(ip++, p);
				}
				rings[j] = ring;
			}
			// The first ring is always an outer ring. A later ring that is not CCW starts a new
			// polygon, and a CCW ring is a hole of the polygon before it. Example: outer, hole,
			// outer gives ringcount 2 and holecount {1, 0}.
			boolean[] bs = new boolean[count];
			int[] holecount = new int[count];
			int ringcount = 1;
			if (count > 1) {
				for (int i = 1; i < count; i++) {
					bs[i] = rings[i].isCCW();
					if (!bs[i]) {
						ringcount++;
					} else {
						if (ringcount > 0) {
							holecount[ringcount - 1]++;
						}
					}
				}
			} else {
				ringcount = 1;
			}
			if (ringcount == 1) {// simple polygon
				Polygon polygon;
				if (count > 1) {
					polygon = new Polygon(rings[0], count - 1);
					for (int i = 1; i < count; i++) {
						polygon.setInteriorRing(i - 1, rings[i]);
					}
					return polygon;
				}
				polygon = new Polygon(rings[0]);
				return polygon;
			} else {
				MultiPolygon multiPolygon = new MultiPolygon(ringcount, env);
				Polygon polygon = new Polygon(rings[0], holecount[0]);
				int gi = 0;
				int ri = 0;
				for (int i = 1; i < count; i++) {
					if (!bs[i]) {
						multiPolygon.setGeometry(gi, polygon);
						gi++;
						polygon = new Polygon(rings[i], holecount[gi]);
						ri = 0;
					} else {
						polygon.setInteriorRing(ri, rings[i]);
						ri++;
					}
				}
				multiPolygon.setGeometry(gi, polygon);
				return multiPolygon;
			}
		case 3:
			env = new Envelope();
			env.setXMin(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setYMin(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setXMax(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			env.setYMax(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;

			count = Converter.bytesToIntLittleEndian(data, offset);
			offset += 4;

			total = Converter.bytesToIntLittleEndian(data, offset);
			offset += 4;

			if (!fits(data, offset, count, 4)) {
				return null;
			}
			br = new int[count + 1];
			for (int k = 0; k < count; k++) {
				br[k] = Converter.bytesToIntLittleEndian(data, offset);
				offset += 4;
			}
			br[count] = total;
			if (!partsValid(br) || !fits(data, offset, total - br[0], 16)) {
				return null;
			}

			MultiLineString mls = new MultiLineString(count, env);

			for (int j = 0; j < count; j++) {
				LineString lineString = new LineString(br[j + 1] - br[j], env);
				int ip = 0;
				for (int i = br[j]; i < br[j + 1]; i++) {
					Point p = new Point();
					p.setX(Converter.bytesToDoubleLittleEndian(data, offset));
					offset += 8;
					p.setY(Converter.bytesToDoubleLittleEndian(data, offset));
					offset += 8;
					lineString.setPoint(ip++, p);
				}
				mls.setGeometry(j, lineString);
			}
			// A single part comes back as a plain LineString.
			if (mls.getNumGeometries() == 1) {
				return mls.getGeometry(0);
			} else {
				return mls;
			}
		case 1:
			Point point = new Point();
			point.setX(Converter.bytesToDoubleLittleEndian(data, offset));
			offset += 8;
			point.setY(Converter.bytesToDoubleLittleEndian(data, offset));
			return point;
		}
		return null;
	}

	/**
	 * Dividing instead of multiplying count * size keeps a huge count from overflowing int. offset
	 * <= data.length keeps the subtraction non-negative.
	 */
	private static boolean fits(byte[] data, int offset, int count, int size) {
		return count >= 0 && offset >= 0 && offset <= data.length
				&& count <= (data.length - offset) / size;
	}

	/**
	 * Requires a non-negative first start and non-decreasing starts up to the total sentinel, so
	 * no part has a negative length.
	 */
	private static boolean partsValid(int[] br) {
		if (br[0] < 0) {
			return false;
		}
		for (int i = 1; i < br.length; i++) {
			if (br[i] < br[i - 1]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Least significant byte first. Example: 1 becomes 01 00 00 00.
	 */
	private final byte[] intToLittleEndianBytes(int n) {
		for (int i = 3; i >= 0; i--) {
			intBuffer[3 - i] = (byte) (n >> 24 - (i << 3));
		}
		return intBuffer;
	}

	/**
	 * Index 0 gets shift 0, so the low byte comes first. Example: 0x0102 becomes 02 01.
	 */
	private final byte[] shortToBigEndianBytes(short n) {
		for (int i = 1; i >= 0; i--) {
			shortBuffer[1 - i] = (byte) (n >>> 8 - (i << 3));
		}
		return shortBuffer;
	}

	/**
	 * Most significant byte first. Example: 1 becomes 00 00 00 01.
	 */
	private final byte[] intToBigEndianBytes(int n) {
		for (int i = 0; i < 4; i++) {
			intBuffer[i] = (byte) (n >> 24 - (i << 3));
		}
		return intBuffer;
	}

	/**
	 * Least significant byte of the IEEE bit pattern first. An arithmetic shift is enough because
	 * only the low byte is taken on each of the 8 steps.
	 */
	private final byte[] doubleToLittleEndianBytes(double n) {
		long n1 = Double.doubleToLongBits(n);
		for (int i = 0; i < 8; i++) {
			buffer8[i] = new Long(n1).byteValue();
			n1 >>= 8;
		}
		return buffer8;
	}

	final class IndexedLayerInfo extends LayerInfo {
		Vector rows;
		int rowCount;
		int fieldCount;
		int currentIndex;
		FieldSchema header;
		String dbfPath;
		Hashtable cache;
		long timestamp;
		boolean enabled;

		IndexedLayerInfo() {
			enabled = true;
			currentIndex = -1;
			cache = new Hashtable();
		}
	}

	SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Does nothing when App holds no password. Relinking, when enabled, happens before en is
	 * called.
	 */
	void applyPassword() {
		if (!encrypted) {
			String psw = App.getInstance().getPassword();
			if (psw != null) {
				if (autoRelink)
					ShapeDatabase.relink(linkId);
				ShapeDatabase.en(psw, dbPath);
			}
		}
	}

	IFeatureClass getFeatureClass(String name) {
		LayerInfo li = (LayerInfo) layers.get(name);
		if (li != null) {
			return li.featureClass;
		} else {
			return null;
		}
	}

	/**
	 * Returns the layer's nameField, or null for an unknown layer name.
	 */
	String getAlias(String layerName) {
		LayerInfo li = (LayerInfo) layers.get(layerName);
		if (li != null) {
			return li.nameField;
		} else {
			return null;
		}
	}

	/**
	 * Returns the layer's name2Field, or null for an unknown layer name.
	 */
	String getPath2(String layerName) {
		LayerInfo li = (LayerInfo) layers.get(layerName);
		if (li != null) {
			return li.name2Field;
		} else {
			return null;
		}
	}

	IEnvelope getEnvelope2(String layerName) {
		LayerInfo li = (LayerInfo) layers.get(layerName);
		if (li != null) {
			return li.extent;
		} else {
			return null;
		}
	}

	/**
	 * Allocates a new array on each call, unlike the shared-buffer converters, and uses the same
	 * low-byte-first order as shortToBigEndianBytes.
	 */
	private static byte[] shortToBytesWithFlag(short n, boolean size64) {
		byte[] buffer = new byte[2];
		for (int i = 1; i >= 0; i--) {
			buffer[1 - i] = (byte) (n >>> 8 - (i << 3));
		}
		return buffer;
	}

	final class RecordBounds {
		double[] bounds;
		int id;

		RecordBounds() {
			bounds = new double[4];
		}
	}

	final class IntPair {
		int end;
		int first;

		IntPair(int start, int end) {
			first = start;
			this.end = end;
		}
	}
}
