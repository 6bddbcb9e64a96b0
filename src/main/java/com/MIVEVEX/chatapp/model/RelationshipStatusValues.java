package com.MIVEVEX.chatapp.model;

import java.util.Map;
import java.util.Set;

/**
 * Relationship status: search filter "relationship_status" as bits; a profile keeps one choice,
 * index i standing for bit 1 << (i - 1) (0 is not set).
 */
public final class RelationshipStatusValues {

	public static final Map<Integer, String> ENTRIES = FlagValues.entries("Single", "Dating", "Partnered", "Married", "Open Relationship");

	private RelationshipStatusValues() {
	}

	public static int getIntFromString(Set<String> names) {
		return FlagValues.getIntFromString(ENTRIES, names);
	}

	public static String getHuman(int bits) {
		return FlagValues.getHuman(ENTRIES, bits);
	}
}
