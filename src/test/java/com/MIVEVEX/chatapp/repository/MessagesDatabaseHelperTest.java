/*
 * Checks MessagesDatabaseHelper against a Robolectric application context. Batches and single
 * messages go in; getMessageHistoryWithUser returns one partner's messages oldest first;
 * deleteHistoryWithUser removes only that partner's. The message helper treats account 1 as the
 * local user, so messages from 1 are outgoing and all others incoming, and historyIds reduces a
 * history to its ids for comparison.
 */
package com.MIVEVEX.chatapp.repository;

import static org.junit.Assert.assertEquals;

import com.MIVEVEX.chatapp.netResponse.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesDatabaseHelperTest {
	private final MessagesDatabaseHelper db = new MessagesDatabaseHelper(RuntimeEnvironment.getApplication());

	private static Message message(int id, int from, int to, String date) {
		return new Message(id, from, to, Message.MessageType.TEXT, "m" + id, 0, date, 0,
				from == 1 ? Message.Direction.OUTGOING : Message.Direction.INCOMING);
	}

	private List<Integer> historyIds(String partner) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Message message : db.getMessageHistoryWithUser(partner)) {
			ids.add(message.getId());
		}
		return ids;
	}

	/**
	 * Message 12 arrives in both batches yet appears once, while both id-0 single messages are
	 * kept. The expected order 11, 12, 13, 0, 0 follows the timestamps, not the insertion order,
	 * since 12 went in before 11. Message 21 has the earliest timestamp but belongs to partner 3,
	 * so it is absent from partner 2's history.
	 */
	@Test
	public void historyIsOldestFirstAndKeepsARefetchedMessageOnce() {
		// the /40 fetch, newest first, then the /0 fetch repeating one of them
		db.addBatchOfMessages(Arrays.asList(message(12, 2, 1, "2024-01-01 10:02:00"), message(11, 1, 2, "2024-01-01 10:01:00")));
		db.addBatchOfMessages(Arrays.asList(message(12, 2, 1, "2024-01-01 10:02:00"), message(13, 2, 1, "2024-01-01 10:03:00")));
		db.addSingleMessage(message(0, 1, 2, "2024-01-01 10:04:00"));
		db.addSingleMessage(message(0, 1, 2, "2024-01-01 10:05:00"));
		db.addSingleMessage(message(21, 3, 1, "2024-01-01 10:00:00"));

		assertEquals(Arrays.asList(11, 12, 13, 0, 0), historyIds("2"));
		// The oldest entry keeps its text and its outgoing direction, since it was sent from
		// account 1.
		Message first = db.getMessageHistoryWithUser("2").get(0);
		assertEquals("m11", first.getData());
		assertEquals(Message.Direction.OUTGOING, first.getDirection());

		// Deleting partner 2's history leaves partner 3's single message in place.
		db.deleteHistoryWithUser("2");
		assertEquals(Arrays.asList(), historyIds("2"));
		assertEquals(Arrays.asList(21), historyIds("3"));
	}
}
