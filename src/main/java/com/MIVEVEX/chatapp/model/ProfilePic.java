package com.MIVEVEX.chatapp.model;

/**
 * One entry of "profile_pics" in AccountParce (GET /account, read by PhotoManagerActivity): the
 * same JSON as NetResponse.Account.Profile_pic, with the order as text.
 */
public class ProfilePic {

	private String order;
	private String picture;
	private String thumb;

	public String getOrder() {
		return order;
	}

	public String getPicture() {
		return picture;
	}

	public String getThumb() {
		return thumb;
	}
}
