package com.MIVEVEX.chatapp.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The listing's sort order, a single choice: 0 "Online" (the default), 1 "Distance".
 */
public final class SortByValues {

	private static final Map<Integer, String> ENTRIES = new LinkedHashMap<>();

	static {
		ENTRIES.put(0, "Online");
		ENTRIES.put(1, "Distance");
	}

	private SortByValues() {
	}

	/** The name of the choice (the same String object each time), or null. */
	public static String getHuman(int value) {
		return ENTRIES.get(value);
	}

	/** The choice with that name, or -1. */
	public static int getInt(String name) {
		for (Map.Entry<Integer, String> entry : ENTRIES.entrySet()) {
			if (entry.getValue().equals(name)) {
				return entry.getKey();
			}
		}
		return -1;
	}
}
