/*
 * Routes key presses from an on-screen KeyboardView into an EditText and keeps the system soft
 * keyboard hidden. The first constructor loads qwerty, symbol and shifted-symbol layouts into a
 * view inside a dialog, and the mode-change and shift keys swap among them. The second constructor
 * loads a single layout from the activity. registerEditText wires focus, click and touch listeners
 * so the field shows and hides this keyboard. Only the Dialog overload stores the field that onKey
 * writes to, so keys have no effect until it has been called. A send key posts the field's text to
 * the handler and clears the field.
 */
package com.elvenia.mobileapp.lib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class CustomKeyboard implements KeyboardView.OnKeyboardActionListener {

    /**
     * Target of onKey. It stays null until registerEditText(Dialog, int) runs, and while it is
     * null every key is ignored.
     */
    EditText m_EditText = null;
	private Activity m_HostActivity;
	private Dialog m_HostDialog;
	private Keyboard m_QwertyKeyboard;
	private Keyboard m_SymbolsKeyboard;
	private Keyboard m_SymbolsShiftedKeyboard;
	private KeyboardView m_KeyboardView;
	/**
	 * Toggled on every shift press while the qwerty layout is showing.
	 */
	private boolean m_CapsLock;
	/**
	 * Custom key code that the layout's send key must carry for onKey to post the text.
	 */
	private static final int KEY_SEND = -200;
	private Handler m_Handler;

	public CustomKeyboard(Activity hostActivity, Dialog hostDialog, Handler hand, int viewID, int qwertyLayoutID, int symbolLayoutID, int symbolShiftedLayoutID, int bgColor) {

		m_HostActivity = hostActivity;
		m_HostDialog = hostDialog;

		// Initializes the different type of keyboards
		m_QwertyKeyboard = new Keyboard(m_HostActivity, qwertyLayoutID);
		m_SymbolsKeyboard = new Keyboard(m_HostActivity, symbolLayoutID);
		m_SymbolsShiftedKeyboard = new Keyboard(m_HostActivity, symbolShiftedLayoutID);


		// Gets keyboard view and assign keyboard based on the qwerty layout
		m_KeyboardView = (KeyboardView) hostDialog.findViewById(viewID);
		m_KeyboardView.setKeyboard(m_QwertyKeyboard);
		m_KeyboardView.setBackgroundColor(bgColor);
		m_KeyboardView.setPreviewEnabled(false);
		m_KeyboardView.setOnKeyboardActionListener(this);
		m_Handler = hand;

		// Keeps the system input method from opening on its own when the window takes focus.
		m_HostActivity.getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Single-layout variant that looks the view up in the activity. The dialog and the three named
	 * layouts are never assigned, so they stay null.
	 */
	public CustomKeyboard(Activity host, Handler hand, int viewID, int layoutID) {
		m_HostActivity = host;
		m_KeyboardView = (KeyboardView)m_HostActivity.findViewById(viewID);
		m_KeyboardView.setKeyboard(new Keyboard(m_HostActivity, layoutID));
		m_KeyboardView.setPreviewEnabled(false);
		m_KeyboardView.setOnKeyboardActionListener(this);
		m_Handler = hand;
		m_HostActivity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	@Override public void onKey(int primaryCode, int[] keyCodes)
	{
		if (m_EditText != null) {
			Editable editable = m_EditText.getText();
			// The cursor position serves both for deleting the character before it and for
			// inserting the new character there.
			int start = m_EditText.getSelectionStart();
			if (primaryCode == Keyboard.KEYCODE_DELETE) {
				// The start>0 guard makes delete do nothing at the beginning of the text. With the
				// cursor at 3, the character at index 2 is removed.
				if (editable!=null && start>0) editable.delete(start - 1, start);
			} else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
				handleShift();
			} else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
				hideCustomKeyboard();
			} else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE && m_KeyboardView != null) {
				// Either symbol layout switches back to qwerty, and any other layout switches to
				// symbols.
				Keyboard current = m_KeyboardView.getKeyboard();
				if (current == m_SymbolsKeyboard || current == m_SymbolsShiftedKeyboard) {
					current = m_QwertyKeyboard;
				} else {
					current = m_SymbolsKeyboard;
				}
				m_KeyboardView.setKeyboard(current);
				// Entering the symbol layout always clears its shift state.
				if (current == m_SymbolsKeyboard) {
					current.setShifted(false);
				}
			} else if (primaryCode == KEY_SEND){
				// The handler gets what=71 with the text under the "ChatMessage" key, and the
				// receiver must match both.
				Message msg = m_Handler.obtainMessage(71);
				Bundle data = new Bundle();
				data.putString("ChatMessage", m_EditText.getText().toString());
				msg.setData(data);
				m_Handler.sendMessage(msg);
				m_EditText.setText("");
			}
			else {
				// Any other code counts as a character: it is uppercased if the view is shifted,
				// then cast to char and inserted at the cursor.
				int code = handleCharacter(primaryCode, keyCodes);
				editable.insert(start, Character.toString((char)code));
			}
		}
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void onText(CharSequence text) {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeUp() {
	}

	public boolean isCustomKeyboardVisible() {
		return m_KeyboardView.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Shows this keyboard and also closes the system input method for the given view's window,
	 * when a view is passed.
	 */
	public void showCustomKeyboard(View v) {
		m_KeyboardView.setVisibility(View.VISIBLE);
		m_KeyboardView.setEnabled(true);
		if (v != null) {
			((InputMethodManager) m_HostActivity.getSystemService(Activity.INPUT_METHOD_SERVICE))
			.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}
	
	public void hideCustomKeyboard() {
		m_KeyboardView.setVisibility(View.GONE);
		m_KeyboardView.setEnabled(false);
	}
	
	/**
	 * Wires show and hide behaviour for a field found in the activity. It does not set m_EditText,
	 * so onKey will not write into this field.
	 */
	public void registerEditText(int resid) {
		EditText edittext = (EditText)m_HostActivity.findViewById(resid);
		
		edittext.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showCustomKeyboard(v);
				} else {
					hideCustomKeyboard();
				}
			}
		});

		edittext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomKeyboard(v);
			}
		});

		// The input type is briefly set to TYPE_NULL so that the touch still moves the cursor
		// without opening the system keyboard. It is then restored. Returning true consumes the
		// event.
		edittext.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				EditText edittext = (EditText) v;
				int inType = edittext.getInputType();
				edittext.setInputType(InputType.TYPE_NULL);
				edittext.onTouchEvent(event);
				edittext.setInputType(inType);
				return true;
			}
		});
		// Adds the no-suggestions flag to the existing input type and keeps the other flags.
		edittext.setInputType(edittext.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	public void registerEditText(Dialog d, int resid) {
		// The view comes from the dialog passed to this method.
		m_EditText = (EditText)d.findViewById(resid);

		m_EditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showCustomKeyboard(v);
				} else {
					hideCustomKeyboard();
				}
			}
		});

		m_EditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomKeyboard(v);
			}
		});

		m_EditText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				EditText edittext = (EditText) v;
				int inType = edittext.getInputType();
				edittext.setInputType(InputType.TYPE_NULL);
				edittext.onTouchEvent(event);
				edittext.setInputType(inType);
				return true;
			}
		});
		m_EditText.setInputType(m_EditText.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	}

	/**
	 * On qwerty, caps lock flips first and the shift state becomes capsLock || !shifted. Starting
	 * from both false, the first press gives true/true, the second false/false and the third
	 * true/true, so the two states toggle together.
	 */
	private void handleShift() {
		Keyboard currentKeyboard = m_KeyboardView.getKeyboard();

		if (m_QwertyKeyboard == currentKeyboard) {
			// Alphabet keyboard
			checkToggleCapsLock();
			m_KeyboardView.setShifted(m_CapsLock || !m_KeyboardView.isShifted());
		} else if (currentKeyboard == m_SymbolsKeyboard) {
			// Shift on the symbol layout moves to the shifted symbols, and shift on the shifted
			// symbols moves back.
			m_SymbolsKeyboard.setShifted(true);
			m_KeyboardView.setKeyboard(m_SymbolsShiftedKeyboard);
			m_SymbolsShiftedKeyboard.setShifted(true);
		} else if (currentKeyboard == m_SymbolsShiftedKeyboard) {
			m_SymbolsShiftedKeyboard.setShifted(false);
			m_KeyboardView.setKeyboard(m_SymbolsKeyboard);
			m_SymbolsKeyboard.setShifted(false);
		}
	}

	private boolean isAlphabet(int code) {
		return Character.isLetter(code);
	}

	/**
	 * keyCodes is not consulted. Only the view's shift state decides the case.
	 */
	private int handleCharacter(int primaryCode, int[] keyCodes) {
		if (m_KeyboardView.isShifted()) {
			primaryCode = Character.toUpperCase(primaryCode);
		}
		return primaryCode;
	}

	private void checkToggleCapsLock() {
		m_CapsLock = !m_CapsLock;
	}
}
