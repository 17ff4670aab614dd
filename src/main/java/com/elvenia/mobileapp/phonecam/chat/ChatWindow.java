/*
 * Shows the chat as a title-less dialog with a list backed by the host activity's chat adapter, a
 * text field tied to a custom on-screen keyboard, and a send button. Typed text reaches the host
 * through OnChatMessageListener, either from the send button or from keyboard messages delivered
 * to the handler. onAttach must run before onCreateDialog so that the callback is set. The host
 * must also be a DjiDroneBroadcasterActivity, because the adapter comes from it. Colors and font
 * size are read from shared preferences when the dialog is built.
 */
package com.elvenia.mobileapp.phonecam.chat;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.ui.CustomKeyboard;
import com.elvenia.mobileapp.phonecam.DjiDroneBroadcasterActivity;

public class ChatWindow extends DialogFragment {
  private static final String TAG = ChatWindow.class.getSimpleName();
  OnChatMessageListener mCallback;
  EditText m_dEditText;
  protected ListView m_ChatListView = null;
  CustomKeyboard m_CustomKeyboard;
  protected int m_ChatBgColor = Color.rgb(247, 161, 59);
  protected int m_ChatOtherBgColor = Color.rgb(68, 68, 68);
  protected int m_ChatFontSize = 16;

  @Override
  public void onStop() {
    super.onStop();
    // Clearing the list reference turns later setChatListSelection calls into no-ops once the
    // dialog is stopped.
    m_ChatListView = null;
    if (m_CustomKeyboard.isCustomKeyboardVisible())
      m_CustomKeyboard.hideCustomKeyboard();
  }

  /**
   * Both colors become black with an alpha taken from the transparency percent: the default 50
   * gives (int)(50*2.55) = 127, 0 gives 255 (opaque) and 100 gives 0. Any failure, such as a
   * non-numeric font size, is swallowed, and colors already assigned stay set. The result is
   * always true, and the caller ignores it.
   */
  private boolean loadSettings() {
    try {
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
      String sFontSize = sharedPreferences.getString("chat_font_size_pref", "");
      int chatTransparency = sharedPreferences.getInt("chat_transparent_pref", 50);

      int alpha = (int) ((100 - chatTransparency) * 2.55);
      m_ChatBgColor = Color.argb(alpha, 0, 0, 0);
      m_ChatOtherBgColor = Color.argb(alpha, 0, 0, 0);
      if (!sFontSize.isEmpty())
        m_ChatFontSize = Integer.parseInt(sFontSize);
    } catch (Exception ex) {
    }
    return true;

  }

  // Override the Fragment.onAttach() method to obtain the OnChatMessageListener
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Verify that the host activity implements the callback interface
    try {
      // Keep the OnChatMessageListener so we can send events to the host
      mCallback = (OnChatMessageListener) activity;
    } catch (ClassCastException e) {
      // The activity doesn't implement the interface, throw exception
      throw new ClassCastException(activity.toString() + " must implement OnChatMessageListener");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    loadSettings();
    final Dialog dialog = new Dialog(getActivity(), R.style.ChatCustomTheme);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.chat_dialog);
    m_ChatListView = (ListView) dialog.findViewById(R.id.ChatView);
    m_ChatListView.setAdapter(((DjiDroneBroadcasterActivity) getActivity()).getCustomChatAdapter());
    Button sendButton = (Button) dialog.findViewById(R.id.ChatSendButton);
    sendButton.setBackgroundColor(m_ChatBgColor);
    m_dEditText = (EditText) dialog.findViewById(R.id.ChatEditText);
    m_dEditText.setBackgroundColor(m_ChatBgColor);
    
    // The keyboard is given mHandler, which forwards its chat messages to the host, and is tinted
    // with the same background color as the field and button.
    m_CustomKeyboard = new CustomKeyboard(getActivity(), dialog, mHandler, R.id.keyboardview, R.xml.qwerty,
        R.xml.symbols, R.xml.symbols_shift,m_ChatBgColor);
    if (m_CustomKeyboard != null)
      m_CustomKeyboard.registerEditText(dialog, R.id.ChatEditText);

    sendButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Reads the current field text, passes it to the host, then clears the field; an empty
        // field is passed on as an empty string.
        mCallback.onChatMessage(((EditText) dialog.findViewById(R.id.ChatEditText)).getText().toString());
        m_dEditText.setText("");
      }
    });
    return dialog;
  }

  /**
   * Scrolls the list to the given row. The post defers the call to the view's UI queue, so the
   * null check is repeated inside, because onStop may clear the field in the meantime.
   */
  public void setChatListSelection(final int id) {
    if (m_ChatListView != null) {
      m_ChatListView.post(new Runnable() {
        @Override
        public void run() {
          if (m_ChatListView != null)
            m_ChatListView.setSelection(id);
        }
      });
    }

  }

  /**
   * Handler. Handles messages from callback functions.
   * */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // Only messages whose what is 71 are handled, and their bundle must carry the text under
      // ChatMessage; all others are ignored.
      switch (msg.what) {
        case 71:
          String chatMsg = msg.getData().getString("ChatMessage");
          mCallback.onChatMessage(chatMsg);
          break;
      }
    }
  };

  public interface OnChatMessageListener {
    void onChatMessage(String chatMessage);
  }
}
