/*
 * Transport type for a printer profile. Its id is the profile id and its description is that
 * profile's job URL, while the HttpTransport it creates gets the base printer URL, the token and
 * the profile itself.
 */
package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.Profile;
import com.torrofen.printservice.core.transport.HttpTransport;
import com.torrofen.printservice.core.transport.TransportBase;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TransportTypeTeamprinter extends TransportType {
	
	private Profile profile;
	private String token;
	
	public TransportTypeTeamprinter(Profile profile, String token) {
		// For profile id 42, id becomes "42" and connectionString ends in "/api/printer/42/job"; a
		// null profile throws here.
		super(String.valueOf(profile.getId()), "https://teamprinter.example/api/printer/" + profile.getId() + "/job");
		this.name = "teamprinter";
		this.token = token;
		this.profile = profile;
	}

	@Override
	public TransportBase createTransport() {
		return new HttpTransport(id, "https://teamprinter.example/api/printer/", token, profile);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// Appends the profile's text after the default fields, while readObject reads back only
		// the default fields.
		out.writeObject(profile.toString());
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
	}

}
