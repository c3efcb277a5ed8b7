/*
 * Business transport type that builds an HttpJobTransport carrying an SSL-validation flag, a token
 * and either an XML element or a JSON object. Both the element and the JSON fields are transient,
 * so custom serialization writes the JSON as a string after the default fields and parses it back
 * on read.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.core.transport.HttpJobTransport;
import com.torrofen.printservice.core.transport.TransportBase;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class TransportTypeBusiness extends TransportType {

	private transient JSONObject obj;
	private transient Element element;
	private String userAgent;
	private String token;
	private boolean disableSslValidation;
	
	public TransportTypeBusiness(String id, String connectionString, boolean disableSslValidation, String userAgent, String token, Element element) {
		super(id, connectionString);
		this.name = "business";
		this.userAgent = userAgent;
		this.token = token;
		this.element = element;
		this.disableSslValidation = disableSslValidation;
	}

	@Override
	public TransportBase createTransport() {
		// The element path wins whenever an element is present; after deserialization the element
		// is null, so the JSON constructor, which takes no user agent, is used.
		if (element != null) return new HttpJobTransport(id, connectionString, disableSslValidation, userAgent, token, element);
		return new HttpJobTransport(id, connectionString, disableSslValidation, token, obj);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Written even when null, so readObject can always read exactly one object in the same
		// order.
		out.writeObject(obj != null ? obj.toString() : null);
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		try {
			String json = (String)in.readObject();
			// A malformed string is printed as a stack trace and leaves obj null.
			if (json != null) obj = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
