// Stand-in for the app's web service, which can't be had here: a small HTTP server on 127.0.0.1
// that answers the form fields WebService posts (actions languages, download, search, comments and
// auth) and serves icons and avatars, all computed from data.json and img/ beside this folder.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceStub {

	static final Path DIR = Paths.get("stubs", "webservice");

	private final HttpServer server;
	private final JSONObject data;
	private final String base;
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	/** Paths of every request served, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	public WebServiceStub() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", this::handle);
		server.start();
	}

	/** The service's address, for WebService.SERVER_URL. */
	public String url() {
		return base;
	}

	/** The icons' address, for Estaticos.ICON_URL. */
	public String iconUrl() {
		return base + "icons/";
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		requests.add(path);
		try {
			if (path.startsWith("/icons/")) {
				// icons/<qualifier>/<id>.png: one picture per icon whatever the density
				file(ex, DIR.resolve("img/icons").resolve(path.substring(path.lastIndexOf('/') + 1)));
			} else if (path.startsWith("/img/")) {
				file(ex, DIR.resolve(path.substring(1)));
			} else {
				answer(ex, form(ex));
			}
		} catch (JSONException e) {
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private void answer(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
		String action = p.getOrDefault("action", "");
		String token = p.get("auth");
		Integer user = null;
		if (!action.equals("auth") && token != null) {
			user = tokens.get(token);
			if (user == null)
				ex.getResponseHeaders().add("EldaLorAuthExpired", "1");
		}
		Object res;
		switch (action) {
			case "languages":
				res = data.getJSONArray("languages");
				break;
			case "download":
				res = p.containsKey("profile") ? profile(Integer.parseInt(p.get("profile"))) : search(null, null, null, true);
				break;
			case "search":
				boolean mine = "1".equals(p.get("myprofiles"));
				if (mine && user == null)
					res = new JSONArray();
				else
					res = search(p.getOrDefault("query", ""), mine ? null : p.get("language"), mine ? user : null, false);
				break;
			case "comments":
				JSONArray list = data.getJSONObject("comments").optJSONArray(p.get("id"));
				JSONArray comments = new JSONArray();
				for (int i = 0; list != null && i < list.length(); i++)
					comments.put(withAddress(list.getJSONObject(i)));
				res = comments;
				break;
			case "auth":
				res = auth(p.getOrDefault("email", ""), p.getOrDefault("auth", ""));
				break;
			default:
				send(ex, 400, "text/plain", ("unknown action " + action).getBytes(StandardCharsets.UTF_8));
				return;
		}
		if (res == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		send(ex, 200, "application/json", res.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject profile(int id) throws JSONException {
		JSONArray all = data.getJSONArray("profiles");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getInt("id") == id)
				return withAddress(all.getJSONObject(i));
		return null;
	}

	/**
	 * Profiles whose name or description contains the query (any case; null or empty matches all),
	 * in the language when one is given; those of the user when one is given, public or not, else
	 * the public ones; only the default ones when defaults is set.
	 */
	private JSONArray search(String query, String language, Integer user, boolean defaults) throws JSONException {
		JSONArray all = data.getJSONArray("profiles");
		JSONArray res = new JSONArray();
		String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
		for (int i = 0; i < all.length(); i++) {
			JSONObject pr = all.getJSONObject(i);
			String text = (pr.getString("name") + "\n" + pr.getString("description")).toLowerCase(Locale.ROOT);
			if (defaults && pr.getInt("default") != 1) continue;
			if (user == null ? pr.getInt("public") != 1 : pr.getInt("userId") != user) continue;
			if (language != null && !pr.getString("language").equals(language)) continue;
			if (!text.contains(q)) continue;
			res.put(withAddress(pr));
		}
		return res;
	}

	/** {"error": -1} for an unknown e-mail, -2 unless auth is md5(email + md5(password)). */
	private JSONObject auth(String email, String auth) throws JSONException {
		JSONArray users = data.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if (!u.getString("email").equals(email)) continue;
			if (!md5(email + u.getString("password")).equals(auth))
				return new JSONObject().put("error", -2);
			String token = UUID.randomUUID().toString();
			tokens.put(token, u.getInt("id"));
			return new JSONObject().put("token", token).put("userId", u.getInt("id"));
		}
		return new JSONObject().put("error", -1);
	}

	/** A copy whose avatar address, given in data.json relative to this service, is whole. */
	private JSONObject withAddress(JSONObject json) throws JSONException {
		return new JSONObject(json.toString()).put("avatar", base + json.getString("avatar"));
	}

	/** The form fields of a POST body (or a GET query); the first value of a repeated name wins. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		String body = ex.getRequestURI().getRawQuery();
		try (InputStream in = ex.getRequestBody()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			if (out.size() > 0) body = out.toString(StandardCharsets.UTF_8);
		}
		Map<String, String> p = new HashMap<String, String>();
		if (body != null)
			for (String pair : body.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					p.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return p;
	}

	private static void file(HttpExchange ex, Path f) throws IOException {
		if (Files.isRegularFile(f))
			send(ex, 200, "image/png", Files.readAllBytes(f));
		else
			send(ex, 404, "text/plain", new byte[0]);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (var out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static String md5(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
