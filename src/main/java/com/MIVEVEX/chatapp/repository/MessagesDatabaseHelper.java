/*
 * Keeps chat messages in one SQLite table and turns rows back into Message objects. Every public
 * method takes the same class-wide lock, works on the database, then closes the helper before
 * releasing the lock. Writes all go through addBatchOfMessages in a single transaction. Reads
 * rebuild each row with its local_id and direction. The two deletes use either the partner filter
 * of the history query or no filter.
 */
package com.MIVEVEX.chatapp.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.MIVEVEX.chatapp.netResponse.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * The local chat history. A message the server has given an id is stored once however often it
 * is fetched; messages still without one (id 0, just sent) are each kept. Each call opens and
 * closes the database, one at a time, since the tasks that call it run side by side.
 */
public class MessagesDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "messages.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "messages";

	public MessagesDatabaseHelper(Context context) {
		// The application context is passed, so the helper keeps no reference to the Activity or
		// Service that built it.
		super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// local_id numbers rows in insertion order and breaks ties when sorting. id is the
		// server's message id, and 0 while the message is unsent.
		db.execSQL("CREATE TABLE " + TABLE + " (local_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER NOT NULL,"
				+ " from_user INTEGER NOT NULL, to_user INTEGER NOT NULL, type TEXT NOT NULL, data TEXT,"
				+ " is_new INTEGER NOT NULL, date TEXT, direction TEXT)");
		// The partial unique index covers only ids above 0. Any number of id-0 rows can coexist,
		// but a second row with a known server id is rejected, and the insert at 109 ignores that
		// rejection.
		db.execSQL("CREATE UNIQUE INDEX messages_id ON " + TABLE + " (id) WHERE id > 0");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Wrapping the message in a one-element list gives it the same lock, transaction and duplicate
	 * rule as a batch.
	 */
	public void addSingleMessage(Message message) {
		List<Message> messages = new ArrayList<Message>();
		messages.add(message);
		addBatchOfMessages(messages);
	}

	public void addBatchOfMessages(List<Message> messages) {
		// The lock is on the class, not the instance, so helpers built in different places still
		// run one after another. Without it, one call's close() could shut the database while
		// another is using it.
		synchronized (MessagesDatabaseHelper.class) {
			SQLiteDatabase db = getWritableDatabase();
			// If any insert throws, setTransactionSuccessful is never reached, and endTransaction
			// rolls back the whole batch.
			db.beginTransaction();
			try {
				for (Message message : messages) {
					ContentValues values = new ContentValues();
					values.put("id", message.getId());
					values.put("from_user", message.getFrom());
					values.put("to_user", message.getTo());
					// The type is stored by enum name and read back with valueOf at 131, so
					// renaming a constant makes old rows throw IllegalArgumentException.
					values.put("type", message.getType().name());
					values.put("data", message.getData());
					values.put("is_new", message.isNew() ? 1 : 0);
					values.put("date", message.getDate());
					// A null direction is stored as SQL NULL and comes back as null.
					values.put("direction", message.getDirection() != null ? message.getDirection().name() : null);
					// A duplicate server id makes this insert skip the row, and the loop
					// continues. Example: fetching ids 5 and 6 while 5 is already stored adds only
					// 6, and row 5 keeps its original is_new.
					db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				close();
			}
		}
	}

	/** Every stored message sent to or received from the partner, oldest first. */
	public List<Message> getMessageHistoryWithUser(String partnerId) {
		List<Message> messages = new ArrayList<Message>();
		synchronized (MessagesDatabaseHelper.class) {
			// Dates are compared as TEXT, so the order is only as chronological as the stored date
			// strings sort. Rows with the same date stay in insertion order.
			Cursor cursor = getReadableDatabase().query(TABLE, null, "from_user = ? OR to_user = ?",
					new String[]{partnerId, partnerId}, null, null, "date, local_id");
			try {
				while (cursor.moveToNext()) {
					String direction = cursor.getString(cursor.getColumnIndexOrThrow("direction"));
					messages.add(new Message(cursor.getInt(cursor.getColumnIndexOrThrow("id")),
							cursor.getInt(cursor.getColumnIndexOrThrow("from_user")),
							cursor.getInt(cursor.getColumnIndexOrThrow("to_user")),
							Message.MessageType.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("type"))),
							cursor.getString(cursor.getColumnIndexOrThrow("data")),
							cursor.getInt(cursor.getColumnIndexOrThrow("is_new")),
							cursor.getString(cursor.getColumnIndexOrThrow("date")),
							cursor.getInt(cursor.getColumnIndexOrThrow("local_id")),
							direction != null ? Message.Direction.valueOf(direction) : null));
				}
			} finally {
				// The cursor is closed before the helper, because closing the helper closes the
				// database the cursor reads from.
				cursor.close();
				close();
			}
		}
		return messages;
	}

	public void deleteHistoryWithUser(String partnerId) {
		synchronized (MessagesDatabaseHelper.class) {
			// This uses the same filter as getMessageHistoryWithUser, so it removes exactly the
			// rows that method returns.
			getWritableDatabase().delete(TABLE, "from_user = ? OR to_user = ?", new String[]{partnerId, partnerId});
			close();
		}
	}

	public void deleteAllHistory() {
		synchronized (MessagesDatabaseHelper.class) {
			// The null filter deletes every row. AUTOINCREMENT does not reuse numbers, so local_id
			// keeps counting up from the highest value used before.
			getWritableDatabase().delete(TABLE, null, null);
			close();
		}
	}
}
