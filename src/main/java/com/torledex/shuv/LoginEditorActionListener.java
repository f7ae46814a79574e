package com.torledex.shuv;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Starts a login when the keyboard's Done action is pressed.
 */
class LoginEditorActionListener implements TextView.OnEditorActionListener {
	
	final Login login;

	LoginEditorActionListener(Login loginActivity) {
		login = loginActivity;
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		// Masked to drop flag bits so the action compares cleanly with IME_ACTION_DONE.
		if ((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
			login.attemptLogin();
			return true;
		}
		return false;
	}
}
