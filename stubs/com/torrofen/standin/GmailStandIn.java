// Stand-in for the Gmail API v1 (www.googleapis.com/gmail/v1 and its batch endpoint), which can't be reached here: each file of the folder the test gives it is one message (RFC 822: header lines, a blank line, a text body) in a thread of its own, labelled INBOX, for the tokens its sign-in stand-in gave.
package com.torrofen.standin;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLContext;

/**
 * GET /gmail/v1/users/me/labels, /profile, /threads (the INBOX thread ids) and /threads/{id} (full
 * messages); POST /batch (or /batch/gmail/v1) runs the GET requests of a multipart/mixed body and answers each in a
 * part of its own. Answers are gzipped when the request accepts it. The account is the address
 * the messages are sent to.
 */
public class GmailStandIn extends StandInServer {

	private static final Pattern BATCHED = Pattern.compile("GET (/gmail/v1/users/me/threads/[^ ?\\r\\n]+)");
	private static final String BOUNDARY = "batch_standin";

	private final String account;

	public GmailStandIn(SSLContext tls, SignInStandIn signIn, File messages, String account) throws IOException {
		super(tls, signIn, messages, "root");
		this.account = account;
	}

	@Override
	protected void serve(HttpExchange exchange) throws Exception {
		if (!signedIn(exchange, bearer(exchange))) {
			return;
		}
		String path = exchange.getRequestURI().getPath();
		byte[] answer;
		String type = "application/json";
		if (path.startsWith("/batch")) {
			StringBuilder parts = new StringBuilder();
			Matcher request = BATCHED.matcher(new String(body(exchange), StandardCharsets.UTF_8));
			while (request.find()) {
				JSONObject json = answer(request.group(1));
				parts.append("--").append(BOUNDARY).append("\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 ")
						.append(json != null ? "200 OK" : "404 Not Found").append("\r\nContent-Type: application/json\r\n\r\n")
						.append(json != null ? json : new JSONObject()).append("\r\n");
			}
			answer = parts.append("--").append(BOUNDARY).append("--\r\n").toString().getBytes(StandardCharsets.UTF_8);
			type = "multipart/mixed; boundary=" + BOUNDARY;
		} else {
			JSONObject json = answer(path);
			if (json == null) {
				send(exchange, 404, "text/plain", new byte[0]);
				return;
			}
			answer = json.toString().getBytes(StandardCharsets.UTF_8);
		}
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write(answer);
			}
			answer = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		send(exchange, 200, type, answer);
	}

	/**
	 * The answer to a GET of path, or null when there is nothing there.
	 */
	private JSONObject answer(String path) throws Exception {
		String prefix = "/gmail/v1/users/me/";
		if (path.equals(prefix + "labels")) {
			return new JSONObject().put("labels", new JSONArray().put(new JSONObject().put("id", "INBOX").put("name", "INBOX")));
		} else if (path.equals(prefix + "profile")) {
			return new JSONObject().put("emailAddress", account);
		} else if (path.equals(prefix + "threads")) {
			JSONArray threads = new JSONArray();
			for (File message : list(root)) {
				threads.put(new JSONObject().put("id", idOf(message)));
			}
			return new JSONObject().put("threads", threads);
		} else if (path.startsWith(prefix + "threads/") && fileOf(path.substring(prefix.length() + 8)) != null) {
			File message = fileOf(path.substring(prefix.length() + 8));
			return new JSONObject().put("id", idOf(message)).put("messages", new JSONArray().put(message(message)));
		}
		return null;
	}

	/**
	 * A message as the API gives it in full: its headers, and its body in URL-safe Base64.
	 */
	private JSONObject message(File file) throws Exception {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n");
		int blank = text.indexOf("\n\n");
		JSONArray headers = new JSONArray();
		for (String line : text.substring(0, blank).split("\n")) {
			int colon = line.indexOf(':');
			headers.put(new JSONObject().put("name", line.substring(0, colon).trim()).put("value", line.substring(colon + 1).trim()));
		}
		String body = text.substring(blank + 2);
		JSONObject payload = new JSONObject().put("mimeType", "text/plain").put("filename", "").put("headers", headers)
				.put("body", new JSONObject().put("size", body.length())
						.put("data", Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP)));
		return new JSONObject().put("id", idOf(file)).put("threadId", idOf(file)).put("labelIds", new JSONArray().put("INBOX"))
				.put("snippet", body.length() > 100 ? body.substring(0, 100) : body).put("payload", payload);
	}

}
