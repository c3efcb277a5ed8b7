// Stand-in for the Box content API (api.box.com), which can't be reached here: lists the folder the test gives it and serves its files, for the tokens its sign-in stand-in gave.
package com.torrofen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * GET /2.0/folders/{id}/items (offset, limit) and GET /2.0/files/{id}/content; the root folder's
 * id is "0".
 */
public class BoxStandIn extends StandInServer {


	public BoxStandIn(SSLContext tls, SignInStandIn signIn, File root) throws IOException {
		super(tls, signIn, root, "0");
	}

	@Override
	protected void serve(HttpExchange exchange) throws Exception {
		if (!signedIn(exchange, bearer(exchange))) {
			return;
		}
		String[] path = exchange.getRequestURI().getPath().split("/");
		File file = path.length == 5 ? fileOf(path[3]) : null;
		if (file != null && path[2].equals("folders") && path[4].equals("items") && file.isDirectory()) {
			Map<String, String> query = query(exchange);
			int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
			int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 100;
			File[] entries = list(file);
			JSONArray items = new JSONArray();
			for (int i = offset; i < entries.length && i < offset + limit; i++) {
				items.put(new JSONObject().put("type", entries[i].isDirectory() ? "folder" : "file")
						.put("id", idOf(entries[i])).put("name", entries[i].getName()));
			}
			sendJson(exchange, 200, new JSONObject().put("total_count", entries.length).put("entries", items)
					.put("offset", offset).put("limit", limit));
		} else if (file != null && path[2].equals("files") && path[4].equals("content") && file.isFile()) {
			sendFile(exchange, file);
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

}
