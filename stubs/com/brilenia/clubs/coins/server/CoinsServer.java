// Stand-in for the game's coins server: keeps each coins id's coins and first-coins flag, records purchases.
package com.brilenia.clubs.coins.server;

import com.brilenia.clubs.util.crypt.AESCryptingUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves POST /coins/{get,getFirst,upload,uploadFirst,uploadPurchased} (the app's coins URL strings).
 * Form fields: ci (coins id), c (hex AES of coins_number_n), pa (post action), o (hex AES of the order id);
 * the client URL-encodes each value before its form encoding, so they are decoded twice. The answer is the
 * hex of the AES of the URL-encoded JSON the client parses.
 */
public class CoinsServer {

	public static final int PORT = 18091;
	private static final String COINS_NUMBER_PREFIX = "coins_number_";
	/** URL path -> the action its answer names */
	private static final Map<String, String> ACTIONS = Map.of("get", "getCoins", "getFirst", "getFirstCoins",
			"upload", "uploadCoins", "uploadFirst", "uploadFirstCoins", "uploadPurchased", "uploadCoinsPurchased");

	private final AESCryptingUtil aes;
	private final HttpServer http;
	private final Map<String, Integer> coins = new ConcurrentHashMap<>();
	private final Map<String, Boolean> firstDone = new ConcurrentHashMap<>();
	/** per coins id: {coins purchased, order id} */
	private final Map<String, List<String[]>> purchases = new ConcurrentHashMap<>();

	public CoinsServer(int port, String key, String iv) throws IOException {
		aes = new AESCryptingUtil(iv, key);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/coins/", this::handle);
	}

	public CoinsServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	/** The stored coins of a coins id, null when it never uploaded any. */
	public Integer coinsOf(String coinsId) {
		return coins.get(coinsId);
	}

	public boolean firstCoinsDone(String coinsId) {
		return firstDone.getOrDefault(coinsId, false);
	}

	public List<String[]> purchasesOf(String coinsId) {
		return purchases.getOrDefault(coinsId, new ArrayList<>());
	}

	private void handle(HttpExchange ex) throws IOException {
		String action = ACTIONS.get(ex.getRequestURI().getPath().substring("/coins/".length()));
		if (action == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2) {
				form.put(decode(decode(kv[0])), decode(decode(kv[1])));
			}
		}
		String id = form.get("ci");
		String pa = form.getOrDefault("pa", "");
		String json;
		try {
			if (id == null || id.isEmpty()) {
				throw new IllegalArgumentException("no coins id");
			}
			switch (action) {
				case "getFirstCoins":
					json = ok(action, "\"coins_obj\":[{\"first_done_flag\":\"first_coins_"
							+ (firstCoinsDone(id) ? "Y" : "N") + "\"}],\"post_action\":" + quote(pa));
					break;
				case "getCoins":
					json = ok(action, "\"coins_obj\":[{\"coins\":\"" + COINS_NUMBER_PREFIX + coins.getOrDefault(id, 0) + "\"}]");
					break;
				case "uploadCoins":
					coins.put(id, coinsNumber(form));
					json = ok(action, null);
					break;
				case "uploadFirstCoins":
					firstDone.put(id, true);
					json = ok(action, "\"post_action\":" + quote(pa));
					break;
				default: // uploadCoinsPurchased
					String orderId = new String(aes.decrypt(form.get("o")), StandardCharsets.UTF_8);
					purchases.computeIfAbsent(id, k -> new ArrayList<>()).add(new String[] {String.valueOf(coinsNumber(form)), orderId});
					json = ok(action, null);
			}
		} catch (Exception e) {
			json = "{\"success\":1,\"message\":" + quote(String.valueOf(e.getMessage())) + ",\"action\":" + quote(action) + "}";
		}
		byte[] body;
		try {
			body = AESCryptingUtil.bytesToHex(aes.encrypt(URLEncoder.encode(json, "UTF-8"))).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IOException(e);
		}
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private int coinsNumber(Map<String, String> form) throws Exception {
		String plain = new String(aes.decrypt(form.get("c")), StandardCharsets.UTF_8);
		if (!plain.startsWith(COINS_NUMBER_PREFIX)) {
			throw new IllegalArgumentException("malformed coins");
		}
		return Integer.parseInt(plain.substring(COINS_NUMBER_PREFIX.length()));
	}

	private static String ok(String action, String more) {
		return "{\"success\":0,\"message\":\"OK\",\"action\":" + quote(action) + (more == null ? "" : "," + more) + "}";
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** Starts the server by hand: args are the app's aes_crypt_key and aes_crypt_iv, then optionally the port. */
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: CoinsServer <aes_crypt_key> <aes_crypt_iv> [port]");
			System.exit(2);
		}
		int port = args.length > 2 ? Integer.parseInt(args[2]) : PORT;
		new CoinsServer(port, args[0], args[1]).start();
		System.out.println("Coins server stand-in listening on http://127.0.0.1:" + port + "/coins/");
	}
}
