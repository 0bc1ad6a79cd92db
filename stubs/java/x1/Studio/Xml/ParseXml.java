/*
 * Stand-in for the outside XML helper the app uses to read the camera's notices. Written here
 * from its callers: a notice is <Function><Cmd>..</Cmd><Status>..</Status>...</Function>, with
 * one or more Cmd/Status pairs and an optional <Value> or <String>.
 */
package x1.Studio.Xml;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParseXml {

	private static Document read(String xml) {
		if (xml == null || xml.trim().length() == 0) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.trim().getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	private static String firstText(String xml, String tag) {
		Document doc = read(xml);
		if (doc == null) {
			return null;
		}
		NodeList nodes = doc.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	/** The first Status, or -1 when there is none or the text is not XML. */
	public int readStringXmlOut(String xml) {
		String status = firstText(xml, "Status");
		try {
			return status == null ? -1 : Integer.parseInt(status);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The String text, else the Value text, else "". */
	public String readStringXmlOutString(String xml) {
		String s = firstText(xml, "String");
		if (s == null) {
			s = firstText(xml, "Value");
		}
		return s == null ? "" : s;
	}

	/** The Value as a long, or -1 when there is none. */
	public long readStringXmlOutLong(String xml) {
		String v = firstText(xml, "Value");
		try {
			return v == null ? -1 : Long.parseLong(v);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Cmd to Status for every pair, in document order; empty when the text is not XML. */
	public static Map<Integer, Integer> parse(String xml) {
		Map<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
		Document doc = read(xml);
		if (doc == null) {
			return map;
		}
		Integer cmd = null;
		NodeList nodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			try {
				if ("Cmd".equals(n.getNodeName())) {
					cmd = Integer.valueOf(n.getTextContent().trim());
				} else if ("Status".equals(n.getNodeName()) && cmd != null) {
					map.put(cmd, Integer.valueOf(n.getTextContent().trim()));
					cmd = null;
				}
			} catch (NumberFormatException e) {
				cmd = null;
			}
		}
		return map;
	}
}
