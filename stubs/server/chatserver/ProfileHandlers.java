/*
 * Part of the stand-in chat backend (see ChatServer): a member's profile by id (GET /account/{id}),
 * the private pictures (POST /auth: ask to see them, unlock and lock mine, ignore a request), my
 * pictures by order, my voice greeting and my profile video (POST and DELETE /media, each file
 * kept and served back by URL, the pictures also at the legacy /_api_1-2/api.php/gm/... address).
 * The hot list and the blocked list are ListHandlers' lists "hotlist" and "blocked".
 */
package chatserver;

import chatserver.ChatServer.Account;
import chatserver.ChatServer.Part;
import chatserver.ChatServer.Reply;
import chatserver.ChatServer.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

class ProfileHandlers {

	/** Orders 1 to 5 are public pictures, 6 to 10 private ones; 1 is the main picture. */
	static final int FIRST_PRIVATE_ORDER = 6;

	private static final Map<ChatServer, ProfileHandlers> INSTANCES = new WeakHashMap<>();

	private final ChatServer server;
	/** "accountId-order" -> the picture, for the legacy picture address. */
	private final Map<String, Part> pictures = new HashMap<>();

	private ProfileHandlers(ChatServer server) {
		this.server = server;
	}

	static void register(ChatServer server) {
		ProfileHandlers handlers = new ProfileHandlers(server);
		synchronized (INSTANCES) {
			INSTANCES.put(server, handlers);
		}
		server.route("GET", "/account/", handlers::member);
		server.route("POST", "/auth", handlers::privatePictures);
		server.route("DELETE", "/media", handlers::deleteMedia);
		server.open("GET", "/_api_1-2/api.php/gm", handlers::legacyPicture);
	}

	/** GET /account/{id}: the member as the lists show it to the caller. */
	private Reply member(Request request) {
		Account account = server.account(parseInt(request.segment(1)));
		if (account == null) {
			return Reply.error(404, "No such member");
		}
		if (account != request.account) {
			// a profile viewed: the caller's "I viewed" list, the member's "viewed me"
			ListHandlers.add(request.account, "iviewed", account.id);
		}
		return Reply.ok(ListHandlers.describe(request.account, account, ListHandlers.location(request.account)));
	}

	/** Leaves out of a member's description the addresses of the private pictures it has not unlocked for me. */
	static void hideLockedPictures(Account me, Account account, JsonObject json) {
		JsonElement pictures = json.get("profile_pics");
		if (me == account || pictures == null || !pictures.isJsonArray()
				|| ListHandlers.contains(account, "myunlocks", me.id)) {
			return;
		}
		for (JsonElement picture : pictures.getAsJsonArray()) {
			if ("1".equals(picture.getAsJsonObject().get("private").getAsString())) {
				picture.getAsJsonObject().remove("picture");
				picture.getAsJsonObject().remove("thumb");
			}
		}
	}

	/** POST /auth/{acct}/{token}/json, type PRIVPICS: {"response_code":200} once done. */
	private Reply privatePictures(Request request) {
		Account me = request.account;
		Account other = server.account(parseInt(request.param("account_id")));
		String action = request.param("action");
		if (!"PRIVPICS".equals(request.param("type")) || other == null || action == null) {
			return Reply.error(400, "Unknown request");
		}
		switch (action) {
		case "unlock_me":
			ListHandlers.add(other, "unlock_requests", me.id);
			server.notice(other, "unlock-me", me);
			break;
		case "unlock":
			ListHandlers.add(me, "myunlocks", other.id);
			ListHandlers.remove(me, "unlock_requests", other.id);
			server.notice(other, "unlocked", me);
			break;
		case "lock":
			ListHandlers.remove(me, "myunlocks", other.id);
			break;
		case "ignore_request":
			ListHandlers.remove(me, "unlock_requests", other.id);
			break;
		default:
			return Reply.error(400, "Unknown action");
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("response_code", 200);
		return Reply.ok(reply);
	}

	/**
	 * POST /media with profile_picture (and its order), voice_greeting or profile_video: the file
	 * is kept, served back by URL and set on my profile; null for other fields (MessageHandlers
	 * takes the POST /media of the chat's files and hands the others here).
	 */
	static Reply postMedia(ChatServer server, Request request) {
		ProfileHandlers handlers;
		synchronized (INSTANCES) {
			handlers = INSTANCES.get(server);
		}
		return handlers.postMedia(request);
	}

	private Reply postMedia(Request request) {
		Account me = request.account;
		Part file;
		JsonObject media = new JsonObject();
		if ((file = request.files.get("profile_picture")) != null) {
			int order = parseInt(request.param("order"));
			if (order < 1 || order > 10 || file.data.length == 0) {
				return Reply.error(400, "A picture needs a file and an order from 1 to 10");
			}
			String url = server.putMedia(file.data, file.contentType);
			synchronized (this) {
				pictures.put(me.id + "-" + order, file);
			}
			synchronized (me) {
				JsonArray kept = withoutPicture(me, order);
				JsonObject picture = new JsonObject();
				picture.addProperty("order", String.valueOf(order));
				picture.addProperty("picture", url);
				picture.addProperty("thumb", url);
				picture.addProperty("private", order >= FIRST_PRIVATE_ORDER ? "1" : "0");
				kept.add(picture);
				me.profile.add("profile_pics", kept);
				if (order == 1) {
					me.profile.addProperty("profile_pic", url);
				}
			}
			media.addProperty("picture", url);
		} else if ((file = request.files.get("voice_greeting")) != null) {
			String url = server.putMedia(file.data, file.contentType);
			synchronized (me) {
				me.profile.addProperty("greeting", url);
				me.profile.addProperty("has_ivr_greet", "1");
			}
			media.addProperty("greeting", url);
		} else if ((file = request.files.get("profile_video")) != null) {
			String url = server.putMedia(file.data, file.contentType);
			synchronized (me) {
				me.profile.addProperty("video", url);
			}
			media.addProperty("video", url);
		} else {
			return null;
		}
		JsonObject reply = new JsonObject();
		reply.add("media", media);
		return Reply.ok(reply);
	}

	/** DELETE /media?type=profile_picture&order=n or ?type=voice_greeting. */
	private Reply deleteMedia(Request request) {
		Account me = request.account;
		String type = request.param("type");
		if ("profile_picture".equals(type)) {
			int order = parseInt(request.param("order"));
			synchronized (this) {
				pictures.remove(me.id + "-" + order);
			}
			synchronized (me) {
				me.profile.add("profile_pics", withoutPicture(me, order));
				if (order == 1) {
					me.profile.remove("profile_pic");
				}
			}
		} else if ("voice_greeting".equals(type)) {
			synchronized (me) {
				me.profile.remove("greeting");
				me.profile.addProperty("has_ivr_greet", "");
			}
		} else {
			return Reply.error(400, "Unknown media type");
		}
		return Reply.ok();
	}

	/** GET /_api_1-2/api.php/gm/{acct}/0/profile_pic/{member}-{order}: the picture itself. */
	private Reply legacyPicture(Request request) {
		Part picture;
		synchronized (this) {
			picture = pictures.get(request.segment(6));
		}
		return picture == null ? Reply.error(404, "No such picture") : new Reply(200, picture.contentType, picture.data);
	}

	/** My pictures but the one of this order. */
	private static JsonArray withoutPicture(Account me, int order) {
		JsonArray kept = new JsonArray();
		JsonElement pictures = me.profile.get("profile_pics");
		if (pictures != null && pictures.isJsonArray()) {
			for (JsonElement picture : pictures.getAsJsonArray()) {
				if (!String.valueOf(order).equals(picture.getAsJsonObject().get("order").getAsString())) {
					kept.add(picture);
				}
			}
		}
		return kept;
	}

	private static int parseInt(String value) {
		try {
			return value == null ? -1 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
