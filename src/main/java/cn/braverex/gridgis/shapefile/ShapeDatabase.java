/*
 * Connects Java shapefile handling to native code: the native methods do the file work, and the
 * public static create… methods turn the arrays they are handed into Feature and geometry objects.
 * Each loader (loadNodes, loadFixedIndexes, loadFixedIndexesInBounds, loadFixedNodesFromList,
 * restoreIndexes, restoreIndexesWithBounds) stores its target collection in a static field, makes
 * one native call, then clears the field. The matching create… method therefore has somewhere to
 * put its result only while that native call is running. Geometries are built either as Native*
 * objects around a long handle or by createGeometry, which rebuilds them from part offsets and an
 * interleaved x,y array. The restore pair rebuilds each layer's quadtree in a node table and
 * records the layer's data file path and handle.
 */
package cn.braverex.gridgis.shapefile;

import android.database.sqlite.SQLiteDatabase;

import cn.braverex.gridgis.display.NewDisplayTransformation;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geometry.Envelope;
import cn.braverex.gridgis.geometry.Geometry;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class ShapeDatabase {
	/**
	 * Lookup of quadtree nodes by node id, filled by createFixedIndex; it is allocated at the
	 * start of each restore and set back to null when the restore ends.
	 */
	private static SimpleQuadTreeNode[] nodeTable = null;
	/**
	 * Target layers for createFixedIndexUseWrap and createFixedIndex, set only while
	 * restoreIndexes or restoreIndexesWithBounds runs; basePath below has the same lifetime.
	 */
	private static Vector<ShapeCache.IndexedLayerInfo> layerEntries = null;
	private static String basePath = null;
	/**
	 * Target nodes of createFeatureToNodeUseWrap(2). It is non-null only during loadNodes' native
	 * call, so those callbacks fail with a NullPointerException if invoked at any other time.
	 */
	private static Vector<QuadTreeNode> nodeGroups = null;
	/**
	 * Target of createFeatureToFixedNode, set only for the duration of loadFixedNodesFromList.
	 */
	private static Vector<SimpleQuadTreeNode> fixedNodeList = null;
	/**
	 * Per-layer feature lists for the createFeatureToFixedNode… callbacks, indexed by their
	 * nodeIndex argument; set only during loadFixedIndexes or loadFixedIndexesInBounds.
	 */
	private static Vector<Vector<Feature>> layerGroups = null;
	/**
	 * These split flags are written only by loadFixedIndexes and are never reset, so a later
	 * loadFixedIndexesInBounds call splits names by whatever flags were set last.
	 */
	private static boolean splitAtDollar = false;
	private static boolean splitAtCaret = false;
	private static boolean splitAtAt = false;

	public static native boolean check(String shpFilePath, String shxFilePath);
	public static native boolean has(String password);
	public static native void en(String password, String shpFilePath);
	public static native boolean de(String password, String shpFilePath);

	static native void releaseLineString(long obj);
	static native void releaseLinearRing(long obj);
	static native void releasePolygon(long obj);
	static native void releaseIndex(long timestamp);
	static native void releaseIndex2(long timestamp);

	static native double[] getLineStringEndPoint(long ob, int dimension);
	static native double[] getLineStringEnvelope(long ob, int dimension);
	static native double[] getLineStringStartPoint(long ob, int dimension);
	static native int getLineStringNumPoints(long ob, int dimension);
	static native double[] getLineStringPoint(long ob, int i, int dimension);
	static native double[] getLineStringPoints(long ob, int dimension);
	static native float[] getLineStringScreenPoints(long ob, int dimension, float[] p);
	static native float[] getLineStringScreenPointsWithRotate(long ob, int dimension, float[] p);
	/**
	 * Both wrappers pass the shared NewDisplayTransformation.screen array to the native call, so
	 * every caller works with that one array.
	 */
	static final float[] getLineStringScreenPointsDefault(long ob, int dimension) {
		return getLineStringScreenPoints(ob, dimension, NewDisplayTransformation.screen);
	}
	static final float[] getLineStringScreenPointsRotated(long ob, int dimension) {
		return getLineStringScreenPointsWithRotate(ob, dimension, NewDisplayTransformation.screen);
	}

	static native long getPolygonExtRing(long ob, int dimension);
	static native int getPolygonNumIntRing(long ob, int dimension);
	static native long getPolygonIntRing(long ob, int dimension, int i);

	static native int[] quadIndexQueryUseWrap(long timestamp, double rotatedXmin, double rotatedYmin, double rotatedXmax, double rotatedYmax, boolean isRotated, boolean isContain, boolean includeRing);
	static native int[] quadIndexQueryUseWrap2(long timestamp, double rotatedXmin, double rotatedYmin, double rotatedXmax, double rotatedYmax, boolean isRotated, boolean isContain, boolean includeRing, double fixedXmin, double fixedYmin, double fixedXmax, double fixedYmax);
	static native void loadFixedNodesUseWrap(String shapeFileName, int[] indices);
	static native void loadFixedNodesUseWrap2(String shapeFileName, int[] indices, double xmin, double ymin, double xmax, double ymax);
	static native void init(int level, String omCache);
	static native void relink(int numNodes);
	static native void close(int numNodes);
	static native void loadNodesUseWrap(int level, String shpFileName, String shxFileName, String createFeatureFuncName, String enterNodeFuncName, String exitNodeFuncName, int[] indices);
	static native int getUsedMemory(int minNodeSize);
	static native Object getLayerParams(SQLiteDatabase sqdb);
	static native Object getLayerFields(SQLiteDatabase sqdb);
	static native IGeometry bytesToGeometry0(byte[] data);

	private static native void loadFixedNodes(String shapeFileName, int[] indices);

	/**
	 * Packs the index lists of all nodes into one flat array for the native loader, prefixing each
	 * node's list with its length. An empty or null vector returns before any native call, and
	 * nodeGroups is left untouched.
	 */
	static void loadNodes(int level, String shpFileName, String shxFileName, String createFeatureFuncName, String enterNodeFuncName, String exitNodeFuncName, Vector<QuadTreeNode> nodes) {
		if (nodes == null || nodes.size() == 0)
			return;

		nodeGroups = nodes;
		int sum = 0;
		int numNodes = nodes.size();
		// The extra 1 per node reserves the length slot. For example, nodes with indices {4,7} and
		// {9} give sum 3 + 2 = 5 and the packed array {2,4,7,1,9}.
		for (int i = 0; i < numNodes; i++)
			sum += nodes.elementAt(i).getIndices().length + 1;
		int[] indices = new int[sum];
		int off = 0;
		for (int i = 0; i < numNodes; i++) {
			int[] v_indices = nodes.elementAt(i).getIndices();
			indices[off ++] = v_indices.length;
			System.arraycopy(v_indices, 0, indices, off, v_indices.length);
			off += v_indices.length;
		}
		loadNodesUseWrap(level, shpFileName, shxFileName, createFeatureFuncName, enterNodeFuncName, exitNodeFuncName, indices);
		// Clearing here means a feature callback arriving after the load has no target node.
		nodeGroups = null;
	}

	/**
	 * Callback for loadNodes: wraps the native handle obj in a Native* geometry, then appends a
	 * Feature to the node at nodeIndex in nodeGroups. It always returns null; its result is the
	 * appended feature.
	 */
	public static IGeometry createFeatureToNodeUseWrap(int nodeIndex, int oid, long obj, byte[] name, byte[] attr, byte[] attr2, byte[] attr3, int shapeType, double[] envelope, int numParts, int[] parts, int numPoints, double[] points) {
		Geometry geom = null;

		// Only types 3 and 5 build a geometry. Any other type leaves geom null, and the feature is
		// still appended with it.
		switch (shapeType) {
		case 3:	// polyline
			// One part gives a single line or polygon with part index 0. More than one gives the
			// multi form sized by numParts; all of them share the same handle and envelope.
			if (numParts > 1)
				geom = new NativeMultiLineString(obj, numParts, new Envelope(envelope[0], envelope[2], envelope[1], envelope[3]));
			else
				geom = new NativeLineString(obj, 0, new Envelope(envelope[0], envelope[2], envelope[1], envelope[3]));
			break;
		case 5:	// polygon
			if (numParts > 1)
				geom = new NativeMultiPolygon(obj, numParts, new Envelope(envelope[0], envelope[2], envelope[1], envelope[3]));
			else 
				geom = new NativePolygon(obj, 0, new Envelope(envelope[0], envelope[2], envelope[1], envelope[3]));
			break;
		}
		// The nesting picks a Feature constructor according to which arrays are present. attr is
		// looked at only when name is present, and attr3 only when attr2 is. When name and attr2
		// are both null, attr and attr3 are ignored and the plain five-argument constructor is
		// used.
		if (name == null) {
			if (attr2 == null) {
				nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, null, oid, 0, 0));
			} else {
				if (attr3 == null) {
					// Each present array is decoded as UTF-8. If decoding threw, the feature would
					// not be appended at all.
					try {
						String attrString2 = new String(attr2, 0, attr2.length, "utf-8");
						nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, null, null, attrString2, oid));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					try {
						String attrString2 = new String(attr2, 0, attr2.length, "utf-8");
						String attrString3 = new String(attr3, 0, attr3.length, "utf-8");
						nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, null, null, attrString2, attrString3, oid));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if (attr == null) {
				if (attr2 == null) {
					try {
						String nameString = new String(name, 0, name.length, "utf-8");
						nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, nameString, oid, 0, 0));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					if (attr3 == null) {
						try {
							String nameString = new String(name, 0, name.length, "utf-8");
							String attrString2 = new String(attr2, 0, attr2.length, "utf-8");
							nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, nameString, null, attrString2, oid));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						try {
							String nameString = new String(name, 0, name.length, "utf-8");
							String attrString2 = new String(attr2, 0, attr2.length, "utf-8");
							String attrString3 = new String(attr3, 0, attr3.length, "utf-8");
							nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, nameString, null, attrString2, attrString3, oid));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				if (attr2 == null) {
					try {
						String nameString = new String(name, 0, name.length, "utf-8");
						String attrString = new String(attr, 0, attr.length, "utf-8");
						nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, nameString, attrString, oid));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					if (attr3 == null) {
						try {
							String nameString = new String(name, 0, name.length, "utf-8");
							String attrString = new String(attr, 0, attr.length, "utf-8");
							String attrString2 = new String(attr2, 0, attr2.length, "utf-8");
							nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, nameString, attrString, attrString2, oid));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						try {
							String nameString = new String(name, 0, name.length, "utf-8");
							String attrString = new String(attr, 0, attr.length, "utf-8");
							String attrString2 = new String(attr2, 0, attr2.length, "utf-8");
							String attrString3 = new String(attr3, 0, attr3.length, "utf-8");
							nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, nameString, attrString, attrString2, attrString3, oid));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		// The null return is the same in every path; callers get the outcome from the node's
		// items, not from this value.
		return null;
	}

	/**
	 * Same as createFeatureToNodeUseWrap, except that the geometry is rebuilt in Java from the
	 * coordinate arrays by createGeometry instead of wrapping a native handle.
	 */
	public static IGeometry createFeatureToNodeUseWrap2(int nodeIndex, int oid, byte[] name, byte[] attr, byte[] attr2, byte[] attr3, int shapeType, double[] envelope, int numParts, int[] parts, int numPoints, double[] points) {
		IGeometry geom = null;

		geom = createGeometry(shapeType, envelope, numParts, parts, numPoints, points);

		// The same branch structure as the handle version: attr counts only with name, attr3 only
		// with attr2.
		if (name == null) {
			if (attr2 == null) {
				nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, null, oid, 0, 0));
			} else {
				if (attr3 == null) {
					try {
						String attrString2 = new String(attr2, 0, attr2.length, "utf-8");
						nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, null, null, attrString2, oid));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					try {
						String attrString2 = new String(attr2, 0, attr2.length, "utf-8");
						String attrString3 = new String(attr3, 0, attr3.length, "utf-8");
						nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, null, null, attrString2, attrString3, oid));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			if (attr == null) {
				if (attr2 == null) {
					try {
						String nameString = new String(name, 0, name.length, "utf-8");
						nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, nameString, oid, 0, 0));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					if (attr3 == null) {
						try {
							String nameString = new String(name, 0, name.length, "utf-8");
							String attrString2 = new String(attr2, 0, attr2.length, "utf-8");
							nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, nameString, null, attrString2, oid));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						try {
							String nameString = new String(name, 0, name.length, "utf-8");
							String attrString2 = new String(attr2, 0, attr2.length, "utf-8");
							String attrString3 = new String(attr3, 0, attr3.length, "utf-8");
							nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, nameString, null, attrString2, attrString3, oid));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				if (attr2 == null) {
					try {
						String nameString = new String(name, 0, name.length, "utf-8");
						String attrString = new String(attr, 0, attr.length, "utf-8");
						nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, nameString, attrString, oid));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				} else {
					if (attr3 == null) {
						try {
							String nameString = new String(name, 0, name.length, "utf-8");
							String attrString = new String(attr, 0, attr.length, "utf-8");
							String attrString2 = new String(attr2, 0, attr2.length, "utf-8");
							nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, nameString, attrString, attrString2, oid));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						try {
							String nameString = new String(name, 0, name.length, "utf-8");
							String attrString = new String(attr, 0, attr.length, "utf-8");
							String attrString2 = new String(attr2, 0, attr2.length, "utf-8");
							String attrString3 = new String(attr3, 0, attr3.length, "utf-8");
							nodeGroups.get(nodeIndex).items.addElement(new Feature(geom, nameString, attrString, attrString2, attrString3, oid));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Loads features clipped to the given box into layers, one inner vector per layer index. Names
	 * are split by the flags left from the last loadFixedIndexes call.
	 */
	static void loadFixedIndexesInBounds(String shapeFileName, Vector<Vector<Feature>> layers, final int[] rowCount, final double xmin, final double ymin, final double xmax, final double ymax) {
		layerGroups = layers;
		loadFixedNodesUseWrap2(shapeFileName, rowCount, xmin, ymin, xmax, ymax);
		layerGroups = null;
	}

	/**
	 * Stores the name-splitting flags used by the createFeatureToFixedNode… callbacks, then
	 * unboxes ftCount into an int array for the native loader.
	 */
	static void loadFixedIndexes(String shapeFileName, Vector<Vector<Feature>> layers, final Vector<Integer> ftCount, boolean splitAtDollar, boolean splitAtCaret, boolean splitAtAt) {
		ShapeDatabase.splitAtDollar = splitAtDollar;
		ShapeDatabase.splitAtCaret = splitAtCaret;
		ShapeDatabase.splitAtAt = splitAtAt;

		layerGroups = layers;
		int[] indexData = null;
		// A null ftCount is passed on as a null array rather than an empty one.
		if (ftCount != null) {
			int numNodes = ftCount.size();
			indexData = new int[numNodes];
			for (int i = 0; i < numNodes; i++)
				indexData[i] = ftCount.get(i);
		}
		loadFixedNodesUseWrap(shapeFileName, indexData);
		layerGroups = null;
	}

	/**
	 * Sends each node's level and count as a pair, so the array length is twice the node count.
	 * Features then come back through createFeatureToFixedNode into fixedNodeList.
	 */
	static void loadFixedNodesFromList(String shapeFileName, Vector<SimpleQuadTreeNode> nodes) {
		fixedNodeList = nodes;

		// For example, nodes (level 2, count 10) and (level 3, count 4) give {2,10,3,4}.
		int[] indices = new int[nodes.size() << 1];
		int count = nodes.size();
		for (int i = 0; i < count; i++) {
			indices[i << 1] = nodes.get(i).level;
			indices[(i << 1) + 1] = nodes.get(i).count;
		}

		loadFixedNodes(shapeFileName, indices);
		fixedNodeList = null;
	}

	/**
	 * Callback for loadFixedIndexes: wraps the native handle as a Native* geometry and splits the
	 * decoded name into up to four strings according to the static split flags, then appends a
	 * Feature to layerGroups at nodeIndex. It always returns null.
	 */
	public static IGeometry createFeatureToFixedNodeUseWrap(int nodeIndex, int oid, long obj, byte[] name, int shapeType, double[] envelope, int numParts, int[] parts, int numPoints, double[] points) {
		Geometry geom = null;

		switch (shapeType) {
		case 3:	// polyline
			if (numParts > 1)
				geom = new NativeMultiLineString(obj, numParts, new Envelope(envelope[0], envelope[2], envelope[1], envelope[3]));
			else
				geom = new NativeLineString(obj, 0, new Envelope(envelope[0], envelope[2], envelope[1], envelope[3]));
			break;
		case 5:	// polygon
			if (numParts > 1)
				geom = new NativeMultiPolygon(obj, numParts, new Envelope(envelope[0], envelope[2], envelope[1], envelope[3]));
			else
				geom = new NativePolygon(obj, 0, new Envelope(envelope[0], envelope[2], envelope[1], envelope[3]));
			break;
		}
		String nameString = null;
		String lblString = null;
		String angleString = null;
		String attrString = null;
		// With no name, the split flags do not matter and the short constructor is used.
		if (name == null) {
			layerGroups.get(nodeIndex).addElement(new Feature(geom, null, oid, 0, 0));
		} else {
			try {
				nameString = new String(name, 0, name.length, "utf-8");
				
				// The caret split takes place before the dollar split, so a '$' can only be found
				// in the part left before the '^'.
				if (splitAtCaret) {
					// Caret only: the text after the last '^' goes to angleString. For example,
					// "Road^45" becomes name "Road" and angleString "45".
					if (!splitAtAt) {
						int pos;
						if ((pos = nameString.lastIndexOf("^")) != -1) {
							angleString = nameString.substring(pos + 1, nameString.length());
							nameString = nameString.substring(0, pos);						
						}
					} else {
						int pos, pos2;
						// With '@' as well, both marks must be present and the last '^' must come
						// before the last '@', or nothing is split. "Road^45@x" gives name "Road",
						// angleString "45" and attrString "x".
						if ((pos = nameString.lastIndexOf("^")) != -1 
							&& (pos2 = nameString.lastIndexOf("@")) != -1 && pos < pos2) {
							angleString = nameString.substring(pos + 1, pos2);
							attrString = nameString.substring(pos2 + 1, nameString.length());
							nameString = nameString.substring(0, pos);
						}
					}
				}
				
				// Uses the first '$', so "A$B$C" gives name "A" and lblString "B$C"; "A$B^30" with
				// both flags gives angleString "30", name "A" and lblString "B".
				if (splitAtDollar) {
					int pos = nameString.indexOf("$");
					if (pos != -1) {
						lblString = nameString.substring(pos + 1, nameString.length());
						nameString = nameString.substring(0, pos);
					}
				}
				layerGroups.get(nodeIndex).addElement(new Feature(geom, nameString, lblString, angleString, attrString, oid));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same name splitting as createFeatureToFixedNodeUseWrap, but the geometry is built in Java by
	 * createGeometry instead of from a native handle.
	 */
	public static IGeometry createFeatureToFixedNodeUseWrap2(int nodeIndex, int oid, byte[] name, int shapeType, double[] envelope, int numParts, int[] parts, int numPoints, double[] points) {
		IGeometry geom = null;

		geom = createGeometry(shapeType, envelope, numParts, parts, numPoints, points);
		String nameString = null;
		String lblString = null;
		String angleString = null;
		String attrString = null;
		if (name == null) {
			layerGroups.get(nodeIndex).addElement(new Feature(geom, null, oid, 0, 0));
		} else {
			try {
				nameString = new String(name, 0, name.length, "utf-8");
				if (splitAtCaret) {
					if (!splitAtAt) {
						int pos;
						if ((pos = nameString.lastIndexOf("^")) != -1) {
							angleString = nameString.substring(pos + 1, nameString.length());
							nameString = nameString.substring(0, pos);						
						}
					} else {
						int pos, pos2;
						if ((pos = nameString.lastIndexOf("^")) != -1 
							&& (pos2 = nameString.lastIndexOf("@")) != -1 && pos < pos2) {
							angleString = nameString.substring(pos + 1, pos2);
							attrString = nameString.substring(pos2 + 1, nameString.length());
							nameString = nameString.substring(0, pos);
						}
					}
				}
				
				if (splitAtDollar) {
					int pos = nameString.indexOf("$");
					if (pos != -1) {
						lblString = nameString.substring(pos + 1, nameString.length());
						nameString = nameString.substring(0, pos);
					}
				}
				layerGroups.get(nodeIndex).addElement(new Feature(geom, nameString, lblString, angleString, attrString, oid));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Callback for loadFixedNodesFromList: no name splitting is done, and the feature goes into
	 * the items of the fixedNodeList entry at nodeIndex.
	 */
	public static IGeometry createFeatureToFixedNode(int nodeIndex, int oid, byte[] name, int shapeType, double[] envelope, int numParts, int[] parts, int numPoints, double[] points) {
		IGeometry geom = null;

		geom = createGeometry(shapeType, envelope, numParts, parts, numPoints, points);
		String nameString = null;
		// If decoding fails, nameString stays null and the feature is still added, unlike the
		// other callbacks, which skip it.
		if (name != null) {
			try {
				nameString = new String(name, 0, name.length, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		fixedNodeList.get(nodeIndex).items.addElement(new Feature(geom, nameString, oid, 0, 0));
		return null;
	}

	/**
	 * Builds a Java geometry from the layout the callbacks receive: parts holds the starting point
	 * index of each part, and points holds x,y pairs back to back. A shape type outside 1, 3, 5
	 * and 8 returns null.
	 */
	public static IGeometry createGeometry(int shapeType, double[] envelope, int numParts, int[] parts, int numPoints, double[] points) {
		IGeometry geom = null;

		switch (shapeType) {
		case 1:	// point
			// Type 1 reads only the first coordinate pair.
			geom = new Point(points[0], points[1]);
			break;
		case 3:	// polyline
			{
				LineString linestring = null;
				MultiLineString multilinestring = null;
				Envelope envelopeObj = new Envelope(envelope[0], envelope[2], envelope[1], envelope[3]);
				// Adding numPoints as a final entry lets part i's point count be numPoint[i+1] -
				// numPoint[i], including for the last part.
				int[] numPoint = new int[numParts + 1];
				for (int i = 0; i < numParts; i++)
					numPoint[i] = parts[i];
				numPoint[numParts] = numPoints;
				if (numParts > 1)
					multilinestring = new MultiLineString(numParts, envelopeObj);
				for (int i = 0; i < numParts; i++) {
					// Offsets and lengths are doubled because each point takes two doubles. With
					// parts {0,3} and numPoints 5, part 0 starts at 0 with length 6 and part 1
					// starts at 6 with length 4.
					linestring = new LineString(points, numPoint[i]<<1, (numPoint[i + 1] - numPoint[i])<<1, envelopeObj);
					if (numParts > 1) {
						multilinestring.setGeometry(i, linestring);
					}
				}
				// A single part returns a plain LineString. With zero parts no line is built and
				// geom stays null.
				if (multilinestring == null) {
					geom = linestring;
				} else {
					geom = multilinestring;
				}
			}
			break;
		case 5:	// polygon
			{
				// numRings counts output polygons and starts at 1 because ring 0 always opens the
				// first one; its orientation is never tested.
				int numRings = 1;
				Envelope envelopeObj = new Envelope(envelope[0], envelope[2], envelope[1], envelope[3]);
				int[] numPoint = new int[numParts + 1];
				for (int i = 0; i < numParts; i++)
					numPoint[i] = parts[i];
				numPoint[numParts] = numPoints;
				LinearRing[] ring = new LinearRing[numParts];
				for (int i = 0; i < numParts; i++)
					ring[i] = new LinearRing(points, numPoint[i]<<1, (numPoint[i + 1] - numPoint[i])<<1, envelopeObj);
				int[] numRing = new int[numParts];
				boolean[] flag = new boolean[numParts];
				// clockwise rings start a new polygon, counter-clockwise ones are holes of the current one
				if (numParts > 1) {
					// Example with rings CW, CCW, CW, CCW, CCW: ring 1 makes numRing[0] = 1, ring
					// 2 opens polygon 2, and rings 3 and 4 make numRing[1] = 2, ending with
					// numRings = 2.
					for (int i = 1; i < numParts; i++) {
						flag[i] = ring[i].isCCW();
						if (!flag[i])
							numRing[numRings ++] = 0;
						else if (numRings > 0)
							numRing[numRings - 1] ++;
					}
				}
				// Only when no ring after the first is clockwise; all the other rings then become
				// holes of ring 0.
				if (numRings == 1) {
					Polygon poly = null;
					if (numParts > 1) {
						poly = new Polygon(ring[0], numParts - 1);
						for (int i = 1; i < numParts; i++) {
							poly.setInteriorRing(i - 1, ring[i]);
						}
					} else
						poly = new Polygon(ring[0]);
					geom = poly;
				} else {
					// numRing[k] was filled in the counting pass, so each Polygon is created with
					// room for exactly the holes assigned to it.
					MultiPolygon polygon = new MultiPolygon(numRings, envelopeObj);

					Polygon poly = new Polygon(ring[0], numRing[0]);
					int count = 0;
					int i2 = 0;
					// A clockwise ring stores the polygon in progress and opens the next one; i2
					// restarts so its holes fill from slot 0. The last polygon is stored after the
					// loop.
					for (int i = 1; i < numParts; i++) {
						if (!flag[i]) {
							polygon.setGeometry(count ++, poly);
							poly = new Polygon(ring[i], numRing[count]);
							i2 = 0;
						} else {
							poly.setInteriorRing(i2 ++, ring[i]);
						}
					}

					polygon.setGeometry(count, poly);
					geom = polygon;
				}
			}
			break;
		case 8:	// multipoint
			{
				Envelope envelopeObj = new Envelope(envelope[0], envelope[2], envelope[1], envelope[3]);
				// More than one point gives a MultiPoint of numPoints entries; otherwise only the
				// first pair is read.
				if (numPoints > 1) {
					MultiPoint multipoint = new MultiPoint(numPoints, envelopeObj);
					int k = 0;
					for (int i = 0; i < numPoints; i++)
						multipoint.setGeometry(i, new Point(points[k ++], points[k ++]));
					geom = multipoint;
				} else
					geom = new Point(points[0], points[1]);
			}
			break;
		}
		return geom;
	}

	private static native void restoreFixedIndexs(String mapPath, int[] nodeAttr);

	private static native void restoreFixedIndexsUseWrap(String mapPath, int[] nodeAttr, float[] screen);

	/**
	 * Like restoreIndexes, but also sends each layer's extent as four floats (x min, y min, x max,
	 * y max) in NewDisplayTransformation.screen, overwriting that shared array from index 0.
	 */
	static void restoreIndexesWithBounds(String dataPath, Vector<ShapeCache.IndexedLayerInfo> layers) {
		layerEntries = layers;
		basePath = dataPath;
		// Allocated fresh for each restore so node ids from one layer's tree can be used directly
		// as slots; it is dropped again when the restore finishes.
		nodeTable = new SimpleQuadTreeNode[87381];
		// One (rowCount, fieldCount) pair per layer.
		int[] nodeAttr = new int[layers.size() << 1];
		int count = layers.size();
		int off = 0;
		for (int i = 0; i < count; i++) {
			nodeAttr[i << 1] = layers.get(i).rowCount;
			nodeAttr[(i << 1) + 1] = layers.get(i).fieldCount;
			NewDisplayTransformation.screen[off ++] = (float)layers.get(i).extent.getXMin();
			NewDisplayTransformation.screen[off ++] = (float)layers.get(i).extent.getYMin();
			NewDisplayTransformation.screen[off ++] = (float)layers.get(i).extent.getXMax();
			NewDisplayTransformation.screen[off ++] = (float)layers.get(i).extent.getYMax();
		}
		// dataPath is joined without a separator, so it must already end with one for map.idx to
		// be found inside that directory.
		String mapPath = dataPath + "map.idx";
		restoreFixedIndexsUseWrap(mapPath, nodeAttr, NewDisplayTransformation.screen);
		layerEntries = null;
		basePath = null;
		nodeTable = null;
	}

	/**
	 * Rebuilds the stored layer indexes from dataPath's map.idx. While the native call runs,
	 * createFixedIndex fills each layer's header, node tree and dbfPath through the static fields
	 * set here.
	 */
	static void restoreIndexes(String dataPath, Vector<ShapeCache.IndexedLayerInfo> layers) {
		layerEntries = layers;
		basePath = dataPath;
		nodeTable = new SimpleQuadTreeNode[87381];
		int[] nodeAttr = new int[layers.size() << 1];
		int count = layers.size();
		for (int i = 0; i < count; i++) {
			nodeAttr[i << 1] = layers.get(i).rowCount;
			nodeAttr[(i << 1) + 1] = layers.get(i).fieldCount;
		}
		String mapPath = dataPath + "map.idx";
		restoreFixedIndexs(mapPath, nodeAttr);
		layerEntries = null;
		basePath = null;
		nodeTable = null;
	}

	/**
	 * Restore callback for the wrapped index: sets the layer's data file path and replaces its
	 * native index handle with timestamp. It always returns null.
	 */
	public static IGeometry createFixedIndexUseWrap(int layerIndex, int nodeAttr, long timestamp, int index) {
		ShapeCache.IndexedLayerInfo layerEntry = layerEntries.get(layerIndex);
		// For example, basePath "/maps/" with nodeAttr 3 gives "/maps/map3.bin". The value 100
		// instead names the file after tableName and sets enabled to false.
		if (nodeAttr != 100)
			layerEntry.dbfPath = String.format("%smap%s.bin", basePath, nodeAttr);
		else {
			layerEntry.dbfPath = String.format("%s%s.bin", basePath, layerEntry.tableName);
			layerEntry.enabled = false;
		}
		// A nonzero old handle is released before being overwritten, so each layer holds at most
		// one live handle; zero means none is held.
		if (layerEntry.timestamp != 0) {
			releaseIndex2(layerEntry.timestamp);
		}
		layerEntry.timestamp = timestamp;

		return null;
	}

	/**
	 * Restore callback that rebuilds a layer's quadtree from attr, laid out as triples (node id,
	 * level, count). The root triple comes first, followed by groups of four children. Parents
	 * must appear before their children because each child looks up its parent's bounds in
	 * nodeTable.
	 */
	public static IGeometry createFixedIndex(int layerIndex, int nodeAttr, int[] attr) {
		ShapeCache.IndexedLayerInfo layerEntry = layerEntries.get(layerIndex);
		layerEntry.dbfPath = String.format("%smap%s.bin", basePath, nodeAttr);
		// With one root and one group of four children, attr has 15 entries and numNodes is 5.
		int numNodes = attr.length / 3;
		int j = 0;
		int parent_level = attr[1];
		int count = attr[2];
		float[] bounds = new float[4];
		bounds[0] = (float)layerEntry.extent.getXMin();
		bounds[1] = (float)layerEntry.extent.getYMin();
		bounds[2] = (float)layerEntry.extent.getXMax();
		bounds[3] = (float)layerEntry.extent.getYMax();
		// The root is not placed by the id in attr[0]: it always goes in slot 0, with bounds taken
		// from the layer extent. It is also kept as the layer's header.
		nodeTable[0] = layerEntry.header = new QuadNodeSearch(bounds);
		nodeTable[0].level = parent_level;
		nodeTable[0].count = count;
		j = 3;
		// each step reads the four children of one parent, three values per child
		for (int i = 1; i < numNodes; i += 4) {
			int id_lower_right = attr[j ++];
			// All four children of a group get the level computed from the first id as
			// floor(log4(3·id + 1)). Ids 1 to 4 give 4 to 13, so level 1; id 6 gives 19, so level
			// 2.
			byte nodeLevel = (byte)Math.floor(Math.log(3 * id_lower_right + 1) / Math.log(4));
			parent_level = attr[j ++];
			count = attr[j ++];
			nodeTable[id_lower_right] = new SimpleQuadTreeNode(id_lower_right, null, nodeLevel);
			SimpleQuadTreeNode lower_right = nodeTable[id_lower_right];
			lower_right.level = parent_level;
			lower_right.count = count;
			// The parent is found from the first child only; the other three of the group are
			// assumed to share it.
			int parentIndex = lower_right.getParentIndex();
			float[] v_bounds = nodeTable[parentIndex].bounds;
			// For parent bounds (0,0,8,4), halfSizeX is 4 and halfSizeY is 2, so this first child
			// covers (0,0,4,2).
			float halfSizeX = (v_bounds[2] - v_bounds[0]) / 2;
			float halfSizeY = (v_bounds[3] - v_bounds[1]) / 2;
			bounds = new float[4];
			bounds[0] = v_bounds[0];
			bounds[1] = v_bounds[1];
			bounds[2] = v_bounds[0] + halfSizeX;
			bounds[3] = v_bounds[1] + halfSizeY;
			lower_right.bounds = bounds;
			// The first child of each group is linked as lowerLeft and is given the quarter at the
			// lowest x and y.
			nodeTable[parentIndex].lowerLeft = lower_right;
			int component_id_lower_right = attr[j ++];
			parent_level = attr[j ++];
			count = attr[j ++];
			nodeTable[component_id_lower_right] = new SimpleQuadTreeNode(component_id_lower_right, null, nodeLevel);
			SimpleQuadTreeNode component_lower_right = nodeTable[component_id_lower_right];
			component_lower_right.level = parent_level;
			component_lower_right.count = count;
			bounds = new float[4];
			bounds[0] = v_bounds[0];
			bounds[1] = v_bounds[1] + halfSizeY;
			bounds[2] = v_bounds[0] + halfSizeX;
			bounds[3] = v_bounds[3];
			component_lower_right.bounds = bounds;
			// The second child takes the quarter at low x and high y, (0,2,4,4) in the example,
			// and is linked as upperLeft.
			nodeTable[parentIndex].upperLeft = component_lower_right;
			int component_id_upper_right = attr[j ++];
			parent_level = attr[j ++];
			count = attr[j ++];
			nodeTable[component_id_upper_right] = new SimpleQuadTreeNode(component_id_upper_right, null, nodeLevel);
			SimpleQuadTreeNode component_upper_right = nodeTable[component_id_upper_right];
			component_upper_right.level = parent_level;
			component_upper_right.count = count;
			bounds = new float[4];
			bounds[0] = v_bounds[0] + halfSizeX;
			bounds[1] = v_bounds[1] + halfSizeY;
			bounds[2] = v_bounds[2];
			bounds[3] = v_bounds[3];
			component_upper_right.bounds = bounds;
			// The third child takes the high x, high y quarter, (4,2,8,4) in the example, and is
			// linked as upperRight.
			nodeTable[parentIndex].upperRight = component_upper_right;
			int component_id_lower_left = attr[j ++];
			parent_level = attr[j ++];
			count = attr[j ++];
			nodeTable[component_id_lower_left] = new SimpleQuadTreeNode(component_id_lower_left, null, nodeLevel);
			SimpleQuadTreeNode component_lower_left = nodeTable[component_id_lower_left];
			component_lower_left.level = parent_level;
			component_lower_left.count = count;
			bounds = new float[4];
			bounds[0] = v_bounds[0] + halfSizeX;
			bounds[1] = v_bounds[1];
			bounds[2] = v_bounds[2];
			bounds[3] = v_bounds[1] + halfSizeY;
			component_lower_left.bounds = bounds;
			// The fourth child takes the high x, low y quarter, (4,0,8,2) in the example, and is
			// linked as lowerRight, completing all four quarters of the parent.
			nodeTable[parentIndex].lowerRight = component_lower_left;
		}
		return null;
	}
}
