/*
 * Part of the stand-in chat backend (see ChatServer): password reset (POST /forgot), staying
 * online (PUT /touch), the start-up call that names the greeting server (POST /start/...), the
 * announcements (GET /a/<acct>/<pass>/json, with an incoming live request) and the legacy
 * profile update (POST /update_my_info/<acct>/<pass>/json, Base64 JSON in "data").
 */
package chatserver;

import chatserver.ChatServer.Account;
import chatserver.ChatServer.Reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

class StartHandlers {

	static void register(ChatServer server) {
		server.open("POST", "/forgot", request -> {
			String email = request.param("email");
			Account account = email == null ? null : server.accountByEmail(email);
			if (account == null) {
				return Reply.error(404, "No account uses this email address");
			}
			JsonObject reply = new JsonObject();
			reply.addProperty("message", "A link to reset your password has been sent to " + account.email);
			return Reply.ok(reply);
		});
		server.route("PUT", "/touch", request -> {
			request.account.lastSeen = System.currentTimeMillis();
			return Reply.ok();
		});
		server.route("POST", "/start", request -> {
			// the greeting server is this server
			JsonObject greetServer = new JsonObject();
			greetServer.addProperty("i", "127.0.0.1");
			greetServer.addProperty("p", server.url().replaceFirst(".*:", ""));
			JsonArray reply = new JsonArray();
			reply.add(greetServer);
			return Reply.ok(reply);
		});
		server.route("GET", "/a", request -> Reply.ok(server.info(request.account)));
		server.info((account, info) -> {
			JsonObject liveRequest = LiveHandlers.liveRequest(server, account);
			if (liveRequest != null) {
				info.add("live_request", liveRequest);
			}
		});
		server.route("POST", "/update_my_info", request -> {
			String data = request.param("data");
			if (data == null) {
				return Reply.error(400, "Nothing to update");
			}
			JsonObject fields = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(data),
					StandardCharsets.UTF_8)).getAsJsonObject();
			Map<String, String> values = new LinkedHashMap<>();
			for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
				values.put(field.getKey(), field.getValue().getAsString());
			}
			AccountHandlers.update(request.account, values);
			return Reply.ok();
		});
	}
}
