package com.MIVEVEX.chatapp.model;

import java.util.Map;
import java.util.Set;

/**
 * Ethnicity: search filter "ethnicity" as bits; a profile keeps one choice, index i standing for
 * bit 1 << (i - 1) (0 is not set).
 */
public final class EthnicityValues {

	public static final Map<Integer, String> ENTRIES = FlagValues.entries("Asian", "Black", "Latino", "Middle Eastern", "Mixed", "Native American", "South Asian", "White", "Other");

	private EthnicityValues() {
	}

	public static int getIntFromString(Set<String> names) {
		return FlagValues.getIntFromString(ENTRIES, names);
	}

	public static String getHuman(int bits) {
		return FlagValues.getHuman(ENTRIES, bits);
	}
}
