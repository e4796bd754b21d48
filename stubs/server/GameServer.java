/*
 * Stand-in for the game's server (not rebuilt here), on loopback for the start and the tests.
 * A POST with command=thirdLogin (p1 the user id, p2 the token) answers
 * {"action":{"data":{"sessionId":...}}} with a session id made from p1 and p2, or an error with no
 * session when either is missing; a payment verification POST (platformId, payload) answers 200.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GameServer {
	private final HttpServer http;

	public GameServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::answer);
		http.start();
	}

	public String url() {
		return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) {
				form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
			}
		}
		int status = 400;
		String reply = "{\"error\":\"unknown request\"}";
		if ("thirdLogin".equals(form.get("command"))) {
			String user = form.getOrDefault("p1", "");
			String token = form.getOrDefault("p2", "");
			status = 200;
			reply = user.isEmpty() || token.isEmpty() ? "{\"action\":{\"error\":\"invalid token\"}}"
					: "{\"action\":{\"data\":{\"sessionId\":\""
							+ UUID.nameUUIDFromBytes((user + ":" + token).getBytes(StandardCharsets.UTF_8)) + "\"}}}";
		} else if (form.containsKey("platformId") && form.containsKey("payload")) {
			status = 200;
			reply = "{}";
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
