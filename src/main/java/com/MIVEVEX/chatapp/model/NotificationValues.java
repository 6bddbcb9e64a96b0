/*
 * Maps each notification kind to one bit and converts the setting's int to and from its names, as
 * a set or as joined text.
 */
package com.MIVEVEX.chatapp.model;

import java.util.Map;
import java.util.Set;

/**
 * Which notifications a member gets: the setting "notifications", as bits.
 */
public final class NotificationValues {

	public static final Map<Integer, String> ENTRIES = FlagValues.entries("New Messages", "Hotlisted Me", "Viewed Me", "Unlock Requests");

	private NotificationValues() {
	}

	public static int getIntFromString(Set<String> names) {
		return FlagValues.getIntFromString(ENTRIES, names);
	}

	public static String getHuman(int bits) {
		return FlagValues.getHuman(ENTRIES, bits);
	}

	/**
	 * 5 gives {"New Messages", "Viewed Me"}, in bit order.
	 */
	public static Set<String> getValues(int bits) {
		return FlagValues.getValues(ENTRIES, bits);
	}
}
