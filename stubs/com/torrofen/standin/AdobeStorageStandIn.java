// Stand-in for the Adobe Creative Cloud storage service (cc-api-storage.adobe.io), which can't be reached here: lists the folder the test gives it and serves its files, for the tokens its sign-in stand-in gave.
package com.torrofen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

/**
 * GET /files/{path}/ (start, limit) answers a page of the folder's children as JSON: "total" and
 * "children", each with its "type" ("folder" or its media type), "name", "href", "id", "created",
 * "modified" and "size". GET /files/{path} answers the file's content.
 */
public class AdobeStorageStandIn extends StandInServer {

	public AdobeStorageStandIn(SSLContext tls, SignInStandIn signIn, File root) throws IOException {
		super(tls, signIn, root, "root");
	}

	@Override
	protected void serve(HttpExchange exchange) throws Exception {
		if (!signedIn(exchange, bearer(exchange))) {
			return;
		}
		String path = exchange.getRequestURI().getPath();
		File file = path.startsWith("/files/") ? new File(root, path.substring(7)) : null;
		if (file != null && file.isDirectory()) {
			Map<String, String> query = query(exchange);
			int start = query.containsKey("start") ? Integer.parseInt(query.get("start")) : 0;
			int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 100;
			File[] entries = list(file);
			SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			time.setTimeZone(TimeZone.getTimeZone("UTC"));
			JSONArray children = new JSONArray();
			for (int i = start; i < entries.length && i < start + limit; i++) {
				File entry = entries[i];
				String type = entry.isDirectory() ? "folder" : URLConnection.guessContentTypeFromName(entry.getName());
				String href = new URI(null, null, path + entry.getName() + (entry.isDirectory() ? "/" : ""), null).getRawPath();
				String modified = time.format(new Date(entry.lastModified()));
				children.put(new JSONObject().put("type", type != null ? type : "application/octet-stream").put("name", entry.getName())
						.put("href", href).put("id", idOf(entry)).put("created", modified).put("modified", modified)
						.put("size", entry.length()));
			}
			sendJson(exchange, 200, new JSONObject().put("total", entries.length).put("children", children));
		} else if (file != null && file.isFile()) {
			sendFile(exchange, file);
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

}
