/*
 * Part of the stand-in chat backend (see ChatServer): messages between accounts (GET /message,
 * POST /message), picture, voice and video messages (POST /media and the legacy uploads, the file
 * kept and served back by URL), the conversations of the inbox (their unread counts and last
 * message), credits (charged per message sent by a paying member) and the credit packages with
 * the check of a purchase (/billing).
 */
package chatserver;

import chatserver.ChatServer.Account;
import chatserver.ChatServer.Part;
import chatserver.ChatServer.Reply;
import chatserver.ChatServer.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

public class MessageHandlers {

	/** The message kinds the client sends ("type" of POST /message, the file fields of POST /media). */
	static final Set<String> TYPES = new HashSet<>(java.util.Arrays.asList("text", "picture", "audio", "video", "location", "ivr"));
	static final Map<String, String> MEDIA_FIELDS = new LinkedHashMap<>();
	static {
		MEDIA_FIELDS.put("picture_message", "picture");
		MEDIA_FIELDS.put("audio_message", "audio");
		MEDIA_FIELDS.put("ivr_audio_message", "audio");
		MEDIA_FIELDS.put("video_message", "video");
	}

	/** The credit packages for sale: product id, credits, price. */
	static final String[][] PACKAGES = {
			{"credits_25", "25", "$4.99"},
			{"credits_60", "60", "$9.99"},
			{"credits_150", "150", "$19.99"}};

	/** Credits a new account starts with (see ChatServer.createAccount). */
	public static final int STARTING_CREDITS = 20;

	private static final Map<ChatServer, MessageHandlers> INSTANCES = new WeakHashMap<>();

	/** One message; read is whether its addressee has fetched it. */
	static class Message {
		int id;
		int from;
		int to;
		String type;
		String data;
		long time;
		boolean read;
	}

	private final ChatServer server;
	private final List<Message> messages = new ArrayList<>();
	/** Account id -> partner id -> the last message id that account deleted from its inbox. */
	private final Map<Integer, Map<Integer, Integer>> deletedUpTo = new HashMap<>();
	private final Set<String> usedPurchaseTokens = new HashSet<>();
	private final List<JsonObject> reports = new ArrayList<>();
	/** No store here confirms a purchase, so none is verified; only test code may set this. */
	boolean storeConfirms;

	private MessageHandlers(ChatServer server) {
		this.server = server;
	}

	static void register(ChatServer server) {
		MessageHandlers handlers = new MessageHandlers(server);
		synchronized (INSTANCES) {
			INSTANCES.put(server, handlers);
		}
		server.route("GET", "/message", handlers::getMessages);
		server.route("POST", "/message", handlers::postMessage);
		server.route("POST", "/media", handlers::postMedia);
		server.route("POST", "/apta", handlers::postLegacyMessage);
		server.route("POST", "/_hl_is_api/is_api.php/is_sm", handlers::postLegacyMessage);
		server.route("POST", "/upp", handlers::postLegacyProfileMedia);
		server.route("POST", "/pig", handlers::postLegacyProfileMedia);
		server.route("GET", "/billing/packagesAndroid", request -> packages());
		server.route("POST", "/billing/verify_android", handlers::verifyPurchase);
		server.info((account, info) -> info.addProperty("new_msg_count", handlers.unread(account)));
	}

	/** The messages of a server, for the handlers of other files (inbox, Info). */
	public static MessageHandlers of(ChatServer server) {
		synchronized (INSTANCES) {
			return INSTANCES.get(server);
		}
	}

	/**
	 * GET /message/{40|0}/{partner id}: 40, the last 40 messages with the partner; 0, only those
	 * the caller has not fetched yet. Either way they count as fetched afterwards, so /40 then /0
	 * gives each message once. Oldest first; "direction" is relative to the caller.
	 */
	private synchronized Reply getMessages(Request request) {
		int me = request.account.id;
		boolean recent = !"0".equals(request.segment(1));
		int partner = Integer.parseInt(request.segment(2));
		int deleted = deletedUpTo(me, partner);
		List<Message> found = new ArrayList<>();
		for (Message message : messages) {
			boolean between = (message.from == me && message.to == partner) || (message.from == partner && message.to == me);
			if (between && message.id > deleted && (recent || (message.to == me && !message.read))) {
				found.add(message);
			}
		}
		JsonArray reply = new JsonArray();
		for (Message message : found.subList(Math.max(0, found.size() - 40), found.size())) {
			reply.add(toJson(message, me));
		}
		for (Message message : found) {
			if (message.to == me) {
				message.read = true;
			}
		}
		return Reply.ok(reply);
	}

	/** POST /message (type, data, to): stored for both accounts; the reply has the sender's balance. */
	private Reply postMessage(Request request) {
		String type = request.param("type");
		if (type == null || !TYPES.contains(type) || request.param("data") == null) {
			return Reply.error(400, "A message needs a type and data");
		}
		return send(request.account, request.param("to"), type, request.param("data"), new JsonObject());
	}

	/**
	 * POST /media with a picture_message, audio_message, ivr_audio_message or video_message file
	 * and "to": the file is kept and served back at "url" (and "media.picture" for a picture), and
	 * sent to "to" as a message of its kind; the profile's own files go to ProfileHandlers.
	 */
	private Reply postMedia(Request request) {
		for (Map.Entry<String, String> field : MEDIA_FIELDS.entrySet()) {
			Part part = request.files.get(field.getKey());
			if (part != null) {
				if (part.data.length == 0) {
					return Reply.error(400, "The file is empty");
				}
				// a phone member with a line (hcl) is reached on that line
				Account recipient = request.param("to") == null ? null : server.account(Integer.parseInt(request.param("to")));
				String line = recipient == null ? null : ListHandlers.string(recipient.profile, "hcl");
				if (field.getKey().equals("ivr_audio_message") && line != null && !line.equals(request.param("hcl"))) {
					return Reply.error(400, "No such phone line");
				}
				String url = server.putMedia(part.data, part.contentType);
				JsonObject reply = new JsonObject();
				reply.addProperty("url", url);
				JsonObject media = new JsonObject();
				media.addProperty(field.getValue(), url);
				reply.add("media", media);
				return send(request.account, request.param("to"), field.getValue(), url, reply);
			}
		}
		Reply profileMedia = ProfileHandlers.postMedia(server, request);
		return profileMedia != null ? profileMedia : Reply.error(400, "No media file was sent");
	}

	/**
	 * The older upload the legacy recorders use (utils.AudioRecorder, utils.VideoRecorder): the
	 * "uploaded" file sent as a voice or video message to toAcct through /apta, or to the id in the
	 * path of the IVR call; {"success":1} once sent.
	 */
	private Reply postLegacyMessage(Request request) {
		Part part = request.files.get("uploaded");
		if (part == null || part.data.length == 0) {
			return Reply.error(400, "The file is empty");
		}
		boolean apta = request.path.startsWith("/apta/");
		String type = apta && "VIDEO".equals(request.param("type")) ? "video" : "audio";
		JsonObject success = new JsonObject();
		success.addProperty("success", 1);
		return send(request.account, apta ? request.param("toAcct") : request.segment(5), type,
				server.putMedia(part.data, part.contentType), success);
	}

	/**
	 * The legacy uploads of my own media: SnapShot's picture ("upp", the main picture unless an
	 * order is sent) and utils.AudioRecorder's greeting ("pig"), stored as POST /media stores them;
	 * {"success":1} once stored.
	 */
	private Reply postLegacyProfileMedia(Request request) {
		Part part = request.files.get("uploaded");
		if (part == null || part.data.length == 0) {
			return Reply.error(400, "The file is empty");
		}
		boolean picture = request.path.startsWith("/upp/");
		request.files.put(picture ? "profile_picture" : "voice_greeting", part);
		request.form.putIfAbsent("order", "1");
		Reply reply = ProfileHandlers.postMedia(server, request);
		if (reply.status != 200) {
			return reply;
		}
		JsonObject success = new JsonObject();
		success.addProperty("success", 1);
		return Reply.ok(success);
	}

	private Reply send(Account sender, String to, String type, String data, JsonObject reply) {
		Account recipient = to == null ? null : server.account(Integer.parseInt(to));
		if (recipient == null) {
			return Reply.error(404, "No such member");
		}
		if (ListHandlers.contains(recipient, "blocked", sender.id)) {
			return Reply.error(403, "This member can't get your messages");
		}
		synchronized (this) {
			int balance = balance(sender);
			if (pays(sender)) {
				if (balance <= 0) {
					return Reply.error(402, "You have no credits left");
				}
				balance--;
				synchronized (sender) {
					sender.profile.addProperty("balance_credit", balance);
				}
			}
			Message message = new Message();
			message.id = messages.size() + 1;
			message.from = sender.id;
			message.to = recipient.id;
			message.type = type;
			message.data = data;
			message.time = System.currentTimeMillis();
			messages.add(message);
			reply.addProperty("balance_credit", balance);
		}
		return Reply.ok(reply);
	}

	/**
	 * The caller's conversations as /list/inbox lists them, newest first: the partner's profile
	 * with new_msg_count (messages not fetched yet), last_message (the text, or the kind in
	 * brackets for any other message) and last_message_timestamp (epoch seconds).
	 */
	public synchronized JsonArray inbox(Account me, int start, int count) {
		Map<Integer, Message> last = new LinkedHashMap<>();
		Map<Integer, Integer> unread = new HashMap<>();
		for (Message message : messages) {
			int partner = message.from == me.id ? message.to : message.from;
			if ((message.from == me.id || message.to == me.id) && message.id > deletedUpTo(me.id, partner)
					&& !ListHandlers.contains(me, "blocked", partner)) {
				last.remove(partner);
				last.put(partner, message);
				if (message.to == me.id && !message.read) {
					unread.merge(partner, 1, Integer::sum);
				}
			}
		}
		List<Integer> partners = new ArrayList<>(last.keySet());
		java.util.Collections.reverse(partners);
		JsonArray reply = new JsonArray();
		for (int partner : partners.subList(Math.min(start, partners.size()), Math.min(start + count, partners.size()))) {
			Account account = server.account(partner);
			Message message = last.get(partner);
			JsonObject row;
			synchronized (account) {
				row = account.profile.deepCopy();
			}
			row.remove("email");
			row.remove("balance_credit");
			row.addProperty("account_id", String.valueOf(partner));
			if (!row.has("type")) {
				row.addProperty("type", "app");
			}
			row.addProperty("new_msg_count", String.valueOf(unread.getOrDefault(partner, 0)));
			row.addProperty("last_message", message.type.equals("text") ? message.data : "[" + message.type + "]");
			row.addProperty("last_message_timestamp", String.valueOf(message.time / 1000));
			reply.add(row);
		}
		return reply;
	}

	/** DELETE /list/inbox?user_id=N: the conversation leaves the caller's inbox and history. */
	public synchronized void deleteConversation(Account me, int partner) {
		int upTo = 0;
		for (Message message : messages) {
			if ((message.from == me.id && message.to == partner) || (message.from == partner && message.to == me.id)) {
				upTo = message.id;
				if (message.to == me.id) {
					message.read = true;
				}
			}
		}
		deletedUpTo.computeIfAbsent(me.id, id -> new HashMap<>()).put(partner, upTo);
	}

	/**
	 * POST /list/blocked with report=1 (the blocked member's greeting) or report_message (the URL of
	 * a message): the report is kept for the people who look after the service.
	 */
	public synchronized void report(Account from, Account about, String greeting, String messageUrl) {
		JsonObject report = new JsonObject();
		report.addProperty("from", from.id);
		report.addProperty("about", about.id);
		report.addProperty("greeting", greeting);
		report.addProperty("message", messageUrl);
		reports.add(report);
	}

	public synchronized List<JsonObject> reports() {
		return new ArrayList<>(reports);
	}

	/** The messages sent to the account that it has not fetched yet (Info's new_msg_count). */
	public synchronized int unread(Account me) {
		int count = 0;
		for (Message message : messages) {
			if (message.to == me.id && !message.read && message.id > deletedUpTo(me.id, message.from)) {
				count++;
			}
		}
		return count;
	}

	private int deletedUpTo(int me, int partner) {
		Map<Integer, Integer> deleted = deletedUpTo.get(me);
		return deleted == null ? 0 : deleted.getOrDefault(partner, 0);
	}

	/** GET /billing/packagesAndroid: [{"product_id","credits","price"}]. */
	private static Reply packages() {
		JsonArray reply = new JsonArray();
		for (String[] offer : PACKAGES) {
			JsonObject row = new JsonObject();
			row.addProperty("product_id", offer[0]);
			row.addProperty("credits", Integer.parseInt(offer[1]));
			row.addProperty("price", offer[2]);
			reply.add(row);
		}
		return Reply.ok(reply);
	}

	/**
	 * POST /billing/verify_android (product_id, token, purchase): refused, as no store confirms it,
	 * unless a test has set storeConfirms; then a purchase the store describes for that product
	 * under that token, not used before, adds the package's credits; the reply has the new balance.
	 */
	private Reply verifyPurchase(Request request) {
		String productId = request.param("product_id");
		String token = request.param("token");
		String[] offer = null;
		for (String[] candidate : PACKAGES) {
			if (candidate[0].equals(productId)) {
				offer = candidate;
			}
		}
		JsonObject purchase = null;
		try {
			JsonElement parsed = JsonParser.parseString(String.valueOf(request.param("purchase")));
			purchase = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			// not a purchase
		}
		synchronized (this) {
			if (!storeConfirms || offer == null || token == null || purchase == null || usedPurchaseTokens.contains(token)
					|| !productId.equals(string(purchase, "productId")) || !token.equals(string(purchase, "purchaseToken"))) {
				return Reply.error(400, "The purchase could not be verified");
			}
			usedPurchaseTokens.add(token);
			int balance = balance(request.account) + Integer.parseInt(offer[1]);
			synchronized (request.account) {
				request.account.profile.addProperty("balance_credit", balance);
			}
			JsonObject reply = new JsonObject();
			reply.addProperty("balance_credit", balance);
			return Reply.ok(reply);
		}
	}

	private static String string(JsonObject json, String name) {
		return json.has(name) && json.get(name).isJsonPrimitive() ? json.get(name).getAsString() : null;
	}

	/** Men pay one credit per message (the app shows credits to men only). */
	static boolean pays(Account account) {
		synchronized (account) {
			return account.profile.has("gender") && account.profile.get("gender").getAsInt() == 1;
		}
	}

	static int balance(Account account) {
		synchronized (account) {
			return account.profile.has("balance_credit") ? account.profile.get("balance_credit").getAsInt() : 0;
		}
	}

	private static JsonObject toJson(Message message, int me) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		JsonObject json = new JsonObject();
		json.addProperty("id", message.id);
		json.addProperty("from", message.from);
		json.addProperty("to", message.to);
		json.addProperty("type", message.type);
		json.addProperty("data", message.data);
		json.addProperty("is_new", message.to == me && !message.read ? 1 : 0);
		json.addProperty("date", format.format(new Date(message.time)));
		json.addProperty("direction", message.from == me ? "OUTGOING" : "INCOMING");
		return json;
	}
}
