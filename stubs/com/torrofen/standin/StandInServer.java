// Stand-in for the servers of the online services the app uses (storage, mail, graph and sign-in), which can't be reached here: an HTTPS server on a loopback port, with the certificate the test hands in. Each subclass answers the calls the app makes to one service, doing the real work on the files the test gives it.
package com.torrofen.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;

/**
 * Serves on 127.0.0.1, each request on a thread of its own. A storage stand-in lists the folder
 * the test gives it (root): every file and folder under it has an id, the root the one it is
 * created with.
 */
public abstract class StandInServer implements Closeable {

	private final HttpsServer server;
	protected final SignInStandIn signIn;
	protected final File root;
	private final String rootId;
	private final List<File> files = new ArrayList<File>();

	/**
	 * signIn: the sign-in stand-in whose tokens the requests carry (null for none).
	 */
	protected StandInServer(SSLContext tls, SignInStandIn signIn, File root, String rootId) throws IOException {
		this(tls, signIn, root, rootId, InetAddress.getLoopbackAddress());
	}

	/**
	 * Serves on the loopback address given (127.0.0.1 or ::1).
	 */
	protected StandInServer(SSLContext tls, SignInStandIn signIn, File root, String rootId, InetAddress loopback) throws IOException {
		this.signIn = signIn;
		this.root = root;
		this.rootId = rootId;
		server = HttpsServer.create(new InetSocketAddress(loopback, 0), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
				} finally {
					exchange.close();
				}
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, getClass().getSimpleName());
				thread.setDaemon(true);
				return thread;
			}
		}));
		server.start();
	}

	/**
	 * host:port of this server, an IPv6 host in brackets: the value a host setting takes to point
	 * a service here.
	 */
	public String getAddress() {
		InetAddress address = server.getAddress().getAddress();
		String host = address.getHostAddress();
		return (address instanceof Inet6Address ? "[" + host + "]" : host) + ":" + server.getAddress().getPort();
	}

	@Override
	public void close() {
		server.stop(0);
	}

	protected abstract void serve(HttpExchange exchange) throws Exception;

	/**
	 * The id of a file or folder under root.
	 */
	protected synchronized String idOf(File file) {
		if (file.equals(root)) {
			return rootId;
		}
		if (!files.contains(file)) {
			files.add(file);
		}
		return String.valueOf(files.indexOf(file) + 1);
	}

	/**
	 * The file or folder with the id, or null.
	 */
	protected synchronized File fileOf(String id) {
		if (rootId.equals(id)) {
			return root;
		}
		try {
			int index = Integer.parseInt(id) - 1;
			return index >= 0 && index < files.size() ? files.get(index) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The entries of a folder, by name.
	 */
	protected static File[] list(File folder) {
		File[] entries = folder.listFiles();
		if (entries == null) {
			return new File[0];
		}
		Arrays.sort(entries);
		return entries;
	}

	/**
	 * The token of an "Authorization: Bearer ..." header, or null.
	 */
	protected static String bearer(HttpExchange exchange) {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
	}

	/**
	 * The decoded parameters of the query.
	 */
	protected static Map<String, String> query(HttpExchange exchange) throws IOException {
		return decode(exchange.getRequestURI().getRawQuery());
	}

	/**
	 * The decoded parameters of a url-encoded form.
	 */
	protected static Map<String, String> decode(String form) throws IOException {
		Map<String, String> parameters = new HashMap<String, String>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				parameters.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return parameters;
	}

	protected static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int length;
		while ((length = in.read(buffer)) != -1) {
			out.write(buffer, 0, length);
		}
		return out.toByteArray();
	}

	protected static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	protected static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
		send(exchange, status, "application/json", json.toString().getBytes("UTF-8"));
	}

	/**
	 * The content of a file, with the type its name tells.
	 */
	protected static void sendFile(HttpExchange exchange, File file) throws IOException {
		String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
		send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	/**
	 * Whether token is one the sign-in stand-in gave and has not expired; answers 401 when not.
	 */
	protected boolean signedIn(HttpExchange exchange, String token) throws IOException {
		if (signIn.isValid(token)) {
			return true;
		}
		send(exchange, 401, "text/plain", "Unauthorized".getBytes("UTF-8"));
		return false;
	}

}
