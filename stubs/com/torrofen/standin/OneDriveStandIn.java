// Stand-in for the OneDrive API (api.onedrive.com), which can't be reached here: lists the folder the test gives it and serves its files, for the tokens its sign-in stand-in gave.
package com.torrofen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import javax.net.ssl.SSLContext;

/**
 * GET /v1.0/drive/root:/:/children (or /v1.0/drive/root/children), /v1.0/drive/items/{id}/children
 * and /v1.0/drive/items/{id}/content; a file's entry carries its MIME type.
 */
public class OneDriveStandIn extends StandInServer {


	public OneDriveStandIn(SSLContext tls, SignInStandIn signIn, File root) throws IOException {
		super(tls, signIn, root, "root");
	}

	@Override
	protected void serve(HttpExchange exchange) throws Exception {
		if (!signedIn(exchange, bearer(exchange))) {
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.replace("/v1.0/drive/root:/:/", "/v1.0/drive/root/").replace("/v1.0/drive/root/", "/v1.0/drive/items/root/").split("/");
		File file = parts.length == 6 ? fileOf(parts[4]) : null;
		if (file != null && parts[5].equals("children") && file.isDirectory()) {
			JSONArray value = new JSONArray();
			for (File entry : list(file)) {
				JSONObject item = new JSONObject().put("id", idOf(entry)).put("name", entry.getName());
				if (entry.isDirectory()) {
					item.put("folder", new JSONObject().put("childCount", list(entry).length));
				} else {
					item.put("file", new JSONObject().put("mimeType", URLConnection.guessContentTypeFromName(entry.getName())));
				}
				value.put(item);
			}
			sendJson(exchange, 200, new JSONObject().put("value", value));
		} else if (file != null && parts[5].equals("content") && file.isFile()) {
			sendFile(exchange, file);
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

}
