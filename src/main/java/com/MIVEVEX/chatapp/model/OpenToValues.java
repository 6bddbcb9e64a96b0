package com.MIVEVEX.chatapp.model;

import java.util.Map;
import java.util.Set;

/**
 * What a member is open to: profile field and search filter "open_to", as bits.
 */
public final class OpenToValues {

	public static final Map<Integer, String> ENTRIES = FlagValues.entries("Chat", "Dates", "Friends", "Networking", "Relationship");

	private OpenToValues() {
	}

	public static int getIntFromString(Set<String> names) {
		return FlagValues.getIntFromString(ENTRIES, names);
	}

	public static String getHuman(int bits) {
		return FlagValues.getHuman(ENTRIES, bits);
	}

	public static Set<String> getValues(int bits) {
		return FlagValues.getValues(ENTRIES, bits);
	}
}
