/*
 * Stand-in for the chat app's backend (the REST API behind api2.chatbackend.example and the other
 * hosts NetConnection names), which can't be had. A small working server in memory on the JDK's
 * com.sun.net.httpserver and Gson, on a free loopback port: accounts with access tokens, routing by
 * method and path prefix, multipart and url-encoded forms, JSON replies, media kept in memory and
 * served back by URL. Each area adds the endpoints its jobs call in its own file
 * (XxxHandlers.register(this)), one line each in the constructor below, and may add its counts to
 * the announcements (info(...)) and queue notices for a member (notice(...)).
 */
package chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatServer {

	/** The error the client looks for ("Invalid Credentials") to sign the user out. */
	public static final String INVALID_CREDENTIALS = "Invalid Credentials";

	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	/** Adds an area's fields (e.g. new_msg_count) to a member's announcements (Info). */
	public interface InfoPart {
		void add(Account account, JsonObject info);
	}

	/** A member: id, login, tokens handed out at login, and the profile fields the client reads. */
	public static class Account {
		public final int id;
		public String email;
		public String password;
		/** Server field name -> value, e.g. profile_name, gender, latitude. */
		public final JsonObject profile = new JsonObject();
		/** When the member's app last said it is open (PUT /touch), epoch millis; 0 for never. */
		public volatile long lastSeen;
		/** Notices waiting for the next announcements fetch: {"msg":..} or {"msgurl":..}. */
		final List<JsonObject> notices = new ArrayList<>();
		/** The lists this account keeps of others (see ListHandlers): type -> account ids. */
		public final Map<String, java.util.LinkedHashSet<Integer>> lists = new HashMap<>();

		Account(int id) {
			this.id = id;
		}
	}

	/** A part of a multipart/form-data body that carried a file. */
	public static class Part {
		public String name;
		public String filename;
		public String contentType;
		public byte[] data;
	}

	public static class Request {
		public final String method;
		public final String path;
		/** The caller's account, found by X-Access-Token; null on an open route without a known token. */
		public Account account;
		public String token;
		public final Map<String, String> query = new LinkedHashMap<>();
		public final Map<String, String> form = new LinkedHashMap<>();
		public final Map<String, Part> files = new LinkedHashMap<>();
		public final Map<String, String> headers = new HashMap<>();

		Request(String method, String path) {
			this.method = method;
			this.path = path;
		}

		/** A form field, or else a query parameter; null when neither is there. */
		public String param(String name) {
			String value = form.get(name);
			return value != null ? value : query.get(name);
		}

		/** The path's segments: "/list/HOTLIST/0/20" gives list, HOTLIST, 0, 20 at 0..3. */
		public String segment(int index) {
			String[] parts = path.substring(1).split("/");
			return index < parts.length ? parts[index] : null;
		}
	}

	public static class Reply {
		public final int status;
		public final String contentType;
		public final byte[] body;

		public Reply(int status, String contentType, byte[] body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}

		public static Reply json(int status, JsonElement json) {
			return new Reply(status, "application/json", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
		}

		public static Reply ok(JsonElement json) {
			return json(200, json);
		}

		public static Reply ok() {
			return ok(new JsonObject());
		}

		public static Reply error(int status, String message) {
			JsonObject json = new JsonObject();
			json.addProperty("error", message);
			return json(status, json);
		}
	}

	private static class Route {
		final String method;
		final String prefix;
		final boolean open;
		final Handler handler;

		Route(String method, String prefix, boolean open, Handler handler) {
			this.method = method;
			this.prefix = prefix;
			this.open = open;
			this.handler = handler;
		}

		boolean matches(String method, String path) {
			return this.method.equals(method) && (path.equals(prefix)
					|| path.startsWith(prefix.endsWith("/") ? prefix : prefix + "/"));
		}
	}

	private static class Media {
		final String contentType;
		final byte[] data;

		Media(String contentType, byte[] data) {
			this.contentType = contentType;
			this.data = data;
		}
	}

	public static final Gson GSON = new Gson();

	private final List<Route> routes = new ArrayList<>();
	private final Map<Integer, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Account> tokens = new HashMap<>();
	private final Map<Integer, Media> media = new HashMap<>();
	private final List<InfoPart> infoParts = new ArrayList<>();
	private HttpServer http;
	private ExecutorService executor;

	public ChatServer() {
		open("GET", "/files/", request -> {
			Media file;
			synchronized (this) {
				file = media.get(Integer.valueOf(request.segment(1)));
			}
			return file == null ? Reply.error(404, "No such file")
					: new Reply(200, file.contentType, file.data);
		});
		AccountHandlers.register(this);
		LiveHandlers.register(this);
		StartHandlers.register(this);
		MessageHandlers.register(this);
		ListHandlers.register(this);
		ProfileHandlers.register(this);
	}

	public synchronized ChatServer start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
		http.createContext("/", this::serve);
		http.start();
		return this;
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			executor.shutdownNow();
			http = null;
		}
	}

	/** A route that needs a known X-Access-Token; the longest matching prefix wins. */
	public synchronized void route(String method, String prefix, Handler handler) {
		routes.add(new Route(method, prefix, false, handler));
	}

	/** A route that any caller may use (sign up, log in, media files). */
	public synchronized void open(String method, String prefix, Handler handler) {
		routes.add(new Route(method, prefix, true, handler));
	}

	public synchronized Account createAccount(String email, String password, String profileName, int gender) {
		Account account = new Account(accounts.size() + 1);
		account.email = email;
		account.password = password;
		account.profile.addProperty("profile_name", profileName);
		account.profile.addProperty("gender", gender);
		account.profile.addProperty("email", email);
		account.profile.addProperty("balance_credit", MessageHandlers.STARTING_CREDITS);
		accounts.put(account.id, account);
		return account;
	}

	public synchronized Account account(int id) {
		return accounts.get(id);
	}

	public synchronized List<Account> accounts() {
		return new ArrayList<>(accounts.values());
	}

	public synchronized Account accountByEmail(String email) {
		for (Account account : accounts.values()) {
			if (account.email != null && account.email.equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	/** Hands out a new access token for the account. */
	public synchronized String newToken(Account account) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, account);
		return token;
	}

	public synchronized void dropToken(String token) {
		tokens.remove(token);
	}

	public synchronized void info(InfoPart part) {
		infoParts.add(part);
	}

	/** The member's announcements: each area's counts, and the oldest waiting notice. */
	public JsonObject info(Account account) {
		JsonObject info = new JsonObject();
		List<InfoPart> parts;
		synchronized (this) {
			parts = new ArrayList<>(infoParts);
		}
		for (InfoPart part : parts) {
			part.add(account, info);
		}
		synchronized (account) {
			if (!account.notices.isEmpty()) {
				account.notices.remove(0).entrySet().forEach(e -> info.add(e.getKey(), e.getValue()));
			}
		}
		return info;
	}

	/**
	 * Queues a notice for the member's app: a message, or a URL such as
	 * "chatapp://hotlisted?account_id=3&profile_name=Ann" (host: unlock-me, unlocked, hotlisted).
	 */
	public void notice(Account to, String msg, String msgurl) {
		JsonObject notice = new JsonObject();
		notice.addProperty("msg", msg);
		notice.addProperty("msgurl", msgurl);
		synchronized (to) {
			to.notices.add(notice);
		}
	}

	/** Queues the notice AnnouncementActivity shows for reason (its URI host) about another member. */
	public void notice(Account to, String reason, Account about) {
		String name;
		synchronized (about) {
			name = about.profile.has("profile_name") ? about.profile.get("profile_name").getAsString() : "";
		}
		try {
			notice(to, null, "chatapp://" + reason + "?account_id=" + about.id + "&profile_name=" + URLEncoder.encode(name, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Keeps the bytes and gives the URL that serves them back. */
	public synchronized String putMedia(byte[] data, String contentType) {
		int id = media.size() + 1;
		media.put(id, new Media(contentType, data));
		return url() + "/files/" + id;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			reply = dispatch(exchange);
		} catch (Exception e) {
			reply = Reply.error(500, String.valueOf(e));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private Reply dispatch(HttpExchange exchange) throws Exception {
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath());
		exchange.getRequestHeaders().forEach((name, values) -> request.headers.put(name.toLowerCase(), values.get(0)));
		parseUrlEncoded(exchange.getRequestURI().getRawQuery(), request.query);
		byte[] body = readAll(exchange.getRequestBody());
		String contentType = request.headers.getOrDefault("content-type", "");
		if (contentType.startsWith("multipart/form-data")) {
			parseMultipart(body, contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), request);
		} else if (contentType.startsWith("application/x-www-form-urlencoded")) {
			parseUrlEncoded(new String(body, StandardCharsets.UTF_8), request.form);
		}

		Route best = null;
		synchronized (this) {
			for (Route route : routes) {
				if (route.matches(request.method, request.path)
						&& (best == null || route.prefix.length() > best.prefix.length())) {
					best = route;
				}
			}
			request.token = request.headers.get("x-access-token");
			request.account = request.token == null ? null : tokens.get(request.token);
		}
		if (best == null) {
			return Reply.error(404, "No such call: " + request.method + " " + request.path);
		}
		if (!best.open && request.account == null) {
			return Reply.error(401, INVALID_CREDENTIALS);
		}
		return best.handler.handle(request);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void parseUrlEncoded(String text, Map<String, String> into) throws UnsupportedEncodingException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	/** Splits a multipart/form-data body: text parts go to form, parts with a filename to files. */
	private static void parseMultipart(byte[] body, String boundary, Request request) {
		// ISO-8859-1 maps each byte to one char and back, so file parts keep their bytes
		String raw = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int at = raw.indexOf(delimiter);
		while (at >= 0 && !raw.startsWith("--", at + delimiter.length())) {
			int start = raw.indexOf("\r\n", at) + 2;
			int end = raw.indexOf("\r\n" + delimiter, start);
			int headersEnd = raw.indexOf("\r\n\r\n", start);
			if (start < 2 || end < 0 || headersEnd < 0 || headersEnd > end) {
				break;
			}
			String headers = raw.substring(start, headersEnd);
			byte[] data = raw.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
			String name = headerParam(headers, "name");
			String filename = headerParam(headers, "filename");
			if (filename == null) {
				request.form.put(name, new String(data, StandardCharsets.UTF_8));
			} else {
				Part part = new Part();
				part.name = name;
				part.filename = filename;
				part.data = data;
				part.contentType = headers.replaceFirst("(?is).*content-type:\\s*([^\\r\\n;]+).*", "$1");
				if (part.contentType.equals(headers)) {
					part.contentType = "application/octet-stream";
				}
				request.files.put(name, part);
			}
			at = end + 2;
		}
	}

	private static String headerParam(String headers, String param) {
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("(?i)[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}
}
