// Stand-in for the Facebook SDK's login (not served here): nobody is ever signed in.
package com.facebook;

public class AccessToken {

	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	/** Null: nobody is signed in. */
	public static AccessToken getCurrentAccessToken() {
		return null;
	}

	public String getToken() {
		return token;
	}
}
