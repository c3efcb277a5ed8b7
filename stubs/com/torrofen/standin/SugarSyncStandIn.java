// Stand-in for the SugarSync API (api.sugarsync.com), which can't be reached here: signs in with user name and password through its sign-in stand-in, and lists the folder the test gives it (as "My SugarSync") and serves its files.
package com.torrofen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

/**
 * POST /app-authorization (username, password) answers 201 with the refresh token's URL in
 * Location; POST /authorization (refreshToken) answers 201 with the access token's URL in
 * Location and its expiration. With that URL as Authorization: GET /user, /folder/{id}/contents
 * and /file/{id}/data. Every URL it gives names api.sugarsync.com.
 */
public class SugarSyncStandIn extends StandInServer {

	private static final String BASE = "https://api.sugarsync.com/";


	public SugarSyncStandIn(SSLContext tls, SignInStandIn signIn, File root) throws IOException {
		super(tls, signIn, root, "root");
	}

	@Override
	protected void serve(HttpExchange exchange) throws Exception {
		String[] path = exchange.getRequestURI().getPath().split("/");
		if ("POST".equals(exchange.getRequestMethod())) {
			String request = new String(body(exchange), "UTF-8");
			Map<String, String> form = new HashMap<String, String>();
			if (path[1].equals("app-authorization")) {
				form.put("grant_type", "password");
				form.put("username", element(request, "username"));
			} else {
				String refreshToken = element(request, "refreshToken");
				form.put("grant_type", "refresh_token");
				form.put("refresh_token", refreshToken.substring(refreshToken.lastIndexOf('/') + 1));
			}
			JSONObject tokens = signIn.token(form);
			if (tokens.has("error")) {
				send(exchange, 401, "text/plain", new byte[0]);
				return;
			}
			boolean app = path[1].equals("app-authorization");
			exchange.getResponseHeaders().set("Location", BASE + path[1] + "/" + tokens.getString(app ? "refresh_token" : "access_token"));
			String expiration = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", java.util.Locale.US)
					.format(new java.util.Date(System.currentTimeMillis() + 3600 * 1000L));
			send(exchange, 201, "application/xml", ("<authorization><expiration>" + expiration + "</expiration><user>" + BASE
					+ "user</user></authorization>").getBytes("UTF-8"));
			return;
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (!signedIn(exchange, authorization == null ? null : authorization.substring(authorization.lastIndexOf('/') + 1))) {
			return;
		}
		File file = path.length == 4 ? fileOf(path[2]) : null;
		if (path.length == 2 && path[1].equals("user")) {
			sendXml(exchange, "<user><username>standin</username><magicBriefcase>" + BASE + "folder/" + idOf(root)
					+ "</magicBriefcase></user>");
		} else if (file != null && path[1].equals("folder") && path[3].equals("contents") && file.isDirectory()) {
			StringBuilder contents = new StringBuilder("<collectionContents>");
			for (File entry : list(file)) {
				String kind = entry.isDirectory() ? "collection" : "file";
				contents.append('<').append(kind).append("><displayName>").append(entry.getName()).append("</displayName><ref>")
						.append(BASE).append(entry.isDirectory() ? "folder/" : "file/").append(idOf(entry)).append("</ref></")
						.append(kind).append('>');
			}
			sendXml(exchange, contents.append("</collectionContents>").toString());
		} else if (file != null && path[1].equals("file") && path[3].equals("data") && file.isFile()) {
			sendFile(exchange, file);
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	private static String element(String xml, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return matcher.find() ? matcher.group(1) : "";
	}

	private static void sendXml(HttpExchange exchange, String xml) throws IOException {
		send(exchange, 200, "application/xml", xml.getBytes("UTF-8"));
	}

}
