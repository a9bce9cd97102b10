/*
 * SAX handler that gathers each element's text and, when a totalInserted, totalUpdated or
 * totalDeleted element closes, parses that text into the matching field.
 */
package cn.braverex.ucmap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the totals of a WFS 1.1 TransactionResponse's TransactionSummary.
 */
final class WFSTResultHandler extends DefaultHandler {
	public int totalInserted;
	public int totalUpdated;
	public int totalDeleted;
	private StringBuilder text = new StringBuilder();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// The buffer is reset at every start tag, so endElement sees only the text after the
		// latest opening tag.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// The namespace prefix is dropped, so wfs:totalInserted matches too. Non-numeric text
		// throws NumberFormatException.
		String name = qName.substring(qName.indexOf(':') + 1);
		if (name.equals("totalInserted"))
			totalInserted = Integer.parseInt(text.toString().trim());
		else if (name.equals("totalUpdated"))
			totalUpdated = Integer.parseInt(text.toString().trim());
		else if (name.equals("totalDeleted"))
			totalDeleted = Integer.parseInt(text.toString().trim());
	}
}
