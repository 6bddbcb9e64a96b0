package com.MIVEVEX.chatapp.netResponse;

import com.MIVEVEX.chatapp.services.NetResponse;

/**
 * The "account" object of POST /login, POST /account (sign-up) and GET /account: the access token
 * and user id, the gender (1 male, 2 female) and the profile fields of a list account.
 */
public class Account extends NetResponse.Account {

	public String access_token;
	public int user_id;
	public int gender;

	public String getAccessToken() {
		return access_token;
	}

	public int getUserId() {
		return user_id;
	}

	public int getGender() {
		return gender;
	}
}
