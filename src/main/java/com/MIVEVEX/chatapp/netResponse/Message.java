package com.MIVEVEX.chatapp.netResponse;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A chat message: an element of the JSON array of GET /message/{40|0}/{partner id}
 * (GetMessageTask), a row of the local history, or one being sent (PostMessageTask posts type,
 * data and to). "date" is "yyyy-MM-dd HH:mm:ss" as DatePreference.timeInsertedServerSideStyling
 * writes it; "direction" is relative to the signed-in user.
 */
public class Message {

	public enum MessageType {
		@SerializedName("text") TEXT("text"),
		@SerializedName("picture") PICTURE("picture"),
		@SerializedName("video") VIDEO("video"),
		@SerializedName("audio") AUDIO("audio"),
		@SerializedName("location") LOCATION("location"),
		@SerializedName("ivr") IVR("ivr");

		private final String value;

		MessageType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum Direction {
		INCOMING, OUTGOING
	}

	private int id;
	private int from;
	private int to;
	private MessageType type;
	private String data;
	private int is_new;
	private String date;
	private int local_id;
	private Direction direction;

	public Message(int id, int sourceUserId, int targetUserId, MessageType type, String data, int isNew,
			String dateTime, int localId, Direction direction) {
		this.id = id;
		this.from = sourceUserId;
		this.to = targetUserId;
		this.type = type;
		this.data = data;
		this.is_new = isNew;
		this.date = dateTime;
		this.local_id = localId;
		this.direction = direction;
	}

	/** The server's id (0 until the server has it). */
	public int getId() {
		return id;
	}

	/** The id of the local history row. */
	public int getMessageID() {
		return local_id;
	}

	public int getFrom() {
		return from;
	}

	public int getTo() {
		return to;
	}

	public MessageType getType() {
		return type;
	}

	public String getData() {
		return data;
	}

	public String getDate() {
		return date;
	}

	public Direction getDirection() {
		return direction;
	}

	public boolean isNew() {
		return is_new != 0;
	}

	public void setIsNew(boolean isNew) {
		this.is_new = isNew ? 1 : 0;
	}

	/** Seconds since the message's date; 0 when the date can't be read. */
	public int getSecondsAgo() {
		try {
			return (int) ((System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime()) / 1000);
		} catch (ParseException | NullPointerException e) {
			return 0;
		}
	}

	public static Message findById(List<Message> messages, int id) {
		for (Message message : messages) {
			if (message.getId() == id) {
				return message;
			}
		}
		return null;
	}

	public static List<Message> findAllById(List<Message> messages, int id) {
		List<Message> found = new ArrayList<>();
		for (Message message : messages) {
			if (message.getId() == id) {
				found.add(message);
			}
		}
		return found;
	}

	public static List<Message> findAllByType(List<Message> messages, MessageType type) {
		List<Message> found = new ArrayList<>();
		for (Message message : messages) {
			if (message.getType() == type) {
				found.add(message);
			}
		}
		return found;
	}

	public static List<Message> findAllByDirection(List<Message> messages, Direction direction) {
		List<Message> found = new ArrayList<>();
		for (Message message : messages) {
			if (message.getDirection() == direction) {
				found.add(message);
			}
		}
		return found;
	}
}
