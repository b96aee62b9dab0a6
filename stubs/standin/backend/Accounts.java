/*
 * Stand-in for the publisher's sign-in, token and access servers (host accounts.example), which
 * can't be had here: accounts and passwords come from <data>/accounts.example/accounts.json, and
 * like a billing service no account has access until a test's own call to grantAccess gives it.
 * POST /login (username, password) answers {"granted", "message"}; the web login page
 * /checkout/user/loginShow posts to /checkout/user/login, which redirects to redirect_uri with a
 * one-time code; POST /api/v3/oauth/authToken swaps the code for an access token, and
 * GET /api/v3/access/check answers whether the token's account has access.
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class Accounts {
	static final String HOST = "accounts.example";

	private final File data;
	private final Set<String> granted = ConcurrentHashMap.newKeySet();
	private final Map<String, String> codes = new ConcurrentHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	Accounts(File data) {
		this.data = new File(data, HOST + "/accounts.json");
	}

	void grantAccess(String username) {
		granted.add(username);
	}

	void handle(HttpExchange exchange, String path) throws IOException {
		final Map<String, String> form = "POST".equals(exchange.getRequestMethod())
				? parse(new String(Backend.read(exchange.getRequestBody()), StandardCharsets.UTF_8))
				: parse(exchange.getRequestURI().getRawQuery());
		final String username = form.get("username");
		final boolean known = username != null && form.get("password") != null
				&& form.get("password").equals(passwords().get(username));
		switch (path) {
			case "/login": {
				final JsonObject answer = new JsonObject();
				answer.addProperty("granted", known && granted.contains(username));
				answer.addProperty("message", !known ? "Wrong user name or password"
						: granted.contains(username) ? "OK" : "This account has no subscription");
				send(exchange, known ? 200 : 401, "application/json", answer.toString());
				break;
			}
			case "/checkout/user/loginShow":
				send(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"/checkout/user/login\">"
						+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + form.get("redirect_uri") + "\">"
						+ "<input name=\"username\"><input name=\"password\" type=\"password\">"
						+ "<button>Log in</button></form></body></html>");
				break;
			case "/checkout/user/login":
				if (!known) {
					send(exchange, 401, "text/html", "<html><body>Wrong user name or password</body></html>");
					break;
				}
				final String code = UUID.randomUUID().toString();
				codes.put(code, username);
				exchange.getResponseHeaders().set("Location", form.get("redirect_uri") + "?code=" + code);
				send(exchange, 302, "text/html", "");
				break;
			case "/api/v3/oauth/authToken": {
				final String account = codes.remove(String.valueOf(form.get("code")));
				final JsonObject answer = new JsonObject();
				answer.addProperty("code", account == null ? 401 : 0);
				if (account != null) {
					final String token = UUID.randomUUID().toString();
					tokens.put(token, account);
					answer.addProperty("access_token", token);
				}
				send(exchange, 200, "application/json", answer.toString());
				break;
			}
			case "/api/v3/access/check": {
				final String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
				final String account = tokens.get(bearer.replaceFirst("^Bearer ", ""));
				if (account == null) {
					send(exchange, 401, "application/json", "{\"code\":401}");
					break;
				}
				final JsonObject user = new JsonObject();
				user.addProperty("uid", account);
				user.addProperty("email", account);
				final JsonObject access = new JsonObject();
				access.addProperty("granted", granted.contains(account));
				access.add("user", user);
				final JsonObject answer = new JsonObject();
				answer.add("access", access);
				send(exchange, 200, "application/json", answer.toString());
				break;
			}
			default:
				send(exchange, 404, "text/plain", "No such page " + path);
		}
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> passwords() throws IOException {
		return new Gson().fromJson(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8), Map.class);
	}

	private static Map<String, String> parse(String encoded) throws UnsupportedEncodingException {
		final Map<String, String> values = new HashMap<>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				final int split = pair.indexOf('=');
				if (split > 0) {
					values.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
				}
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
