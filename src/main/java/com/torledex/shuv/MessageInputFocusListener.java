package com.torledex.shuv;

import android.view.View;

/**
 * When the message input gains focus, this puts the cursor at the end of its text instead of
 * selecting it.
 */
class MessageInputFocusListener implements View.OnFocusChangeListener {

	final ConversationFragment fragment;

	MessageInputFocusListener(ConversationFragment parent) {
		fragment = parent;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Losing focus changes nothing; only gaining focus moves the cursor, to the text's length.
		if (hasFocus) {
			// move the cursor to the end of the input
			fragment.messageInput.setSelection(fragment.messageInput.getText().length());
		}
	}

}
