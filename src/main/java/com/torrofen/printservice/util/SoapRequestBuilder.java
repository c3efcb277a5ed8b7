/*
 * Builds a SOAP envelope DOM and exposes the element where callers add the request payload. That
 * element sits under Body, inside a service element, a method element and an optional parameter
 * element. The second constructor wraps an existing document of that shape and finds the same
 * payload element instead of adding one.
 */
package com.torrofen.printservice.util;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.torrofen.printhandutils.XmlHelper;

public class SoapRequestBuilder {

	public SoapRequestBuilder(String serviceName, String methodName, String paramName) throws Exception {
		this.serviceName = serviceName;
		this.methodName = methodName;
		this.paramName = paramName;

		// The template has no whitespace between tags, so getFirstChild of the envelope is the
		// Body element.
		document = XmlHelper.parse(new ByteArrayInputStream(soapTemplate.getBytes()));
		
		Element service = XmlHelper.appendElement((Element) document.getDocumentElement().getFirstChild(), serviceName);
		service.setAttribute("", "http://www.printeranywhere.com/");
		
		Element method = XmlHelper.appendElement(service, methodName);
		if (paramName != null) {
			payloadElement = XmlHelper.appendElement(method, paramName);
			payloadElement.setAttribute("", "");
		} else {
			payloadElement = method;
		}
	}

	SoapRequestBuilder(String serviceName, String methodName, String paramName, Document document) throws Exception {
		this.serviceName = serviceName;
		this.methodName = methodName;
		this.paramName = paramName;
		this.document = document;
		
		Element root = (Element) document.getDocumentElement().getFirstChild();
		// Expects the service element as the Body's first child, with the method beneath it;
		// without paramName, the method element itself is the payload.
		Element methodElement = XmlHelper.getChildElement(root.getFirstChild(), methodName);
		if (paramName != null) {
			payloadElement = XmlHelper.getChildElement(methodElement, paramName);
		} else {
			payloadElement = methodElement;
		}
	}
	
	public Element getPayloadElement() {
		return payloadElement;
	}
	
	Document document;
	String serviceName;
	String methodName;
	String paramName;
	Element payloadElement;
	
	private static final String soapTemplate = ""
			+ "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
					+ "<soap:Body>"
					+ "</soap:Body>"
				+ "</soap:Envelope>"
			+ "";
	
}
