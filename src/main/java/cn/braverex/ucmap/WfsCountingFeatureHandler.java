/*
 * Builds a feature class from a WFS GetFeature GML response, driven by a SAX parser. startElement
 * reads the collection's numberMatched and numberReturned counts and opens a Feature at each
 * element whose qualified name equals the type name. Inside the geometry element, startElement
 * picks the geometry kind and the ring role; other child elements of a feature give field names
 * until a feature class exists. characters gathers text, and endElement turns it into coordinates
 * or attribute values, then assembles each feature's shape and appends it. endDocument hands the
 * collected features to the feature class, and getFeatureClass returns the result.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geodatabase.IFeatureClass;
import cn.braverex.gridgis.geometry.IGeometry;
import cn.braverex.gridgis.geometry.ILinearRing;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.LinearRing;
import cn.braverex.gridgis.geometry.MultiLineString;
import cn.braverex.gridgis.geometry.MultiPoint;
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class WfsCountingFeatureHandler extends DefaultHandler {

	/**
	 * When true, the first two ordinates of each position are stored in reversed order.
	 */
	private boolean swapAxis = true;
	/**
	 * Non-null only between a feature's start and end tags; characters and endElement use it to
	 * ignore text outside features.
	 */
	private IFeature currentFeature;
	/**
	 * Completed features in document order, added to the feature class in endDocument.
	 */
	private Vector features = new Vector();
	/**
	 * Created once, at the end of the first feature that had attribute child elements. While it
	 * exists, no further field names are collected, so every later feature is read against that
	 * feature's field list.
	 */
	private IFeatureClass featureClass = null;

	/**
	 * Only serves as a non-null gate in characters; once any element has started it stays set.
	 */
	private String currentElement = null;
	private String text = "";

	/**
	 * Matched as a suffix with endsWith, so a name such as "geom" also matches "ns:geom".
	 */
	private String geometryElement = null;
	private boolean inGeometry = false;
	// 0 none, 1 point, 3 line, 5 polygon, 10 multipolygon, 12 multiline
	private int geometryType = 0;
	/**
	 * Geometry being built for single-part types; for multi-part types it is replaced at the
	 * feature's end by a wrapper around the parts.
	 */
	private IGeometry geometry = null;

	/**
	 * Local names of the first feature's attribute elements; set to null once the feature class is
	 * built.
	 */
	private Vector fieldNames = new Vector();
	/**
	 * Attribute texts of the current feature in element order; they line up with the field names
	 * only if each feature lists its elements in the same order.
	 */
	private Vector values = new Vector();
	private Vector geometries = new Vector();
	/**
	 * Interior rings waiting to be attached to the most recent polygon.
	 */
	private Vector rings = new Vector();
	/**
	 * Set by an exterior or outerBoundaryIs start and cleared by an interior or innerBoundaryIs
	 * start; it is not reset between features.
	 */
	private boolean inExterior = false;
	/**
	 * Ordinates per position, taken from the last srsDimension attribute seen; it carries over to
	 * later features.
	 */
	private int dimension = 2;
	/**
	 * 总记录数
	 */
	public int numberMatched;
	/**
	 * 此次返回的记录数
	 */
	public int numberReturned;

	/**
	 * Compared with equals against the qualified name, so its prefix must match the response
	 * exactly.
	 */
	private String featureName;

	public String getFeatureName() {
		return featureName;
	}

	/**
	 * Holds a result only after endDocument; it stays null if no feature had attribute child
	 * elements.
	 */
	public IFeatureClass getFeatureClass() {
		return featureClass;
	}

	public WfsCountingFeatureHandler(String typeName, String geometryElement,
			boolean swapAxis) {
		this.geometryElement = geometryElement;
		this.swapAxis = swapAxis;

		this.featureName = typeName;
	}

	public void startDocument() {

	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Cleared so that text before a child element does not merge with the child's own text.
		text = "";

		if (qName.endsWith("wfs:FeatureCollection")) {
			String value = null;
			if ((value = attributes.getValue("numberMatched")) != null
					&& !"unknown".equals(value)) {
				numberMatched = Integer.parseInt(value);
			}

			if ((value = attributes.getValue("numberReturned")) != null) {
				numberReturned = Integer.parseInt(value);
			}
		} else if (qName.equals(featureName)) {
			// The oid starts at 0 and may be replaced from the gml:id suffix or an FID element.
			currentFeature = new Feature(null, null, 0);
			String value = null;
			if ((value = attributes.getValue("gml:id")) != null) { // FeatureId
				int idx;
				// The id is read after the first dot, so "roads.42" gives 42 and "roads.a.7" fails
				// to parse and keeps 0. An id without a dot returns before currentElement is
				// updated.
				if ((idx = value.indexOf('.')) == -1)
					return;
				try {
					int oid = Integer.parseInt(value.substring(idx + 1, value
							.length()));
					((Feature) currentFeature).setOid(oid);
				} catch (NumberFormatException e) {
					// a non-numeric id leaves the oid at 0
				}
			}

		} else if (qName.endsWith(geometryElement)) {
			inGeometry = true;
		} else if (inGeometry) {

			{
				String value = null;
				// An srsDimension on any geometry element changes how later coordinate lists are
				// grouped.
				if ((value = attributes.getValue("srsDimension")) != null) {
					dimension = Integer.parseInt(value);
				}
			}

			// The geometryType == 0 guard lets the outermost recognised element decide the kind.
			// In a MultiPolygon the code stays 10 and the nested Polygon elements are ignored.
			if (geometryType == 0
					&& (qName.equalsIgnoreCase("gml:Point") || qName
							.equalsIgnoreCase("Point"))) {
				geometryType = 1;
			} else if (geometryType == 0
					&& (qName.equalsIgnoreCase("gml:MultiPoint") || qName
							.equalsIgnoreCase("MultiPoint"))) {
				geometryType = 8;
			} else if (geometryType == 0
					&& (qName.equalsIgnoreCase("gml:LineString")
							|| qName.equalsIgnoreCase("LineString")
							|| qName.equalsIgnoreCase("gml:Curve") || qName
							.equalsIgnoreCase("Curve"))) {
				geometryType = 3;
			} else if (geometryType == 0
					&& (qName.equalsIgnoreCase("gml:MultiLineString")
							|| qName.equalsIgnoreCase("MultiLineString")
							|| qName.equalsIgnoreCase("gml:MultiCurve") || qName
							.equalsIgnoreCase("MultiCurve"))) {
				geometryType = 12;
			} else if (geometryType == 0
					&& (qName.equalsIgnoreCase("gml:Surface")
							|| qName.equalsIgnoreCase("Surface")
							|| qName.equalsIgnoreCase("gml:Polygon") || qName
							.equalsIgnoreCase("Polygon"))) {
				geometryType = 5;
			} else if (geometryType == 0
					&& (qName.equalsIgnoreCase("gml:MultiSurface")
							|| qName.equalsIgnoreCase("MultiSurface")
							|| qName.equalsIgnoreCase("gml:MultiPolygon") || qName
							.equalsIgnoreCase("MultiPolygon"))) {
				geometryType = 10;
			} else if (qName.equalsIgnoreCase("gml:exterior")
					|| qName.equalsIgnoreCase("exterior")
					|| qName.equalsIgnoreCase("gml:outerBoundaryIs")
					|| qName.equalsIgnoreCase("outerBoundaryIs")) {
				inExterior = true;
			} else if (qName.equalsIgnoreCase("gml:interior")
					|| qName.equalsIgnoreCase("interior")
					|| qName.equalsIgnoreCase("gml:innerBoundaryIs")
					|| qName.equalsIgnoreCase("innerBoundaryIs")) {
				inExterior = false;
			}
		} else {
			// 争取多字段属性
			if (featureClass == null && currentFeature != null) {
				int idx;
				if ((idx = qName.indexOf(':')) == -1) {
					fieldNames.addElement(qName);
				} else {
					fieldNames.addElement(qName.substring(idx + 1, qName
							.length()));
				}
			}
		}

		currentElement = qName;
	}

	public void characters(char[] ch, int start, int length) {
		if (currentElement != null && currentFeature != null) {
			String ss = new String(ch, start, length);
			// Text accumulates across callbacks. It is cleared when an element starts and after a
			// child element of a feature ends.
			text = text + ss;
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// The feature's closing tag builds the feature class if needed, attaches values and shape,
		// and resets per-feature state.
		if (qName.equals(featureName)) {
			// ------------------- 获取字段列表
			if (fieldNames != null && fieldNames.size() > 0) {
				// the feature class takes the single-part type
				int geometryType = this.geometryType;
				// Multi-part codes map to their single-part kind: 10 becomes 5, 12 becomes 3 and 8
				// becomes 1.
				switch (geometryType) {
				case 8:
					geometryType = 1;
					break;
				case 10:
					geometryType = 5;
					break;
				case 12:
					geometryType = 3;
					break;
				}

				String[] names = new String[fieldNames.size()];
				fieldNames.copyInto(names);
				featureClass = new FeatureClass(names, geometryType);
				fieldNames.clear();
				fieldNames = null;
			}
			String[] values = null;
			if (this.values != null && this.values.size() > 0) {
				values = new String[this.values.size()];
				this.values.copyInto(values);

				currentFeature.setValues(values);
			}

			switch (geometryType) {
			case 5:
				// Holes read after a Polygon's exterior ring are attached only here, once the
				// whole feature has ended.
				if (rings.size() > 0) {
					ILinearRing[] rs = new ILinearRing[rings.size()];
					rings.copyInto(rs);
					((Polygon) geometry).setInteriorRings(rs);
					rings.clear();
				}
				break;
			case 8: {
				int size = geometries.size();
				MultiPoint multiPoint = new MultiPoint(size, null);
				for (int i = 0; i < size; i++) {
					multiPoint.setGeometry(i, (IGeometry) geometries.get(i));
				}
				geometry = multiPoint;
			}
				break;
			case 12: {
				int size = geometries.size();
				MultiLineString multiLineString = new MultiLineString(size,
						null);
				for (int i = 0; i < size; i++) {
					multiLineString.setGeometry(i,
							(IGeometry) geometries.get(i));
				}
				geometry = multiLineString;
			}
				break;
			case 10: {
				// The last polygon's holes get no later exterior ring to trigger attachment, so
				// they are attached here before wrapping.
				if (rings.size() > 0) {
					ILinearRing[] rs = new ILinearRing[rings.size()];
					rings.copyInto(rs);
					IGeometry geo = (IGeometry) this.geometries.get(geometries
							.size() - 1);
					((Polygon) geo).setInteriorRings(rs);
					rings.clear();
				}
				int size = geometries.size();
				MultiPolygon multiPolygon = new MultiPolygon(size, null);
				for (int i = 0; i < size; i++) {
					multiPolygon.setGeometry(i, (IGeometry) geometries.get(i));
				}
				geometry = multiPolygon;
			}
				break;
			}

			// The shape is null when the feature had no coordinate text.
			currentFeature.setShape(geometry);
			features.addElement(currentFeature);
			currentFeature = null;

			// inExterior and dimension are not reset here, so they carry into the next feature.
			this.values.clear();
			geometry = null;
			geometryType = 0;
			geometries.clear();
			rings.clear();
		} else if (qName.endsWith(geometryElement)) {
			inGeometry = false;
		} else {
			if (currentFeature != null) {
				if (inGeometry) {
					if (this.text.trim().length() > 0) {
						// Trim drops whitespace collected between tags before splitting on runs of
						// whitespace and commas.
						String value = text.trim();
						// Trimming first stops leading whitespace from producing an empty first
						// token.
						String[] coordi = value.split("[\\s,]+");
						// Only the first two ordinates of each position are kept. With dimension
						// 3, "1 2 3 4 5 6" gives 6 tokens and 6 / 3 * 2 = 4 doubles: (1,2),(4,5),
						// or (2,1),(5,4) with swapping. Integer division drops a trailing partial
						// position.
						double[] coordinates = new double[coordi.length
								/ dimension * 2];
						// keep the first two ordinates of each position
						if (swapAxis) {
							for (int i = 0; i < coordinates.length; i += 2) {
								int src = i / 2 * dimension;
								coordinates[i] = Double
										.parseDouble(coordi[src + 1]);
								coordinates[i + 1] = Double
										.parseDouble(coordi[src]);
							}
						} else {
							for (int i = 0; i < coordinates.length; i += 2) {
								int src = i / 2 * dimension;
								coordinates[i] = Double.parseDouble(coordi[src]);
								coordinates[i + 1] = Double
										.parseDouble(coordi[src + 1]);
							}
						}
						switch (geometryType) {
						case 1:
							geometry = new Point(coordinates[0], coordinates[1]);
							break;
						case 3:
							geometry = new LineString(coordinates);
							break;
						case 5:
							if (inExterior) {
								LinearRing ring = new LinearRing(coordinates);
								geometry = new Polygon(ring);
							} else {
								LinearRing ring = new LinearRing(coordinates);
								rings.addElement(ring);
							}
							break;
						case 8:
							// Each coordinate-bearing element inside a MultiPoint adds one point
							// part.
							geometries.addElement(new Point(coordinates[0], coordinates[1]));
							break;
						case 12:
							geometries.addElement(new LineString(coordinates));
							break;
						case 10:
							if (inExterior) {
								// A new exterior ring closes the previous polygon, so holes
								// gathered since then are attached to the last polygon before the
								// new one is added.
								if (rings.size() > 0) {
									ILinearRing[] rs = new ILinearRing[rings
											.size()];
									rings.copyInto(rs);
									IGeometry geo = (IGeometry) this.geometries
											.get(geometries.size() - 1);
									((Polygon) geo).setInteriorRings(rs);
									rings.clear();
								}

								Polygon polygon = new Polygon(new LinearRing(
										coordinates));
								geometries.addElement(polygon);
							} else {
								LinearRing ring = new LinearRing(coordinates);
								rings.addElement(ring);
							}
							break;
						}
					}
				} else {
					// An FID element overrides the oid; text that is not an integer throws
					// NumberFormatException.
					if (qName.endsWith(":FID")) {
						((Feature) currentFeature).setOid(Integer.parseInt(text));
					}
					// The FID text is still stored as an attribute value.
					values.addElement(text);
				}

				// Reset after each child element so that the next sibling starts with empty text.
				text = "";
			}
		}

		super.endElement(uri, localName, qName);
	}

	public void endDocument() throws SAXException {
		// The features vector is never reassigned, so the outcome rests on whether a feature class
		// was built; without one, the parsed features are dropped.
		if (featureClass == null || features == null) {
			featureClass = null;
		} else {
			featureClass.addFeatures(features);
		}
		super.endDocument();
	}
}
