/*
 * Reads an app-local XML file and turns each image element into an XmlObject holding its id
 * attribute and the text of its image_name, image_url and image_md5 children. parseXml opens the
 * file by name through App's openFileInput and parses it with a DOM builder that refuses DOCTYPE
 * declarations. It collects one object per image in document order. Errors are printed rather than
 * thrown, so the caller gets whatever list was built before the failure, possibly empty.
 */
package com.garritra.global;

import java.io.FileInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdvertisementDescriptionXmlParser{
	private static final String TAG = AdvertisementDescriptionXmlParser.class.toString();
	
	public static ArrayList<XmlObject> parseXml(String xmlpath) throws Exception {
		FileInputStream fis = null;
		ArrayList<XmlObject> xmlObjects = new ArrayList<XmlObject>();
		try {
			// If opening fails, fis stays null; the later parse of null then throws into the outer
			// catch, and an empty list is returned.
			fis = App.getInstance().openFileInput(xmlpath);
		} catch(Exception e) {
			e.printStackTrace();
		}
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// reject DOCTYPE declarations so no external entities are resolved
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// the platform parser may not support this feature
			}
			DocumentBuilder builder = factory.newDocumentBuilder() ;
			Document document = builder.parse(fis);
			Element root = document.getDocumentElement();
			// getElementsByTagName matches image elements at any depth below the root, not only
			// direct children.
			NodeList childNodes = root.getElementsByTagName("image");
			
			for (int j = 0; j < childNodes.getLength(); j++) {
				Node xmlimage = childNodes.item(j);
				if (xmlimage.getNodeType() == Node.ELEMENT_NODE) {
					Element childElement = (Element) xmlimage;
					XmlObject xmlObject = new XmlObject();
					xmlObject.setId(childElement.getAttribute("id"));
					// Only direct element children are examined; unknown tags are skipped, and a
					// repeated tag overwrites the earlier value.
					NodeList xmlchild = xmlimage.getChildNodes();
					xrLog.e(TAG, "id" + childElement.getAttribute("id"));
					for (int k = 0; k < xmlchild.getLength(); k++) {
						if (xmlchild.item(k).getNodeType() == Node.ELEMENT_NODE) {
							Element childElement1 = (Element) xmlchild.item(k);
							if ("image_name".equals(childElement1.getNodeName())) {
								// An empty element has no first child, so getFirstChild() is null;
								// the resulting exception ends the loop and drops this image and
								// every later one.
								xmlObject.setImage_name(childElement1.getFirstChild().getNodeValue());
								xrLog.e(TAG, "image_name：" + childElement1.getFirstChild().getNodeValue());
							} else if ("image_url".equals(childElement1.getNodeName())) {
								xmlObject.setImage_url(childElement1.getFirstChild().getNodeValue());
								xrLog.e(TAG, "image_url：" + childElement1.getFirstChild().getNodeValue());
							} else if ("image_md5".equals(childElement1.getNodeName())) {
								xmlObject.setImage_md5(childElement1.getFirstChild().getNodeValue());
								xrLog.e(TAG, "image_md5：" + childElement1.getFirstChild().getNodeValue());
							}
						}
					}
					xmlObjects.add(xmlObject);
				}
			}
		}   catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
		return xmlObjects;
	}
}
