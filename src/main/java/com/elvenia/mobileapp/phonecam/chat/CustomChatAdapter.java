/*
 * Builds the rows of the chat list, choosing one of three layouts per message. Session messages
 * get a centered plain row, the broadcaster gets a right-hand row, and everyone else gets a
 * left-hand row. The two speaker rows show a small header, with a bold nickname and an italic
 * HH:mm time, above the escaped message text. Background alpha and font size are read from shared
 * preferences once, at construction, using the same formula as the chat dialog.
 */
package com.elvenia.mobileapp.phonecam.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.streaming.ChatManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class CustomChatAdapter extends ArrayAdapter<ChatManager.ChatMessage> {
  private static final String TAG = CustomChatAdapter.class.getSimpleName();
  private final LayoutInflater mInflater;
  private final Context mContext;
  EditText chatMsgView;
  protected int m_ChatBgColor = Color.rgb(247, 161, 59);
  protected int m_ChatOtherBgColor = Color.rgb(68, 68, 68);
  protected int m_ChatFontSize = 16;
  protected SimpleDateFormat m_ChatDateFormater = new SimpleDateFormat("HH:mm");

  public CustomChatAdapter(Context context, int textViewResourceId) {
    super(context, textViewResourceId);
    mInflater = LayoutInflater.from(context);
    // mContext must be assigned before loadSettings, which reads preferences through it.
    mContext = context;
    loadSettings();
  }

  public CustomChatAdapter(Context context, int textViewResourceId, ArrayList<ChatManager.ChatMessage> chatMessages) {
    super(context, textViewResourceId, chatMessages);
    mInflater = LayoutInflater.from(context);
    mContext = context;
    loadSettings();
  }

  private boolean loadSettings() {
    try {
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
      String sFontSize = sharedPreferences.getString("chat_font_size_pref", "");
      int chatTransparency = sharedPreferences.getInt("chat_transparent_pref", 50);

      // The transparency percent maps to alpha: 50 gives (int)127.5 = 127, and 0 gives 255. A font
      // size string that does not parse is swallowed, and the size stays 16.
      int alpha = (int) ((100 - chatTransparency) * 2.55);
      m_ChatBgColor = Color.argb(alpha, 0, 0, 0);
      m_ChatOtherBgColor = Color.argb(alpha, 0, 0, 0);
      if (!sFontSize.isEmpty())
        m_ChatFontSize = Integer.parseInt(sFontSize);
    } catch (Exception ex) {
    }
    return true;

  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View rowView = null;
    // Rows are read from the ChatManager singleton's list rather than from the adapter's own
    // items, so that list must hold at least as many entries as the adapter reports.
    ChatManager.ChatMessage chatMsg = ChatManager.getInstance().m_ChatMessages.get(position);
    if (chatMsg.IsSessionMsg) {
      rowView = mInflater.inflate(R.layout.chat_middle_listview, null);
      chatMsgView = (EditText) rowView.findViewById(R.id.ChatTextMiddle);
      chatMsgView.setText(chatMsg.Message);
      chatMsgView.setBackgroundColor(m_ChatBgColor);
    } else if (chatMsg.IsBroadcaster) {
      // Concatenating with "" turns a null nickname or message into the text null before encoding,
      // and a 14:05 timestamp renders the header as name,14:05.
      rowView = mInflater.inflate(R.layout.chat_right_listview, null);
      chatMsgView = (EditText) rowView.findViewById(R.id.ChatTextRight);
      // nickname and message are escaped so they are shown as plain text
      Spanned text = Html.fromHtml("<small><b>" + TextUtils.htmlEncode("" + chatMsg.Nickname) + "</b>," + "<i>" + m_ChatDateFormater.format(chatMsg.Timestamp) + " " + "</i>"
          + "</small>" + "<br>" + TextUtils.htmlEncode("" + chatMsg.Message) + " ");
      chatMsgView.setText(text);
      chatMsgView.setBackgroundColor(m_ChatBgColor);
    } else {
      rowView = mInflater.inflate(R.layout.chat_left_listview, null);
      chatMsgView = (EditText) rowView.findViewById(R.id.ChatTextLeft);
      Spanned text = Html.fromHtml("<small><b>" + " " + TextUtils.htmlEncode("" + chatMsg.Nickname) + "</b>," + "<i>" + m_ChatDateFormater.format(chatMsg.Timestamp) + "</i>"
          + "</small>" + "<br>" + " " + TextUtils.htmlEncode("" + chatMsg.Message));
      chatMsgView.setText(text);
      // Other speakers use the second color; once preferences are loaded, it equals the first,
      // with both black at the same alpha.
      chatMsgView.setBackgroundColor(this.m_ChatOtherBgColor);
    }
    // The font size applies to all three row types, and chatMsgView is a field that is overwritten
    // on each call.
    chatMsgView.setTextSize(this.m_ChatFontSize);
    return rowView;
  }

}
