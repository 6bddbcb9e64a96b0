/*
 * Names the body hair choices, one bit each, and converts between a set of names and the summed
 * int through FlagValues.
 */
package com.MIVEVEX.chatapp.model;

import java.util.Map;
import java.util.Set;

/**
 * Body hair: profile field and search filter "body_hair", as bits.
 */
public final class BodyHairValues {

	public static final Map<Integer, String> ENTRIES = FlagValues.entries("Smooth", "Shaved", "Some Hair", "Hairy", "Very Hairy");

	private BodyHairValues() {
	}

	public static int getIntFromString(Set<String> names) {
		return FlagValues.getIntFromString(ENTRIES, names);
	}

	/**
	 * 9 gives "Smooth, Hairy".
	 */
	public static String getHuman(int bits) {
		return FlagValues.getHuman(ENTRIES, bits);
	}
}
