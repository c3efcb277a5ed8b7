// Stand-in for a business print server, which can't be reached here: the SOAP service the engine's business discovery signs in to (GetServerConfig, Login), over HTTP on a loopback port, for one account and the printers the test gives it.
package com.torrofen.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Signs the account in and lists its printers (id to name); any other login or password is refused
 * with a message.
 */
public class BusinessServerStandIn implements Closeable {

	private final HttpServer server;

	public BusinessServerStandIn(final String login, final String password, final Map<String, String> printers) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
		server.createContext("/", exchange -> {
			try {
				String operation = exchange.getRequestHeaders().getFirst("SOAPAction").replaceAll(".*/|\"", "");
				Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
				StringBuilder result = new StringBuilder();
				if (operation.equals("GetServerConfig")) {
					result.append("success=\"true\"><property name=\"allow-ssl\">false</property>");
				} else if (operation.equals("Login") && login.equals(text(request, "login")) && password.equals(text(request, "password"))) {
					result.append("success=\"true\"><token>token-").append(login).append("</token><user><name>").append(login)
							.append("</name><login>").append(login).append("</login></user>");
					for (Map.Entry<String, String> printer : printers.entrySet()) {
						result.append("<printer id=\"").append(printer.getKey()).append("\" name=\"").append(printer.getValue())
								.append("\" model=\"\" description=\"\" online=\"true\"/>");
					}
				} else {
					result.append("success=\"false\"><message>wrong login or password</message>");
				}
				answer(exchange, "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + operation
						+ "Response xmlns=\"http://www.printeranywhere.com/\"><" + operation + "Result " + result + "</" + operation
						+ "Result></" + operation + "Response></soap:Body></soap:Envelope>");
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			}
		});
		server.start();
	}

	/**
	 * The address to sign in to.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static String text(Document request, String name) {
		return request.getElementsByTagName(name).getLength() > 0 ? request.getElementsByTagName(name).item(0).getTextContent() : null;
	}

	private static void answer(HttpExchange exchange, String xml) throws IOException {
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
