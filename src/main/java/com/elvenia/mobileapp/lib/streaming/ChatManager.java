/*
 * Keeps one process-wide list of chat messages in arrival order, each a plain record of timestamp,
 * nickname, text and two flags.
 */
package com.elvenia.mobileapp.lib.streaming;

import java.util.ArrayList;
import java.util.Date;

/**
 * The chat messages of the current broadcast, oldest first.
 */
public class ChatManager {
	private static ChatManager m_Instance = null;

	/**
	 * Public and unsynchronized; addNewMessage only appends, and nothing in this class removes or
	 * clears entries.
	 */
	public ArrayList<ChatMessage> m_ChatMessages = new ArrayList<ChatMessage>();

	public static class ChatMessage {
		public Date Timestamp;
		public String Nickname;
		public String Message;
		public boolean IsSessionMsg;
		public boolean IsBroadcaster;
	}

	/**
	 * Synchronized, so two threads making the first call still get the same instance.
	 */
	public static synchronized ChatManager getInstance() {
		if (m_Instance == null)
			m_Instance = new ChatManager();
		return m_Instance;
	}

	public void addNewMessage(Date timestamp, String nickname, String message, boolean isSessionMsg, boolean isBroadcaster) {
		ChatMessage msg = new ChatMessage();
		msg.Timestamp = timestamp;
		msg.Nickname = nickname;
		msg.Message = message;
		msg.IsSessionMsg = isSessionMsg;
		msg.IsBroadcaster = isBroadcaster;
		m_ChatMessages.add(msg);
	}
}
