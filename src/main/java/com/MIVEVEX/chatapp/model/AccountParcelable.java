/*
 * Wraps one NetResponse.Account together with a list index and exposes its fields. It turns the
 * server's string flags into booleans, where only "1" means true, and numeric text into ints or
 * display names. Ethnicity and relationship status go through choiceBit before their *Values table
 * names them, while the other choice fields pass their number on as bits. Parcelling writes the
 * account as Gson JSON and then the index, and CREATOR reads them back in that order.
 */
package com.MIVEVEX.chatapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.services.NetResponse;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A member's profile as the screens pass it on (extra "accountParcelable"): a list or profile
 * NetResponse.Account and the index it has in the list it was opened from (-1 for none). Read
 * from GET /account by helpers.UpdateLocalUserProfile, it takes the reply's "account" object.
 */
public class AccountParcelable implements Parcelable {

	/**
	 * The constructor stores the account reference it is given, and setMessage changes that same
	 * object.
	 */
	private NetResponse.Account account;
	private int currentListItemsIndex;

	public AccountParcelable(NetResponse.Account account, int currentListItemsIndex) {
		this.account = account;
		this.currentListItemsIndex = currentListItemsIndex;
	}

	public NetResponse.Account getAccount() {
		return account;
	}

	public int getCurrentListItemsIndex() {
		return currentListItemsIndex;
	}

	public String getAccountID() {
		return account.account_id;
	}

	/** The id the phone (IVR) screens use: the same account id. */
	public String getId() {
		return account.account_id;
	}

	public String getType() {
		return account.type;
	}

	public boolean isAppGuys() {
		return account.isAppGuys();
	}

	public boolean isPhoneGuys() {
		// The IVR value is compared against the type string, so a null type gives false rather
		// than throwing.
		return NetResponse.GetUserDataType.IVR.getValue().equals(account.type);
	}

	public String getProfileName() {
		return account.profile_name;
	}

	public String getStatusMessage() {
		return account.status_message;
	}

	public int getStatusInt() {
		return account.status;
	}

	/** Throws NumberFormatException when the age is unknown (see isAgeEmpty). */
	public int getAge() {
		return account.getAge();
	}

	public boolean isAgeEmpty() {
		return isUnset(account.age);
	}

	public String getDistance() {
		return account.distance;
	}

	public String getCityName() {
		return account.city_name;
	}

	/**
	 * Any value other than the exact string "1", null included, counts as false.
	 */
	public boolean getBlocked() {
		return "1".equals(account.blocked);
	}

	public boolean getHotlist() {
		return "1".equals(account.hotlist);
	}

	/** "1" when I have unlocked my private pictures for this member. */
	public String getUnlocked() {
		return account.unlocked;
	}

	/** Whether this member has unlocked their private pictures for me. */
	public boolean getUnlockedMeBoolean() {
		return "1".equals(account.unlocked_me);
	}

	public boolean canConnectLive() {
		return "1".equals(account.can_connect_live);
	}

	public String getConnId() {
		return account.conn_id;
	}

	public String getConnAuth() {
		return account.conn_auth;
	}

	public String getHCL() {
		return account.hcl;
	}

	public boolean getHasIVRGreetBoolean() {
		return account.getHasIVRGreetBoolean();
	}

	public String getGreeting() {
		return account.greeting;
	}

	/** The URL of the voice message waiting from a phone member. */
	public String getMessage() {
		return account.message;
	}

	public void setMessage(String message) {
		account.message = message;
	}

	public String getNewMsgCount() {
		return account.new_msg_count;
	}

	public int getNewMsgCountInt() {
		// A missing or unreadable count becomes 0 through toInt.
		return toInt(account.new_msg_count);
	}

	public boolean getProfileVideoBoolean() {
		return account.getHasVideo();
	}

	public String getVideo() {
		return account.video;
	}

	public String getProfilePic() {
		return account.profile_pic;
	}

	/** Never null. */
	public List<NetResponse.Account.Profile_pic> getProfilePictures() {
		// When the account has no pictures, a new empty list is returned, so anything added to it
		// is not kept.
		return account.profile_pics != null ? account.profile_pics : new ArrayList<NetResponse.Account.Profile_pic>();
	}

	public NetResponse.Account.Profile_pic getProfilePicture(int order) {
		return account.getProfilePicture(order);
	}

	public String getProfilePicThumb(int order) {
		NetResponse.Account.Profile_pic picture = getProfilePicture(order);
		// Null when no picture has that order.
		return picture != null ? picture.getThumb() : null;
	}

	public boolean hasMainPicture() {
		// A picture with order 1 counts as the main picture.
		return getProfilePicture(1) != null;
	}

	public boolean isPicturePrivate(int order) {
		NetResponse.Account.Profile_pic picture = getProfilePicture(order);
		return picture != null && "1".equals(picture.isPrivate);
	}

	public boolean hasPrivatePicture() {
		// Stops at the first private picture, and an empty list gives false.
		for (NetResponse.Account.Profile_pic picture : getProfilePictures()) {
			if ("1".equals(picture.isPrivate)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasExtraInfo() {
		return account.getHasMoreInfo();
	}

	/** The hint that there is more to read below. */
	public boolean showCarrot() {
		return hasExtraInfo();
	}

	public String getPosition() {
		return account.position;
	}

	public boolean isPositionEmpty() {
		return isUnset(account.position);
	}

	public boolean isHeightEmpty() {
		return isUnset(account.height);
	}

	public String getHeightHuman() {
		// toInt turns a missing or unreadable height into 0 before the user profile formats it.
		return AppData.getInstance().userProfile.heightHuman(toInt(account.height));
	}

	public boolean isWeightEmpty() {
		return isUnset(account.weight);
	}

	public String getWeightHuman() {
		return AppData.getInstance().userProfile.weightHuman(toInt(account.weight));
	}

	public String getEthnicity() {
		return account.ethnicity;
	}

	public String getEthnicityHuman() {
		// Stored index 3 becomes bit 4, which EthnicityValues names "Latino", while index 0 gives
		// bit 0 and so "".
		return EthnicityValues.getHuman(choiceBit(account.ethnicity));
	}

	public String getRelationship_status() {
		return account.relationship_status;
	}

	public String getRelationship_statusHuman() {
		// Index 5 becomes bit 16, which is "Open Relationship".
		return RelationshipStatusValues.getHuman(choiceBit(account.relationship_status));
	}

	public String getBody_hair() {
		return account.body_hair;
	}

	public String getBody_hairHuman() {
		// The number is used as bits just as it is, so 6 gives "Shaved, Some Hair".
		return BodyHairValues.getHuman(toInt(account.body_hair));
	}

	public String getCategory() {
		return account.category;
	}

	public String getCategoryHuman() {
		// Categories are bits too, so 3 gives "Bear, Clean Cut".
		return CategoryValues.getCategoryHuman(toInt(account.category));
	}

	public String getOpen_to() {
		return account.open_to;
	}

	public String getOpen_toHuman() {
		return OpenToValues.getHuman(toInt(account.open_to));
	}

	public String getWhat_i_do() {
		return account.what_i_do;
	}

	public String getWhere_i_live() {
		return account.where_i_live;
	}

	public String getInterests() {
		return account.interests;
	}

	public String getLooking_for() {
		return account.looking_for;
	}

	private static boolean isUnset(String value) {
		// Null, empty and "0" all count as not set, and any other text, even spaces, counts as
		// set.
		return value == null || value.length() == 0 || value.equals("0");
	}

	private static int toInt(String value) {
		try {
			// Null or non-numeric text throws NumberFormatException, which is caught below to give
			// 0.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A profile keeps one choice as its index in the names (1 for the first, 0 for none). */
	private static int choiceBit(String index) {
		int i = toInt(index);
		// Index 2 gives 1 << 1 = 2, and negative or unreadable indexes give 0.
		return i > 0 ? 1 << (i - 1) : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Gson writes the account's fields as one string and the int follows, so createFromParcel
		// has to read them in this same order.
		dest.writeString(new Gson().toJson(account));
		dest.writeInt(currentListItemsIndex);
	}

	public static final Parcelable.Creator<AccountParcelable> CREATOR = new Parcelable.Creator<AccountParcelable>() {
		@Override
		public AccountParcelable createFromParcel(Parcel in) {
			// Java evaluates arguments from left to right, so the JSON string is read before the
			// index, matching writeToParcel.
			return new AccountParcelable(new Gson().fromJson(in.readString(), NetResponse.Account.class), in.readInt());
		}

		@Override
		public AccountParcelable[] newArray(int size) {
			return new AccountParcelable[size];
		}
	};
}
