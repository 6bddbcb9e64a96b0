/*
 * Part of the stand-in chat backend (see ChatServer): the member lists. GET /list/{type}/{start}/{count}
 * pages through the members (user, app, ivr) around the caller, narrowed by the search filters, a
 * city (fake_location) or the map's bounds, or through a list kept between accounts (hotlist,
 * iviewed, myunlocks, unlock_requests, blocked), its reverse (hotlistme, viewedme, unlocked), or
 * the conversations MessageHandlers keeps (inbox); POST and DELETE /list/{type} with user_id add
 * to and remove from the caller's own list.
 * Other handlers record what accounts do to each other through add() and remove().
 */
package chatserver;

import chatserver.ChatServer.Account;
import chatserver.ChatServer.Reply;
import chatserver.ChatServer.Request;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

class ListHandlers {

	/** The names the search sends for the position bits 1, 2, 4 (model.PositionValues). */
	private static final String[] POSITIONS = {"Top", "Versatile", "Bottom"};
	/** Filters sent as the sum of the chosen bits; 0 or -1 chooses nothing. */
	private static final String[] BIT_FILTERS = {"category", "open_to", "ethnicity", "body_hair", "relationship_status"};

	static void register(ChatServer server) {
		server.route("GET", "/list", request -> page(server, request));
		server.route("POST", "/list", request -> change(server, request, true));
		server.route("DELETE", "/list", request -> change(server, request, false));
		// the announcements: the members online, and what the lists got since I last opened them
		server.info((account, info) -> {
			int app = 0, phone = 0;
			for (Account other : server.accounts()) {
				if (other != account && status(other) == 0) {
					if (type(other).equals("ivr")) {
						phone++;
					} else {
						app++;
					}
				}
			}
			info.addProperty("app_count", app);
			info.addProperty("phone_count", phone);
			info.addProperty("hotlisted_me", unseen(server, account, "hotlistme"));
			info.addProperty("viewed_me", unseen(server, account, "viewedme"));
			info.addProperty("unlocked_me", unseen(server, account, "unlocked"));
			info.addProperty("unlock_requests", unseen(server, account, "unlock_requests"));
		});
	}

	/** The members on my list of that type that I have not seen there yet. */
	private static int unseen(ChatServer server, Account me, String type) {
		int count = 0;
		for (Account account : members(server, me, type)) {
			if (!contains(me, "seen_" + type, account.id)) {
				count++;
			}
		}
		return count;
	}

	/** The members of a list kept between accounts, or of its reverse, the latest first. */
	private static List<Account> members(ChatServer server, Account me, String type) {
		List<Account> accounts = new ArrayList<>();
		if (type.equals("hotlistme") || type.equals("viewedme") || type.equals("unlocked")) {
			String forward = type.equals("hotlistme") ? "hotlist" : type.equals("viewedme") ? "iviewed" : "myunlocks";
			for (Account account : server.accounts()) {
				if (account != me && contains(account, forward, me.id)) {
					accounts.add(account);
				}
			}
		} else {
			for (int id : ids(me, type)) {
				accounts.add(server.account(id));
			}
		}
		return accounts;
	}

	/** Puts other first in owner's list of that type (hotlist, iviewed, myunlocks, unlock_requests, blocked). */
	static void add(Account owner, String type, int other) {
		synchronized (owner) {
			Set<Integer> list = owner.lists.computeIfAbsent(type, k -> new LinkedHashSet<>());
			list.remove(other);
			list.add(other);
		}
	}

	static boolean remove(Account owner, String type, int other) {
		synchronized (owner) {
			Set<Integer> list = owner.lists.get(type);
			return list != null && list.remove(other);
		}
	}

	static boolean contains(Account owner, String type, int other) {
		synchronized (owner) {
			Set<Integer> list = owner.lists.get(type);
			return list != null && list.contains(other);
		}
	}

	/** The ids in owner's list of that type, the latest added first. */
	static List<Integer> ids(Account owner, String type) {
		List<Integer> ids = new ArrayList<>();
		synchronized (owner) {
			Set<Integer> list = owner.lists.get(type);
			if (list != null) {
				ids.addAll(list);
			}
		}
		java.util.Collections.reverse(ids);
		return ids;
	}

	private static Reply change(ChatServer server, Request request, boolean add) {
		String type = request.segment(1);
		String userId = request.param("user_id");
		Account other = userId == null ? null : server.account(Integer.parseInt(userId));
		if (type == null || other == null) {
			return Reply.error(404, "No such member");
		}
		if (type.equals("inbox") && !add) {
			MessageHandlers.of(server).deleteConversation(request.account, other.id);
		} else if (add) {
			add(request.account, type, other.id);
			if (type.equals("hotlist")) {
				server.notice(other, "hotlisted", request.account);
			}
			if (type.equals("blocked") && (request.param("report") != null || request.param("report_message") != null)) {
				MessageHandlers.of(server).report(request.account, other, "1".equals(request.param("report")) ? string(other.profile, "greeting") : null, request.param("report_message"));
			}
		} else {
			remove(request.account, type, other.id);
		}
		return Reply.ok();
	}

	private static Reply page(ChatServer server, Request request) {
		Account me = request.account;
		String type = request.segment(1);
		int start = Integer.parseInt(request.segment(2));
		int count = Integer.parseInt(request.segment(3));
		if (type.equals("inbox")) {
			return Reply.ok(MessageHandlers.of(server).inbox(me, start, count));
		}
		double[] origin = "1".equals(request.param("fake_location"))
				? new double[] {Double.parseDouble(request.param("fake_latitude")), Double.parseDouble(request.param("fake_longitude"))}
				: location(me);

		List<Account> accounts = new ArrayList<>();
		switch (type) {
		case "user":
		case "app":
		case "ivr":
			for (Account account : server.accounts()) {
				// live chat pages through the phone profiles that have a greeting to play
				if (account != me && (type.equals("user") || type.equals(type(account)))
						&& (!type.equals("ivr") || string(profile(account), "greeting") != null)
						&& !contains(me, "blocked", account.id) && !contains(account, "blocked", me.id)
						&& matches(account, request, location(account))) {
					accounts.add(account);
				}
			}
			boolean byDistance = "DISTANCE".equals(request.param("sort_by"));
			accounts.sort(Comparator.comparingInt((Account a) -> byDistance ? 0 : status(a))
					.thenComparingDouble(a -> distance(origin, location(a))));
			break;
		default:
			accounts = members(server, me, type);
			for (Account account : accounts) {
				add(me, "seen_" + type, account.id);
			}
		}

		JsonArray page = new JsonArray();
		for (int i = start; i < Math.min(accounts.size(), start + count); i++) {
			page.add(describe(me, accounts.get(i), origin));
		}
		return Reply.ok(page);
	}

	/** A member as the lists show it to me: the profile, my relations to it, its distance from origin. */
	static JsonObject describe(Account me, Account account, double[] origin) {
		JsonObject json = profile(account);
		json.remove("email");
		json.remove("device_uid");
		json.addProperty("account_id", String.valueOf(account.id));
		json.addProperty("type", type(account));
		json.addProperty("status", status(account));
		int age = age(account);
		if (age > 0) {
			json.addProperty("age", String.valueOf(age));
		}
		json.addProperty("hotlist", flag(contains(me, "hotlist", account.id)));
		json.addProperty("hotlist_me", flag(contains(account, "hotlist", me.id)));
		json.addProperty("blocked", flag(contains(me, "blocked", account.id)));
		json.addProperty("unlocked", flag(contains(me, "myunlocks", account.id)));
		json.addProperty("unlocked_me", flag(contains(account, "myunlocks", me.id)));
		double[] at = location(account);
		if (origin != null && at != null) {
			double km = distance(origin, at);
			boolean metric = "1".equals(string(profile(me), "metric"));
			json.addProperty("distance", String.format(Locale.US, "%.1f", metric ? km : km / 1.609344));
		}
		ProfileHandlers.hideLockedPictures(me, account, json);
		return json;
	}

	private static boolean matches(Account account, Request request, double[] at) {
		JsonObject profile = profile(account);
		String search = request.param("search");
		String name = string(profile, "profile_name");
		if (search != null && !search.isEmpty()
				&& (name == null || !name.toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US)))) {
			return false;
		}
		if ("1".equals(request.param("map_view"))) {
			if (at == null
					|| at[0] > Double.parseDouble(request.param("latitude1")) || at[0] < Double.parseDouble(request.param("latitude2"))
					|| at[1] > Double.parseDouble(request.param("longitude1")) || at[1] < Double.parseDouble(request.param("longitude2"))) {
				return false;
			}
		}
		String positions = request.param("position");
		if (positions != null && !positions.isEmpty()) {
			int wanted = 0;
			for (String position : positions.split("\\|")) {
				for (int i = 0; i < POSITIONS.length; i++) {
					if (POSITIONS[i].equals(position)) {
						wanted |= 1 << i;
					}
				}
			}
			if ((number(profile, "position") & wanted) == 0) {
				return false;
			}
		}
		for (String filter : BIT_FILTERS) {
			String wanted = request.param(filter);
			if (wanted != null && Integer.parseInt(wanted) > 0
					&& (number(profile, filter) & Integer.parseInt(wanted)) == 0) {
				return false;
			}
		}
		// weight is kept in kilograms and searched in grams
		return inRange(age(account), request, "age", 1)
				&& inRange(number(profile, "height"), request, "height", 1)
				&& inRange(number(profile, "weight"), request, "weight", 1000);
	}

	private static boolean inRange(int value, Request request, String name, int scale) {
		String from = request.param(name + "_from");
		String to = request.param(name + "_to");
		if (from == null && to == null) {
			return true;
		}
		return value > 0 && (from == null || value * scale >= Integer.parseInt(from))
				&& (to == null || value * scale <= Integer.parseInt(to));
	}

	static String type(Account account) {
		String type = string(profile(account), "type");
		return type != null ? type : "app";
	}

	/** 0 online, 1 away, 2 offline, as the profile says; online when it says nothing. */
	static int status(Account account) {
		return number(profile(account), "status");
	}

	/** Years since the date of birth (yyyy-MM-dd), else the "age" field; 0 when unknown. */
	static int age(Account account) {
		JsonObject profile = profile(account);
		String dob = string(profile, "dob");
		if (dob != null && dob.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
			Calendar now = Calendar.getInstance();
			int age = now.get(Calendar.YEAR) - Integer.parseInt(dob.substring(0, 4));
			int monthDay = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
			return monthDay < Integer.parseInt(dob.substring(5, 7) + dob.substring(8, 10)) ? age - 1 : age;
		}
		return number(profile, "age");
	}

	/** The account's latitude and longitude, or null while it has none. */
	static double[] location(Account account) {
		JsonObject profile = profile(account);
		String latitude = string(profile, "latitude");
		String longitude = string(profile, "longitude");
		if (latitude == null || longitude == null || latitude.isEmpty() || longitude.isEmpty()) {
			return null;
		}
		return new double[] {Double.parseDouble(latitude), Double.parseDouble(longitude)};
	}

	/** Great-circle distance in kilometres; members without a location sort last. */
	static double distance(double[] from, double[] to) {
		if (from == null || to == null) {
			return Double.MAX_VALUE;
		}
		double dLat = Math.toRadians(to[0] - from[0]);
		double dLon = Math.toRadians(to[1] - from[1]);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(from[0]))
				* Math.cos(Math.toRadians(to[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String flag(boolean value) {
		return value ? "1" : "0";
	}

	static String string(JsonObject json, String name) {
		JsonElement value = json.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	/** A copy of the account's profile, taken under its lock. */
	private static JsonObject profile(Account account) {
		synchronized (account) {
			return account.profile.deepCopy();
		}
	}

	private static int number(JsonObject json, String name) {
		try {
			String value = string(json, name);
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
