/*
 * Stand-in for the download server's packagechecksum.php, which can't be had here.
 * GET /packagechecksum.php?packagename=P reads the file P.apk in the folder it was given, on every
 * request, and answers {"sha1string": ..., "sha256string": ...}, each the URL-safe Base64 of the
 * file's digest; a package with no file gets 404.
 * Start: java stubs/downloadserver/PackageChecksumServer.java <apk folder> [port]
 */
package downloadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class PackageChecksumServer {

	/** The port that base_url in res/values names */
	public static final int DEFAULT_PORT = 38417;

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		start(new File(args[0]), port);
		System.out.println("Serving checksums of " + args[0] + "/*.apk at http://localhost:" + port + "/packagechecksum.php");
	}

	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/packagechecksum.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String packageName = "";
				String query = exchange.getRequestURI().getQuery();
				for (String param : query == null ? new String[0] : query.split("&")) {
					if (param.startsWith("packagename=")) {
						packageName = param.substring("packagename=".length());
					}
				}
				File apk = new File(folder, packageName + ".apk");
				int status = 404;
				String body = "No package " + packageName;
				if (apk.isFile()) {
					byte[] data = Files.readAllBytes(apk.toPath());
					status = 200;
					body = "{\"sha1string\": \"" + digest("SHA-1", data) + "\", \"sha256string\": \"" + digest("SHA-256", data) + "\"}";
					exchange.getResponseHeaders().set("Content-Type", "application/json");
				}
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(status, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static String digest(String algorithm, byte[] data) {
		try {
			return Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance(algorithm).digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
