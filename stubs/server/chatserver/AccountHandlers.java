/*
 * Part of the stand-in chat backend (see ChatServer): sign up (POST /account), log in and out
 * (POST and DELETE /login), the own profile (GET and PUT /account).
 */
package chatserver;

import chatserver.ChatServer.Account;
import chatserver.ChatServer.Reply;
import chatserver.ChatServer.Request;

import com.google.gson.JsonObject;

import java.util.Map;

class AccountHandlers {

	static void register(ChatServer server) {
		server.open("POST", "/account", request -> signUp(server, request));
		server.open("POST", "/login", request -> logIn(server, request));
		server.route("DELETE", "/login", request -> {
			server.dropToken(request.token);
			return Reply.ok();
		});
		server.route("GET", "/account", request -> Reply.ok(profile(request.account, request.token)));
		server.route("PUT", "/account", request -> {
			update(request.account, request.form);
			return Reply.ok();
		});
	}

	private static Reply signUp(ChatServer server, Request request) {
		String email = request.param("email");
		String password = request.param("password");
		String profileName = request.param("profile_name");
		if (email == null || !email.contains("@")) {
			return Reply.error(400, "A valid email address is required");
		}
		if (password == null || password.length() < 4) {
			return Reply.error(400, "The password needs at least 4 characters");
		}
		if (profileName == null || profileName.isEmpty()) {
			return Reply.error(400, "A profile name is required");
		}
		Account account;
		synchronized (server) {
			if (server.accountByEmail(email) != null) {
				return Reply.error(409, "An account with this email already exists");
			}
			account = server.createAccount(email, password, profileName,
					request.param("gender") == null ? 0 : Integer.parseInt(request.param("gender")));
		}
		for (String field : new String[] {"dob", "platform", "device_uid"}) {
			if (request.param(field) != null) {
				account.profile.addProperty(field, request.param(field));
			}
		}
		if (request.param("platform") != null) {
			account.profile.addProperty("can_connect_live", "1"); // from the app: it can take live connections
		}
		return Reply.ok(login(account, server.newToken(account)));
	}

	private static Reply logIn(ChatServer server, Request request) {
		Account account = server.accountByEmail(request.param("email"));
		if (account == null || request.param("password") == null || !account.password.equals(request.param("password"))) {
			return Reply.error(401, "The email or password is incorrect");
		}
		if (request.param("device_uid") != null) {
			account.profile.addProperty("device_uid", request.param("device_uid"));
		}
		if (request.param("platform") != null) {
			account.profile.addProperty("can_connect_live", "1"); // from the app: it can take live connections
		}
		return Reply.ok(login(account, server.newToken(account)));
	}

	/** {"account":{"user_id":..,"access_token":..}}, the reply to sign up and log in. */
	private static JsonObject login(Account account, String token) {
		JsonObject inner = new JsonObject();
		inner.addProperty("user_id", account.id);
		inner.addProperty("access_token", token);
		JsonObject reply = new JsonObject();
		reply.add("account", inner);
		return reply;
	}

	/**
	 * The own profile: its fields at the top level (read as AccountParcelable) and again, with the
	 * id and token, in "account" (read through Response.getAccount()).
	 */
	static JsonObject profile(Account account, String token) {
		JsonObject reply;
		synchronized (account) {
			reply = account.profile.deepCopy();
		}
		reply.addProperty("account_id", String.valueOf(account.id));
		JsonObject inner = reply.deepCopy();
		inner.addProperty("user_id", account.id);
		inner.addProperty("access_token", token);
		reply.add("account", inner);
		return reply;
	}

	/** Stores each sent field under its own name; email and password also change the login. */
	static void update(Account account, Map<String, String> fields) {
		synchronized (account) {
			for (Map.Entry<String, String> field : fields.entrySet()) {
				if (field.getKey().equals("password")) {
					account.password = field.getValue();
				} else {
					account.profile.addProperty(field.getKey(), field.getValue());
				}
			}
			if (fields.containsKey("email")) {
				account.email = fields.get("email");
			}
		}
	}
}
