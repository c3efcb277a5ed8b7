package com.torrofen.printhand;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the licence server, which can't be reached here: while open, every HTTP(S)
 * request of the process goes through a proxy on loopback that refuses it (403), so nothing
 * leaves the machine and every licence check is refused.
 */
final class LicenceServerStandIn implements Closeable {

	private final ServerSocket server;
	private final ProxySelector previous = ProxySelector.getDefault();

	LicenceServerStandIn() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread("licence server stand-in") {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try (Socket socket = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
						String line;
						while ((line = in.readLine()) != null && line.length() > 0) {
							// the request head
						}
						OutputStream out = socket.getOutputStream();
						out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
						out.flush();
					} catch (IOException e) {
						// closed
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
		final List<Proxy> proxy = Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress()));
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return proxy;
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@Override
	public void close() throws IOException {
		ProxySelector.setDefault(previous);
		server.close();
	}
}
