package com.torrofen.printhandutils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers. A child path is a chain of element names joined by dots ("owner.name" is the
 * "name" child of the "owner" child); each step takes the first direct child with that name.
 */
public class XmlHelper {

	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public static Document newDocument() throws ParserConfigurationException {
		return newBuilder().newDocument();
	}

	public static Document parse(File file) throws ParserConfigurationException, SAXException, IOException {
		return newBuilder().parse(file);
	}

	public static Document parse(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
		return newBuilder().parse(inputStream);
	}

	public static Document parse(Reader reader) throws ParserConfigurationException, SAXException, IOException {
		return newBuilder().parse(new InputSource(reader));
	}

	public static void write(Document doc, File file) throws TransformerException {
		write(doc, new StreamResult(file));
	}

	public static void write(Document doc, OutputStream outputStream) throws TransformerException {
		write(doc, new StreamResult(outputStream));
	}

	private static void write(Document doc, StreamResult result) throws TransformerException {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(doc), result);
	}

	/**
	 * Creates an element named name in parent's document and appends it to parent.
	 */
	public static Element appendElement(Element parent, String name) {
		Element child = parent.getOwnerDocument().createElement(name);
		parent.appendChild(child);
		return child;
	}

	/**
	 * Returns the first direct child element named name, or null.
	 */
	public static Element getChildElement(Node parent, String name) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				return (Element) child;
			}
		}
		return null;
	}

	/**
	 * Returns the text of the element at path below node, or "" when there is none.
	 */
	public static String getChildValue(Node node, String path) {
		for (String name : path.split("\\.")) {
			node = getChildElement(node, name);
			if (node == null) {
				return "";
			}
		}
		return node.getTextContent();
	}

	/**
	 * Sets the text of the element at path below element, creating the elements that are missing.
	 */
	public static void setChildValue(Element element, String path, String value) {
		for (String name : path.split("\\.")) {
			Element child = getChildElement(element, name);
			element = child != null ? child : appendElement(element, name);
		}
		element.setTextContent(value);
	}

	/**
	 * Returns the attribute name of node, "" when it is not set.
	 */
	public static String getValue(Node node, String name) {
		return ((Element) node).getAttribute(name);
	}

	public static void setValue(Element element, String name, String value) {
		element.setAttribute(name, value);
	}

}
