/*
 * Stand-in for the account server that LoginTask and RegisterTask call. It is not that server:
 * it keeps users in memory and answers in the layout that the tasks read.
 * Start it by hand with `java stubs/StubServer.java <port>`; the tests start it on a free port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class StubServer {

	private static final String ACCOUNT_PATH = "/sns-clientV4/four/user/";

	/** Registered users: mobile phone to userId. */
	private final Map<String, Integer> users = new HashMap<>();

	public static void main(String[] args) throws IOException {
		System.out.println("stand-in listening on " + start(Integer.parseInt(args[0])).getAddress());
	}

	public static HttpServer start(int port) throws IOException {
		StubServer stub = new StubServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(ACCOUNT_PATH + "userRegister.json", exchange -> stub.answer(exchange, stub.register(query(exchange))));
		server.createContext(ACCOUNT_PATH + "userLogin.json", exchange -> stub.answer(exchange, stub.login(query(exchange))));
		server.start();
		return server;
	}

	private synchronized String register(Map<String, String> query) {
		String phone = query.getOrDefault("mobilePhone", "");
		if (!phone.matches("\\d{11}")) {
			return account(1, "mobilePhone must have 11 digits", null);
		}
		if (users.containsKey(phone)) {
			return account(1, "mobilePhone " + phone + " is already registered", null);
		}
		users.put(phone, users.size() + 1);
		return account(0, "", phone);
	}

	private synchronized String login(Map<String, String> query) {
		String account = query.getOrDefault("account", "");
		if (!users.containsKey(account)) {
			return account(1, "account " + account + " is not registered", null);
		}
		if (query.getOrDefault("cipher", "").isEmpty()) {
			return account(1, "cipher is empty", null);
		}
		return account(0, "", account);
	}

	/** The answer that the tasks read; phone is the user's, or null for a refusal. */
	private String account(int resultCode, String resultMsg, String phone) {
		String answer = "{\"result\":{\"resultcode\":" + resultCode + ",\"resultmsg\":" + quote(resultMsg) + "}";
		if (phone != null) {
			int userId = users.get(phone);
			answer += ",\"userId\":" + userId + ",\"nickName\":\"player" + userId + "\",\"mobilephone\":" + quote(phone);
		}
		return answer + "}";
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static String quote(String value) {
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private void answer(HttpExchange exchange, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

}
