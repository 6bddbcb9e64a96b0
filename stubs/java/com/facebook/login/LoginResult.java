// Stand-in for the Facebook SDK's login (not served here): nobody is ever signed in.
// A successful log-in's result; the stand-in never makes one.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

	private final AccessToken accessToken;

	public LoginResult(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}
}
