// Stand-in for the game's backend server (not available): a small HTTP server on 127.0.0.1 that answers
// the app's CdnConfig from the data it holds in stubs/gameserver/data (catalog updates, images, accounts);
// it never confirms a purchase. Tests and the start runner start it and set cdn.baseUrl to it.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's server (not the real backend): a small HTTP server on 127.0.0.1 that
 * answers CdnConfig from what it holds. Its catalog (data/catalog.json) is published as updates
 * at start; images and thumbnails come from data/images and data/thumbnails; accounts live in
 * memory; purchase verification never confirms. Start: GameServer.start(port) (0 = any free
 * port), then point the setting cdn.baseUrl at getBaseUrl().
 */
public class GameServer {
	private final HttpServer server;
	private final File dataDir;
	private final JSONArray catalog;
	private final Map<String, JSONObject> accounts = new HashMap<>();

	private GameServer(int port, File dataDir) throws Exception {
		this.dataDir = dataDir;
		this.catalog = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "catalog.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("items");
		long now = System.currentTimeMillis();
		for (int i = 0; i < catalog.length(); i++) catalog.getJSONObject(i).put("updated", now);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static GameServer start(int port) throws Exception {
		return new GameServer(port, new File(System.getProperty("gameserver.data", "stubs/gameserver/data")));
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			if (path.startsWith("/images/") || path.startsWith("/thumbnails/")) {
				sendImage(ex, path);
			} else if (path.equals("/updates")) {
				sendJson(ex, 200, updatesSince(Long.parseLong(query.getOrDefault("since", "0"))));
			} else if (path.equals("/purchases/verify")) {
				readBody(ex);
				sendJson(ex, 200, new JSONObject().put("verified", false));
			} else if (path.equals("/account/sync")) {
				JSONObject body = readBody(ex);
				sendJson(ex, 200, new JSONObject().put("progress", sync(body.getString("userId"), body.optJSONObject("progress"))));
			} else if (path.equals("/account/progress")) {
				JSONObject stored = account(query.get("userId"));
				sendJson(ex, 200, stored == null ? new JSONObject() : new JSONObject().put("progress", stored));
			} else if (path.equals("/account/delete")) {
				JSONObject body = readBody(ex);
				boolean deleted;
				synchronized (accounts) { deleted = accounts.remove(body.getString("userId")) != null; }
				sendJson(ex, 200, new JSONObject().put("deleted", deleted));
			} else if (path.equals("/admin/items")) {
				synchronized (catalog) { sendJson(ex, 200, new JSONObject().put("items", catalog)); }
			} else if (path.equals("/admin/item")) {
				JSONObject item = publish(readBody(ex).getString("name"));
				if (item == null) sendJson(ex, 404, new JSONObject().put("error", "no such item"));
				else sendJson(ex, 200, new JSONObject().put("published", item.getString("name")).put("updated", item.getLong("updated")));
			} else {
				sendJson(ex, 404, new JSONObject().put("error", "unknown path"));
			}
		} catch (Exception e) {
			try {
				sendJson(ex, 400, new JSONObject().put("error", String.valueOf(e.getMessage())));
			} catch (Exception ignored) {
				ex.close();
			}
		}
	}

	private JSONObject updatesSince(long since) throws Exception {
		JSONArray details = new JSONArray();
		synchronized (catalog) {
			for (int i = 0; i < catalog.length(); i++) {
				JSONObject item = catalog.getJSONObject(i);
				if (item.getLong("updated") > since) details.put(item);
			}
		}
		return new JSONObject().put("httpBaseUrl", getBaseUrl()).put("imageBaseUrl", getBaseUrl())
				.put("serverDateTime", System.currentTimeMillis()).put("sectionDetails", details);
	}

	private JSONObject publish(String name) throws Exception {
		synchronized (catalog) {
			for (int i = 0; i < catalog.length(); i++) {
				JSONObject item = catalog.getJSONObject(i);
				if (item.optString("name").equals(name)) return item.put("updated", System.currentTimeMillis());
			}
		}
		return null;
	}

	/** Keeps the newer of the stored and the uploaded progress (by its "updated" time). */
	private JSONObject sync(String userId, JSONObject progress) {
		synchronized (accounts) {
			JSONObject stored = accounts.get(userId);
			if (progress != null && (stored == null || progress.optLong("updated") >= stored.optLong("updated"))) {
				accounts.put(userId, progress);
				stored = progress;
			}
			return stored == null ? new JSONObject() : stored;
		}
	}

	private JSONObject account(String userId) {
		synchronized (accounts) { return userId == null ? null : accounts.get(userId); }
	}

	private void sendImage(HttpExchange ex, String path) throws Exception {
		String name = new File(path).getName();
		File file = new File(dataDir, path.substring(1));
		if (!file.isFile() && path.startsWith("/thumbnails/")) file = new File(new File(dataDir, "images"), name);
		if (!file.isFile() || path.contains("..")) {
			sendJson(ex, 404, new JSONObject().put("error", "no such image"));
			return;
		}
		byte[] bytes = Files.readAllBytes(file.toPath());
		ex.getResponseHeaders().set("Content-Type", "image/jpeg");
		send(ex, 200, bytes);
	}

	private static JSONObject readBody(HttpExchange ex) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try (InputStream in = ex.getRequestBody()) {
			byte[] chunk = new byte[8192];
			for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
		}
		String text = buffer.toString("UTF-8");
		return text.isEmpty() ? new JSONObject() : new JSONObject(text);
	}

	private static Map<String, String> parseQuery(String raw) throws Exception {
		Map<String, String> map = new HashMap<>();
		if (raw == null) return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static void sendJson(HttpExchange ex, int code, JSONObject json) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, code, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] bytes) throws IOException {
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
