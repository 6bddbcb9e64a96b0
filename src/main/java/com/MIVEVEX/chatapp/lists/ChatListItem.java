package com.MIVEVEX.chatapp.lists;

import com.MIVEVEX.chatapp.netResponse.Message;

/**
 * A conversation's last message as the inbox shows it: the text of a text message, or, for any
 * other kind, the kind in brackets ("[picture]", "[audio]", "[location]" ...), which is what the
 * server puts there instead of a URL or coordinates.
 */
public class ChatListItem {

	public static boolean isAttachment(String lastMessage) {
		for (Message.MessageType type : Message.MessageType.values()) {
			if (type != Message.MessageType.TEXT && ("[" + type.getValue() + "]").equals(lastMessage)) {
				return true;
			}
		}
		return false;
	}
}
