package com.MIVEVEX.chatapp;

import android.text.TextUtils;

/**
 * The user's chat credits. Only male users pay for messages (the menu shows the balance to them
 * alone). The balance is the one the server last reported (after a paid post, and in the account
 * that UserProfile.loadResponse takes), kept in the user's profile under the server's name
 * "balance_credit" so that it outlives the process.
 */
public enum Credit {
	INSTANCE;

	/** At or below this many credits the low-credit banner shows. */
	private static final int LOW_CREDIT = 5;

	public int balance() {
		String balance = AppData.getInstance().userProfile.getStringForKey("balance_credit");
		return TextUtils.isEmpty(balance) ? 0 : Integer.parseInt(balance);
	}

	public void setBalance(int balance) {
		AppData.getInstance().userProfile.setStringForKey("balance_credit", Integer.toString(balance));
	}

	public boolean isCreditEmpty() {
		return balance() <= 0;
	}

	public boolean isCreditLow() {
		return balance() <= LOW_CREDIT;
	}

	public boolean isMale() {
		return AppData.getInstance().userProfile.getGender() == 1;
	}
}
