// Stand-in for the Google Drive API v2 and v3 (www.googleapis.com/drive/v2, /v3), which can't be reached here: lists the folder the test gives it and serves its files, for the tokens its sign-in stand-in gave.
package com.torrofen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;

/**
 * GET /drive/v2/files (v3: /drive/v3/files, answering "files" for "items") with q "'{id}' in parents" (and "title contains '...'" or "fullText
 * contains '...'" to search the whole drive) lists files; their downloadUrl,
 * /drive/v2/files/{id}?alt=media, serves the content. A listing is gzipped when the request
 * accepts it. The root folder's id is "root".
 */
public class DriveStandIn extends StandInServer {

	private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents");
	private static final Pattern TEXT = Pattern.compile("contains '([^']*)'");


	public DriveStandIn(SSLContext tls, SignInStandIn signIn, File root) throws IOException {
		super(tls, signIn, root, "root");
	}

	@Override
	protected void serve(HttpExchange exchange) throws Exception {
		if (!signedIn(exchange, bearer(exchange))) {
			return;
		}
		String path = exchange.getRequestURI().getPath();
		String version = path.startsWith("/drive/v3/") ? "v3" : "v2";
		if (path.equals("/drive/" + version + "/files")) {
			String q = query(exchange).get("q");
			Matcher parent = PARENT.matcher(q != null ? q : "");
			Matcher text = TEXT.matcher(q != null ? q : "");
			JSONArray items = new JSONArray();
			boolean inParent = parent.find();
			list(inParent ? fileOf(parent.group(1)) : root, !inParent, text.find() ? text.group(1) : "", items);
			byte[] json = new JSONObject().put(version.equals("v3") ? "files" : "items", items).toString().getBytes("UTF-8");
			String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
			if (accept != null && accept.contains("gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
					out.write(json);
				}
				json = zipped.toByteArray();
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			send(exchange, 200, "application/json", json);
		} else if (path.startsWith("/drive/" + version + "/files/") && fileOf(path.substring(16)) != null && fileOf(path.substring(16)).isFile()) {
			sendFile(exchange, fileOf(path.substring(16)));
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	/**
	 * Adds the entries of folder whose names contain text, and with deep those of its subfolders.
	 */
	private void list(File folder, boolean deep, String text, JSONArray items) throws Exception {
		if (folder == null) {
			return;
		}
		for (File entry : list(folder)) {
			if (entry.getName().toLowerCase().contains(text.toLowerCase())) {
				String type = entry.isDirectory() ? "application/vnd.google-apps.folder" : URLConnection.guessContentTypeFromName(entry.getName());
				JSONObject item = new JSONObject().put("id", idOf(entry)).put("title", entry.getName()).put("name", entry.getName())
						.put("mimeType", type != null ? type : "application/octet-stream")
						.put("labels", new JSONObject().put("trashed", false))
						.put("parents", new JSONArray().put(new JSONObject().put("id", idOf(folder)).put("isRoot", folder.equals(root))));
				if (entry.isFile()) {
					item.put("downloadUrl", "https://www.googleapis.com/drive/v2/files/" + idOf(entry) + "?alt=media");
				}
				items.put(item);
			}
			if (deep && entry.isDirectory()) {
				list(entry, true, text, items);
			}
		}
	}

}
