package com.zalrevia.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the ad server that the ad SDK talks to; the ad service itself is not rebuilt. An
 * HTTPS server on port 443 of this machine (stubs/hosts points the SDK's host names here; the JVM's
 * javax.net.ssl key and trust stores hold its key) that answers registration, ad and notification
 * checks from settings.json, keeps what is posted to the scan and analytics endpoints, and serves
 * the EULA and ad pages and a large icon.
 */
public class AdServerStandIn implements HttpHandler {
	private static AdServerStandIn instance;

	private JSONObject settings;
	private final Map<String, List<String>> posts = new HashMap<String, List<String>>();
	private final Set<String> optedOut = new HashSet<String>();

	/** Starts the stand-in once per process and returns it, its settings read afresh. */
	public static synchronized AdServerStandIn start() throws Exception {
		if (instance == null) {
			instance = new AdServerStandIn();
			HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			server.createContext("/", instance);
			server.start();
		}
		instance.reset();
		return instance;
	}

	/** Reads settings.json again and forgets what was posted. */
	public synchronized void reset() throws Exception {
		settings = new JSONObject(new String(read(getClass().getResourceAsStream("/adserver/settings.json")), "UTF-8"));
		posts.clear();
		optedOut.clear();
	}

	/**
	 * The settings a test may change: "registration" (an object, or the text to answer), "ads" by
	 * request type and "status" by request type.
	 */
	public JSONObject settings() {
		return settings;
	}

	/** What was posted to a path, oldest first. */
	public synchronized List<String> posts(String path) {
		List<String> list = posts.get(path);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String type = "application/json";
		byte[] body = new byte[0];
		try {
			synchronized (this) {
				if ("POST".equals(exchange.getRequestMethod())) {
					String posted = new String(read(exchange.getRequestBody()), "UTF-8");
					if (!posts.containsKey(path))
						posts.put(path, new ArrayList<String>());
					posts.get(path).add(posted);
					JSONObject request = path.equals("/track") ? null : new JSONObject(posted);
					if (path.equals("/register/5") && !(settings.get("registration") instanceof JSONObject)) {
						body = settings.getString("registration").getBytes("UTF-8");
					} else if (path.equals("/register/5")) {
						JSONObject registration = new JSONObject(settings.getJSONObject("registration").toString());
						if (request.has("optedOut")) {
							registration.put("opted_out", request.getBoolean("optedOut"));
							if (request.getBoolean("optedOut"))
								optedOut.add(request.getString("deviceId"));
							else
								optedOut.remove(request.getString("deviceId"));
						}
						body = registration.toString().getBytes("UTF-8");
					} else if (path.endsWith("check")) {
						String adType = request.getString("type");
						JSONObject ad = settings.getJSONObject("ads").optJSONObject(adType);
						status = optedOut.contains(request.optString("deviceId")) ? 403
								: settings.getJSONObject("status").optInt(adType, ad == null ? 204 : 200);
						if (status == 200)
							body = ad.toString().getBytes("UTF-8");
					}
				} else if (path.endsWith(".png")) {
					type = "image/png";
					body = read(getClass().getResourceAsStream("/adserver/icon.png"));
				} else if (path.endsWith(".html")) {
					type = "text/html";
					body = (path.startsWith("/eula")
							? "<html><body><h1>Terms of use</h1><p>This app shows ads. Accept to go on.</p></body></html>"
							: "<html><body><h1>Offer</h1><a href=\"https://ads.adsdk.example/click\">Get it now</a></body></html>")
							.getBytes("UTF-8");
				} else {
					status = 404;
				}
			}
		} catch (Exception e) {
			status = 400;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
