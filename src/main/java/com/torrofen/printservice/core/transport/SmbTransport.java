/*
 * Writes print data to an SMB share through SmbBrowser. Each time openStream runs, it reads the
 * host, share path and credentials from the transport uri. connect does nothing, and disconnect
 * only closes the last stream.
 */
package com.torrofen.printservice.core.transport;

import com.torrofen.smbv2client.SmbAuth;
import com.torrofen.smbv2client.SmbBrowser;
import com.torrofen.smbv2client.SmbItem;

import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;

public class SmbTransport extends TransportBase {
	
	private SmbBrowser smbClient;

	public SmbTransport(String name, String uri) {
		super(name, uri);
		smbClient = new SmbBrowser();
	}

	@Override
	public void connect() throws Exception {
	}

	@Override
	public void disconnect() throws Exception {
		if (os != null) {
			os.close();
		}
	}

	@Override
	public OutputStream openStream(boolean keepConnection) throws Exception {
		URI uri = new URI(this.uri);
		String host = uri.getHost();
		String path = uri.getPath();
		// domain stays null and user and password stay empty unless the uri carries user info.
		String domain = null;
		String user = "";
		String password = "";
		String userInfo = uri.getUserInfo();
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		path = URLDecoder.decode(path, "UTF-8");
		if (userInfo != null && !"".equals(userInfo)) {
			// user info has the form [domain;]user[:password]
			int del = userInfo.indexOf(':');
			user = del < 0 ? userInfo : userInfo.substring(0, del);
			password = del < 0 ? "" : userInfo.substring(del + 1, userInfo.length());
			// User info WORK;user1:pw gives domain WORK, user user1 and password pw; without a
			// semicolon, domain stays null.
			if ((del = user.indexOf(';')) != -1) {
				domain = user.substring(0, del);
				user = user.substring(del + 1, user.length());
			}
		}
		SmbItem file = smbClient.getShare(host, path, new SmbAuth(domain, user, password));
		os = smbClient.openOutputStream(file);
		return os;
	}

	@Override
	public String checkError() throws Exception {
		return null;
	}

}
