/*
 * Parses an XML route response into step placemarks, a total duration and distance, and one line
 * string for the route shape. parse builds a DOM, turns each step element into a Placemark using
 * GetChildValue and extractText, and reads duration and distance from the siblings that follow the
 * last step. It then decodes the points text of overview_polyline through decodePolyline into
 * lines. The public fields are written as parsing goes, so after a false result some of them may
 * already hold new values.
 */
package cn.braverex.ucmap;

import cn.braverex.gridgis.geometry.ILineString;
import cn.braverex.gridgis.geometry.IPoint;
import cn.braverex.gridgis.geometry.LineString;
import cn.braverex.gridgis.geometry.Point;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Path {

	public String name = null;
	/**
	 * Set only from duration and distance elements found after the last step; left unchanged when
	 * none are found.
	 */
	public float distance, duration;

	public Placemark[] markArray = null;
	/**
	 * After a successful parse this holds exactly one line string built from the decoded overview
	 * polyline.
	 */
	public ILineString[] lines = null;

	public Path() {

	}

	/**
	 * Returns the text of the first child of the first direct child element whose name matches
	 * case-insensitively, or null when no direct child element matches.
	 */
	String GetChildValue(Node parent, String name) {

		NodeList list = parent.getChildNodes();
		int length = list.getLength();
		Node node;
		for (int i = 0; i < length; i++) {

			node = list.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equalsIgnoreCase(name)) {

				return node.getFirstChild().getNodeValue();
			}
		}
		return null;
	}

	/**
	 * Each value is read as 5-bit groups from characters offset by 63, low group first, while bit
	 * 0x20 marks that another group follows; values are deltas added to running totals, then
	 * scaled by 1e5. For "A?", 'A' gives b=2, result 2, dlat 1, and '?' gives dlng 0, so the point
	 * is (0.0, 0.00001).
	 */
	Vector decodePolyline(String points) {

		Vector polyCoords = new Vector();
		int index = 0;
		char[] pcoord = points.toCharArray();
		int lat = 0, lng = 0, l = points.length();

		while (index < l) {

			int b, shift = 0, result = 0;
			do {
				b = pcoord[index++] - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// The low bit carries the sign: result 1 (from '@') becomes ~0 = -1.
			int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

			shift = 0;
			result = 0;
			do {
				b = pcoord[index++] - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));

			lat += dlat;
			lng += dlng;
			// Point takes longitude as x and latitude as y.
			polyCoords.add(new Point(1.0 * lng / 1e5, 1.0 * lat / 1e5));
		}
		return polyCoords;
	}

	/**
	 * Joins only direct text-node children and drops text lying between a node equal to "<" and
	 * one equal to ">"; nodes "Go ", "<", "b", ">", "north" give "Go north".
	 */
	String extractText(Node parent) {

		StringBuilder builder = new StringBuilder();
		NodeList list = parent.getChildNodes();
		int length = list.getLength();
		Node node;
		int status = 0; // outside tag
		for (int i = 0; i < length; i++) {

			node = list.item(i);
			if (node.getNodeType() == Node.TEXT_NODE) {
				String value = node.getNodeValue();
				if( value.equalsIgnoreCase("<") )
					status = 1; // inside tag
				else if( value.equalsIgnoreCase(">") )
					status = 0;
				else if( status == 0 ) // outside tag
					builder.append(value);
			}
		}
		return builder.toString();
	}

	public boolean parse(byte[] data, int resultid) {

		Document document = null;

		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// reject DTDs so that external entities are never resolved
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// the parser does not support this feature
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(new InputSource(new ByteArrayInputStream(data)));
		} catch (Exception e) {

			// Any failure to build the parser or to parse, including a DOCTYPE where the feature
			// is supported, returns false before any field is touched.
			return false;
		}

		Node node;
		Element root = document.getDocumentElement();
		if (root == null)
			return false;

		// get all step elements
		NodeList stepList = root.getElementsByTagName("step");
		int stepCount = stepList.getLength();
		markArray = new Placemark[stepCount];
		for (int i = 0; i < stepCount; i++) {

			Element step = (Element) stepList.item(i);
			markArray[i] = new Placemark();
			NodeList childs = step.getChildNodes();
			for (int j = 0; j < childs.getLength(); j++) {

				node = childs.item(j);
				if (node.getNodeType() == Node.ELEMENT_NODE) {

					if (node.getNodeName().equalsIgnoreCase("start_location")) {

						String lat = GetChildValue(node, "lat");
						String lng = GetChildValue(node, "lng");
						markArray[i].point = new Point(Double.parseDouble(lng), Double.parseDouble(lat));
					} else if (node.getNodeName().equalsIgnoreCase("html_instructions")) {

						String description = extractText(node);
						markArray[i].description = description;
					}
				}
			}

			// duration and distance follow the last step
			if (i == stepCount - 1) {

				node = step;
				// Whitespace text nodes between elements also count toward these four siblings, so
				// duration and distance must sit close after the last step.
				for (int j = 0; j < 4; j++) {

					node = node.getNextSibling();
					if (node == null) {

						break;
					}

					if (node.getNodeType() == Node.ELEMENT_NODE) {

						if (node.getNodeName().equalsIgnoreCase("duration")) {

							duration = Float.parseFloat(GetChildValue(node, "value"));
						} else if (node.getNodeName().equalsIgnoreCase("distance")) {

							distance = Float.parseFloat(GetChildValue(node, "value"));
						}
					}
				}
			}
		}

		NodeList polylineList = root.getElementsByTagName("overview_polyline");
		Node polylineNode = polylineList.item(0);
		if (polylineNode == null)
			return false;
		String encodedPoints = GetChildValue(polylineNode, "points");
		Vector polyCoords = decodePolyline(encodedPoints);
		IPoint[] points = new IPoint[polyCoords.size()];
		polyCoords.copyInto(points);
		lines = new ILineString[1];
		lines[0] = new LineString(points);
		return true;
	}
}
