package app.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game server's client and the image host. The server's base URL comes from the setting
 * "cdn.baseUrl" (a system property, else the environment variable CDN_BASE_URL); without it the
 * catalog's own httpBaseUrl and imageBaseUrl are used. Calls run off the main thread and answer on
 * it.
 */
public class CdnConfig {
	public static final String BASE_URL_SETTING = "cdn.baseUrl";
	private static final int TIMEOUT_MS = 5000;

	public interface ApiCallback {
		void onSuccess(JSONObject response);
		void onError(Exception error);
	}

	public interface ItemsCallback {
		void onItems(JSONArray items);
		void onError(Exception error);
	}

	public interface VerificationCallback {
		void onVerificationResult(boolean isSuccess);
		void onVerificationFailed(Exception exception);
	}

	private static final ExecutorService worker = Executors.newSingleThreadExecutor();
	private static String listHttpBaseUrl;
	private static String listImageBaseUrl;
	private static String baseUrl;

	/** The catalog's own server and image host, used when no setting names one. */
	public static synchronized void useListUrls(String httpBaseUrl, String imageBaseUrl) {
		listHttpBaseUrl = httpBaseUrl;
		listImageBaseUrl = imageBaseUrl;
		baseUrl = null;
	}

	private static String setting() {
		String url = System.getProperty(BASE_URL_SETTING);
		if (url == null || url.length() == 0) url = System.getenv("CDN_BASE_URL");
		if (url == null || url.length() == 0) return null;
		return url.endsWith("/") ? url : url + "/";
	}

	/** Image host base, ending in "/": thumbnails/<id>.jpg and images/<id>.jpg lie under it. */
	public static synchronized String getBaseUrl() {
		if (baseUrl == null) {
			String url = setting();
			baseUrl = url != null ? url : listImageBaseUrl;
		}
		return baseUrl;
	}

	private static synchronized String getApiUrl() {
		String url = setting();
		return url != null ? url : listHttpBaseUrl;
	}

	/** Forgets the resolved host, so the next call reads the setting again. */
	public static synchronized void reset() {
		baseUrl = null;
	}

	/** Catalog items updated after lastUpdate: {httpBaseUrl, imageBaseUrl, serverDateTime, sectionDetails[]}. */
	public static void fetchUpdates(long lastUpdate, ApiCallback callback) {
		call("GET", "updates?since=" + lastUpdate, null, callback);
	}

	/** Admin: the server's catalog items, [{name, uuid, sectionId, ...}]. */
	public static void loadItems(final ItemsCallback callback) {
		call("GET", "admin/items", null, new ApiCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				callback.onItems(response.optJSONArray("items"));
			}

			@Override
			public void onError(Exception error) {
				callback.onError(error);
			}
		});
	}

	/** Admin: publishes the named item as a catalog update. */
	public static void setItem(String name, ApiCallback callback) {
		JSONObject body = new JSONObject();
		put(body, "name", name);
		call("POST", "admin/item", body, callback);
	}

	/** Asks the server whether a store purchase is genuine. */
	public static void verifyPurchaseOnServer(String packageName, String orderId, String deviceId, String productId, String purchaseToken, String extra, boolean isSubscription, final VerificationCallback callback) {
		JSONObject body = new JSONObject();
		put(body, "packageName", packageName);
		put(body, "orderId", orderId);
		put(body, "deviceId", deviceId);
		put(body, "productId", productId);
		put(body, "purchaseToken", purchaseToken);
		put(body, "extra", extra);
		put(body, "subscription", isSubscription);
		call("POST", "purchases/verify", body, new ApiCallback() {
			@Override
			public void onSuccess(JSONObject response) {
				callback.onVerificationResult(response.optBoolean("verified", false));
			}

			@Override
			public void onError(Exception error) {
				callback.onVerificationFailed(error);
			}
		});
	}

	/** Uploads the player's progress; the answer holds the account's newest progress. */
	public static void syncAccount(String userId, JSONObject progress, ApiCallback callback) {
		JSONObject body = new JSONObject();
		put(body, "userId", userId);
		put(body, "progress", progress);
		call("POST", "account/sync", body, callback);
	}

	/** The account's stored progress ({progress} or {}). */
	public static void syncProgress(String userId, ApiCallback callback) {
		call("GET", "account/progress?userId=" + encode(userId), null, callback);
	}

	public static void deleteUser(String userId, ApiCallback callback) {
		JSONObject body = new JSONObject();
		put(body, "userId", userId);
		call("POST", "account/delete", body, callback);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static void put(JSONObject job, String key, Object value) {
		try {
			job.put(key, value);
		} catch (Exception ignored) {
		}
	}

	private static void call(final String method, final String path, final JSONObject body, final ApiCallback callback) {
		final String base = getApiUrl();
		final Handler main = new Handler(Looper.getMainLooper());
		worker.execute(new Runnable() {
			@Override
			public void run() {
				JSONObject result = null;
				Exception failure = null;
				try {
					if (base == null || !base.startsWith("http")) throw new IllegalStateException("no game server configured");
					HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					conn.setRequestMethod(method);
					if (body != null) {
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/json");
						try (OutputStream out = conn.getOutputStream()) {
							out.write(body.toString().getBytes(StandardCharsets.UTF_8));
						}
					}
					int code = conn.getResponseCode();
					if (code != 200) {
						InputStream err = conn.getErrorStream();
						if (err != null) {
							try {
								err.close();
							} catch (Exception ignored) {
							}
						}
						conn.disconnect();
						throw new IllegalStateException("HTTP " + code + " for " + path);
					}
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					try (InputStream in = conn.getInputStream()) {
						byte[] chunk = new byte[8192];
						for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
					}
					result = new JSONObject(buffer.toString("UTF-8"));
				} catch (Exception e) {
					failure = e;
				}
				final JSONObject response = result;
				final Exception error = failure;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (callback == null) return;
						if (error != null) callback.onError(error);
						else callback.onSuccess(response);
					}
				});
			}
		});
	}
}
