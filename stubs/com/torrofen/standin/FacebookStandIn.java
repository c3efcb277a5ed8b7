// Stand-in for Facebook's graph API and its sign-in dialog (graph. and m. of the SDK's domain), which can't be reached here: the dialog signs the user in through the sign-in stand-in, and the graph lists the folders the test gives it as the user's albums and serves their photos, for the tokens the sign-in stand-in gave.
package com.torrofen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

/**
 * GET /{version}/dialog/oauth redirects to its redirect_uri with the token in the fragment (or with
 * error=access_denied while the sign-in stand-in refuses). GET /{version}/me/albums lists the
 * folders under root, GET /{version}/{album}/photos the images of one (both with offset and limit),
 * each named by its file and at its own size under /photo/{id}. The user's id is "me"'s, 1.
 */
public class FacebookStandIn extends StandInServer {

	public FacebookStandIn(SSLContext tls, SignInStandIn signIn, File root) throws IOException {
		super(tls, signIn, root, "me");
	}

	@Override
	protected void serve(HttpExchange exchange) throws Exception {
		String[] path = exchange.getRequestURI().getPath().split("/");
		Map<String, String> query = query(exchange);
		if (path.length == 4 && path[2].equals("dialog") && path[3].equals("oauth")) {
			signIn(exchange, query);
			return;
		}
		if (path.length == 3 && path[1].equals("photo") && fileOf(path[2]) != null) {
			sendFile(exchange, fileOf(path[2]));
			return;
		}
		if (!signedIn(exchange, query.get("access_token"))) {
			return;
		}
		File folder = path.length == 4 ? fileOf(path[2]) : null;
		if (folder == null || !folder.isDirectory() || !(path[3].equals("albums") || path[3].equals("photos"))) {
			send(exchange, 404, "application/json", "{\"error\":{\"message\":\"Unsupported get request\"}}".getBytes("UTF-8"));
			return;
		}
		boolean albums = path[3].equals("albums");
		List<File> entries = new ArrayList<File>();
		for (File entry : list(folder)) {
			if (entry.isDirectory() == albums) {
				entries.add(entry);
			}
		}
		int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 25;
		JSONArray data = new JSONArray();
		for (int i = offset; i < entries.size() && i < offset + limit; i++) {
			File entry = entries.get(i);
			if (albums) {
				File[] photos = list(entry);
				JSONObject album = new JSONObject().put("id", idOf(entry)).put("name", entry.getName()).put("count", photos.length);
				if (photos.length > 0) {
					album.put("cover_photo", new JSONObject().put("images", images(photos[0])));
				}
				data.put(album);
			} else {
				data.put(new JSONObject().put("id", idOf(entry)).put("name", entry.getName()).put("images", images(entry)));
			}
		}
		sendJson(exchange, 200, new JSONObject().put("data", data));
	}

	/**
	 * The sign-in dialog: agrees at once with a token from the sign-in stand-in, as for a user name
	 * and password, and a signed request naming the user.
	 */
	private void signIn(HttpExchange exchange, Map<String, String> query) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("grant_type", "password");
		JSONObject tokens = signIn.token(form);
		String answer;
		if (tokens.has("error")) {
			answer = "error=access_denied";
		} else {
			String payload = Base64.getEncoder().encodeToString(new JSONObject().put("user_id", "1").toString().getBytes("UTF-8"));
			answer = "access_token=" + tokens.getString("access_token") + "&expires_in=" + tokens.getInt("expires_in")
					+ "&signed_request=" + URLEncoder.encode("standin." + payload, "UTF-8");
		}
		if (query.get("state") != null) {
			answer += "&state=" + URLEncoder.encode(query.get("state"), "UTF-8");
		}
		exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "#" + answer);
		send(exchange, 302, "text/html", new byte[0]);
	}

	/**
	 * The image as the graph gives it: its one size, with the address of its content here.
	 */
	private JSONArray images(File photo) throws Exception {
		BufferedImage image = ImageIO.read(photo);
		return new JSONArray().put(new JSONObject().put("source", "https://" + getAddress() + "/photo/" + idOf(photo))
				.put("width", image.getWidth()).put("height", image.getHeight()));
	}

}
