// Stand-in for Dropbox's web sign-in page and its API v2 (www.dropbox.com, api.dropboxapi.com, content.dropboxapi.com), which can't be reached here: the sign-in page agrees at once through its sign-in stand-in, and the API lists the folder the test gives it and serves its files.
package com.torrofen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * GET /1/connect (k, state) is the sign-in page: it sends the browser on to the app's
 * db-{k}://1/connect with the access token, or with not_approved=true while its sign-in
 * stand-in refuses; /oauth2/authorize and /oauth2/token are its sign-in stand-in's. POST
 * /2/files/list_folder (a JSON path) and /2/files/download (the path in the Dropbox-API-Arg
 * header) answer for the folder the test gives, whose path is ""; a path may be an id ("id:...").
 */
public class DropboxStandIn extends StandInServer {


	/**
	 * It serves on the IPv6 loopback address: the SDK takes a host with a port only in brackets.
	 */
	public DropboxStandIn(SSLContext tls, SignInStandIn signIn, File root) throws IOException {
		super(tls, signIn, root, "0", InetAddress.getByName("::1"));
	}

	@Override
	protected void serve(HttpExchange exchange) throws Exception {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/1/connect")) {
			Map<String, String> query = query(exchange);
			JSONObject tokens = signIn.token(Collections.singletonMap("grant_type", "password"));
			String answer = tokens.has("error") ? "not_approved=true" : "oauth_token=oauth2:&oauth_token_secret="
					+ tokens.getString("access_token") + "&uid=1&state=" + query.get("state");
			exchange.getResponseHeaders().set("Location", "db-" + query.get("k") + "://1/connect?" + answer);
			send(exchange, 302, "text/html", new byte[0]);
			return;
		}
		if (path.startsWith("/oauth2/")) {
			signIn.serve(exchange);
			return;
		}
		if (!signedIn(exchange, bearer(exchange))) {
			return;
		}
		if (path.equals("/2/files/list_folder")) {
			File folder = file(new JSONObject(new String(body(exchange), "UTF-8")).getString("path"));
			JSONArray entries = new JSONArray();
			for (File entry : list(folder)) {
				entries.put(metadata(entry));
			}
			sendJson(exchange, 200, new JSONObject().put("entries", entries).put("cursor", "end").put("has_more", false));
		} else if (path.equals("/2/files/download")) {
			File file = file(new JSONObject(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")).getString("path"));
			exchange.getResponseHeaders().set("Dropbox-API-Result", metadata(file).toString());
			sendFile(exchange, file);
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private File file(String path) {
		return path.startsWith("id:") ? fileOf(path.substring(3)) : new File(root, path);
	}

	/**
	 * A file's or folder's metadata as the API gives it.
	 */
	private JSONObject metadata(File entry) throws Exception {
		String path = entry.getPath().substring(root.getPath().length());
		JSONObject metadata = new JSONObject().put(".tag", entry.isDirectory() ? "folder" : "file").put("name", entry.getName())
				.put("id", "id:" + idOf(entry)).put("path_lower", path.toLowerCase()).put("path_display", path);
		if (entry.isFile()) {
			metadata.put("client_modified", "2020-01-01T00:00:00Z").put("server_modified", "2020-01-01T00:00:00Z")
					.put("rev", "0123456789abcdef").put("size", entry.length());
		}
		return metadata;
	}

}
