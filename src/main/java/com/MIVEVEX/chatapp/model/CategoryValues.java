package com.MIVEVEX.chatapp.model;

import java.util.Map;
import java.util.Set;

/**
 * A member's categories: profile field and search filter "category", as bits.
 */
public final class CategoryValues {

	public static final Map<Integer, String> ENTRIES = FlagValues.entries("Bear", "Clean Cut", "Daddy", "Geek", "Jock", "Leather", "Otter", "Twink");

	private CategoryValues() {
	}

	public static int getCategoryIntFromString(Set<String> names) {
		return FlagValues.getIntFromString(ENTRIES, names);
	}

	public static String getCategoryHuman(int bits) {
		return FlagValues.getHuman(ENTRIES, bits);
	}
}
