package cn.braverex.ucmap;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns a GML GetFeatureInfo answer into parallel lists of attribute names and values: every
 * element holding only text, except the gml: and wfs: ones, is one attribute.
 */
final class FeatureInfoHandler extends DefaultHandler {
	public Vector fields = new Vector();
	public Vector values = new Vector();
	private StringBuilder text = new StringBuilder();
	private boolean leaf;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		text.setLength(0);
		leaf = true;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (leaf && !qName.startsWith("gml:") && !qName.startsWith("wfs:")) {
			fields.addElement(qName.substring(qName.indexOf(':') + 1));
			values.addElement(text.toString());
		}
		leaf = false;
	}
}
