/*
 * Part of the stand-in chat backend (see ChatServer): live connections between two accounts
 * (POST /live_conn, action ADD, ACK, ACCEPT, REJECT, CONNECT, DISCONNECT, CANCEL and STATUS). A
 * connection goes through the client's LiveConnection.State codes; a request left unanswered for
 * TIMEOUT seconds expires.
 */
package chatserver;

import chatserver.ChatServer.Account;
import chatserver.ChatServer.Reply;
import chatserver.ChatServer.Request;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class LiveHandlers {

	static final int NEW = 0, RECEIVED = 1, ACCEPTED = 2, REJECTED = 3, CANCELLED = 4, CONNECTED = 5,
			DISCONNECTED = 6, EXPIRED = 9;

	/** Seconds a request waits for an answer (conn_timeout). */
	public static int TIMEOUT = 60;

	private static final Map<ChatServer, LiveHandlers> BY_SERVER = new WeakHashMap<>();

	private static class Connection {
		final String id = UUID.randomUUID().toString();
		final String auth = UUID.randomUUID().toString().replace("-", "");
		final Account from;
		final Account to;
		final long expires = System.currentTimeMillis() + TIMEOUT * 1000L;
		int state = NEW;

		Connection(Account from, Account to) {
			this.from = from;
			this.to = to;
		}

		boolean open() {
			if (state <= RECEIVED && System.currentTimeMillis() > expires) {
				state = EXPIRED;
			}
			return state <= ACCEPTED || state == CONNECTED;
		}
	}

	private final ChatServer server;
	private final Map<String, Connection> connections = new LinkedHashMap<>();

	private LiveHandlers(ChatServer server) {
		this.server = server;
	}

	static void register(ChatServer server) {
		LiveHandlers live = new LiveHandlers(server);
		synchronized (BY_SERVER) {
			BY_SERVER.put(server, live);
		}
		server.route("POST", "/live_conn", live::handle);
	}

	private static LiveHandlers of(ChatServer server) {
		synchronized (BY_SERVER) {
			return BY_SERVER.get(server);
		}
	}

	/**
	 * The request waiting for the account's answer, not yet acknowledged: the requesting member
	 * with the connection's conn_id and conn_auth (read as NetResponse.Account); null when none.
	 */
	public static JsonObject liveRequest(ChatServer server, Account account) {
		LiveHandlers live = of(server);
		synchronized (live) {
			for (Connection connection : live.connections.values()) {
				if (connection.to == account && connection.open() && connection.state == NEW) {
					JsonObject request = ListHandlers.describe(account, connection.from, ListHandlers.location(account));
					request.addProperty("conn_id", connection.id);
					request.addProperty("conn_auth", connection.auth);
					return request;
				}
			}
		}
		return null;
	}

	private synchronized Reply handle(Request request) {
		String action = request.param("action");
		if ("ADD".equals(action)) {
			return add(request);
		}
		Connection connection = connections.get(String.valueOf(request.param("conn_id")));
		if (connection == null || !connection.auth.equals(request.param("conn_auth"))) {
			return Reply.error(403, "No such live connection");
		}
		Account me = request.account;
		if (me != connection.from && me != connection.to) {
			return Reply.error(403, "This live connection is not yours");
		}
		boolean open = connection.open();
		if ("STATUS".equals(action)) {
			JsonObject status = new JsonObject();
			status.addProperty("state", connection.state);
			status.addProperty("conn_timeout", Math.max(0, (connection.expires - System.currentTimeMillis()) / 1000));
			return Reply.ok(status);
		}
		if ("DISCONNECT".equals(action) && connection.state == DISCONNECTED) {
			return Reply.ok();
		}
		if (!open) {
			// nothing left to cancel: the requestor's screen just closes
			return "CANCEL".equals(action) ? Reply.error(403, "Not allowed now")
					: Reply.error(444, "This live request is no longer available");
		}
		boolean recipient = me == connection.to;
		if (recipient && "ACK".equals(action) && connection.state <= RECEIVED) {
			connection.state = RECEIVED;
		} else if (recipient && "ACCEPT".equals(action) && connection.state <= RECEIVED) {
			connection.state = ACCEPTED;
		} else if (recipient && "REJECT".equals(action) && connection.state <= RECEIVED) {
			connection.state = REJECTED;
		} else if (!recipient && "CANCEL".equals(action) && connection.state <= ACCEPTED) {
			connection.state = CANCELLED;
		} else if (!recipient && "CONNECT".equals(action) && connection.state == ACCEPTED) {
			connection.state = CONNECTED;
		} else if ("DISCONNECT".equals(action) && connection.state >= ACCEPTED) {
			connection.state = DISCONNECTED;
		} else {
			return Reply.error(403, "Not allowed now");
		}
		return Reply.ok();
	}

	/** A new request from the caller to user_id, refused when either side is in another one. */
	private Reply add(Request request) {
		Account to = null;
		try {
			to = server.account(Integer.parseInt(request.param("user_id")));
		} catch (NumberFormatException e) {
			// no such member
		}
		if (to == null || to == request.account) {
			return Reply.error(444, "This member can't be reached");
		}
		JsonObject target = ListHandlers.describe(request.account, to, null);
		if ("app".equals(request.param("type")) && !(target.has("can_connect_live")
				&& target.get("can_connect_live").getAsString().equals("1"))) {
			return Reply.error(426, "This user is using a device which does not support live connections");
		}
		for (Connection connection : connections.values()) {
			if (connection.open() && (connection.from == to || connection.to == to)) {
				return Reply.error(423, target.get("profile_name").getAsString() + " is busy with another live connection");
			}
			if (connection.open() && (connection.from == request.account || connection.to == request.account)) {
				return Reply.error(423, "You are already in a live connection");
			}
		}
		Connection connection = new Connection(request.account, to);
		connections.put(connection.id, connection);
		JsonObject reply = new JsonObject();
		reply.addProperty("conn_id", connection.id);
		reply.addProperty("conn_auth", connection.auth);
		reply.addProperty("conn_timeout", TIMEOUT);
		return Reply.ok(reply);
	}
}
