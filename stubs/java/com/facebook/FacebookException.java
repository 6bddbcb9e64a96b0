// Stand-in for the Facebook SDK's login (not served here): nobody is ever signed in.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException(String message) {
		super(message);
	}
}
