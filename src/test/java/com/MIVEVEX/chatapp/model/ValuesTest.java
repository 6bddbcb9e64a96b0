/*
 * Checks the bit-flag value tables of the model. In each table, the names map to successive powers
 * of two. Each table's converters turn a set of names into one int and back into a joined string,
 * a set or a list. The sort order is checked separately, as a single-choice table where -1 means
 * no choice.
 */
package com.MIVEVEX.chatapp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Filters, My Profile and Settings keep and send choices as one int of bits. */
public class ValuesTest {

	/**
	 * The seven flag tables checked together. Each is a map from bit value to name, and the first
	 * test takes its iteration order to be the list order.
	 */
	private static final List<Map<Integer, String>> FLAG_ENTRIES = Arrays.asList(PositionValues.ENTRIES,
			CategoryValues.ENTRIES, OpenToValues.ENTRIES, EthnicityValues.ENTRIES, BodyHairValues.ENTRIES,
			RelationshipStatusValues.ENTRIES, NotificationValues.ENTRIES);

	@Test
	public void eachNameHasItsOwnBitInListOrder() {
		for (Map<Integer, String> entries : FLAG_ENTRIES) {
			// Walks each table in iteration order, expecting 1, 2, 4, 8 and so on. The name is the
			// assertion message, so a failure shows which entry is out of place.
			int expected = 1;
			for (Map.Entry<Integer, String> entry : entries.entrySet()) {
				assertEquals(entry.getValue(), expected, (int) entry.getKey());
				expected <<= 1;
			}
			// Duplicate names would collapse in the set, so equal sizes show that every name is
			// distinct.
			assertEquals(entries.size(), new HashSet<>(entries.values()).size());
		}
	}

	@Test
	public void chosenNamesBecomeOneIntAndComeBack() {
		List<String> open = new ArrayList<>(OpenToValues.ENTRIES.values());
		// The third and first names plus an unknown one. The unknown name adds no bit, so the
		// result is 1 for the first plus 4 for the third.
		int bits = OpenToValues.getIntFromString(new HashSet<>(Arrays.asList(open.get(2), open.get(0), "no such choice")));
		assertEquals(1 | 4, bits);
		// Whatever order the names were chosen in, the readable form lists them by bit, lowest
		// first, joined with a comma and a space.
		assertEquals(open.get(0) + ", " + open.get(2), OpenToValues.getHuman(bits));
		assertEquals(new HashSet<>(Arrays.asList(open.get(0), open.get(2))), OpenToValues.getValues(bits));

		List<String> categories = new ArrayList<>(CategoryValues.ENTRIES.values());
		int all = CategoryValues.getCategoryIntFromString(new HashSet<>(categories));
		// Choosing every category sets the low n bits; with 5 entries that would be 32 - 1 = 31.
		assertEquals((1 << categories.size()) - 1, all);
		assertEquals(String.join(", ", categories), CategoryValues.getCategoryHuman(all));

		List<String> notifications = new ArrayList<>(NotificationValues.ENTRIES.values());
		// Bits 2 and 4 are the entries at indexes 1 and 2, so the returned collection must keep
		// table order.
		assertEquals(notifications.subList(1, 3), new ArrayList<>(NotificationValues.getValues(2 | 4)));
	}

	@Test
	public void positionSearchSendsTheNames() {
		List<String> positions = new ArrayList<>(PositionValues.ENTRIES.values());
		int bits = PositionValues.getIntFromString(new HashSet<>(positions.subList(0, 2)));
		assertEquals(positions.subList(0, 2), PositionValues.get(bits));
	}

	@Test
	public void nothingChosenOrUnsetShowsNothing() {
		assertEquals(0, EthnicityValues.getIntFromString(new HashSet<String>()));
		assertEquals("", EthnicityValues.getHuman(0));
		// -1 is the filters' "not read yet"; it must not read as every bit set
		assertEquals("", BodyHairValues.getHuman(-1));
		assertTrue(OpenToValues.getValues(-1).isEmpty());
		// A value one bit past the last entry matches no name, so it reads as empty.
		assertEquals("", RelationshipStatusValues.getHuman(1 << RelationshipStatusValues.ENTRIES.size()));
	}

	@Test
	public void sortOrderIsOneChoiceNamedByTheSameLiterals() {
		// FilterListItem.convertSortByToString compares with == against these literals
		assertSame("Online", SortByValues.getHuman(SortByValues.getInt("Online")));
		assertSame("Distance", SortByValues.getHuman(SortByValues.getInt("Distance")));
		// A null sort choice maps to -1, and -1 maps back to null rather than to a name.
		assertEquals(-1, SortByValues.getInt(null));
		assertEquals(null, SortByValues.getHuman(-1));
	}
}
