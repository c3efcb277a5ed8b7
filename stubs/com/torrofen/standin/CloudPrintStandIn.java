// Stand-in for the cloud print service (www.google.com/cloudprint), which can't be reached here: it lists the printers the test gives it and hands the document of each job submitted to one of them on to that printer's RAW port on loopback, for the tokens the sign-in stand-in gave.
package com.torrofen.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * GET /cloudprint/search lists the printers; POST /cloudprint/submit takes a multipart/form-data
 * job (printerid, title, contentType, content) and sends its content to the printer.
 */
public class CloudPrintStandIn extends StandInServer {

	private final Map<String, Integer> printers = new LinkedHashMap<String, Integer>();

	/**
	 * printers: each printer's name, which is also its id, and the loopback port where it takes
	 * RAW jobs.
	 */
	public CloudPrintStandIn(SSLContext tls, SignInStandIn signIn, Map<String, Integer> printers) throws IOException {
		super(tls, signIn, null, "");
		this.printers.putAll(printers);
	}

	@Override
	protected void serve(HttpExchange exchange) throws Exception {
		if (!signedIn(exchange, bearer(exchange))) {
			return;
		}
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/cloudprint/search")) {
			JSONArray list = new JSONArray();
			for (String name : printers.keySet()) {
				list.put(new JSONObject().put("id", name).put("name", name).put("displayName", name).put("status", ""));
			}
			sendJson(exchange, 200, new JSONObject().put("success", true).put("printers", list));
		} else if (path.equals("/cloudprint/submit")) {
			Map<String, byte[]> fields = parts(exchange);
			Integer port = fields.containsKey("printerid") ? printers.get(new String(fields.get("printerid"), StandardCharsets.UTF_8)) : null;
			if (port == null || !fields.containsKey("content")) {
				sendJson(exchange, 200, new JSONObject().put("success", false).put("message", "no such printer or no content"));
				return;
			}
			try (Socket printer = new Socket(InetAddress.getLoopbackAddress(), port)) {
				OutputStream out = printer.getOutputStream();
				out.write(fields.get("content"));
				out.flush();
			}
			sendJson(exchange, 200, new JSONObject().put("success", true));
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	/**
	 * The parts of a multipart/form-data body, by name.
	 */
	private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		String text = new String(body(exchange), StandardCharsets.ISO_8859_1);
		Map<String, byte[]> fields = new HashMap<String, byte[]>();
		for (int start = text.indexOf(boundary); start >= 0; ) {
			int next = text.indexOf("\r\n" + boundary, start + boundary.length());
			int head = text.indexOf("\r\n\r\n", start);
			if (next < 0 || head < 0 || head > next) {
				break;
			}
			String headers = text.substring(start, head);
			int name = headers.indexOf("name=\"") + 6;
			fields.put(headers.substring(name, headers.indexOf('"', name)), text.substring(head + 4, next).getBytes(StandardCharsets.ISO_8859_1));
			start = next + 2;
		}
		return fields;
	}

}
