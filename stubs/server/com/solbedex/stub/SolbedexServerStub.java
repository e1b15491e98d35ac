/*
 * Stand-in for the SolbeDex server, which can't be had here: a small HTTP server on this
 * machine that records what the library sends and answers from what it holds. It prints each
 * request. Run it by itself with: java stubs/server/com/solbedex/stub/SolbedexServerStub.java [port]
 */
package com.solbedex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SolbedexServerStub {

	private final HttpServer server;
	private final List<Map<String, String>> locations = new ArrayList<>();
	private final List<Map<String, String>> beacons = new ArrayList<>();
	private final Map<String, Integer> clicks = new HashMap<>();
	private final Map<String, Set<String>> redeemed = new HashMap<>();

	/** Starts on the loopback port given, or on a free one for 0. */
	public SolbedexServerStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address to give the library as the system property "solbedex.server". */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized List<Map<String, String>> locations() {
		return new ArrayList<>(locations);
	}

	public synchronized List<Map<String, String>> beacons() {
		return new ArrayList<>(beacons);
	}

	public synchronized int clicks(int messageId) {
		return clicks.getOrDefault(String.valueOf(messageId), 0);
	}

	private synchronized String answer(String path, Map<String, String> form) {
		switch (path) {
		case "/locations":
			locations.add(form);
			return "{\"status\":\"ok\",\"checkins\":" + locations.size() + "}";
		case "/ibeacons":
			beacons.add(form);
			return "{\"status\":\"ok\",\"checkins\":" + beacons.size() + "}";
		case "/click":
			return String.valueOf(clicks.merge(form.get("id"), 1, Integer::sum));
		case "/redeem":
			boolean first = redeemed.computeIfAbsent(form.get("code"), c -> new HashSet<>()).add(form.get("device"));
			return "{\"status\":\"" + (first ? "accepted" : "already redeemed") + "\"}";
		default:
			return null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String path = exchange.getRequestURI().getPath();
		String answer = answer(path, form);
		System.out.println("[server] " + exchange.getRequestMethod() + " " + path + " " + form + " -> " + answer);
		byte[] bytes = (answer == null ? "unknown path" : answer).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		SolbedexServerStub stub = new SolbedexServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("SolbeDex server stand-in listening at " + stub.url());
	}
}
