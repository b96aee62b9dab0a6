/*
 * Stand-in for the app's backend servers (content-api.example and the other hosts the app and its
 * settings name), which can't be had here: a small HTTP server on a free localhost port.
 * GET /<host>/<path> serves the file <data>/<host>/<path>; a file <path>@<name>=<value> answers
 * instead when the query holds that parameter, and a path ending in .gz is served gzipped from the
 * file without that ending. POST /<host>/<path> keeps the body, answers with it, and later
 * GETs of that path see it. The sign-in host accounts.example is answered by Accounts. OkNetwork sends requests here when the system property
 * mln.backend.url holds url().
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

public class Backend {
	private final HttpServer server;
	private final File data;
	private final Map<String, byte[]> posted = new ConcurrentHashMap<>();
	private final List<String> requested = new CopyOnWriteArrayList<>();
	private final Accounts accounts;

	private Backend(File data) throws IOException {
		this.data = data;
		accounts = new Accounts(data);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static Backend start(File data) throws IOException {
		return new Backend(data);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** what was last posted to the path (/<host>/<path>), or null */
	public byte[] posted(String path) {
		return posted.get(path);
	}

	/** answers later reads of the path (/<host>/<path>) with the body, as if it had been posted */
	public void serve(String path, byte[] body) {
		posted.put(path, body);
	}

	/** every request so far, as METHOD /<host>/<path>?<query> */
	public List<String> requested() {
		return requested;
	}

	/** lets the account of the sign-in stand-in read past the paywall; only a test calls this */
	public void grantAccess(String username) {
		accounts.grantAccess(username);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		requested.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		if (path.startsWith("/" + Accounts.HOST + "/")) {
			accounts.handle(exchange, path.substring(Accounts.HOST.length() + 1));
			return;
		}
		byte[] body;
		int status = 200;
		if ("POST".equals(exchange.getRequestMethod()) || "PUT".equals(exchange.getRequestMethod())) {
			body = read(exchange.getRequestBody());
			posted.put(path, body);
		} else {
			body = posted.get(path);
			final String query = exchange.getRequestURI().getQuery();
			if (body == null && query != null) {
				for (String parameter : query.split("&")) {
					body = body != null ? body : load(path + "@" + parameter);
				}
			}
			if (body == null) {
				body = load(path);
			}
			if (body == null) {
				status = 404;
				body = ("No file for " + path).getBytes("UTF-8");
			}
		}
		final String type = contentType(path);
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String contentType(String path) {
		final String name = path.toLowerCase();
		return name.endsWith(".json") ? "application/json"
				: name.endsWith(".png") ? "image/png"
				: name.endsWith(".m3u") ? "audio/x-mpegurl"
				: name.endsWith(".pls") ? "audio/x-scpls"
				: name.endsWith(".html") ? "text/html"
				: null;
	}

	private byte[] load(String path) throws IOException {
		final File file = new File(data, path);
		if (file.isFile() && file.getCanonicalPath().startsWith(data.getCanonicalPath())) {
			return Files.readAllBytes(file.toPath());
		}
		if (path.endsWith(".gz")) {
			final byte[] plain = load(path.substring(0, path.length() - 3));
			if (plain != null) {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
					gzip.write(plain);
				}
				return bytes.toByteArray();
			}
		}
		return null;
	}

	static byte[] read(InputStream in) throws IOException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
