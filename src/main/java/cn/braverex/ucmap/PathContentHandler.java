/*
 * SAX handler that adds one empty Step object per step element to a Vector; startDocument creates
 * that Vector, so it must run before any element event, and character data is ignored.
 */
package cn.braverex.ucmap;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PathContentHandler extends DefaultHandler {

	final class Step {

	};

	private Vector steps;
	private Step currentStep;

	public void characters(char[] ch, int start, int length) {
	}

	public void startDocument() {

		this.steps = new Vector();
	}

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {

		if (localName.equals("step"))
			currentStep = new Step();

	}

	public void endElement(String namespaceURI, String localName, String qName) {

		if (localName.equals("step")) {
			if (currentStep != null) {
				steps.add(currentStep);
				currentStep = null;
			}
		}
	}
}
