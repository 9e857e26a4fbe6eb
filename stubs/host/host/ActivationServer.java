/*
 * Stand-in for the activation endpoint: a plain HTTP server on 127.0.0.1 that records every
 * request it gets (its URI and body) and answers 200. The app reaches it through the JVM's
 * http.proxyHost / http.proxyPort settings, which use() points at it; the app's URLs stay.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivationServer {

	/** "METHOD uri body" of each request, in arrival order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	private final HttpServer mServer;

	private ActivationServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ new String(body, StandardCharsets.UTF_8));
			byte[] answer = "ok".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		mServer.start();
	}

	/**
	 * Starts a server and makes it the JVM's HTTP proxy.
	 */
	public static ActivationServer use() throws IOException {
		ActivationServer server = new ActivationServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.mServer.getAddress().getPort()));
		return server;
	}

	public void stop() {
		mServer.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
