package com.MIVEVEX.chatapp.model;

/**
 * What Utils.customDialog shows: the text of a progress dialog.
 */
public class DialogParams {

	private final String message;

	public DialogParams(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
