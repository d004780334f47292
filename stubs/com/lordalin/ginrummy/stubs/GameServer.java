package com.lordalin.ginrummy.stubs;

import com.badlogic.gdx.utils.JsonWriter.OutputType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import redis.clients.jedis.JedisPooled;
import redis.clients.jedis.Protocol;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the game server behind services/JedisService (/api/) and utils/NotificationService:
 * checks the signature and hands each command to redis-server through Jedis. The notices are the JSON
 * stored in Redis under NOTIFICATION_KEY.
 */
public class GameServer implements HttpHandler {

	public final static String NOTIFICATION_KEY = "service_notification";
	private final static String PASSWORD_HASH = "PASSWORD_HASH_PLACEHOLDER"; // JedisService.PASSWORD_HASH
	private final static Pattern API = Pattern.compile("/api/([0-9a-f]{40})/(.*)", Pattern.DOTALL);
	private final static Set<String> FORM_ENCODED = Set.of("hset", "rpush", "lpush");
	private final static Map<String, Long> ARITY = new ConcurrentHashMap<String, Long>();

	private final JedisPooled redis;

	private GameServer(JedisPooled redis) {
		this.redis = redis;
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "localhost",
				args.length > 2 ? Integer.parseInt(args[2]) : 6379);
	}

	public static HttpServer start(int port) throws IOException {
		return start(port, "localhost", 6379);
	}

	public static HttpServer start(int port, String redisHost, int redisPort) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new GameServer(new JedisPooled(redisHost, redisPort)));
		server.start();
		return server;
	}

	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getRawPath();
		if (path.startsWith("/service/notification/")) {
			String notices = redis.get(NOTIFICATION_KEY);
			reply(x, notices == null ? "{\"signal\":[]}" : notices);
			return;
		}
		try {
			Matcher m = API.matcher(new String(Base64.getDecoder().decode(path.substring(1)), UTF_8));
			if (m.matches() && sha1(m.group(2) + PASSWORD_HASH).equals(m.group(1))) {
				x.getResponseHeaders().set("Lordalin", sha1(m.group(1) + PASSWORD_HASH));
				reply(x, m.group(2).startsWith("pipe?") ? pipe(m.group(2).substring(5)) : run(m.group(2), ""));
				return;
			}
		} catch (IllegalArgumentException e) {}
		x.sendResponseHeaders(403, -1);
		x.close();
	}

	private String pipe(String query) {
		StringJoiner json = new StringJoiner(",", "[", "]");
		for (String q : query.split("&")) {
			if (!q.isEmpty())
				json.add(OutputType.json.quoteValue(run(q.substring(q.indexOf('=') + 1), "null")));
		}
		return json.toString();
	}

	/** Runs "cmd/arg/arg..."; a command of fixed arity takes the rest of the path as its last argument. */
	private String run(String path, String nil) {
		try {
			String cmd = path.split("/", 2)[0].toLowerCase();
			long arity = ARITY.computeIfAbsent(cmd, c ->
					(Long) ((List<?>) ((List<?>) redis.sendCommand(Protocol.Command.COMMAND, "INFO", c)).get(0)).get(1));
			String[] parts = arity > 0 ? path.split("/", (int) arity) : path.split("/+");
			String[] args = new String[parts.length - 1];
			for (int i = 0; i < args.length; i++) {
				boolean last = i == args.length - 1;
				args[i] = last && cmd.equals("lrem") ? parts[i + 1]
						: URLDecoder.decode(last && FORM_ENCODED.contains(cmd) ? parts[i + 1] : parts[i + 1].replace("+", "%2B"), UTF_8);
			}
			Object result = redis.sendCommand(() -> cmd.getBytes(UTF_8), args);
			return result == null ? nil : text(cmd, result);
		} catch (Exception e) {
			return "error";
		}
	}

	private static String text(String cmd, Object result) {
		if (result instanceof byte[])
			return new String((byte[]) result, UTF_8);
		if (!(result instanceof List))
			return String.valueOf(result);
		boolean csv = cmd.matches("z(rev)?range");
		StringJoiner out = csv ? new StringJoiner(",") : new StringJoiner(",", "[", "]");
		for (Object o : (List<?>) result) {
			String s = o == null ? null : text(cmd, o);
			out.add(csv ? s : OutputType.json.quoteValue(s));
		}
		return out.toString();
	}

	private static void reply(HttpExchange x, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		x.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}

	private static String sha1(String value) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(value.getBytes(UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
