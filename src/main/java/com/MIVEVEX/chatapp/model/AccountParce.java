package com.MIVEVEX.chatapp.model;

import java.util.List;

/**
 * The signed-in user's profile as GET /account (NetConnection.getUserProfile, read by
 * helpers.UpdateLocalUserProfile) has it at its top level; also kept as JSON under the
 * UserProfile key "pictures".
 */
public class AccountParce {

	private String category;
	private String open_to;
	private String height;
	private String weight;
	private String ethnicity;
	private String body_hair;
	private String relationship_status;
	private String what_i_do;
	private String interests;
	private String looking_for;
	private List<ProfilePic> profile_pics;

	public String getCategory() {
		return category;
	}

	public String getOpenTo() {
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

	public String getBodyHair() {
		return body_hair;
	}

	public String getRelationshipStatus() {
		return relationship_status;
	}

	public String getWhatIDo() {
		return what_i_do;
	}

	public String getInterests() {
		return interests;
	}

	public String getLookingFor() {
		return looking_for;
	}

	public List<ProfilePic> getProfilePics() {
		return profile_pics;
	}
}
