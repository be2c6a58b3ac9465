package com.garritra.global;

import java.io.FileInputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VersionDescriptionXmlParser {

	/**
	 * Reads the named file from app-private storage and maps each child element of the root to its
	 * text, e.g. show_adv and adv_time. A malformed file throws SAXParseException.
	 */
	public static HashMap<String, String> parseXml(String xmlpath) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		FileInputStream fis = App.getInstance().openFileInput(xmlpath);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// reject DOCTYPE declarations so no external entities are resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// the platform parser may not support this feature
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(fis);
			NodeList childNodes = document.getDocumentElement().getChildNodes();
			for (int j = 0; j < childNodes.getLength(); j++) {
				Node node = childNodes.item(j);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element element = (Element) node;
					hashMap.put(element.getNodeName(), element.getTextContent().trim());
				}
			}
		} finally {
			fis.close();
		}
		return hashMap;
	}
}
