package com.MIVEVEX.chatapp.helpers;

import com.MIVEVEX.QuestChatApp.R;

import java.io.Serializable;

public class HomeScreenListItem implements Serializable {
	/**
	 * Fixed so that serialized items stay readable as long as the field layout is compatible.
	 */
	private static final long serialVersionUID = 2105092570345544414L;

	public String profileName = "";
	public String statusMsg = "";
	public String profilePic = "";
	public String imageURL = "";
	public String profileURL = "";
	/**
	 * The only String field without a default, so it can be null and then shows as "null" in
	 * toString.
	 */
	public String status;
	public String picId = "";
	public int iconBuddyId = R.drawable.icon_favorite_remove;
	public int iconBuddyMeId = R.drawable.icon_favorite_remove;
	public int iconStatusId = R.drawable.icon_status_away;
	public String ageAndDistanceText = "";
	public Integer badgeNumber = 0;
	public boolean blocked = false;
	public String type = "app";
	public double distance = 0; // in units of units below
	public String units = "km";
	public int lastTime = 0;
	public String acct = "0"; // account status - text only, etc
	public String error = ""; // was there an error in request
	public String nickName = "";
	public String cityName = "";
	public String id = ""; // user id
	public String tStamp = "";
	public String greetingURL = "";
	public String messageURL = "";
	public int msg = 0; // message state of the user .. -1 = no message -), 0 -
						// old, 1 - new
	public int age = 0;
	public String posPref = "";
	public int bud = 0; // buddy state of the user (-1 = not on buddy, 0 = on
						// buddy)
	public String ivrGreet = "";
	public int theirBud = 0; // their buddy state to me (-1 = not on buddy, 0 =
								// on buddy)
	public int picMsgs = 0; // Message counters .. not visible but required to
							// show and hide the red dot
	public int voiceMsgs = 0;
	public int videoMsgs = 0;
	public int txtMsgs = 0;
	public int locMsgs = 0;
	public int count = 0; // keep track of the count position in the array for
							// the profile items
	
	public boolean ivrMessageWaiting = false;
	public boolean isCreateProfile = false;

	/**
	 * Covers only some of the fields. Each one is wrapped in braces and followed by a comma,
	 * including the last, e.g. "{profileName:x},{statusMsg:y},".
	 */
	public String toString() {

		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append("{").append("profileName:").append(profileName).append("}");
		strBuilder.append(",");
		strBuilder.append("{").append("statusMsg:").append(statusMsg).append("}");
		strBuilder.append(",");
		strBuilder.append("{").append("profilePic:").append(profilePic).append("}");
		strBuilder.append(",");
		strBuilder.append("{").append("imageURL:").append(imageURL).append("}");
		strBuilder.append(",");
		strBuilder.append("{").append("profileURL:").append(profileURL).append("}");
		strBuilder.append(",");
		strBuilder.append("{").append("status:").append(status).append("}");
		strBuilder.append(",");
		strBuilder.append("{").append("ageAndDistanceText:").append(ageAndDistanceText).append("}");
		strBuilder.append(",");
		strBuilder.append("{").append("badgeNumber:").append(badgeNumber).append("}");
		strBuilder.append(",");
		strBuilder.append("{").append("blocked:").append(blocked).append("}");
		strBuilder.append(",");
		strBuilder.append("{").append("type:").append(type).append("}");
		strBuilder.append(",");
		strBuilder.append("{").append("error:").append(error).append("}");
		strBuilder.append(",");
		strBuilder.append("{").append("nickName:").append(nickName).append("}");
		strBuilder.append(",");
		strBuilder.append("{").append("cityName:").append(cityName).append("}");
		strBuilder.append(",");

		return strBuilder.toString();
	}
}
