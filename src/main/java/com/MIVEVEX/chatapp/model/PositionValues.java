package com.MIVEVEX.chatapp.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Position: a profile's and a search's choices as bits (the search sends the names, joined by
 * "|").
 */
public final class PositionValues {

	public static final Map<Integer, String> ENTRIES = FlagValues.entries("Top", "Versatile", "Bottom");

	private PositionValues() {
	}

	public static int getIntFromString(Set<String> names) {
		return FlagValues.getIntFromString(ENTRIES, names);
	}

	public static String getHuman(int bits) {
		return FlagValues.getHuman(ENTRIES, bits);
	}

	public static List<String> get(int bits) {
		return FlagValues.get(ENTRIES, bits);
	}
}
