package com.MIVEVEX.chatapp.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import android.text.TextUtils;


/**
 * The conversions the *Values classes share: a multiple choice is kept and sent as one int, the
 * sum of the bits (1, 2, 4, ...) of the chosen names.
 */
final class FlagValues {

	private FlagValues() {
	}

	/** Names in bit order: the first has bit 1, the next 2, then 4... */
	static Map<Integer, String> entries(String... names) {
		Map<Integer, String> entries = new LinkedHashMap<>();
		for (int i = 0; i < names.length; i++) {
			entries.put(1 << i, names[i]);
		}
		return Collections.unmodifiableMap(entries);
	}

	static int getIntFromString(Map<Integer, String> entries, Set<String> names) {
		int bits = 0;
		for (Map.Entry<Integer, String> entry : entries.entrySet()) {
			if (names != null && names.contains(entry.getValue())) {
				bits |= entry.getKey();
			}
		}
		return bits;
	}

	/** The names of the bits set; none for 0 or a negative (unset) value. */
	static List<String> get(Map<Integer, String> entries, int bits) {
		List<String> names = new ArrayList<>();
		for (Map.Entry<Integer, String> entry : entries.entrySet()) {
			if (bits > 0 && (bits & entry.getKey()) != 0) {
				names.add(entry.getValue());
			}
		}
		return names;
	}

	static Set<String> getValues(Map<Integer, String> entries, int bits) {
		return new LinkedHashSet<>(get(entries, bits));
	}

	/** The names joined with ", ", or "" when none is set. */
	static String getHuman(Map<Integer, String> entries, int bits) {
		return TextUtils.join(", ", get(entries, bits));
	}
}
