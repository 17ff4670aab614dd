/*
 * Callbacks from ChatClient: Arrival, Depature and ChatMessage for parsed JOIN, PART and MSG
 * lines, and ConnectComplete when the join handshake succeeds.
 */
package com.elvenia.mobileapp.lib.chat;

/**
 * Observer to recieve events from the chat client
 *
 */
public interface IChatClientObserver {

	public abstract void Arrival(ChatClient aSender, String aNickName);

	public abstract void Depature(ChatClient aSender, String aNickName);

	public abstract void ChatMessage(ChatClient aSender, String aNickName, String aMessage);

	public abstract void NameList(ChatClient aSender, String[] aNicknames);

	public abstract void ConnectComplete(ChatClient aSender, int aResultCode);

}
