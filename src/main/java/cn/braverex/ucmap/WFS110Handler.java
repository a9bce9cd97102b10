/*
 * Builds a feature class from a WFS 1.1.0 GML response by handling SAX events. startElement spots
 * the collection, each feature element named layerName, the geometry element and the GML geometry
 * tags inside it. characters gathers text, and endElement turns coordinate text into points, lines
 * and rings or stores plain text as field values. When a feature element closes, its values and
 * assembled shape are stored and the per-feature state is reset. Field names and the feature-class
 * geometry type come only from the first feature that has fields, and endDocument adds all
 * features to that class.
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
import cn.braverex.gridgis.geometry.MultiPolygon;
import cn.braverex.gridgis.geometry.Point;
import cn.braverex.gridgis.geometry.Polygon;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WFS110Handler extends DefaultHandler {
	/**
	 * Taken from the numberOfFeatures attribute of wfs:FeatureCollection; it stays 0 when that
	 * attribute is absent.
	 */
	public int numberReturned;
	/**
	 * When true, the first two numbers of each position are swapped, so x is the second number and
	 * y the first.
	 */
	private boolean latFirst = true;
	private IFeature currentFeature;
	private Vector features = new Vector();
	private IFeatureClass featureClass = null;
	private String currentElement = null;
	/**
	 * text gathers character data for field elements, and posListText gathers it for gml:pos and
	 * gml:posList; both are cleared as elements open or close.
	 */
	private String text = "";
	private String posListText = "";

	private String geometryElementName = null;
	private boolean inGeometry = false;
	/**
	 * 0 means none seen yet for the current feature; 1 point, 3 line, 5 polygon, lineStringMult
	 * and polygonMulti are the multi forms.
	 */
	private int geometryType = 0;
	private IGeometry shape = null;
	/**
	 * Filled only until the feature class exists, then set to null, so later features add values
	 * but no names.
	 */
	private Vector fieldNames = new Vector();
	private Vector fieldValues = new Vector();
	/**
	 * geometryParts holds finished parts of a multi geometry; rings holds interior rings waiting
	 * to be attached to the most recent polygon.
	 */
	private Vector geometryParts = new Vector();
	private Vector rings = new Vector();
	private boolean inExterior = false;
	/**
	 * Numbers per position; it keeps the last srsDimension value seen and is not reset between
	 * features.
	 */
	private int dimension = 2;
	private String layerName;

	static final int polygonMulti = 10;
	static final int lineStringMult = 12;
	static final int polygonMultiOld = 8;

	public String getLayerName() {
		return layerName;
	}

	public IFeatureClass getFeatureClass() {
		return featureClass;
	}

	public WFS110Handler(String layerName, String geometryElementName,
			boolean latFirst) {
		this.geometryElementName = geometryElementName;
		this.latFirst = latFirst;
		this.layerName = layerName;
	}

	public void startDocument() {
	}

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {
		// ("gml:id", "xx.123")
		if (qName.endsWith("wfs:FeatureCollection")) {
			// The count is parsed with Integer.parseInt, so a non-numeric value throws
			// NumberFormatException.
			String nof = atts.getValue("numberOfFeatures");
			if (nof != null)
				numberReturned = Integer.parseInt(nof);
		} else if (qName.equals(layerName)) {
			currentFeature = new Feature(null, null, 0);
			// The oid is the part after the first dot, so "xx.123" gives 123; an id without a dot
			// returns early and leaves the oid unset.
			String id = atts.getValue("gml:id");
			if (id != null) {
				int i = id.indexOf('.');
				if (i == -1)
					return;
				id = id.substring(i + 1, id.length());
				int oid = Integer.parseInt(id);
				((Feature) currentFeature).setOid(oid);
			}
		} else if (qName.endsWith(geometryElementName)) {
			inGeometry = true;
		} else if (inGeometry) {
			String dimensionString = atts.getValue("srsDimension");
			if (dimensionString != null) {
				dimension = Integer.parseInt(dimensionString);
			}
			// The geometryType == 0 checks make the outermost geometry tag decide the type, so a
			// Polygon nested in a MultiSurface keeps polygonMulti.
			if (geometryType == 0
					&& (qName.equalsIgnoreCase("gml:Point") || qName
							.equalsIgnoreCase("Point"))) {
				geometryType = 1;
			} else if (geometryType == 0
					&& (qName.equalsIgnoreCase("gml:LineString")
							|| qName.equalsIgnoreCase("LineString")
							|| qName.equalsIgnoreCase("gml:Curve")
					|| qName.equalsIgnoreCase("Curve"))) {
				geometryType = 3;
			} else if (geometryType == 0
					&& (qName.equalsIgnoreCase("gml:MultiLineString")
							|| qName.equalsIgnoreCase("MultiLineString")
							|| qName.equalsIgnoreCase("gml:MultiCurve") || qName
							.equalsIgnoreCase("MultiCurve"))) {
				geometryType = lineStringMult;
			} else if (geometryType == 0
					&& (qName.equalsIgnoreCase("gml:Surface")
							|| qName.equalsIgnoreCase("Surface")
							|| qName.equalsIgnoreCase("gml:Polygon")
					|| qName.equalsIgnoreCase("Polygon"))) {
				geometryType = 5;
			} else if (geometryType == 0
					&& (qName.equalsIgnoreCase("gml:MultiSurface")
							|| qName.equalsIgnoreCase("MultiSurface")
							|| qName.equalsIgnoreCase("gml:MultiPolygon") || qName
							.equalsIgnoreCase("MultiPolygon"))) {
				geometryType = polygonMulti;
			} else if (qName.equalsIgnoreCase("gml:exterior")
					|| qName.equalsIgnoreCase("exterior")
					|| qName.equalsIgnoreCase("gml:outerBoundaryIs")
					|| qName.equalsIgnoreCase("outerBoundaryIs")) {
				// Marks whether the next coordinate list is an outer boundary (new polygon) or an
				// inner ring.
				inExterior = true;
			} else if (qName.equalsIgnoreCase("gml:interior")
					|| qName.equalsIgnoreCase("interior")
					|| qName.equalsIgnoreCase("gml:innerBoundaryIs")
					|| qName.equalsIgnoreCase("innerBoundaryIs")) {
				inExterior = false;
			}
		} else {
			// Any other element inside a feature becomes a field name with its namespace prefix
			// removed, so "app:NAME" gives "NAME".
			if (featureClass == null && currentFeature != null) {
				int p = qName.indexOf(':');
				if (p == -1)
					fieldNames.addElement(qName);
				else
					fieldNames.addElement(qName.substring(p + 1, qName.length()));
			}
		}
		text = "";
		currentElement = qName;
	}

	/**
	 * Trims the string and removes tabs, carriage returns and line feeds; null gives an empty
	 * string.
	 */
	public String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			str = str.trim();
			Pattern p = Pattern.compile("\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	public void characters(char[] ch, int start, int length) {
		if (currentElement == null || currentFeature == null)
			return;
		String str = new String(ch, start, length);
		// Only the exact prefixed names match, so an unprefixed pos element's text goes to text
		// instead.
		if (currentElement.equals("gml:posList")
				|| currentElement.equals("gml:pos")) {
			posListText += str;
		} else
			text += str;
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (qName.equals(layerName)) {
			if (fieldNames != null && fieldNames.size() > 0) {
				// The class type folds multi types into their single form: polygonMulti to 5,
				// lineStringMult to 3 and polygonMultiOld to 1.
				int type = geometryType;
				switch (type) {
				case polygonMultiOld:
					type = 1;
					break;
				case polygonMulti:
					type = 5;
					break;
				case lineStringMult:
					type = 3;
					break;
				}
				String[] names = new String[fieldNames.size()];
				fieldNames.copyInto(names);
				featureClass = new FeatureClass(names, type);
				fieldNames.clear();
				fieldNames = null;
			}
			if (fieldValues != null && fieldValues.size() > 0) {
				String[] values = new String[fieldValues.size()];
				fieldValues.copyInto(values);
				currentFeature.setValues(values);
			}
			// Completes the shape: polygons get any pending interior rings, and multi types are
			// assembled in part order.
			switch (geometryType) {
			case 5:
				if (rings.size() > 0) {
					ILinearRing[] interiorRings = new ILinearRing[rings.size()];
					rings.copyInto(interiorRings);
					((Polygon)shape).setInteriorRings(interiorRings);
					rings.clear();
				}
				break;
			case polygonMulti: {
				if (rings.size() > 0) {
					ILinearRing[] interiorRings = new ILinearRing[rings.size()];
					rings.copyInto(interiorRings);
					Polygon p = (Polygon) geometryParts.get(geometryParts
							.size() - 1);
					p.setInteriorRings(interiorRings);
					rings.clear();
				}
				int numGeom = geometryParts.size();
				MultiPolygon mp = new MultiPolygon(numGeom, null);
				for (int i = 0; i < numGeom; i++)
					mp.setGeometry(i, (IGeometry) geometryParts.get(i));
				shape = mp;
				break;
			}
			case lineStringMult: {
				int numGeom = geometryParts.size();
				MultiLineString ml = new MultiLineString(numGeom, null);
				for (int i = 0; i < numGeom; i++)
					ml.setGeometry(i, (IGeometry) geometryParts.get(i));
				shape = ml;
				break;
			}
			}
			// Clears per-feature state so the next feature starts with no type, parts or rings.
			currentFeature.setShape(shape);
			features.addElement(currentFeature);
			currentFeature = null;
			fieldValues.clear();
			shape = null;
			geometryType = 0;
			geometryParts.clear();
			rings.clear();
		} else if (qName.endsWith(geometryElementName)) {
			inGeometry = false;
		} else if (currentFeature != null) {
			if (inGeometry) {
				if (posListText.length() > 0) {
					double[] coordinate = null;
					posListText = posListText.trim();
					String[] coordinates = posListText.split("\\s+");
					// Division runs before the shift, so 6 numbers with dimension 3 give 2 points
					// and an array of 4; extra dimensions are dropped.
					coordinate = new double[coordinates.length / dimension << 1];
					// each point takes two slots in the output, whatever its dimension
					int count = coordinate.length >> 1;
					// With latFirst, "30 120" becomes x=120, y=30.
					if (latFirst) { // latitude first
						for (int i = 0; i < count; i++) {
							coordinate[i << 1] = Double
									.parseDouble(coordinates[i * dimension + 1]);
							coordinate[(i << 1) + 1] = Double
									.parseDouble(coordinates[i * dimension]);
						}
					} else {
						for (int i = 0; i < count; i++) {
							coordinate[i << 1] = Double.parseDouble(coordinates[i * dimension]);
							coordinate[(i << 1) + 1] = Double
									.parseDouble(coordinates[i * dimension + 1]);
						}
					}
					if (coordinate != null && coordinate.length > 0) {
						switch (geometryType) {
						case 1:
							shape = new Point(coordinate[0], coordinate[1]);
							break;
						case 5:
							// This relies on the exterior ring coming before its interiors, since
							// interior rings are applied to shape only at the feature's end.
							if (inExterior)
								shape = new Polygon(new LinearRing(coordinate));
							else {
								rings.addElement(new LinearRing(coordinate));
							}
							break;
						case polygonMulti: {
							if (inExterior) {
								// A new exterior closes the previous polygon, so interior rings
								// gathered since then are attached to it before the next polygon
								// is added.
								if (rings.size() > 0) {
									ILinearRing[] interiorRings = new ILinearRing[rings
											.size()];
									rings.copyInto(interiorRings);
									Polygon p = (Polygon) geometryParts
											.get(geometryParts.size() - 1);
									p.setInteriorRings(interiorRings);
									rings.clear();
								}
								geometryParts.addElement(new Polygon(new LinearRing(coordinate)));
							} else {
								rings.addElement(new LinearRing(coordinate));
							}
							break;
						}
						case lineStringMult:
							geometryParts.addElement(new LineString(coordinate));
							break;
						case 3:
							shape = new LineString(coordinate);
							break;
						}
					}
				}
			} else {
				// Values are stored by position and must line up with the field names taken from
				// the first feature.
				fieldValues.addElement(text);
			}
			text = "";
			posListText = "";
		}

		super.endElement(namespaceURI, localName, // element name
				qName // qualified name
		);
	}

	public void endDocument() throws SAXException {
		// If no feature produced field names, the feature class stays null and the collected
		// features are not added anywhere.
		if (featureClass != null && features != null) {
			featureClass.addFeatures(features);
		}else{
			featureClass  = null;
		}
		super.endDocument();
	}
}
