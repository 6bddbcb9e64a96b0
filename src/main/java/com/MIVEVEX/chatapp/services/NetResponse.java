/*
 * Gson builds these types from JSON by matching field names, which is why the fields use the
 * server's snake_case names. A field absent from the JSON keeps its Java default, null or 0.
 * Account keeps almost every value as a String, and its helper methods parse or compare those
 * strings when asked. The transient fields are skipped by Gson in both directions. List screens
 * can therefore set them, and they never appear in JSON built from an Account, such as the tree
 * UserProfile.loadResponse writes. The enum's lowercase names appear in list paths and in
 * Account.type.
 */
package com.MIVEVEX.chatapp.services;

import com.MIVEVEX.chatapp.helpers.DatePreference;
import com.google.gson.annotations.SerializedName;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The reply of POST /get_user_data/... (serverUtilities.UpdateLocalUserProfile, MiscTask,
 * ProfileActivity, MyPrivatePhotos): {"response_code": 200, "list": [account, ...]}. Its Account
 * is also each element of the /list/{type}/{start}/{limit} arrays and the body of
 * GET /account/{id}.
 */
public class NetResponse {

	/**
	 * Gson sets these private fields by reflection. A reply without response_code leaves it at 0.
	 */
	private int response_code;
	private List<Account> list;

	public int getResponseCode() {
		return response_code;
	}

	public List<Account> getList() {
		return list;
	}

	/** The list kinds of /list/{value}/...; "app" and "ivr" are also the account types. */
	public enum GetUserDataType {
		/**
		 * getValue lowercases the constant name, for example UNLOCK_REQUESTS gives
		 * "unlock_requests".
		 */
		USER, APP, IVR, HOTLIST, HOTLISTME, VIEWEDME, IVIEWED, UNLOCKED, MYUNLOCKS, UNLOCK_REQUESTS, BLOCKED, INBOX;

		public String getValue() {
			// Locale.US keeps the lowercasing independent of the device language. In a Turkish
			// locale, HOTLIST would otherwise become "hotlıst" with a dotless i.
			return name().toLowerCase(Locale.US);
		}
	}

	/**
	 * A member as the server describes it. Flags are "1" or "0"; "status" is 0 online, 1 away,
	 * 2 offline; "last_message_timestamp" is in epoch seconds.
	 */
	public static class Account {

		/**
		 * The id is a String. findByUserId compares it with the decimal text of an int.
		 */
		public String account_id;
		public String type;
		public String profile_name;
		public String status_message;
		/**
		 * The only numeric field, read straight as an int. Code 0 is online, 1 away, 2 offline.
		 */
		public int status;
		public String age;
		public String distance;
		public String latitude;
		public String longitude;
		public String hotlist;
		public String hotlist_me;
		public String blocked;
		public String unlocked;
		public String unlocked_me;
		public String can_connect_live;
		public String has_ivr_greet;
		public String greeting;
		public String message;
		public String video;
		public String hcl;
		public String city_name;
		public String conn_id;
		public String conn_auth;
		public String new_msg_count;
		public String last_message;
		/**
		 * In seconds; getLastMessageTimeStamp multiplies it by 1000.
		 */
		public String last_message_timestamp;
		public String profile_pic;
		/**
		 * Null when the JSON has no profile_pics. getProfilePicture checks for that.
		 */
		public List<Profile_pic> profile_pics;
		public String position;
		public String category;
		public String open_to;
		public String height;
		public String weight;
		public String ethnicity;
		public String body_hair;
		public String relationship_status;
		public String dob;
		public String what_i_do;
		public String where_i_live;
		public String interests;
		public String looking_for;
		public String timeout;
		public String stealth;
		public String metric;
		public String heard;
		public String opt_in;
		public String first_name;
		public String last_name;
		public String email;
		public String phone_number;

		// set by the client for the lists that show them
		private transient int inboxType;
		private transient String title;
		private transient boolean deletable;
		private transient boolean lockable;
		private transient boolean unHotlistable;

		/** One picture of an account: its order (1 is the main picture), URLs and privacy flag. */
		public static class Profile_pic {
			public String order;
			public String picture;
			public String thumb;
			/**
			 * The JSON key "private" is a Java keyword, so the field has another name and the
			 * annotation maps it.
			 */
			@SerializedName("private")
			public String isPrivate;

			/** Throws NumberFormatException when the order is not a number. */
			public int getOrder() {
				// A null order throws the same exception.
				return Integer.parseInt(order);
			}

			public String getPicture() {
				return picture;
			}

			public String getThumb() {
				return thumb;
			}

			public static class Comparators {
				/** Ascending order; entries whose order can't be read go last. */
				public static final Comparator<Profile_pic> ORDER_ASC = new Comparator<Profile_pic>() {
					public int compare(final Profile_pic picture1, final Profile_pic picture2) {
						// Orders are compared as longs, so the Long.MAX_VALUE fallback sorts after
						// every int order. Example: orders "2", "x", "1" sort as 1, 2, x; two
						// unreadable orders compare equal.
						return Long.compare(order(picture1), order(picture2));
					}

					private long order(Profile_pic picture) {
						try {
							return picture.getOrder();
						} catch (NumberFormatException e) {
							return Long.MAX_VALUE;
						}
					}
				};
			}
		}

		/** The first account whose id is userId, or null. */
		public static Account findByUserId(List<Account> accounts, int userId) {
			if (accounts == null) {
				return null;
			}
			// The match is on strings, so userId 7 matches "7" but not "07".
			String id = Integer.toString(userId);
			for (Account account : accounts) {
				if (id.equals(account.account_id)) {
					return account;
				}
			}
			return null;
		}

		public boolean isAppGuys() {
			// Calling equals on the constant string keeps a null type from throwing; a null type
			// gives false.
			return GetUserDataType.APP.getValue().equals(type);
		}

		/** The picture of the given order, or null. */
		public Profile_pic getProfilePicture(int order) {
			if (profile_pics != null) {
				for (Profile_pic picture : profile_pics) {
					// The order is matched as text, so order 1 finds "1" but not "01".
					if (Integer.toString(order).equals(picture.order)) {
						return picture;
					}
				}
			}
			return null;
		}

		public String getProfileThumbURL() {
			Profile_pic main = getProfilePicture(1);
			return main != null ? main.thumb : null;
		}

		public String getProfilePictureURL() {
			Profile_pic main = getProfilePicture(1);
			return main != null ? main.picture : null;
		}

		/** The main picture, or its thumbnail, of this account (accountId is this account's id). */
		public String getProfilePictureURL(String accountId, boolean thumb) {
			// Both branches read the order-1 picture and return null when there is none.
			return thumb ? getProfileThumbURL() : getProfilePictureURL();
		}

		/** Whether any of the optional profile fields is filled. */
		public boolean getHasMoreInfo() {
			// In these coded fields "0" means unset, so "0" or empty does not count. For example,
			// height "180" makes the result true.
			for (String code : new String[] { height, weight, ethnicity, body_hair, relationship_status, category, open_to }) {
				if (code != null && code.length() > 0 && !code.equals("0")) {
					return true;
				}
			}
			// The free-text fields count as filled whenever they are non-empty.
			for (String text : new String[] { what_i_do, interests, looking_for, where_i_live }) {
				if (text != null && text.length() > 0) {
					return true;
				}
			}
			return false;
		}

		/** The last message's time as the chat shows it, or "" when there is none. */
		public String getLastMessageTimeStamp() {
			try {
				// Seconds become milliseconds, for example "120" becomes 120000. A null or
				// non-numeric timestamp throws NumberFormatException, and the catch turns that
				// into "".
				return DatePreference.multiCaseDateFormat(Long.parseLong(last_message_timestamp) * 1000);
			} catch (NumberFormatException e) {
				return "";
			}
		}

		public String getAccount_id() {
			return account_id;
		}

		public String getType() {
			return type;
		}

		public String getProfile_name() {
			return profile_name;
		}

		public String getStatus_message() {
			return status_message;
		}

		public int getStatusInt() {
			return status;
		}

		/** Throws NumberFormatException when the age is unknown. */
		public int getAge() {
			return Integer.parseInt(age);
		}

		public String getDistance() {
			return distance;
		}

		public String getLatitude() {
			return latitude;
		}

		public String getLongitude() {
			return longitude;
		}

		public String getHotlist() {
			return hotlist;
		}

		public void setHotlist(String hotlist) {
			this.hotlist = hotlist;
		}

		public String getHotlist_me() {
			return hotlist_me;
		}

		public String getBlocked() {
			return blocked;
		}

		public void setBlocked(boolean blocked) {
			// The boolean is stored in the server's "1"/"0" flag form.
			this.blocked = blocked ? "1" : "0";
		}

		public String getHas_ivr_greet() {
			return has_ivr_greet;
		}

		public boolean getHasIVRGreetBoolean() {
			// Only the exact string "1" counts as true; null or any other value is false.
			return "1".equals(has_ivr_greet);
		}

		public boolean getHasVideo() {
			// Any non-empty video string counts as having a video.
			return video != null && video.length() > 0;
		}

		public String getMessage() {
			return message;
		}

		public String getNew_msg_count() {
			return new_msg_count;
		}

		public void setNew_msg_count(String new_msg_count) {
			this.new_msg_count = new_msg_count;
		}

		public String getLastMessage() {
			return last_message;
		}

		public String getLast_message_timestamp() {
			return last_message_timestamp;
		}

		public String getProfile_pic() {
			return profile_pic;
		}

		public String getPosition() {
			return position;
		}

		public String getCategory() {
			return category;
		}

		public String getOpen_to() {
			return open_to;
		}

		public String getHeight() {
			return height;
		}

		public String getWeight() {
			return weight;
		}

		public String getEthnicity() {
			return ethnicity;
		}

		public String getBody_hair() {
			return body_hair;
		}

		public String getRelationship_status() {
			return relationship_status;
		}

		public String getDob() {
			return dob;
		}

		public String getWhat_i_do() {
			return what_i_do;
		}

		public String getWhere_i_live() {
			return where_i_live;
		}

		public String getInterests() {
			return interests;
		}

		public String getLooking_for() {
			return looking_for;
		}

		public String getTimeout() {
			return timeout;
		}

		public String getStealth() {
			return stealth;
		}

		public String getMetric() {
			return metric;
		}

		public String getHeard() {
			return heard;
		}

		public String getOpt_in() {
			return opt_in;
		}

		public String getFirst_name() {
			return first_name;
		}

		public String getLast_name() {
			return last_name;
		}

		public String getEmail() {
			return email;
		}

		public String getPhone_number() {
			return phone_number;
		}

		public int getInboxType() {
			return inboxType;
		}

		public void setInboxType(int inboxType) {
			this.inboxType = inboxType;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public boolean isDeletable() {
			return deletable;
		}

		public void setDeletable(boolean deletable) {
			this.deletable = deletable;
		}

		public boolean isLockable() {
			return lockable;
		}

		public void setLockable(boolean lockable) {
			this.lockable = lockable;
		}

		public boolean isUnHotlistable() {
			return unHotlistable;
		}

		public void setUnHotlistable(boolean unHotlistable) {
			this.unHotlistable = unHotlistable;
		}
	}
}
