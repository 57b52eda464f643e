package licenseserver;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the vendor's licence server: an HTTP server on this machine that refuses every
 * request with an "ERR:" answer. The broker reaches it through the JVM's own HTTP proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=its port). It never makes or accepts a key.
 */
public class LicenseServer {

	public static final String REFUSAL = "ERR: the licence server stand-in refuses every request";

	public static HttpServer start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] body = (REFUSAL + "\n").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		return server;
	}

	/** Runs on the port given as the first argument until the process is stopped. */
	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]));
	}
}
