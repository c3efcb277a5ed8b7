package com.torrofen.printservice.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads XML documents.
 */
public class XmlUtil {

	/**
	 * Parses a whole stream as an XML document, namespace aware.
	 */
	public static Document getDocument(InputStream stream) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(stream);
	}

}
