package com.obmevio.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the game's backend server (not rebuilt): a plain in-memory server on loopback so
 * the library's calls run. The library finds it only through the wg_api_url / wg_api_debug_url
 * resources (port 38080). Every path is served under "/" and "/debug/".
 * <p>
 * Answers: {"status":1,"message":"","data":{...}}, or {"status":0,"message":"..."} on failure.
 * <ul>
 * <li>GET settings?gameCode&amp;version: the JSON set for the game code plus status 1 and an empty message;
 * unknown game code: status 0 "Settings of gameCode not found."</li>
 * <li>POST account/login (account, password): data {platformUid, type "account", firstLogin (true the
 * first time), playedGame (!firstLogin), accessToken, refreshToken, multiRole}; wrong account or
 * password: status 0. POST guest/login (guestId): the same with platformUid "g-" + guestId,
 * type "guest".</li>
 * <li>POST account/serverCode, account/multiRoleServerCode (gameCode, serverId, accountId): data
 * {serverCode}; unknown pair: status 0 "Server code not found."</li>
 * <li>POST account/userInfo: data {polledIds}. GET polls?gameCode: data = the polls JSON.</li>
 * <li>POST event/onestorePayload: data {payload}, a new one remembered with the request's fields.
 * Any other path (event/*, account/deviceIds, guest/deviceIds): status 1.</li>
 * </ul>
 * Test API (the state is shared by everyone in the JVM):
 * <pre>
 * static BackendServer start(int port)     starts it, or returns the running one
 * void setSettings(String gameCode, String json)
 * void addAccount(String account, String password, boolean multiRole)   uid "u-" + account
 * void setServerCode(String serverId, String accountId, String code)
 * void setPolls(String json)                the data map of polls: {"id": {id, triggerCode, startDate, endDate, url}}
 * void setPolledIds(String... ids)
 * void refuse(String path, String message)  the path answers status 0 with the message; null ends it
 * Map&lt;String, Map&lt;String, String&gt;&gt; payloads()   payload made -&gt; fields of its request
 * List&lt;Received&gt; requests(); Received last(String path) (null if none); void clearRequests()
 * </pre>
 * Received: path (without "/" or "/debug/"), debug (came under /debug/), fields (form and query).
 */
public final class BackendServer {
	private static BackendServer running;

	private final Map<String, String> settings = new HashMap<>();
	private final Map<String, String[]> accounts = new HashMap<>();
	private final Set<String> loggedIn = new HashSet<>();
	private final Map<String, String> serverCodes = new HashMap<>();
	private final Map<String, String> refused = new HashMap<>();
	private final Map<String, Map<String, String>> payloads = new HashMap<>();
	private final List<Received> received = new ArrayList<>();
	private String polls = "{}";
	private List<String> polledIds = new ArrayList<>();

	public static synchronized BackendServer start(int port) {
		if (running == null) {
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
				BackendServer backend = new BackendServer();
				server.createContext("/", backend::handle);
				server.start();
				running = backend;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return running;
	}

	public synchronized void setSettings(String gameCode, String json) {
		settings.put(gameCode, json);
	}
	public synchronized void addAccount(String account, String password, boolean multiRole) {
		accounts.put(account, new String[] {password, String.valueOf(multiRole)});
	}
	public synchronized void setServerCode(String serverId, String accountId, String code) {
		serverCodes.put(serverId + "/" + accountId, code);
	}
	public synchronized void setPolls(String json) {
		polls = json;
	}
	public synchronized void setPolledIds(String... ids) {
		polledIds = Arrays.asList(ids);
	}
	public synchronized void refuse(String path, String message) {
		if (message == null) {
			refused.remove(path);
		} else {
			refused.put(path, message);
		}
	}
	public synchronized Map<String, Map<String, String>> payloads() {
		return new HashMap<>(payloads);
	}
	public synchronized List<Received> requests() {
		return new ArrayList<>(received);
	}
	public synchronized Received last(String path) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).path.equals(path)) {
				return received.get(i);
			}
		}
		return null;
	}
	public synchronized void clearRequests() {
		received.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		boolean debug = path.startsWith("debug/");
		Map<String, String> fields = new HashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), fields);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
		byte[] bytes = answer(debug ? path.substring(6) : path, debug, fields).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
	private static void parse(String form, Map<String, String> fields) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private synchronized String answer(String path, boolean debug, Map<String, String> f) {
		received.add(new Received(path, debug, f));
		if (refused.containsKey(path)) {
			return reply(0, refused.get(path), null);
		}
		JsonObject data = new JsonObject();
		switch (path) {
			case "settings":
				String json = settings.get(f.get("gameCode"));
				if (json == null) {
					return reply(0, "Settings of gameCode not found.", null);
				}
				JsonObject answer = JsonParser.parseString(json).getAsJsonObject();
				answer.addProperty("status", 1);
				answer.addProperty("message", "");
				return answer.toString();
			case "account/login":
				String[] account = accounts.get(f.get("account"));
				if (account == null || !account[0].equals(f.get("password"))) {
					return reply(0, "Wrong account or password.", null);
				}
				login(data, "u-" + f.get("account"), "account");
				data.addProperty("multiRole", Boolean.parseBoolean(account[1]));
				break;
			case "guest/login":
				login(data, "g-" + f.get("guestId"), "guest");
				break;
			case "account/serverCode":
			case "account/multiRoleServerCode":
				String code = serverCodes.get(f.get("serverId") + "/" + f.get("accountId"));
				if (code == null) {
					return reply(0, "Server code not found.", null);
				}
				data.addProperty("serverCode", code);
				break;
			case "account/userInfo":
				data.add("polledIds", new Gson().toJsonTree(polledIds));
				break;
			case "polls":
				return reply(1, "", JsonParser.parseString(polls));
			case "event/onestorePayload":
				String payload = UUID.randomUUID().toString();
				payloads.put(payload, f);
				data.addProperty("payload", payload);
				break;
			default:
				break;
		}
		return reply(1, "", data);
	}
	private void login(JsonObject data, String uid, String type) {
		boolean first = loggedIn.add(uid);
		data.addProperty("platformUid", uid);
		data.addProperty("type", type);
		data.addProperty("firstLogin", first);
		data.addProperty("playedGame", !first);
		data.addProperty("accessToken", UUID.randomUUID().toString());
		data.addProperty("refreshToken", UUID.randomUUID().toString());
	}
	private static String reply(int status, String message, JsonElement data) {
		JsonObject answer = new JsonObject();
		answer.addProperty("status", status);
		answer.addProperty("message", message);
		if (data != null) {
			answer.add("data", data);
		}
		return answer.toString();
	}

	/** A request the server received. */
	public static final class Received {
		public final String path;
		public final boolean debug;
		public final Map<String, String> fields;

		Received(String path, boolean debug, Map<String, String> fields) {
			this.path = path;
			this.debug = debug;
			this.fields = fields;
		}
		@Override
		public String toString() {
			return (debug ? "debug/" : "") + path + " " + fields;
		}
	}
}
