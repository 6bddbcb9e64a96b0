package com.MIVEVEX.chatapp.netResponse;

import android.os.Parcel;
import android.os.Parcelable;

import com.MIVEVEX.chatapp.services.NetResponse;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The reply of NetConnection.getXInfo: the online totals and the alert counters, sent on to the
 * screens as the Parcelable extra "responseParcelable" of ANNOUNCEMENT_PROCESSED, and what
 * AnnouncementReceiver opens: a notice, an incoming live request.
 */
public class Info extends Response implements Parcelable {

	@SerializedName("new_msg_count")
	private int newMsgCount = -1;
	@SerializedName("hotlisted_me")
	private int hotlistedMe;
	@SerializedName("viewed_me")
	private int viewedMe;
	@SerializedName("unlocked_me")
	private int unlockedMe;
	@SerializedName("unlock_requests")
	private int unlockRequests;
	@SerializedName("app_count")
	private int appCount;
	@SerializedName("phone_count")
	private int phoneCount;
	/** A notice for AnnouncementActivity: a text, or a URL naming what happened. */
	private String msg;
	private String msgurl;
	/** A member asking for a live connection: their account with conn_id and conn_auth. */
	@SerializedName("live_request")
	private NetResponse.Account liveRequest;

	public int getNewMsgCount() {
		return newMsgCount;
	}

	public int getHotlistedMe() {
		return hotlistedMe;
	}

	public int getViewedMe() {
		return viewedMe;
	}

	public int getUnlockedMe() {
		return unlockedMe;
	}

	public int getUnlockRequests() {
		return unlockRequests;
	}

	public int getAppCount() {
		return appCount;
	}

	public int getPhoneCount() {
		return phoneCount;
	}

	public String getMsg() {
		return msg;
	}

	public String getMsgurl() {
		return msgurl;
	}

	public NetResponse.Account getLiveRequest() {
		return liveRequest;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** The parcel carries the same JSON the server sent. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(new Gson().toJson(this));
	}

	public static final Parcelable.Creator<Info> CREATOR = new Parcelable.Creator<Info>() {
		@Override
		public Info createFromParcel(Parcel in) {
			return new Gson().fromJson(in.readString(), Info.class);
		}

		@Override
		public Info[] newArray(int size) {
			return new Info[size];
		}
	};
}
