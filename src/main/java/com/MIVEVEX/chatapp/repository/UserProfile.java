package com.MIVEVEX.chatapp.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in user's profile and session, stored on the device. The keys are the ones the
 * writers use (serverUtilities/UpdateLocalUserProfile, CheckLoginTask, SignUp, Gender, Settings,
 * UpdateLocationTask ...). Keys that callers parse as numbers read "0" while unset.
 */
public class UserProfile extends DeviceStorageRepository {
	public static final String APP_VIEW_MODE = "appViewMode";
	public static final String IVR_VIEW_MODE = "ivrViewMode";

	/** Minutes without activity after which the user counts as gone, while the server sets none. */
	private static final long DEFAULT_TIMEOUT_MINUTES = 30;
	/** A new location may be asked for this long after the last one ... */
	private static final long LOCATION_RETRY_MILLIS = 60 * 1000L;
	/** ... and the one stored counts as expired after this long. */
	private static final long LOCATION_EXPIRY_MILLIS = 24 * 60 * 60 * 1000L;

	/** Picture slots: 1-5 public, 6-10 private. */
	private static final int PICTURE_SLOTS = 10;

	/**
	 * Server field names (as MyProfileActivity and the server send them) to the local keys, as
	 * serverUtilities/UpdateLocalUserProfile maps them; a name mapped to null isn't stored. Other
	 * fields keep their names.
	 */
	private static final Map<String, String> SERVER_TO_LOCAL = new HashMap<String, String>();
	static {
		SERVER_TO_LOCAL.put("profile_pic", "userProfilePICURL");
		SERVER_TO_LOCAL.put("has_ivr_greet", "userProfileivrGreet");
		SERVER_TO_LOCAL.put("opt_in", "optIn");
		SERVER_TO_LOCAL.put("profile_name", "name");
		SERVER_TO_LOCAL.put("status_message", "status");
		SERVER_TO_LOCAL.put("first_name", "firstname");
		SERVER_TO_LOCAL.put("last_name", "lastname");
		SERVER_TO_LOCAL.put("phone_number", "phone");
		SERVER_TO_LOCAL.put("category", "categories");
		SERVER_TO_LOCAL.put("account_id", "userProfileAccountID");
		SERVER_TO_LOCAL.put("greeting", "voiceGreeting");
		// the new plain-text password is the server's business; "pass" holds the access token
		SERVER_TO_LOCAL.put("password", null);
		SERVER_TO_LOCAL.put("access_token", null);
		SERVER_TO_LOCAL.put("user_id", null);
		// the online state, not the status message
		SERVER_TO_LOCAL.put("status", null);
	}

	public UserProfile(SharedPreferences sharedPreferences) {
		super(sharedPreferences);
	}

	/**
	 * Stores the fields of a server-style JSON object under the local keys.
	 */
	public void write(JsonObject json) {
		for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
			String key = SERVER_TO_LOCAL.containsKey(entry.getKey()) ? SERVER_TO_LOCAL.get(entry.getKey()) : entry.getKey();
			JsonElement value = entry.getValue();
			if (key == null || value.isJsonArray() || value.isJsonObject()) {
				continue;
			}
			if (key.equals("gender")) {
				setIntegerForKey(key, value.getAsInt());
			} else {
				setStringForKey(key, value.isJsonNull() ? null : value.getAsString());
			}
		}
	}

	/**
	 * Takes the account of a GET /account reply: its fields, gender and pictures, and the credit
	 * balance beside it (read by Credit).
	 */
	public void loadResponse(Response response) {
		if (response == null || response.getAccount() == null) {
			return;
		}
		NetResponse.Account account = response.getAccount();
		write(new Gson().toJsonTree(account).getAsJsonObject());
		setStringForKey("balance_credit", Integer.toString(response.getBalanceCredit()));
		if (account.profile_pics != null) {
			for (NetResponse.Account.Profile_pic picture : account.profile_pics) {
				setPicture(picture.getOrder(), picture.getPicture());
				setThumb(picture.getOrder(), picture.getThumb());
			}
		}
	}

	/**
	 * The signed-in user as a member of the lists: the stored fields under the server's names,
	 * and the stored pictures.
	 */
	public NetResponse.Account toAccount() {
		Map<String, String> localToServer = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : SERVER_TO_LOCAL.entrySet()) {
			if (entry.getValue() != null) {
				localToServer.put(entry.getValue(), entry.getKey());
			}
		}
		JsonObject json = new JsonObject();
		for (Map.Entry<String, ?> entry : sharedPreferences.getAll().entrySet()) {
			if (entry.getValue() instanceof String) {
				String name = localToServer.containsKey(entry.getKey()) ? localToServer.get(entry.getKey()) : entry.getKey();
				json.addProperty(name, (String) entry.getValue());
			}
		}
		NetResponse.Account account = new Gson().fromJson(json, NetResponse.Account.class);
		account.type = NetResponse.GetUserDataType.APP.getValue();
		account.profile_pics = new ArrayList<NetResponse.Account.Profile_pic>();
		for (int order = 1; order <= PICTURE_SLOTS; order++) {
			if (!TextUtils.isEmpty(getPicture(order))) {
				NetResponse.Account.Profile_pic picture = new NetResponse.Account.Profile_pic();
				picture.order = Integer.toString(order);
				picture.picture = getPicture(order);
				picture.thumb = getStringForKey("thumb_" + order);
				account.profile_pics.add(picture);
			}
		}
		return account;
	}

	private String getStringForKey(String key, String unset) {
		return sharedPreferences.getString(key, unset);
	}

	public String accountID() {
		return getStringForKey("userProfileAccountID");
	}

	public String password() {
		return getStringForKey("pass");
	}

	public int getGender() {
		return sharedPreferences.getInt("gender", 0);
	}

	public String profileName() {
		return getStringForKey("name");
	}

	public String statusMessage() {
		return getStringForKey("status");
	}

	public String firstName() {
		return getStringForKey("firstname");
	}

	public String lastName() {
		return getStringForKey("lastname");
	}

	public String email() {
		return getStringForKey("email");
	}

	public String dob() {
		return getStringForKey("dob");
	}

	public String height() {
		return getStringForKey("height", "0");
	}

	public String weight() {
		return getStringForKey("weight", "0");
	}

	public String ethnicity() {
		return getStringForKey("ethnicity", "0");
	}

	public String relationshipStatus() {
		return getStringForKey("relationship_status", "0");
	}

	public String open_to() {
		return getStringForKey("open_to", "0");
	}

	public String whatIDo() {
		return getStringForKey("what_i_do");
	}

	public String interests() {
		return getStringForKey("interests");
	}

	public String pictures() {
		return getStringForKey("pictures");
	}

	public String pictureURL() {
		return getStringForKey("userProfilePICURL");
	}

	public String ivrGreet() {
		return getStringForKey("userProfileivrGreet");
	}

	public String getVoiceGreeting() {
		return getStringForKey("voiceGreeting");
	}

	/**
	 * Keeps the greeting flag that checkIfOKToRecord reads in step: "1" with a greeting, "~" (the
	 * removal mark) without.
	 */
	public void setVoiceGreeting(String url) {
		setStringForKey("voiceGreeting", url);
		setStringForKey("userProfileivrGreet", TextUtils.isEmpty(url) ? "~" : "1");
	}

	public void setVideo(String video) {
		setStringForKey("video", video);
	}

	public String getPicture(int order) {
		return getStringForKey("picture_" + order);
	}

	public void setPicture(int order, String url) {
		setStringForKey("picture_" + order, url);
	}

	public void setThumb(int order, String url) {
		setStringForKey("thumb_" + order, url);
	}

	public String metric() {
		return getStringForKey("metric", "0");
	}

	public String metricString() {
		return metric().equals("0") ? "mi" : "km";
	}

	public String heightHuman(int cm) {
		if (cm <= 0) {
			return "";
		}
		if (metric().equals("1")) {
			return cm + " cm";
		}
		int inches = Math.round(cm / 2.54f);
		return (inches / 12) + "' " + (inches % 12) + "\"";
	}

	public String weightHuman(int kg) {
		if (kg <= 0) {
			return "";
		}
		if (metric().equals("1")) {
			return kg + " kg";
		}
		return Math.round(kg / 0.453592f) + " lbs";
	}

	public String notifications() {
		return getStringForKey("notifications", "0");
	}

	public String timeout() {
		return getStringForKey("timeout");
	}

	public String stealth() {
		return getStringForKey("stealth", "0");
	}

	public String heard() {
		return getStringForKey("heard");
	}

	public String optIn() {
		return getStringForKey("optIn", "0");
	}

	public String debugLevel() {
		return getStringForKey("debug_level", "0");
	}

	public String listViewMode() {
		return getStringForKey(APP_VIEW_MODE, "GRID");
	}

	public String ivrViewMode() {
		return getStringForKey(IVR_VIEW_MODE, "GRID");
	}

	public boolean showCreditUseWarning() {
		return sharedPreferences.getBoolean("showCreditUseWarning", true);
	}

	public String latitude() {
		return getStringForKey("lat");
	}

	public String longitude() {
		return getStringForKey("long");
	}

	public void markLocationTimeStamp() {
		sharedPreferences.edit().putLong("locationTimeStamp", System.currentTimeMillis()).commit();
	}

	/** Epoch millis of the last location sent, 0 for never. */
	public long lastLocationUpdate() {
		return sharedPreferences.getLong("locationTimeStamp", 0);
	}

	public String lastLocationUpdatePretty(Context context) {
		long time = lastLocationUpdate();
		if (time == 0) {
			return "Never";
		}
		return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
	}

	public boolean isLocationUpdateRequired() {
		return isLocationUpdateRequired(false);
	}

	/**
	 * True while no location is stored; otherwise, with expired, once the stored one is too old,
	 * and without, once the last update is far enough back to ask again.
	 */
	public boolean isLocationUpdateRequired(boolean expired) {
		long age = System.currentTimeMillis() - lastLocationUpdate();
		return TextUtils.isEmpty(latitude()) || age > (expired ? LOCATION_EXPIRY_MILLIS : LOCATION_RETRY_MILLIS);
	}

	public void markLastActivityTime() {
		sharedPreferences.edit().putLong("lastActivityTime", System.currentTimeMillis()).commit();
	}

	/** True once the user has been inactive for longer than timeout() minutes. */
	public boolean isOnlineTimedOut() {
		long minutes = DEFAULT_TIMEOUT_MINUTES;
		try {
			minutes = Long.parseLong(timeout());
		} catch (NumberFormatException e) {
		}
		long last = sharedPreferences.getLong("lastActivityTime", System.currentTimeMillis());
		return System.currentTimeMillis() - last > minutes * 60 * 1000L;
	}

	/** Remembers the device's date pattern, for dates shown the device's way. */
	public void setDeviceDateFormat(Context context) {
		java.text.DateFormat format = DateFormat.getDateFormat(context);
		if (format instanceof SimpleDateFormat) {
			setStringForKey("deviceDateFormat", ((SimpleDateFormat) format).toPattern());
		}
	}

	@Override
	public String toString() {
		return "UserProfile{accountID=" + accountID() + ", name=" + profileName() + ", gender=" + getGender() + "}";
	}
}
