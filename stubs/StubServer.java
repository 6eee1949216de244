/*
 * Stand-in for the account server that LoginTask and RegisterTask call, and for the two billing
 * servers that YiXunPayRequest (POST /yixun) and ZhiYunPayRequest (POST /zhiyun) ask. It is none of
 * them: it keeps users in memory, answers in the layouts that the classes read, and makes no payment.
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {

	private static final String ACCOUNT_PATH = "/sns-clientV4/four/user/";

	/** Registered users: mobile phone to userId. */
	private final Map<String, Integer> users = new HashMap<>();

	private final AtomicInteger trades = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		System.out.println("stand-in listening on " + start(Integer.parseInt(args[0])).getAddress());
	}

	public static HttpServer start(int port) throws IOException {
		StubServer stub = new StubServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(ACCOUNT_PATH + "userRegister.json", exchange -> stub.answer(exchange, stub.register(query(exchange))));
		server.createContext(ACCOUNT_PATH + "userLogin.json", exchange -> stub.answer(exchange, stub.login(query(exchange))));
		server.createContext("/yixun", exchange -> stub.answer(exchange, stub.yiXun(body(exchange))));
		server.createContext("/zhiyun", exchange -> stub.answer(exchange, stub.zhiYun(body(exchange))));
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

	/** A YiXun pay code: reason -1 without imsi, -2 without imei, -10 without ncid, -3 without cpaycode. */
	private String yiXun(String body) {
		int trade = trades.incrementAndGet();
		String linkId = quote("L" + trade);
		String payCode = field(body, "cpaycode");
		int reason = field(body, "imsi") == null ? -1 : field(body, "imei") == null ? -2
				: field(body, "ncid") == null ? -10 : payCode == null ? -3 : 0;
		if (reason != 0) {
			return "{\"status\":0,\"reason\":" + reason + ",\"linkid\":" + linkId + "}";
		}
		String tradeId = "T" + trade;
		return "{\"status\":1,\"reason\":0,\"linkid\":" + linkId + ",\"tradeid\":" + quote(tradeId)
				+ ",\"port\":\"1066\",\"content\":" + quote(payCode + "#" + tradeId) + "}";
	}

	/** A ZhiYun instruction: code 2 for an amount not above 0, 3 without channelId or merchantId. */
	private String zhiYun(String body) {
		String amount = field(body, "amount");
		String channelId = field(body, "channelId");
		String merchantId = field(body, "merchantId");
		int code = amount == null || Integer.parseInt(amount) <= 0 ? 2 : channelId == null || merchantId == null ? 3 : 0;
		if (code != 0) {
			return "{\"result\":{\"code\":" + code + "}}";
		}
		return "{\"result\":{\"code\":0,\"instructions\":[{\"serviceNumber\":" + quote("1066" + channelId)
				+ ",\"message\":" + quote(merchantId + "#" + amount + "#" + field(body, "privateInformation")) + "}]}}";
	}

	/** A string or whole-number field of the request's JSON, or null where it is missing, null or empty. */
	private static String field(String json, String key) {
		Matcher matcher = Pattern.compile("\"" + key + "\":(?:\"((?:[^\"\\\\]|\\\\.)+)\"|(-?\\d+))").matcher(json);
		if (!matcher.find()) {
			return null;
		}
		return matcher.group(1) != null ? matcher.group(1).replaceAll("\\\\(.)", "$1") : matcher.group(2);
	}

	private static String body(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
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
