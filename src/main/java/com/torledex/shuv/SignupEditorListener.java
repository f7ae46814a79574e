/*
 * Submits the signup form when the keyboard's Done action fires.
 */
package com.torledex.shuv;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class SignupEditorListener implements TextView.OnEditorActionListener {
	final Signup signup;

	SignupEditorListener(Signup signup) {
		this.signup = signup;
	}

	@Override
	public boolean onEditorAction(TextView view, int id, KeyEvent event) {
		boolean retVal = false;
		// Only the action bits of the id are compared. Returning true marks the event as handled.
		if ((id & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
			signup.submitForm();
			retVal = true;
		}
		return retVal;
	}
}
