package com.MIVEVEX.chatapp.netResponse;

/**
 * The reply of POST /forgot (NetConnection.postXForgotPassword): the text to show once the reset
 * e-mail is sent, or an error.
 */
public class ForgotPassword extends Response {

	private String message;

	public String getMessage() {
		return message;
	}
}
